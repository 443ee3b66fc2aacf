// Plain stand-in script of the app's bundled resource pack: lays out the article page that ArticleTextWebView generates; with iPad=1 it flows #colflowsrc into columns of colflowdef.columnWidth inside #flowdst, then reports "loaded" so the app can measure the page and page it sideways (a single column needs nothing).
var TVScript = {
    layout: function () {
        var def = window.colflowdef;
        if (window.iPad == 1 && def) {
            var src = document.getElementById(def.srcelmId);
            var dst = document.getElementById(def.dstelmId);
            var box = dst.firstElementChild || dst;
            var padding = parseInt(def.padding, 10) || 0;
            var columnWidth = parseInt(def.columnWidth, 10) || window.innerWidth;
            var height = def.columnHeight > 0 ? def.columnHeight : window.innerHeight;

            // One column every columnWidth pixels: each has padding on both sides.
            box.className = def.columnClass;
            box.style.boxSizing = 'border-box';
            box.style.width = window.innerWidth + 'px';
            box.style.height = height + 'px';
            box.style.padding = padding + 'px';
            box.style.columnWidth = (columnWidth - 2 * padding) + 'px';
            box.style.columnGap = (2 * padding) + 'px';
            box.style.columnFill = 'auto';
            while (src.firstChild) {
                box.appendChild(src.firstChild);
            }
            src.style.display = 'none';

            // The holder is as wide as the columns, so the page's scroll width counts whole columns.
            var columns = Math.max(1, Math.ceil((box.scrollWidth - padding) / columnWidth));
            dst.style.width = Math.max(window.innerWidth, columns * columnWidth) + 'px';
            browserNavigate('call?cmd=loaded');
        }
    }
};

window.addEventListener('load', TVScript.layout);
