// Plain stand-in script of the app's bundled resource pack: small helpers of its pages (text escaping, short-lived storage of data the app asks for by token), used by ftvhtmlmain.html (ArticleHtmlController), popups.html (SmartPopupWindow) and the ArticleTextWebView page.
var Utils = {
    esc: function (value) {
        return String(value === undefined || value === null ? '' : value)
            .replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;')
            .replace(/"/g, '&quot;').replace(/'/g, '&#39;');
    },

    /** Text of a value that is either a string or a block object with a Text field. */
    text: function (value) {
        if (value === undefined || value === null) {
            return '';
        }
        return typeof value === 'object' ? (value.Text || '') : String(value);
    },

    waiting: {},
    nextToken: 1,

    /** Keeps data for the app, which fetches it once with getWaitingData(token). */
    putWaitingData: function (data) {
        var token = 't' + (Utils.nextToken++);
        Utils.waiting[token] = JSON.stringify(data);
        return token;
    },

    takeWaitingData: function (token) {
        var data = Utils.waiting[token];
        delete Utils.waiting[token];
        return data === undefined ? null : data;
    },

    /** "x,y,w,h" of an element's box on screen, in CSS pixels. */
    rect: function (element) {
        var r = element.getBoundingClientRect();
        return [Math.round(r.left), Math.round(r.top), Math.round(r.width), Math.round(r.height)].join(',');
    },

    /** True when some of the element is on screen. */
    visible: function (element) {
        var r = element.getBoundingClientRect();
        return r.width > 0 && r.bottom > 0 && r.top < window.innerHeight && r.right > 0 && r.left < window.innerWidth;
    }
};

/** Scroll handler of the ArticleTextWebView page; the app pages that view itself, so the page has nothing to do. */
function onScroll(body) {
}
