// Plain stand-in script of the app's bundled resource pack: the TextViewAPI of ftvhtmlmain.html, driven by ArticleHtmlController (commands to the app go through jwindow.call, see its class description).
var Reader = {
    config: {},
    parameters: {},
    issue: null,
    actions: {},
    overrides: {},
    providers: [],
    mode: null,
    view: null,
    history: [],
    toolbarShown: true,
    highlight: '',
    signInPending: false,
    signedIn: false,

    start: function () {
        Reader.setScale(parseInt(localStorage.getItem('reader.scale'), 10) || 3);
        document.getElementById('content').addEventListener('click', Reader.onClick);
        document.getElementById('dialog').addEventListener('click', Reader.onClick);
        document.addEventListener('submit', Reader.onSubmit);
        NativeAdapter.call('init');
    },

    /* ---- views: {type:'article'|'list'|'message', ...}; the page keeps its own back history ---- */

    show: function (view, remember) {
        if (remember && Reader.view) {
            Reader.view.scroll = window.scrollY;
            Reader.history.push(Reader.view);
        }
        Reader.view = view;
        Reader.render(0);
        Reader.announce(view);
        if (view.type === 'list' && !view.items.length && !view.done) {
            Reader.load(view);
        }
    },

    /** Tells the app which article is now being read. */
    announce: function (view) {
        if (view.type === 'article') {
            NativeAdapter.call('article', {
                artid: Articles.longId(view.article),
                issueid: Articles.issue(view.article).id,
                lng: view.article.Language || ''
            });
        }
    },

    render: function (scroll) {
        var view = Reader.view;
        var content = document.getElementById('content');
        if (view.type === 'article') {
            content.innerHTML = Articles.html(view.article, Reader.tools(view.article));
            Reader.title(Articles.issue(view.article).title || (Reader.issue && Reader.issue.title) || '');
        } else if (view.type === 'list') {
            content.innerHTML = Reader.listHtml(view);
            Reader.title(view.title);
        } else {
            content.innerHTML = '<div class="message"><p>' + Utils.esc(view.text) + '</p>' + (view.button || '') + '</div>';
            Reader.title(view.title || '');
        }
        Reader.applyHighlight();
        window.scrollTo(0, scroll || 0);
    },

    title: function (text) {
        NativeAdapter.call('title', {text: text, menu: 1});
    },

    tools: function (article) {
        var supported = Reader.actions.actionsSupported || {};
        var bookmarksOn = !(Reader.actions.config && Reader.actions.config.ui && Reader.actions.config.ui.Bookmarks &&
            Reader.actions.config.ui.Bookmarks.enable === false);
        var h = '<div class="art-tools">';
        h += '<button data-action="pageview">Page view</button>';
        if (Articles.issue(article).radio && supported.listening !== false) {
            h += '<button data-action="listen">Listen</button>';
        }
        if (supported.generalSharing !== false) {
            h += '<button data-action="share">Share</button>';
        }
        if (bookmarksOn) {
            h += '<button data-action="bookmark">' + (article.BookmarkId ? 'Remove bookmark' : 'Bookmark') + '</button>';
        }
        return h + Articles.comments(article) + '</div>';
    },

    listHtml: function (view) {
        var h = '<h1 class="list-title">' + Utils.esc(view.title) + '</h1>';
        if (view.search) {
            h += '<form class="search" data-form="search"><input type="search" name="query" value="' +
                Utils.esc(view.search.query || '') + '"><button>Search</button></form>';
        }
        view.items.forEach(function (article, index) {
            h += Articles.snippet(article, index);
        });
        if (view.loading) {
            h += '<p class="note">Loading\u2026</p>';
        } else if (view.error === 'offline') {
            h += '<p class="note">Connect to the Internet to see this list.</p><button data-action="retry">Try again</button>';
        } else if (view.error) {
            h += '<p class="note">The list could not be loaded.</p><button data-action="retry">Try again</button>';
        } else if (view.done && !view.items.length) {
            h += '<p class="note">Nothing found.</p>';
        } else if (!view.done) {
            h += '<button data-action="more">More</button>';
        }
        return h;
    },

    load: function (view) {
        if (!Service.isOnline()) {
            view.error = 'offline';
            if (Reader.view === view) {
                Reader.render(window.scrollY);
            }
            return;
        }
        view.loading = true;
        view.error = null;
        if (Reader.view === view) {
            Reader.render(window.scrollY);
        }
        view.loader.next(function (error, articles, done) {
            view.loading = false;
            if (error) {
                view.error = error.message === 'offline' ? 'offline' : 'failed';
            } else {
                view.items = view.items.concat(articles);
                view.done = done || !articles.length;
            }
            if (view.loader.title) {
                view.title = view.loader.title;
            }
            if (Reader.view === view) {
                Reader.render(window.scrollY);
            }
        });
    },

    list: function (title, loader, search) {
        return {type: 'list', title: title, loader: loader, items: [], done: false, search: search};
    },

    /* ---- the online lists, read the way the app's own flow reads them ---- */

    searchLoader: function (p) {
        var page = 0;
        return {
            next: function (callback) {
                var params = {SearchText: p.query || '', SearchIn: p['in'] || 'ALL'};
                if (p.author) {
                    params.searchAuthor = p.author;
                }
                if (p.languages && p.languages !== 'null') {
                    params.Languages = p.languages;
                }
                if (p.newspapers) {
                    params.Newspapers = p.newspapers;
                }
                if (p.countries) {
                    params.Countries = p.countries;
                }
                if (p.start || p.stop) {
                    params.StartDate = p.start || '';
                    params.StopDate = p.stop || '';
                } else {
                    params.Range = p.date || 'Last3Days';
                }
                if (p.hideSimilar) {
                    params.HideSame = p.hideSimilar;
                }
                if (p.hideSnippets) {
                    params.HideSnippets = p.hideSnippets;
                }
                params.OrderBy = 'Relevance';
                params.RowNumber = page * 20;
                params.PageSize = 20;
                Service.get('search/GetArticles', params, function (error, data) {
                    if (error || !data || !data.Items) {
                        callback(error || new Error('No items'));
                        return;
                    }
                    page++;
                    var ids = data.Items.map(function (item) {
                        return String(item.RegionId);
                    }).filter(function (id) {
                        return id !== '0';
                    });
                    if (!ids.length) {
                        callback(null, [], true);
                        return;
                    }
                    Service.getItems(ids.join(','), 'search', {socialInfoArticles: '', comment: 'LatestByAll'}, function (error, articles) {
                        callback(error, articles, false);
                    });
                });
            }
        };
    },

    profileLoader: function (profileId) {
        var id = profileId && profileId !== 'null' ? profileId : null;
        var token = '0';
        var contentToken = '';
        return {
            next: function (callback) {
                Reader.withProfile(id, function (error, resolved) {
                    if (error) {
                        callback(error);
                        return;
                    }
                    id = resolved;
                    Service.get('social/profiles/' + encodeURIComponent(id) + '/feed', {direction: 1, token: token, pageSize: 20}, function (error, data) {
                        if (error || !data || !data.FeedItems) {
                            callback(error || new Error('No feed'));
                            return;
                        }
                        if (!data.FeedItems.length) {
                            callback(null, [], true);
                            return;
                        }
                        contentToken = data.AccessToken || contentToken;
                        token = data.Token;
                        Service.getItems(Reader.ids(data.FeedItems), 'profile', {contentAccessToken: contentToken, socialProfileId: id}, function (error, articles) {
                            callback(error, articles, false);
                        });
                    });
                });
            }
        };
    },

    opinionLoader: function (webName) {
        var opinionId = null;
        var startIndex = 0;
        var contentToken = '';
        var loader = {
            next: function (callback) {
                var articles = function (ids) {
                    Service.getItems(ids.join(','), 'opinion', {opinion: webName, contentAccessToken: contentToken}, function (error, articles) {
                        callback(error, articles, false);
                    });
                };
                if (opinionId === null) {
                    Service.get('Opinions', {webname: webName}, function (error, data) {
                        if (error || !data || data.OpinionId === undefined) {
                            callback(error || new Error('No opinion'));
                            return;
                        }
                        opinionId = data.OpinionId;
                        loader.title = data.Text || webName;
                        contentToken = data.AccessToken || '';
                        var ids = (data.Articles || []).map(String).filter(function (id) {
                            return id !== '0';
                        });
                        startIndex = (data.Articles || []).length + 1;
                        if (!ids.length) {
                            callback(null, [], true);
                        } else {
                            articles(ids);
                        }
                    });
                    return;
                }
                Service.get('Opinions/' + encodeURIComponent(opinionId) + '/articles', {useContentProxy: 'true', startIndex: startIndex, pageSize: 20}, function (error, data) {
                    if (error || !data || !data.ArticleIds) {
                        callback(error || new Error('No articles'));
                        return;
                    }
                    if (!data.ArticleIds.length) {
                        callback(null, [], true);
                        return;
                    }
                    contentToken = data.AccessToken || contentToken;
                    startIndex += data.ArticleIds.length;
                    articles(data.ArticleIds.map(String).filter(function (id) {
                        return id !== '0';
                    }));
                });
            }
        };
        return loader;
    },

    bookmarksLoader: function () {
        var profileId = null;
        var collectionId = null;
        var tail = '';
        var contentToken = '';
        var items = function (callback) {
            Service.get('users/' + encodeURIComponent(profileId) + '/collections/' + encodeURIComponent(collectionId) + '/items',
                {useContentProxy: 'true', startToken: tail, limit: 20}, function (error, data) {
                    if (error || !data || !data.Items) {
                        callback(error || new Error('No items'));
                        return;
                    }
                    if (!data.Items.length) {
                        callback(null, [], true);
                        return;
                    }
                    var meta = data.Meta || {};
                    contentToken = meta.AccessToken || contentToken;
                    tail = meta.LastToken || '';
                    Service.getItems(Reader.ids(data.Items), 'bookmarks', {contentAccessToken: contentToken}, function (error, articles) {
                        callback(error, articles, false);
                    });
                });
        };
        return {
            next: function (callback) {
                if (collectionId !== null) {
                    items(callback);
                    return;
                }
                Reader.withProfile(null, function (error, id) {
                    if (error) {
                        callback(error);
                        return;
                    }
                    profileId = id;
                    // The "all" collection when there is one, else the first.
                    Service.get('user/' + encodeURIComponent(id) + '/collections', null, function (error, data) {
                        var collections = data && data.items ? data.items : [];
                        if (error) {
                            callback(error);
                            return;
                        }
                        if (!collections.length) {
                            callback(null, [], true);
                            return;
                        }
                        collectionId = collections[0].id;
                        collections.forEach(function (collection) {
                            if (collection.id === 'all') {
                                collectionId = 'all';
                            }
                        });
                        items(callback);
                    });
                });
            }
        };
    },

    withProfile: function (id, callback) {
        if (id) {
            callback(null, id);
        } else {
            Service.currentProfileId(callback);
        }
    },

    /** Comma-joined ids of the feed entries that are articles (Type 1). */
    ids: function (entries) {
        return entries.filter(function (entry) {
            return entry.Type == 1;
        }).map(function (entry) {
            return entry.Id;
        }).join(',');
    },

    /* ---- what the reader's taps do ---- */

    onClick: function (event) {
        var target = event.target.closest('[data-action]');
        if (!target) {
            if (!event.target.closest('a, button, input, textarea, form, .dialog')) {
                Reader.toolbarShown = !Reader.toolbarShown;
                NativeAdapter.call('contentClick', {shown: Reader.toolbarShown ? 1 : 0});
            }
            return;
        }
        event.preventDefault();
        var action = target.getAttribute('data-action');
        var view = Reader.view;
        var article = view && view.type === 'article' ? view.article : null;
        if (action === 'open') {
            var item = view.items[parseInt(target.getAttribute('data-index'), 10)];
            Reader.show({type: 'article', article: item}, true);
        } else if (action === 'more') {
            Reader.load(view);
        } else if (action === 'retry') {
            Reader.view.waiting = true;
            NativeAdapter.call('updateOnlineState');
        } else if (action === 'pageview') {
            Reader.closeDialog();
            Reader.pageView(article);
        } else if (action === 'listen') {
            NativeAdapter.call('listen', {artid: Articles.longId(article)});
        } else if (action === 'share') {
            Reader.share(article);
        } else if (action === 'bookmark') {
            Reader.bookmark(article);
        } else if (action === 'signin') {
            Reader.closeDialog();
            Reader.signInPending = true;
            NativeAdapter.call('signIn');
        } else if (action === 'extauth') {
            Reader.closeDialog();
            NativeAdapter.call('externalAuthentication', {provider: target.getAttribute('data-provider')});
        } else if (action === 'catalog') {
            Reader.closeDialog();
            NativeAdapter.call('showCatalog');
        } else if (action === 'font') {
            Reader.closeDialog();
            Reader.setScale(parseInt(target.getAttribute('data-scale'), 10));
        } else if (action === 'fontmenu') {
            TextViewAPI.ShowFontMenu();
        } else if (action === 'translatemenu') {
            TextViewAPI.ShowTranslateMenu();
        } else if (action === 'translate') {
            Reader.translate(target.getAttribute('data-language'));
        } else if (action === 'close') {
            Reader.closeDialog();
        }
    },

    onSubmit: function (event) {
        event.preventDefault();
        if (event.target.getAttribute('data-form') === 'search') {
            var query = event.target.elements.query.value.trim();
            if (query) {
                NativeAdapter.call('searchText', {text: query});
                var params = {query: query};
                Reader.show(Reader.list('Search: ' + query, Reader.searchLoader(params), params), true);
            }
        }
    },

    /** Back to the page view: this issue's article through "preview", any other through "pageview". */
    pageView: function (article) {
        if (!article) {
            NativeAdapter.call('preview', {fromZoom: 0});
        } else if (article._local) {
            NativeAdapter.call('preview', {artid: Articles.longId(article), fromZoom: 0});
        } else {
            NativeAdapter.call('pageview', {
                artid: Articles.longId(article),
                issueid: Articles.issue(article).id,
                page: Articles.page(article)
            });
        }
    },

    /** The app shares an article of this issue itself; any other is handed over as data. */
    share: function (article) {
        if (article._local && Reader.overrides.share) {
            NativeAdapter.call('share', {artid: Articles.longId(article)});
        } else {
            var issue = Articles.issue(article);
            NativeAdapter.call('share', {tokens: Utils.putWaitingData(Articles.shareData(article, issue.id, issue.title, Articles.page(article)))});
        }
    },

    needsSignIn: function () {
        return Reader.parameters.IsDeviceAccount == 1 && !Reader.signedIn;
    },

    bookmark: function (article) {
        if (!Service.isOnline()) {
            Reader.alert('Bookmarks need an Internet connection.');
            return;
        }
        if (Reader.needsSignIn()) {
            Reader.signInDialog();
            return;
        }
        var done = function (error, bookmarkId) {
            if (error) {
                Reader.alert('The bookmark could not be saved.');
                return;
            }
            article.BookmarkId = bookmarkId || null;
            NativeAdapter.call('bookmarked', {
                artid: Articles.baseId(article),
                action: bookmarkId ? 'added' : 'removed',
                bookmarkId: bookmarkId || ''
            });
            Reader.render(window.scrollY);
        };
        if (article.BookmarkId) {
            Service.removeBookmark(article.BookmarkId, function (error) {
                done(error, null);
            });
        } else {
            Service.addBookmark(Articles.baseId(article), done);
        }
    },

    translate: function (language) {
        var view = Reader.view;
        Reader.closeDialog();
        if (!view || view.type !== 'article') {
            return;
        }
        var original = view.original || view.article;
        if (!language) {
            view.article = original;
            view.original = null;
            Reader.render(0);
            Reader.announce(view);
            return;
        }
        Service.get('articles/GetArticle', {key: Articles.longId(original), lng: language, useContentProxy: 'true'}, function (error, data) {
            if (error || !data) {
                Reader.alert('The article could not be translated.');
                return;
            }
            var translated = {};
            for (var key in original) {
                translated[key] = original[key];
            }
            ['Title', 'Subtitle', 'Byline', 'Annotation', 'Blocks'].forEach(function (key) {
                if (data[key] !== undefined) {
                    translated[key] = data[key];
                }
            });
            translated.Language = language;
            view.original = original;
            view.article = translated;
            if (Reader.view === view) {
                Reader.render(0);
                Reader.announce(view);
            }
        });
    },

    setScale: function (scale) {
        scale = Math.min(5, Math.max(1, scale || 3));
        document.body.className = document.body.className.replace(/\bscale\d\b/g, '').trim() + ' scale' + scale;
        localStorage.setItem('reader.scale', scale);
    },

    /** Applies what changed to every article the page holds, then redraws. */
    updateArticles: function (id, change) {
        var views = Reader.history.concat(Reader.view ? [Reader.view] : []);
        views.forEach(function (view) {
            (view.type === 'article' ? [view.article, view.original] : view.items || []).forEach(function (article) {
                if (article && Articles.is(article, id)) {
                    change(article);
                }
            });
        });
        if (Reader.view) {
            Reader.render(window.scrollY);
        }
    },

    applyHighlight: function () {
        var content = document.getElementById('content');
        content.querySelectorAll('mark').forEach(function (mark) {
            mark.replaceWith(document.createTextNode(mark.textContent));
        });
        content.normalize();
        var text = Reader.highlight.trim().toLowerCase();
        if (!text) {
            return;
        }
        var walker = document.createTreeWalker(content, NodeFilter.SHOW_TEXT);
        var nodes = [];
        while (walker.nextNode()) {
            if (!walker.currentNode.parentNode.closest('button, input')) {
                nodes.push(walker.currentNode);
            }
        }
        nodes.forEach(function (node) {
            var at = node.data.toLowerCase().indexOf(text);
            while (at >= 0) {
                var match = node.splitText(at);
                node = match.splitText(text.length);
                var mark = document.createElement('mark');
                match.parentNode.replaceChild(mark, match);
                mark.appendChild(match);
                at = node.data.toLowerCase().indexOf(text);
            }
        });
    },

    /* ---- dialogs ---- */

    dialog: function (html) {
        var dialog = document.getElementById('dialog');
        dialog.innerHTML = '<div class="dialog-box">' + html + '<button data-action="close">Close</button></div>';
        dialog.className = 'dialog';
    },

    closeDialog: function () {
        var dialog = document.getElementById('dialog');
        var open = dialog.className.indexOf('hidden') < 0;
        dialog.className = 'dialog hidden';
        dialog.innerHTML = '';
        return open;
    },

    alert: function (text) {
        Reader.dialog('<p>' + Utils.esc(text) + '</p>');
    },

    signInDialog: function () {
        var h = '<p>Sign in to use this feature.</p><button data-action="signin">Sign in</button>';
        Reader.providers.forEach(function (provider) {
            h += '<button data-action="extauth" data-provider="' + Utils.esc(provider) + '">Sign in with ' + Utils.esc(provider) + '</button>';
        });
        Reader.dialog(h);
    }
};

var TextViewAPI = {
    Init: function (config) {
        Reader.config = config || {};
        Service.language = Reader.config.uiLanguage || 'en';
        document.documentElement.lang = Reader.config.uiLanguage || 'en';
        document.body.classList.add(String(Reader.config.deviceType || 'Phone').toLowerCase());
        if (Reader.config.applycss) {
            var style = document.createElement('style');
            style.textContent = Reader.config.applycss;
            document.head.appendChild(style);
        }
        NativeAdapter.call('ready');
    },

    SetUrlsProvider: function (urls) {
        Service.setBase(urls && urls.serviceUrl);
    },

    Parameters: function (parameters) {
        for (var key in parameters || {}) {
            Reader.parameters[key] = parameters[key];
        }
    },

    SetOnlineState: function (state) {
        Service.setState(state);
        if (state && state.state === 'online' && Reader.signInPending) {
            Reader.signInPending = false;
            Reader.signedIn = true;
        }
        var view = Reader.view;
        if (view && view.type === 'list' && (view.error || view.waiting) && Service.isOnline()) {
            view.waiting = false;
            Reader.load(view);
        }
    },

    InitIssue: function (issue) {
        Reader.issue = issue || null;
        if (Reader.view && Reader.view.type === 'message' && Reader.mode === 'SmartFlow') {
            TextViewAPI.SwitchToMode('SmartFlow', {});
        }
    },

    ActionsConfig: function (actions) {
        Reader.actions = actions || {};
    },

    contextMenuOverride: function (name) {
        Reader.overrides[name] = true;
    },

    registerExternalAuthentication: function (provider) {
        if (Reader.providers.indexOf(provider) < 0) {
            Reader.providers.push(provider);
        }
    },

    processExternalAuth: function (serviceId) {
        if (serviceId) {
            Reader.signedIn = true;
            Reader.closeDialog();
            NativeAdapter.call('updateOnlineState');
        } else {
            Reader.alert('Sign-in did not complete.');
        }
    },

    authCancelled: function () {
        Reader.signInPending = false;
        Reader.closeDialog();
    },

    SwitchToMode: function (name, params) {
        params = params || {};
        Reader.mode = name;
        Reader.history = [];
        Reader.closeDialog();
        if (params.article) {
            params.article._local = true;
            Reader.show({type: 'article', article: params.article});
        } else if (name === 'SmartFlow') {
            var page = Reader.issue && Reader.issue.page ? ' (page ' + Reader.issue.page + ')' : '';
            Reader.show({
                type: 'message',
                title: Reader.issue ? Reader.issue.title : '',
                text: 'Tap an article on the page' + page + ' to read it here.',
                button: '<button data-action="pageview">Page view</button>'
            });
        } else if (name === 'Search') {
            NativeAdapter.call('searchText', {text: params.query || ''});
            Reader.show(Reader.list('Search: ' + (params.query || ''), Reader.searchLoader(params), params));
        } else if (name === 'Profile') {
            Reader.show(Reader.list('Profile', Reader.profileLoader(params.profileId)));
        } else if (name === 'Opinion') {
            Reader.show(Reader.list(params.opinion || 'Opinion', Reader.opinionLoader(params.opinion || '')));
        } else if (name === 'Bookmarks') {
            Reader.show(Reader.list('Bookmarks', Reader.bookmarksLoader()));
        } else {
            Reader.show({type: 'message', title: name, text: 'This list is not available here.'});
        }
    },

    ClearHistory: function () {
        Reader.history = [];
    },

    GoBack: function () {
        if (Reader.closeDialog()) {
            return;
        }
        if (Reader.history.length) {
            Reader.view = Reader.history.pop();
            Reader.render(Reader.view.scroll);
            Reader.announce(Reader.view);
        } else {
            NativeAdapter.call('backNoHistory');
        }
    },

    SetHighlight: function (text) {
        Reader.highlight = text || '';
        Reader.applyHighlight();
    },

    ShowMainMenu: function () {
        var h = '';
        if (Reader.issue) {
            h += '<button data-action="pageview">Page view</button>';
        }
        h += '<button data-action="fontmenu">Text size</button>';
        if (Reader.view && Reader.view.type === 'article') {
            h += '<button data-action="translatemenu">Translate</button>';
        }
        h += '<button data-action="catalog">Catalog</button>';
        if (Reader.needsSignIn()) {
            h += '<button data-action="signin">Sign in</button>';
        }
        Reader.dialog(h);
    },

    ShowFontMenu: function () {
        var names = ['Smallest', 'Small', 'Medium', 'Large', 'Largest'];
        Reader.dialog('<p>Text size</p>' + names.map(function (name, i) {
            return '<button data-action="font" data-scale="' + (i + 1) + '">' + name + '</button>';
        }).join(''));
    },

    ShowTranslateMenu: function () {
        var view = Reader.view;
        if (!view || view.type !== 'article') {
            Reader.alert('Open an article to translate it.');
            return;
        }
        if (!Service.isOnline()) {
            Reader.alert('Translation needs an Internet connection.');
            return;
        }
        var original = view.original || view.article;
        Service.get('config', null, function (error, data) {
            var translation = data && data.config && data.config.translation ? data.config.translation : {};
            var targets = translation[original.OriginalLanguage || original.Language] || [];
            if (error || !targets.length) {
                Reader.alert('This article cannot be translated.');
                return;
            }
            var names = window.Intl && Intl.DisplayNames ? new Intl.DisplayNames([Service.language], {type: 'language'}) : null;
            Reader.dialog('<p>Translate into</p>' + targets.map(function (code) {
                var name = code;
                try {
                    name = names ? names.of(code) : code;
                } catch (e) {
                }
                return '<button data-action="translate" data-language="' + Utils.esc(code) + '">' + Utils.esc(name) + '</button>';
            }).join('') + (view.original ? '<button data-action="translate" data-language="">Original</button>' : ''));
        });
    },

    HideAllDialogs: function () {
        Reader.closeDialog();
    },

    /** info: "{ commentsCounts:[{artId, count}] }" or "{ bookmark:{artid, bookmarkId, action} }", as script text. */
    UpdateDynamicArtInfo: function (info) {
        var data;
        try {
            data = typeof info === 'string' ? new Function('return (' + info + ');')() : info;
        } catch (e) {
            return;
        }
        (data.commentsCounts || []).forEach(function (entry) {
            Reader.updateArticles(entry.artId, function (article) {
                article.PostsCount = entry.count;
            });
        });
        if (data.bookmark) {
            Reader.updateArticles(data.bookmark.artid, function (article) {
                article.BookmarkId = data.bookmark.action === 'added' ? data.bookmark.bookmarkId : null;
            });
        }
    },

    /** counts: {articleId: count}. */
    UpdateCommentsCount: function (counts) {
        Object.keys(counts || {}).forEach(function (id) {
            Reader.updateArticles(id, function (article) {
                article.PostsCount = counts[id];
            });
        });
    },

    GoToPage: function (target) {
        if (Reader.issue) {
            Reader.issue.page = target.page;
        }
        if (Reader.mode === 'SmartFlow' && Reader.view && Reader.view.type === 'message') {
            TextViewAPI.SwitchToMode('SmartFlow', {});
        }
    },

    GetTooltipElements: function () {
        var rects = function (selector) {
            return Array.prototype.filter.call(document.querySelectorAll(selector), Utils.visible).map(Utils.rect).join(';');
        };
        NativeAdapter.call('tipsLocation', {bookmark: rects('[data-action=bookmark]'), readmore: rects('.readmore')});
    },

    GetActiveControlCoordinates: function () {
        var element = document.activeElement;
        var r = element && element !== document.body ? element.getBoundingClientRect() : {top: 0, height: 0};
        NativeAdapter.call('activeControl', {top: Math.round(r.top), height: Math.round(r.height)});
    },

    getWaitingData: function (token) {
        return Utils.takeWaitingData(token);
    }
};

document.addEventListener('DOMContentLoaded', Reader.start);
