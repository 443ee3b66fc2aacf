// Plain stand-in script of the app's bundled resource pack: the TextViewAPI of popups.html, driven by SmartPopupWindow (article menu, comment box, search form, new opinion, hot zone notice); commands go to the app through jwindow.call.
var Popup = {
    parameters: {},
    issue: null,
    actions: {},
    overrides: {},
    providers: [],
    listen: true,
    isOpen: false,
    menu: null,
    signInPending: false,
    signedIn: false,

    start: function () {
        document.getElementById('backdrop').addEventListener('click', Popup.onClick);
        document.addEventListener('submit', Popup.onSubmit);
        NativeAdapter.call('init');
    },

    /** Shows html in a box; at is {x, y} for a menu placed there, else the box is centred. */
    show: function (html, at) {
        var backdrop = document.getElementById('backdrop');
        backdrop.innerHTML = '<div id="box" class="' + (at ? 'menu' : 'dialog-box') + '">' + html + '</div>';
        backdrop.className = 'dialog';
        Popup.at = at || null;
        Popup.adjust();
        if (!Popup.isOpen) {
            Popup.isOpen = true;
            NativeAdapter.call('modalSet');
        }
    },

    /** Closes the box and tells the app, which then closes its window. */
    close: function () {
        Popup.hide();
        NativeAdapter.call('modalReset');
    },

    hide: function () {
        var backdrop = document.getElementById('backdrop');
        backdrop.className = 'dialog hidden';
        backdrop.innerHTML = '';
        Popup.isOpen = false;
        Popup.menu = null;
    },

    /** Keeps a menu inside the screen, e.g. after the screen turned. */
    adjust: function () {
        var box = document.getElementById('box');
        if (!box || !Popup.at) {
            return;
        }
        var x = Math.max(0, Math.min(Popup.at.x, window.innerWidth - box.offsetWidth));
        var y = Math.max(0, Math.min(Popup.at.y, window.innerHeight - box.offsetHeight));
        box.style.left = x + 'px';
        box.style.top = y + 'px';
    },

    supported: function (name) {
        return !!(Popup.actions.actionsSupported && Popup.actions.actionsSupported[name]);
    },

    bookmarksOn: function () {
        var ui = Popup.actions.config && Popup.actions.config.ui;
        return !!(ui && ui.Bookmarks && ui.Bookmarks.enable);
    },

    needsSignIn: function () {
        return Popup.parameters.IsDeviceAccount == 1 && !Popup.signedIn;
    },

    issueId: function (article) {
        return article ? Articles.issue(article).id : (Popup.issue ? Popup.issue.id : '');
    },

    renderMenu: function () {
        var m = Popup.menu;
        var a = m.article;
        var h = '';
        if (a && a.Title) {
            h += '<p class="menu-title">' + Utils.esc(Utils.text(a.Title)) + '</p>';
        }
        if (a && Popup.supported('textViewing')) {
            h += '<button data-action="textview">Read as text</button>';
        }
        if (a && Popup.supported('pageViewing')) {
            h += '<button data-action="pageview">Page view</button>';
        }
        if (a && Popup.supported('copying')) {
            h += '<button data-action="copy">Copy text</button>';
        }
        if (Popup.supported('listening') && Popup.listen) {
            h += '<button data-action="listen">Listen</button>';
        }
        if (Popup.supported('generalSharing')) {
            h += '<button data-action="sharemenu">Share</button>';
        }
        if (a && Popup.bookmarksOn()) {
            h += '<button data-action="bookmark">' + (a.BookmarkId ? 'Remove bookmark' : 'Bookmark') + '</button>';
        }
        if (a && Popup.supported('commenting')) {
            h += '<button data-action="comment">Comment' + (a.PostsCount > 0 ? ' (' + Utils.esc(a.PostsCount) + ')' : '') + '</button>';
        }
        Popup.show(h, m.at);
    },

    shareMenu: function () {
        var services = [
            ['facebookSharing', 'facebook', 'Facebook'],
            ['twitterSharing', 'twitter', 'Twitter'],
            ['emailSharing', 'email', 'Email'],
            ['instapaperSharing', 'instapaper', 'Instapaper'],
            ['evernoteSharing', 'evernote', 'Evernote']
        ];
        var h = '<p class="menu-title">Share</p>';
        services.forEach(function (service) {
            if (Popup.menu.article && Popup.supported(service[0])) {
                h += '<button data-action="share" data-service="' + service[1] + '">' + service[2] + '</button>';
            }
        });
        h += '<button data-action="share" data-service="">More\u2026</button>';
        Popup.show(h, Popup.menu.at);
    },

    /** A named service is shared by the app's own sharing; "More" hands the article or page over as data. */
    share: function (service) {
        var a = Popup.menu.article;
        if (service && Popup.overrides.share) {
            NativeAdapter.call('share.' + service);
        } else {
            var issue = a ? Articles.issue(a) : {id: Popup.issueId(null), title: Popup.issue ? Popup.issue.title : ''};
            var data = Articles.shareData(a, issue.id, issue.title || (Popup.issue ? Popup.issue.title : ''), Popup.menu.page);
            NativeAdapter.call(service ? 'share.' + service : 'share', {tokens: Utils.putWaitingData(data)});
        }
        Popup.close();
    },

    bookmark: function (a) {
        if (Popup.requireOnline('Bookmarks need an Internet connection.') || Popup.requireSignIn()) {
            return;
        }
        var done = function (error, bookmarkId) {
            if (error) {
                Popup.message('The bookmark could not be saved.');
                return;
            }
            a.BookmarkId = bookmarkId || null;
            NativeAdapter.call('bookmarked', {artid: Articles.baseId(a), action: bookmarkId ? 'added' : 'removed', bookmarkId: bookmarkId || ''});
            Popup.close();
        };
        if (a.BookmarkId) {
            Service.removeBookmark(a.BookmarkId, function (error) {
                done(error, null);
            });
        } else {
            Service.addBookmark(Articles.baseId(a), done);
        }
    },

    commentBox: function (a) {
        Popup.commentArticle = a;
        if (Popup.requireOnline('Comments need an Internet connection.') || Popup.requireSignIn()) {
            return;
        }
        Popup.show('<form data-form="comment"><p class="menu-title">Comment on: ' + Utils.esc(Utils.text(a.Title)) + '</p>' +
            '<textarea name="text" rows="5"></textarea><button>Send</button><button type="button" data-action="close">Cancel</button></form>');
    },

    requireOnline: function (text) {
        if (Service.isOnline()) {
            return false;
        }
        Popup.message(text);
        return true;
    },

    requireSignIn: function () {
        if (!Popup.needsSignIn()) {
            return false;
        }
        var h = '<p>Sign in to use this feature.</p><button data-action="signin">Sign in</button>';
        Popup.providers.forEach(function (provider) {
            h += '<button data-action="extauth" data-provider="' + Utils.esc(provider) + '">Sign in with ' + Utils.esc(provider) + '</button>';
        });
        Popup.show(h + '<button data-action="close">Cancel</button>');
        return true;
    },

    message: function (text) {
        Popup.show('<p>' + Utils.esc(text) + '</p><button data-action="close">Close</button>');
    },

    onClick: function (event) {
        if (event.target.id === 'backdrop') {
            Popup.close();
            return;
        }
        var target = event.target.closest('[data-action]');
        if (!target) {
            return;
        }
        event.preventDefault();
        var action = target.getAttribute('data-action');
        var m = Popup.menu || {};
        var a = m.article;
        if (action === 'close') {
            Popup.close();
        } else if (action === 'textview' || action === 'copy' || action === 'listen') {
            NativeAdapter.call(action);
            Popup.close();
        } else if (action === 'pageview') {
            NativeAdapter.call('pageview', {artid: Articles.longId(a), issueid: Popup.issueId(a), page: Articles.page(a) || m.page});
            Popup.close();
        } else if (action === 'sharemenu') {
            Popup.shareMenu();
        } else if (action === 'share') {
            Popup.share(target.getAttribute('data-service'));
        } else if (action === 'bookmark') {
            Popup.bookmark(a);
        } else if (action === 'comment') {
            Popup.commentBox(a);
        } else if (action === 'signin') {
            Popup.signInPending = true;
            NativeAdapter.call('signIn');
            Popup.close();
        } else if (action === 'extauth') {
            NativeAdapter.call('externalAuthentication', {provider: target.getAttribute('data-provider')});
        } else if (action === 'catalog') {
            NativeAdapter.call('showCatalog');
            Popup.close();
        }
    },

    onSubmit: function (event) {
        event.preventDefault();
        var form = event.target;
        var kind = form.getAttribute('data-form');
        if (kind === 'search') {
            var data = {query: form.elements.query.value.trim()};
            if (form.elements.author.value.trim()) {
                data.author = form.elements.author.value.trim();
            }
            if (form.elements.hideSimilar.checked) {
                data.hideSimilar = 'true';
            }
            NativeAdapter.call('startSearch', {tokens: Utils.putWaitingData(data)});
            Popup.close();
        } else if (kind === 'comment') {
            var a = Popup.commentArticle;
            var text = form.elements.text.value.trim();
            if (!text) {
                return;
            }
            Service.postComment(Popup.issueId(a), Articles.baseId(a), text, function (error) {
                if (error) {
                    Popup.message('The comment could not be sent.');
                    return;
                }
                a.PostsCount = (a.PostsCount || 0) + 1;
                NativeAdapter.call('articleCommentsCountUpdate', {artid: Articles.baseId(a), count: a.PostsCount});
                Popup.close();
            });
        } else if (kind === 'opinion') {
            var opinion = form.elements.text.value.trim();
            if (!opinion) {
                return;
            }
            Service.createOpinion(opinion, '', function (error, data) {
                if (error || !data || !data.WebName) {
                    Popup.message('The opinion could not be added.');
                    return;
                }
                NativeAdapter.call('opinionAdded', {webName: data.WebName});
                Popup.close();
            });
        }
    }
};

var TextViewAPI = {
    Init: function (config) {
        config = config || {};
        Service.language = config.uiLanguage || 'en';
        document.documentElement.lang = config.uiLanguage || 'en';
        if (config.applycss) {
            var style = document.createElement('style');
            style.textContent = config.applycss;
            document.head.appendChild(style);
        }
        NativeAdapter.call('ready');
    },

    SetUrlsProvider: function (urls) {
        Service.setBase(urls && urls.serviceUrl);
    },

    Parameters: function (parameters) {
        for (var key in parameters || {}) {
            Popup.parameters[key] = parameters[key];
        }
    },

    SetOnlineState: function (state) {
        Service.setState(state);
        if (state && state.state === 'online' && Popup.signInPending) {
            Popup.signInPending = false;
            Popup.signedIn = true;
        }
    },

    InitIssue: function (issue) {
        Popup.issue = issue || null;
    },

    ActionsConfig: function (actions) {
        Popup.actions = actions || {};
    },

    contextMenuOverride: function (name) {
        Popup.overrides[name] = true;
    },

    registerExternalAuthentication: function (provider) {
        if (Popup.providers.indexOf(provider) < 0) {
            Popup.providers.push(provider);
        }
    },

    processExternalAuth: function (serviceId) {
        if (serviceId) {
            Popup.signedIn = true;
            NativeAdapter.call('updateOnlineState');
            Popup.close();
        } else {
            Popup.message('Sign-in did not complete.');
        }
    },

    authCancelled: function () {
        Popup.signInPending = false;
    },

    /** The menu of article (null: the page itself) at {x, y} of page number page. */
    ShowContextMenu: function (article, at, page) {
        if (article) {
            article._local = true;
        }
        Popup.listen = true;
        Popup.menu = {article: article, at: at || {x: 0, y: 0}, page: page};
        Popup.renderMenu();
    },

    enableContextMenuItem: function (name, enabled) {
        if (name === 'listen') {
            Popup.listen = !!enabled;
            if (Popup.menu && Popup.isOpen) {
                Popup.renderMenu();
            }
        }
    },

    ShowCommentInput: function (article) {
        article._local = true;
        Popup.menu = {article: article, at: null, page: Articles.page(article)};
        Popup.commentBox(article);
    },

    /** params: the search parameters, {query}. */
    ShowAdvSearchDialog: function (params) {
        params = params || {};
        Popup.show('<form data-form="search"><p class="menu-title">Search articles</p>' +
            '<input type="text" name="query" placeholder="Words to find" value="' + Utils.esc(params.query || '') + '">' +
            '<input type="text" name="author" placeholder="Author" value="' + Utils.esc(params.author || '') + '">' +
            '<label><input type="checkbox" name="hideSimilar"> Hide similar articles</label>' +
            '<button>Search</button><button type="button" data-action="close">Cancel</button></form>');
    },

    addOpinion: function () {
        if (Popup.requireOnline('Opinions need an Internet connection.') || Popup.requireSignIn()) {
            return;
        }
        Popup.show('<form data-form="opinion"><p class="menu-title">Add an opinion</p>' +
            '<input type="text" name="text" placeholder="Your opinion"><button>Add</button>' +
            '<button type="button" data-action="close">Cancel</button></form>');
    },

    FullCheckHotZoneDialog: function () {
        Popup.show('<p class="menu-title">You are in a HotSpot</p><p>Publications in the catalog are free to read here.</p>' +
            '<button data-action="catalog">Open the catalog</button><button data-action="close">Close</button>');
    },

    HideAllDialogs: function () {
        Popup.hide();
    },

    getWaitingData: function (token) {
        return Utils.takeWaitingData(token);
    }
};

/** The app calls $.nd.alert()._adjust() when the screen turns. */
var $ = {
    nd: {
        alert: function () {
            return {_adjust: Popup.adjust};
        }
    }
};

document.addEventListener('DOMContentLoaded', Popup.start);
