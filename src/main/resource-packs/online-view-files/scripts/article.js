// Plain stand-in script of the app's bundled resource pack: turns the article JSON that ftvhtmlmain.html (ArticleHtmlController) and popups.html (SmartPopupWindow) get - the app's own (ArticleUtils.articleToJSON, marked _local) or the online services' - into plain HTML.
var Articles = {
    /** The id the app looks the article up by (its long id). */
    longId: function (article) {
        return String(article._local ? article.Id : (article.ArticleId || article.Id));
    },

    /** The id of the story's first part, which holds its bookmark and comments. */
    baseId: function (article) {
        return String(article.ArticleId || article.Id);
    },

    /** True when either id of the article is id. */
    is: function (article, id) {
        return String(article.Id) === String(id) || String(article.ArticleId) === String(id);
    },

    issue: function (article) {
        var issue = article.Issue;
        if (issue && typeof issue === 'object') {
            return {id: issue.Id || issue.id || '', title: issue.Title || issue.title || '', radio: issue.isRadioAvailable == 1};
        }
        return {id: issue || '', title: article.IssueTitle || '', radio: false};
    },

    page: function (article) {
        return article.Page || article.PageNumber || '';
    },

    /** What the app's share code reads: {article, issue:{Id, Title, page}} (page only when known). */
    shareData: function (article, issueId, issueTitle, page) {
        var copy = null;
        if (article) {
            copy = {};
            for (var key in article) {
                if (key !== '_local') {
                    copy[key] = article[key];
                }
            }
        }
        var issue = {Id: issueId, Title: issueTitle};
        if (parseInt(page, 10) > 0) {
            issue.page = parseInt(page, 10);
        }
        return {article: copy, issue: issue};
    },

    source: function (article) {
        var parts = [];
        var issue = Articles.issue(article);
        if (issue.title) {
            parts.push(issue.title);
        }
        if (article.PageName) {
            parts.push(article.PageName);
        } else if (Articles.page(article)) {
            parts.push('Page ' + Articles.page(article));
        }
        return parts.join(' \u00b7 ');
    },

    blocks: function (article) {
        return (article.Blocks || []).map(Utils.text).filter(function (text) {
            return text.length > 0;
        });
    },

    /** The whole article; tools is the HTML of its buttons. */
    html: function (article, tools) {
        var e = Utils.esc;
        var h = '<article class="art" data-id="' + e(Articles.longId(article)) + '">';
        h += '<div class="art-source">' + e(Articles.source(article)) + '</div>';
        h += '<h1 class="art-title">' + e(Utils.text(article.Title)) + '</h1>';
        if (article.Subtitle) {
            h += '<h2 class="art-subtitle">' + e(Utils.text(article.Subtitle)) + '</h2>';
        }
        if (article.Byline) {
            h += '<div class="art-byline">' + e(Utils.text(article.Byline)) + '</div>';
        }
        if (article.ContinuedFromPage) {
            h += '<div class="art-continued">Continued from ' + e(article.ContinuedFromPageName || 'page ' + article.ContinuedFromPage) + '</div>';
        }
        (article.Images || []).forEach(function (image) {
            if (!image.Url) {
                return;
            }
            h += '<figure class="art-pic"><img src="' + e(image.Url) + '"' +
                (image.Width ? ' width="' + e(image.Width) + '"' : '') +
                (image.Height ? ' height="' + e(image.Height) + '"' : '') + ' alt="">';
            if (Utils.text(image.Text) || Utils.text(image.Byline)) {
                h += '<figcaption>' + e(Utils.text(image.Text)) + ' <em>' + e(Utils.text(image.Byline)) + '</em></figcaption>';
            }
            h += '</figure>';
        });
        h += '<div class="art-text">';
        if (article.Annotation) {
            h += '<p class="art-annotation">' + e(Utils.text(article.Annotation)) + '</p>';
        }
        Articles.blocks(article).forEach(function (text) {
            h += '<p>' + e(text) + '</p>';
        });
        h += '</div>';
        if (article.Copyright) {
            h += '<div class="art-copyright">' + e(Utils.text(article.Copyright)) + '</div>';
        }
        return h + (tools || '') + '</article>';
    },

    /** "N comments" of the article, or nothing. */
    comments: function (article) {
        var n = article.PostsCount;
        return n > 0 ? '<span class="art-count">' + Utils.esc(n) + (n == 1 ? ' comment' : ' comments') + '</span>' : '';
    },

    /** A short entry of a list; index is its place in the list. */
    snippet: function (article, index) {
        var e = Utils.esc;
        var text = Articles.blocks(article).join(' ');
        if (text.length > 300) {
            text = text.substring(0, 300).replace(/\s+\S*$/, '') + '\u2026';
        }
        var count = Articles.comments(article);
        return '<section class="art-item" data-action="open" data-index="' + index + '">' +
            '<div class="art-source">' + e(Articles.source(article)) + '</div>' +
            '<h2 class="art-title">' + e(Utils.text(article.Title)) + '</h2>' +
            '<p>' + e(text) + '</p>' +
            '<a class="readmore" data-action="open" data-index="' + index + '">Read more</a> ' + count +
            '</section>';
    }
};
