/*
 * Shows one article as HTML built on the device inside a WebView, either as one vertically
 * scrolling column or, on wide left-to-right screens, as horizontally paged columns with a dot
 * pager. showArticle builds the page on a background AsyncTask and loads it on the main thread.
 * The page then reports back through the jwindow JavaScript bridge, first "loaded" and then its
 * scroll width, and that sets mWebViewContentWidth and the page count. In multi-column mode
 * touches drive paging: a fling moves one page, and a plain finger lift schedules a snap after 250
 * ms. Both end in snapToPage, which animates the WebView's horizontal scroll. mPagerCurrentPage,
 * mPagerTotalPages and mWebViewContentWidth are shared by these paths, and all of them run on the
 * main thread.
 */
package com.evsanor.pressreader.android.reading.simple;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Image;
import com.evsanor.pressreader.android.core.layout.IssueLayout;
import com.evsanor.pressreader.android.core.logger.Timber;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.core.utils.ArticleImageUtils;
import com.evsanor.pressreader.android.core.utils.HttpLocalWebServerBase;
import com.evsanor.pressreader.android.reading.smartflow.SmartPopupWindow;
import com.evsanor.pressreader.android.view.DotPager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Hashtable;

public class ArticleTextWebView extends ArticleLayoutBase
{
    /**
     * Exposed to page scripts as "jwindow"; the page's browserNavigate function forwards its URL
     * to this object's call method.
     */
    final Jwindow jwindow = new Jwindow();

    /**
     * The page build in progress, kept so that a newer showArticle or a detach can cancel it.
     */
    private AsyncTask<Void, Void, String> mTask;
    private View mProgress;
    private WebView mWebView;
    /**
     * These are set by onPostExecute from the values that the finished build worked out, so each
     * loaded page sets both of them again.
     */
    private volatile boolean mIsMultiColumn = false;
    private volatile int mColumnWidth;
    /**
     * Full scroll width of the loaded page in physical pixels, taken from the page's "dimensions"
     * report. It stays zero until that report arrives, and it is used both to count pages and to
     * clamp the last two pages.
     */
    private int mWebViewContentWidth;
    private DotPager mPager;
    /**
     * Number of view-width pages the content spans, set by initPager.
     */
    private int mPagerTotalPages;
    /**
     * Zero-based index of the page shown; reset to 0 each time a new page is loaded, and kept
     * within 0 to mPagerTotalPages - 1 by the paging code.
     */
    private int mPagerCurrentPage;
    private Service mService;

    public ArticleTextWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        commonInit(context);
    }

    @SuppressLint("AddJavascriptInterface")
    private void commonInit(Context context)
    {
        // Inflating with this view as the root attaches the layout's children to it, which is why
        // the later findViewById on this view also finds the pager.
        View view = LayoutInflater.from(context).inflate(R.layout.article_text_webview_layout, this);
        mProgress = view.findViewById(R.id.progress);
        mWebView = (WebView) view.findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient());
        // The interface has to be added before any page loads so that the page's script can reach
        // window.jwindow.
        mWebView.addJavascriptInterface(jwindow, "jwindow");
        mWebView.setHapticFeedbackEnabled(false);
        mWebView.setLongClickable(false);
        // Consuming every long click stops the WebView's own long-click handling. Long presses
        // still reach mListener through the gesture detector.
        mWebView.setOnLongClickListener(new OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View arg0)
            {
                return true;
            }
        });

        mWebView.setHorizontalScrollBarEnabled(false);

        mPager = (DotPager) findViewById(R.id.pager);

        final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureListener());

        mWebView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // On each finger lift in multi-column mode this queues message 1, which runs
                // snapPage after 250 ms. The message is queued before the detector sees the same
                // ACTION_UP, so a fling detected on that event can remove it, and a fling then
                // turns a whole page instead of snapping.
                if (mIsMultiColumn)
                {
                    int action = event.getAction() & MotionEvent.ACTION_MASK;
                    switch (action)
                    {
                        case MotionEvent.ACTION_UP:
                            mHandler.sendEmptyMessageDelayed(1, 250);
                            break;
                    }
                }

                // Events the detector does not consume still reach the WebView. Only onFling
                // consumes anything, and only in multi-column mode.
                return gestureDetector.onTouchEvent(event);
            }
        });
    }


    /**
     * Turns horizontal flings into single page steps when columns are shown, and reports long
     * presses to the listener.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            // In single-column mode the fling is left to the WebView's own scrolling.
            if (!mIsMultiColumn)
                return false;

            mHandler.removeMessages(1);

            // A negative velocity means the finger moved left, which advances to the next page. A
            // fling past either end leaves the page unchanged but still consumes the event.
            if (velocityX < 0)
            {
                if (mPagerCurrentPage < mPagerTotalPages - 1)
                {
                    mPagerCurrentPage++;

                    mPager.setCurrentItem(mPagerCurrentPage);
                    snapToPage();
                }
            }
            else
            {
                if (mPagerCurrentPage > 0)
                {
                    mPagerCurrentPage--;

                    mPager.setCurrentItem(mPagerCurrentPage);
                    snapToPage();
                }
            }

            return true;
        }

        @Override
        public void onLongPress(MotionEvent e)
        {
            if (mListener != null)
            {
                // Raw coordinates are relative to the screen, not to this view.
                mListener.longPress((int) e.getRawX(), (int) e.getRawY());
            }

            super.onLongPress(e);
        }
    }

    /**
     * Page scripts invoke call on a WebView background thread, so it posts the work to mHandler,
     * and onCommandCalled then runs on the main thread, where it can touch views and paging state.
     */
    private class Jwindow
    {
        @JavascriptInterface
        public void call(final String url) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    onCommandCalled(url);
                }
            });

        }
    }

    /**
     * Created in a field initializer, so it is bound to the looper of the thread that constructs
     * the view. Message 1 is the delayed snap: it is queued on finger lift and removed on fling.
     */
    private final Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 1:
                    snapPage();
                    break;
            }
        }
    };

    /**
     * Settles the page after a drag. The target is the current page times the view width. If the
     * scroll sits within half a column of that target (column dp times density, over 2), the view
     * returns to the current page; otherwise it moves one page toward the drag. Example: width
     * 1280, density 2, column 320 dp gives a threshold of 320 px; on page 1 the target is 1280, so
     * scrollX 1500 gives -220 and snaps back, while scrollX 1700 gives -420 and moves to page 2.
     */
    private void snapPage()
    {
        int to = getWidth() * mPagerCurrentPage;

        // The last two pages are pulled back so the view ends flush with the content. Example:
        // content 3000, width 1280, 3 pages: page 2's target of 2560 would reach 3840, so it
        // becomes 1720; page 1's target, 1280 + 1280 = 2560, fits and stays.
        if (mPagerCurrentPage == mPagerTotalPages - 2)
        {
            if (getWidth() + to > mWebViewContentWidth)
                to = mWebViewContentWidth - getWidth();
        }

        if (mPagerCurrentPage == mPagerTotalPages - 1)
        {
            if (getWidth() + to > mWebViewContentWidth)
                to = mWebViewContentWidth - getWidth();
        }

        // A positive value means the current scroll is left of the target, meaning the user
        // dragged back toward earlier pages.
        int scrollXBy = to - mWebView.getScrollX();

        if (Math.abs(scrollXBy) < mColumnWidth * getResources().getDisplayMetrics().density / 2)
        {
            snapToPage();
        }
        else if (scrollXBy > 0)
        {
            mPagerCurrentPage--;
            mPager.setCurrentItem(mPagerCurrentPage);
            snapToPage();
        }
        else if (scrollXBy < 0)
        {
            mPagerCurrentPage++;
            mPager.setCurrentItem(mPagerCurrentPage);
            snapToPage();
        }
    }

    /**
     * An Animation used only for its timing. applyTransformation scrolls the WebView instead of
     * changing the Transformation, moving scrollX from its value at construction to toValue over
     * 500 ms with deceleration.
     */
    private class ScrollAnimation extends Animation
    {
        private int mFromXValue = 0;
        private int mToXValue = 0;
        private final float mFromXDelta;
        private final float mToXDelta;

        public ScrollAnimation(int toValue)
        {
            mToXValue = toValue;
            mFromXValue = mWebView.getScrollX();
            setInterpolator(new DecelerateInterpolator());
            setDuration(500);

            // With type 0, Animation.ABSOLUTE, resolveSize returns the value unchanged, so both
            // deltas are raw scroll offsets in pixels.
            mFromXDelta = resolveSize(0, mFromXValue, getWidth(), mWebViewContentWidth);
            mToXDelta = resolveSize(0, mToXValue, getWidth(), mWebViewContentWidth);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t)
        {
            float dx = mFromXDelta;

            if (mFromXDelta != mToXDelta)
                dx = mFromXDelta + ((mToXDelta - mFromXDelta) * interpolatedTime);

            mWebView.scrollTo((int) dx, 0);
        }
    }

    @Override
    public void updateView()
    {
        // Rebuilds only in multi-column mode, where the column width and the page count are fixed
        // when the page is built.
        if (mIsMultiColumn)
            showArticle(mArticle, mService, mImageUrl, mTopImage);
    }

    @Override
    public void updateFontSize()
    {
        // Multi-column mode has to rebuild the page, because the scale enters the column width (a
        // scale above 3 picks 480 dp instead of 320). A single column swaps the body's scale class
        // in place and keeps the loaded page and its scroll.
        if (mIsMultiColumn)
            showArticle(mArticle, mService, mImageUrl, mTopImage);
        else
        {
            String format = String.format("document.body.className = 'scale%s fontset1'", mCurrentScale);
            runJavaScript(format);
        }
    }

    @Override
    public void showArticle(Article article, Service service, String imageUrl, Image topImage)
    {
        // After cancel, AsyncTask does not call onPostExecute, so only the newest build reaches
        // the WebView.
        if (mTask != null) mTask.cancel(true);

        mArticle = article;
        mService = service;
        mTopImage = topImage;
        mImageUrl = imageUrl;
        mTask = new AsyncTask<Void, Void, String>()
        {
            // Per-build copies, written on the background thread and published to the fields in
            // onPostExecute, so a running build does not change the mode of the page on screen.
            private boolean isMultiColumn = false;
            private int columnWidth;

            @Override
            protected void onPreExecute()
            {
                mProgress.setVisibility(View.VISIBLE);
            }

            @Override
            protected void onPostExecute(String html)
            {
                if (!isCancelled())
                {
                    mPagerCurrentPage = 0;
                    mIsMultiColumn = isMultiColumn;
                    mColumnWidth = columnWidth;

                    // A single column hides the spinner at once. Multi-column keeps it until the
                    // page sends "loaded" through the bridge.
                    if (!mIsMultiColumn)
                    {
                        mProgress.setVisibility(View.GONE);
                        mPager.setVisibility(View.GONE);
                    }
                    else
                    {
                        mPager.setVisibility(View.VISIBLE);
                    }

                    // The base URL is the local article HTML directory, so the page's relative
                    // styles/, scripts/ and images/ links resolve to files there.
                    String baseUrl = "file://" + ResourceUrl.ARTICLE_HTML.getDirectory().getAbsolutePath() + "/";
                    mWebView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);

                    // Force a redraw one second after loading
                    postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mWebView.invalidate();
                        }
                    }, 1000);
                }
            }

            @Override
            protected String doInBackground(Void... params)
            {
                StringBuilder sb = new StringBuilder();

                Rect visibleRect = new Rect();
                ((Activity) getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleRect);
                int screenWidth = visibleRect.width();
                if (screenWidth == 0)
                {
                    screenWidth = getResources().getDisplayMetrics().widthPixels;
                }

                final float density = getResources().getDisplayMetrics().density;
                // Converts pixels to dp, for example 2560 px at density 2 gives 1280 dp; this
                // value also becomes the viewport width below.
                final int contentWidth = (int) Math.floor(screenWidth / density);
                columnWidth = contentWidth;
                // Columns are used only when the width is over 640 dp, the layout is left-to-right
                // and GlobalConfiguration.SCREEN_SIZE is above 3.
                if (contentWidth > 640)
                {
                    if (!mArticle.getLayout().isRightToLeft())
                    {
                        if (GlobalConfiguration.SCREEN_SIZE > 3)
                        {
                            isMultiColumn = true;
                        }
                    }
                }

                if (isMultiColumn)
                {
                    // A target column of 320 dp (480 dp when the scale is above 3), capped at half
                    // the width by integer division, sets how many whole columns fit; the width is
                    // then divided evenly. Example: 1000 dp at scale 2 gives min(500, 320) = 320,
                    // then 3.125 floors to 3 columns of 333 dp.
                    double evenColumnWidth = Math.floor((float) contentWidth / (Math.min(contentWidth / 2, mCurrentScale > 3 ? 480 : 320)));
                    columnWidth = (int) Math.floor(contentWidth / evenColumnWidth);
                }

                sb.append("<!DOCTYPE HTML PUBLIC '-//W3C//DTD HTML 4.01 Transitional//EN' >\n");
                sb.append("<HTML lang='").append(mArticle.getIssue().getLanguageCode()).append("'")
                        .append(mArticle.getLayout().isRightToLeft() ? "dir = 'rtl'" : "")
                        .append("><head >\n ");
                sb.append("<META http-equiv='Content-Type' content='text/html; charset=utf-8'>\n");
                // The viewport width equals the dp width, so one CSS pixel is one dp; that is why
                // the "dimensions" handler multiplies by density.
                sb.append("<meta name='viewport' content='width=").append(contentWidth).append(", initial-scale=1.0, maximum-scale=1.0 user-scalable=no'>\n");
                sb.append("<LINK href='styles/html5reset.css' rel='stylesheet' type='text/css'>\n");
                sb.append("<LINK href='styles/style-core.css' rel='stylesheet' type='text/css'>\n");
                sb.append("<LINK href='styles/style-textview.css' rel='stylesheet' type='text/css'>\n");
                sb.append("<LINK href='styles/style-d-android.css' rel='stylesheet' type='text/css'>\n");
                sb.append("<LINK href='styles/style-d-android-nofonts.css' rel='stylesheet' type='text/css'>\n");
                sb.append("<LINK href='styles/simpleflow.css' rel='stylesheet' type='text/css'>\n");
                sb.append("<script type='text/javascript' src='scripts/TVScript.js'></script>\n");
                sb.append("<script type='text/javascript' src='scripts/nativeCodeAdapter.js'></script >\n");
                sb.append("<script type='text/javascript' src='scripts/utils.js'></script>\n");
                sb.append("<script type='text/javascript'>\n");
                // colflowdef passes the column width and the ids of the source (colflowsrc) and
                // destination (flowdst) elements written below to the page scripts. iPad is 1 in
                // multi-column mode, and browserNavigate is the page side of the jwindow bridge.
                sb.append("var colflowdef = { columnWidth:'").append(columnWidth).append("', padding:'12', srcelmId: 'colflowsrc', dstelmId: 'flowdst', columnHeight:0, columnClass:'text artText flowcss2' };\n");
                sb.append("var iPad=").append(isMultiColumn ? 1 : 0).append("\n");
                sb.append("browserNavigate = function( url ){jwindow.call(url);}");
                sb.append("</script>\n");

                // In multi-column mode vertical overflow is hidden too, so the content moves only
                // by horizontal paging.
                if (isMultiColumn)
                    sb.append("<style>body { overflow-y: hidden; overflow-x: hidden}</style>\n");
                else
                    sb.append("<style>body { overflow-x: hidden}</style>\n");

                // Each byline icon is cut from one sprite image by its background-position.
                sb.append("<style>").append(".art-byline .art-author, .art-byline .art-source, .art-byline .art-date, .art-byline .art-page {\n\tbackground:none;\n\tpadding-left:0px;\n}\n\n.art-byline  span.icon {\n\tdisplay:inline-block;\n\twidth:16px;height:16px;\n\tbackground:url(images/pd10-theme.png) no-repeat;\n\tborder:0px none;\n\tvertical-align: text-bottom;\n}\n.art-byline .art-author " +
                        "span.icon {\n\tbackground-position: -187px 4px;\n}\n.art-byline .art-source span.icon {\n\tbackground-position: -171px -21px;\n}\n.art-byline .art-date span.icon {\n\tbackground-position: -153px -46px;\n}\n.art-byline .art-page span.icon {\n\tbackground-position: -137px -71px;\n}").append("</style>");

                sb.append("</head>\n");
                // The body classes match the string that updateFontSize sets through JavaScript in
                // single-column mode.
                sb.append("<body class='scale").append(mCurrentScale).append(" fontset1' style='padding:").append(isMultiColumn ? "0px" : "20px").append("' onscroll='onScroll(this)'>\n");
                sb.append("<article id='mainDiv' style='%@' class='art ").append(isMultiColumn ? "art-t2" : "").append("'>\n");

                if (isMultiColumn)
                {
                    // In multi-column mode a 50000 px wide container holds the flowed columns side
                    // by side, and the source div below is hidden.
                    sb.append("<div id='flowdst' style='width:50000px'><div id='flowdst1' style='float:left'></div></div>");
                }
                sb.append("<div id='colflowsrc' style='").append(isMultiColumn ? "visibility:hidden" : "").append("'>\n");

                IssueLayout layout = mArticle.getLayout();

                sb.append("<div id='divheader'><header><hgroup>");

                if (mArticle.getTitle() != null && mArticle.getTitle().getText() != null)
                {
                    sb.append("<h1>").append(htmlText(mArticle.getTitle().getText())).append("</h1>");
                }

                if (mArticle.getSubtitle() != null && mArticle.getSubtitle().getText() != null)
                {
                    sb.append("<h2>").append(htmlText(mArticle.getSubtitle().getText())).append("</h2>");
                }

                sb.append("</hgroup>");
                sb.append("<ul class='art-byline'>");
                sb.append("<li class='art-source'><span class=\"icon\"></span>")
                        .append(htmlText(mArticle.getIssue().getTitle())).append(", ")
                        .append(htmlText(layout.getMyLibraryItem().getCountry()))
                        .append("</li>");
                // Fixed day/month/year pattern, formatted in the default locale.
                sb.append("<li class='art-date'><span class=\"icon\"></span>")
                        .append(new SimpleDateFormat("dd/MM/yyyy").format(mArticle.getIssue().getDate()))
                        .append("</li>");
                sb.append("<li class='art-page'><span class=\"icon\"></span>")
                        .append(htmlText(mArticle.getPage().getName()))
                        .append("</li>");

                if (mArticle.getByline() != null && mArticle.getByline().getText() != null)
                {
                    sb.append("<li class='art-author'><span class=\"icon\"></span>")
                            .append(htmlText(mArticle.getByline().getText()))
                            .append("</li>");
                }
                sb.append("</ul></header></div>");

                sb.append("<div id='flow'>");

                // The cancel checks skip the remaining stages of a cancelled build, whose result
                // is discarded anyway.
                if (!isCancelled())
                {
                    for (Image image : mArticle.getImages())
                    {
                        // Images without a layout rectangle are left out; the rectangle supplies
                        // the width and height attributes.
                        if (image != null && image.getRect() != null)
                        {
                            sb.append("<div class='art-pic'>");
                            sb.append("<a>");
                            // The source is imageUrl plus a query from
                            // ArticleImageUtils.formatUrl, and the id is built from the image's
                            // region guid.
                            sb.append(String.format("<img src='%s' width='%s' height='%s' id='img%s_local'/>", imageUrl + "?" + ArticleImageUtils.formatUrl(image), image.getRect().width, image.getRect().height, image.getRegionGuid()));

                            if (image.getByline() != null && image.getByline().getText() != null)
                            {
                                sb.append("<em>").append(htmlText(image.getByline().getText())).append("</em>");
                            }

                            sb.append("</a>");

                            if (image.getCaption() != null && image.getCaption().getText() != null)
                            {
                                sb.append("<figcaption><strong>").append(htmlText(image.getCaption().getText())).append("</strong></figcaption>");
                            }

                            sb.append("</div>");
                        }
                    }
                }

                if (!isCancelled())
                {
                    // An IOException keeps the lines already appended, and the page is still
                    // finished and returned.
                    try
                    {
                        for (String line : mArticle.getTextLines())
                        {
                            sb.append("<div attr1='1' >")
                                    .append("<p>").append(htmlText(line)).append("</p>")
                                    .append("</div>");
                        }
                    }
                    catch (IOException e)
                    {
                    }
                }
                sb.append("</div>")
                        .append("</div>").append("</article>")
                        .append("</body>")
                        .append("</HTML>");

                return sb.toString();
            }
        };

        // The thread pool runs builds in parallel, so a new build does not wait behind a cancelled
        // one in AsyncTask's default serial queue.
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Handles URLs that the page passes through browserNavigate. URLs without "call?" are ignored,
     * and the cmd parameter selects the action. "loaded" asks the page for the html element's
     * scrollWidth, which comes back as a second "dimensions" call; for example, 1500 CSS px at
     * density 2 gives 3000 px.
     */
    private void onCommandCalled(String command)
    {
        if (!command.contains("call?"))
            return;

        Hashtable<String, String> params;
        String cmd = null;

        params = HttpLocalWebServerBase.getUrlParams(command);
        cmd = params.remove("cmd");

        if ("loaded".equals(cmd))
        {
            mProgress.setVisibility(View.GONE);
            runJavaScript("browserNavigate('call?cmd=dimensions&width='+document.getElementsByTagName('html')[0].scrollWidth);");
        }
        else if ("dimensions".equals(cmd))
        {
            // A missing or non-numeric width makes parseInt throw.
            float realWidth = Integer.parseInt(params.get("width"));
            float contentWidth = realWidth * getResources().getDisplayMetrics().density;
            mWebViewContentWidth = (int) contentWidth;

            initPager();
        }
    }

    private static String htmlText(Object value)
    {
        // Escapes HTML special characters; null input gives null.
        return value == null ? null : TextUtils.htmlEncode(value.toString());
    }

    private void initPager()
    {
        // Pages are rounded up, for example 3000 / 1280 = 2.34, giving 3. The current page index
        // is passed through unchanged.
        float pages = mWebViewContentWidth / (float) getWidth();
        mPagerTotalPages = (int) Math.ceil(pages);
        mPager.initView(mPagerTotalPages, mPagerCurrentPage);
    }

    private void runJavaScript(final String javascript)
    {
        // Work is posted to the shared handler. Below KitKat the script runs as a javascript: URL;
        // otherwise evaluateJavascript is used and the result is ignored.
        Timber.d(SmartPopupWindow.class.getSimpleName(), "runJavaScript:" + javascript);

        HandlerHolder.getHandler().post(new Runnable() {

            @Override
            public void run() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    mWebView.loadUrl(String.format("javascript:%s;", javascript));
                } else {
                    mWebView.evaluateJavascript(javascript, null);
                }
            }
        });
    }

    /**
     * Animates to the current page's offset, with the same end clamping as snapPage, and does not
     * change the page number.
     */
    private void snapToPage()
    {
        int to = getWidth() * mPagerCurrentPage;
        if (mPagerCurrentPage == mPagerTotalPages - 2)
        {
            if (getWidth() + to > mWebViewContentWidth)
                to = mWebViewContentWidth - getWidth();
        }

        if (mPagerCurrentPage == mPagerTotalPages - 1)
        {
            if (getWidth() + to > mWebViewContentWidth)
                to = mWebViewContentWidth - getWidth();
        }

        Animation animation = new ScrollAnimation(to);
        mWebView.startAnimation(animation);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Cancelling the build, dropping the listener and loading a blank page stop further
        // callbacks into a detached view.
        if (mTask != null) mTask.cancel(true);

        if (mListener != null)
        mListener = null;

        if (mWebView != null)
        {
            mWebView.setWebViewClient(null);
            mWebView.loadDataWithBaseURL("about:blank", "", "text/html", "utf-8", null);
        }

        super.onDetachedFromWindow();
    }
}
