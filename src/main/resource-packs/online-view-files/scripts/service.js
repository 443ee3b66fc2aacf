// Plain stand-in script of the app's bundled resource pack: reaches the online services for ftvhtmlmain.html (ArticleHtmlController) and popups.html (SmartPopupWindow), with the service URL of TextViewAPI.SetUrlsProvider and the ticket of TextViewAPI.SetOnlineState exchanged for an access token (GET auth/?ticket=&lng=, as the app does).
var Service = {
    base: '',
    ticket: null,
    token: null,
    language: 'en',
    tokenCallbacks: null,

    setBase: function (url) {
        Service.base = url && url !== 'null' ? (url.charAt(url.length - 1) === '/' ? url : url + '/') : '';
    },

    /** state: {state:'online'|'offline', ticket, preload}. A new ticket drops the old token. */
    setState: function (state) {
        Service.ticket = state && state.state === 'online' && state.ticket ? state.ticket : null;
        Service.token = null;
    },

    isOnline: function () {
        return !!(Service.ticket && Service.base);
    },

    /** GET with params; callback(error, data). */
    get: function (path, params, callback) {
        Service.send('GET', path, params, null, null, callback);
    },

    /** A request with the access token added; a body is sent with contentType (JSON by default). */
    send: function (method, path, params, body, contentType, callback) {
        Service.withToken(function (error, token) {
            if (error) {
                callback(error);
                return;
            }
            var query = ['accessToken=' + encodeURIComponent(token)];
            for (var key in params || {}) {
                query.push(encodeURIComponent(key) + '=' + encodeURIComponent(params[key] === null || params[key] === undefined ? '' : params[key]));
            }
            Service.request(method, Service.base + path + '?' + query.join('&'), body, contentType, function (error, data) {
                // With useContentProxy the answer is {Status, Data}: only Data is wanted.
                if (!error && params && params.useContentProxy && data && data.Status !== undefined) {
                    if (String(data.Status).toLowerCase() !== 'success') {
                        error = new Error(data.Data && data.Data.StatusText ? data.Data.StatusText : 'Request failed');
                    }
                    data = data.Data;
                }
                callback(error, data);
            });
        });
    },

    withToken: function (callback) {
        if (Service.token) {
            callback(null, Service.token);
            return;
        }
        if (!Service.isOnline()) {
            callback(new Error('offline'));
            return;
        }
        if (Service.tokenCallbacks) {
            Service.tokenCallbacks.push(callback);
            return;
        }
        Service.tokenCallbacks = [callback];
        var url = Service.base + 'auth/?ticket=' + encodeURIComponent(Service.ticket) + '&lng=' + encodeURIComponent(Service.language);
        Service.request('GET', url, null, null, function (error, data) {
            var token = !error && data && data.Token ? data.Token : null;
            Service.token = token;
            var callbacks = Service.tokenCallbacks;
            Service.tokenCallbacks = null;
            callbacks.forEach(function (waiting) {
                waiting(token ? null : (error || new Error('No access token')), token);
            });
        });
    },

    request: function (method, url, body, contentType, callback) {
        var xhr = new XMLHttpRequest();
        xhr.open(method, url, true);
        if (body !== null && body !== undefined) {
            xhr.setRequestHeader('Content-Type', contentType || 'application/json; charset=utf-8');
        }
        xhr.onload = function () {
            if (xhr.status < 200 || xhr.status >= 300) {
                if (xhr.status === 401) {
                    Service.token = null;
                }
                callback(new Error('HTTP ' + xhr.status));
                return;
            }
            var data = null;
            try {
                data = xhr.responseText ? JSON.parse(xhr.responseText) : null;
            } catch (e) {
                callback(e);
                return;
            }
            callback(null, data);
        };
        xhr.onerror = function () {
            callback(new Error('Network error'));
        };
        xhr.send(body === null || body === undefined ? null : body);
    },

    /** Full articles of a comma-separated id list (articles/GetItems), as the app's flow asks for them. */
    getItems: function (ids, viewType, extra, callback) {
        var params = {articles: ids, pages: '', viewType: viewType};
        for (var key in extra || {}) {
            params[key] = extra[key];
        }
        Service.get('articles/GetItems', params, function (error, data) {
            callback(error, data && data.Articles ? data.Articles : []);
        });
    },

    /** The signed-in user's profile id (social/profiles/current). */
    currentProfileId: function (callback) {
        Service.get('social/profiles/current', null, function (error, data) {
            callback(error || (data && data.ProfileId ? null : new Error('No profile')), data ? data.ProfileId : null);
        });
    },

    /** Bookmarks an article (bookmarks/, type 1); callback(error, bookmarkId). */
    addBookmark: function (articleId, callback) {
        Service.send('POST', 'bookmarks/', null, '{"bookmarkType":"1","articleIds":[' + articleId + ']}', null, function (error, data) {
            callback(error || (data && data.id ? null : new Error('No bookmark id')), data ? data.id : null);
        });
    },

    removeBookmark: function (bookmarkId, callback) {
        Service.send('DELETE', 'bookmarks/' + encodeURIComponent(bookmarkId), null, null, null, callback);
    },

    /** Form-style bodies of the comment and opinion services. */
    form: function (fields) {
        return Object.keys(fields).map(function (key) {
            return key + '=' + encodeURIComponent(fields[key]);
        }).join('&');
    },

    postComment: function (issueId, articleId, text, callback) {
        Service.send('POST', 'articlecomments/PostComment', null,
            Service.form({issueId: issueId, articleId: articleId, subject: '', text: text}),
            'application/json, text/javascript', callback);
    },

    /** Creates an opinion (Opinions/); callback(error, opinion) with its WebName. */
    createOpinion: function (text, articleId, callback) {
        Service.send('POST', 'Opinions/', null,
            Service.form({'text': text, 'context[articleId]': articleId || ''}),
            'application/json, text/javascript', callback);
    }
};
