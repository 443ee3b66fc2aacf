// Plain stand-in script of the app's bundled resource pack: the page-to-app bridge (the `jwindow` interface) used by ftvhtmlmain.html (ArticleHtmlController), popups.html (SmartPopupWindow) and the article page of ArticleTextWebView.
var NativeAdapter = {
    /** Sends "cmd=NAME&key=value..." with URL-encoded values to jwindow.call. */
    call: function (cmd, params) {
        var text = 'cmd=' + encodeURIComponent(cmd);
        for (var key in params || {}) {
            if (params[key] !== undefined && params[key] !== null) {
                text += '&' + key + '=' + encodeURIComponent(params[key]);
            }
        }
        if (window.jwindow) {
            window.jwindow.call(text);
        }
    }
};

/** Hands a "call?cmd=..." request of the page to the app (ArticleTextWebView defines it the same way). */
function browserNavigate(url) {
    if (window.jwindow) {
        window.jwindow.call(url);
    }
}
