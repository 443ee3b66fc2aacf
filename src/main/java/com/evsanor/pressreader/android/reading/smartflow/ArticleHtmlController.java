/*
 * Connects one WebView to the reader page and keeps the native side of their exchange. The
 * constructor sets up the WebView, the jwindow bridge, the loopback image server for a downloaded
 * issue and a reachability listener. invokeStartLoad then loads the page, which calls back "init"
 * (answered by sendInit) and later "ready" (answered by sendIssue, the online state and the
 * pending mode). Script calls and page commands are both posted to the main handler, and the
 * mRecycled flag set by recycle drops any still queued. Mode switches keep a native history that
 * back uses only after the page reports it has none of its own.
 */
package com.evsanor.pressreader.android.reading.smartflow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonElement;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.LocalStore;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.ReadingMapHelper;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.ServiceReachability;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.analytics.readingmap.model.ArticleFrame;
import com.evsanor.pressreader.android.core.analytics.readingmap.model.ReadingMapEntity;
import com.evsanor.pressreader.android.core.catalog.Language;
import com.evsanor.pressreader.android.core.configuration.AppConfiguration;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.layout.IssueLayout;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.logger.Timber;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.net.PRRequests;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.core.sharing.Sharing;
import com.evsanor.pressreader.android.core.sharing.SharingNative;
import com.evsanor.pressreader.android.core.utils.ArticleImageUtils;
import com.evsanor.pressreader.android.core.utils.ArticleUtils;
import com.evsanor.pressreader.android.core.utils.HttpLocalWebServerBase;
import com.evsanor.pressreader.android.core.utils.HttpLocalWebServerImages;
import com.evsanor.pressreader.android.mylibrary.MyLibraryController;
import com.evsanor.pressreader.android.mylibrary.NewspaperInfo;
import com.evsanor.pressreader.android.search.SearchDbAdapter;
import com.evsanor.pressreader.android.socialSignIn.SocialSignInManager;
import com.evsanor.pressreader.android.socialSignIn.SocialSingInProvider;

import ep.odyssey.PdfDocumentController;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import rx.Observable;
import rx.Subscriber;

/**
 * The WebView text reader behind ArticleHtmlWebViewRoot. It loads the main document of the
 * downloaded article resource pack (ResourceUrl.ARTICLE_HTML, "ftvhtmlmain.html") and drives its
 * TextViewAPI script the same way SmartPopupWindow drives popups.html.
 * <p>
 * Native to page (evaluated JavaScript): TextViewAPI.Init, SetUrlsProvider, Parameters,
 * SetOnlineState, InitIssue, ActionsConfig, contextMenuOverride, registerExternalAuthentication,
 * processExternalAuth and authCancelled as for the popup, plus SwitchToMode(name, params),
 * SetHighlight(text), ShowMainMenu(), ShowFontMenu(), ShowTranslateMenu(), HideAllDialogs(),
 * GoBack(), UpdateDynamicArtInfo(id), UpdateCommentsCount({id: count}), GoToPage({page,
 * hasLayout}), GetTooltipElements() and GetActiveControlCoordinates().
 * <p>
 * Page to native: jwindow.call("cmd=NAME&amp;key=value...") with the commands handled in
 * {@link Jwindow#call}, and jwindow.share(service, articleJson) for shares whose data the page
 * hands over through TextViewAPI.getWaitingData(tokens).
 */
public class ArticleHtmlController implements ServiceReachability.Listener {

    /**
     * What the reader shows. The names travel to the page and in intents (Newsfeed's "mode"
     * extra), so they must not be renamed.
     */
    public enum Mode {
        /**
         * SmartFlow is the only mode in which updatePage moves the page to the item's current
         * page.
         */
        SmartFlow,
        Search,
        Profile,
        Opinion,
        TopNews,
        Bookmarks,
        Monitors
    }

    /**
     * Events of the reader, called on the main thread.
     */
    public interface Listener {
        /**
         * shareService comes from the text after "share." in the command name, or from an empty
         * name for a plain "share". article is null when artid is not an article of the downloaded
         * issue.
         */
        void onShareClick(Sharing.ShareService shareService, Article article);

        void onContentClick(boolean isShown);

        void onModeChanged(Mode mode);

        void onPageChanged();

        /**
         * True when the page's "preview" command carried fromZoom=1.
         */
        void onPreviewClick(boolean isViewArticleFromZoom);

        void onListenClick(Article article);

        void onTextViewReady();

        /**
         * title is the URL-decoded text parameter; supportMainMenu is true only when menu=1.
         */
        void updateTitleBar(String title, boolean supportMainMenu);

        void onTipsLocationReceived(TipsLocation locations);

        /**
         * count is 0 when the parameter is missing or is not an integer.
         */
        void onArticleCommentsCountUpdate(String articleId, int commentsCount);

        /**
         * bookmarkId is null unless the page's action was "added", so null also reports a removed
         * bookmark.
         */
        void onArticleBookmarked(String articleId, String bookmarkId);

        /**
         * Both values default to 0 when missing or not integers.
         */
        void updatePositionToFitActiveControl(int top, int height);

        void onScriptReady();

        /**
         * Called when neither the page nor the native mode history has a step left to go back to.
         */
        void onBackNoHistory();

        void updateSearchText(String text);
    }

    /**
     * Screen rects (in pixels of the web view) that the tips point at: the bookmark buttons and the
     * "read more" parts of the articles on screen. Both lists are empty until the page reports them.
     */
    public static class TipsLocation {
        public final List<Rect> bookmark = new ArrayList<>();
        public final List<Rect> readmore = new ArrayList<>();
    }

    /**
     * Tips of the HTML reader, as keys of the user's tip settings.
     */
    public static final String[] TIPS_SETTINGS = new String[] {
            "smartflow_action_menu_invisibility",
            "smartflow_switch_pageview_invisibility",
            "smartflow_bookmark_invisibility",
            "smartflow_expand_gestures_invisibility"
    };

    /**
     * Tag of this class's log lines.
     */
    private static final String TAG = ArticleHtmlController.class.getSimpleName();
    private static final String MAIN_DOCUMENT = "ftvhtmlmain.html";
    /**
     * Request code of the sign-in activity; onActivityResult matches it to either cancel the
     * page's auth or refresh its ticket.
     */
    private static final int SP_AUTHORIZE_REQUEST_CODE = 2009;

    /**
     * The issue the reader was opened for; null when it shows online content only.
     */
    final MyLibraryItem mItem;

    /**
     * Every field below is read on the main thread unless marked volatile.
     */
    private final WebView mWebView;
    private final Activity mActivity;
    private final FileHandlerWebChromeClient mFileHandlerWebChromeClient;
    private final ReadingMapHelper mReadingMapHelper;
    /**
     * Null without an issue and after recycle.
     */
    private HttpLocalWebServerImages mImageServer;
    /**
     * Read by the image server on each request, so a controller set later through setPdfController
     * is still used.
     */
    private PdfDocumentController mPdfController;
    /**
     * Set on the first "externalAuthentication" command; until then onActivityResult has no
     * sign-in manager to forward to.
     */
    private SocialSignInManager mSocialSignInManager;
    private Listener mListener;
    /**
     * The issue's service by name, or the default service when there is no item.
     */
    private Service mService;
    private Mode mMode;
    /**
     * Compared by reference in switchToMode, so an equal but new params object counts as a change.
     */
    private SearchDbAdapter.SearchParams mSearchParams;
    /**
     * Modes left by switchToMode, newest last. Back returns to them once the page has no history
     * of its own.
     */
    private final LinkedList<ModeState> mHistory = new LinkedList<>();
    /**
     * Set by clearHistory: the next switch starts a new history instead of remembering the mode it
     * leaves.
     */
    private boolean mHistoryCleared;
    /**
     * Volatile because it is read through getArticle and written from posted commands.
     */
    private volatile Article mArticle;
    private volatile boolean mIsReady;
    /**
     * Volatile because the pool task of updateNetworkState reads it off the main thread.
     */
    private volatile boolean mRecycled;

    /**
     * One remembered step of the mode history: the mode and the exact params object it was shown
     * with.
     */
    private static class ModeState {
        final Mode mode;
        final SearchDbAdapter.SearchParams params;

        ModeState(Mode mode, SearchDbAdapter.SearchParams params) {
            this.mode = mode;
            this.params = params;
        }
    }

    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    public ArticleHtmlController(WebView webView, MyLibraryItem item, Mode mode) {
        mWebView = webView;
        mItem = item;
        mMode = mode;
        // Later code checks this for null in runJavaScript and handleExternalUrl.
        mActivity = GApp.getActivity(webView.getContext());
        mService = ServiceManager.getByNameOrDefault(item != null ? item.getServiceName() : null);
        // The reading map entity is built from the starting mode only; later switches do not
        // change it.
        mReadingMapHelper = new ReadingMapHelper(ReadingMapEntity.createNativeFlowEntity(mode));

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowUniversalAccessFromFileURLs(true);
        }
        // The name must match the page's jwindow object and the name recycle removes.
        mWebView.addJavascriptInterface(new Jwindow(), "jwindow");
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                // Returning true keeps the web view from loading mailto: and http links itself;
                // other URLs get the default handling.
                return handleExternalUrl(url) || super.shouldOverrideUrlLoading(view, url);
            }
        });
        // Kept in a field because onActivityResult must forward results to it.
        mFileHandlerWebChromeClient = new FileHandlerWebChromeClient(mActivity);
        mWebView.setWebChromeClient(mFileHandlerWebChromeClient);

        if (item != null) {
            // Article images of a downloaded issue are cut from its pages and served over
            // loopback, since the page cannot read the issue files itself.
            mImageServer = new HttpLocalWebServerImages() {
                @Override
                protected File getFile(String imageName) {
                    // The layout is read on each request; no layout yet gives a null file for that
                    // image.
                    IssueLayout layout = mItem.getLayout();
                    if (layout == null) {
                        return null;
                    }
                    return ArticleImageUtils.loadImage(mPdfController, layout, imageName);
                }
            };
            // Started here, before the page can send "init", whose answer passes this server's
            // base URL as imagesUrl.
            mImageServer.start();
        }

        // Removed again in recycle; onReachableChanged acts only once the page is ready.
        GApp.sInstance.getServiceReachability().addListener(this);
    }

    /**
     * The library controller used to open or order another issue from the reader; none by
     * default, in which case the order screen opens.
     */
    protected MyLibraryController getMyLibraryController() {
        // Subclasses that return a controller let openPageView open an issue through it instead of
        // the order screen.
        return null;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setPdfController(PdfDocumentController pdfController) {
        mPdfController = pdfController;
    }

    public Mode getMode() {
        return mMode;
    }

    /**
     * The article the page reports as being read, or null.
     */
    public Article getArticle() {
        return mArticle;
    }

    /**
     * True once the page has said "ready"; a mode switched to before that is sent to it then.
     */
    public boolean isReady() {
        return mIsReady;
    }

    public HttpLocalWebServerImages getImageServer() {
        return mImageServer;
    }

    /**
     * Loads the reader page. Without a downloaded resource pack there is nothing to load, and the
     * reader stays not ready.
     */
    public void invokeStartLoad() {
        // The page lives inside the resource pack's directory, so its relative links resolve
        // there.
        File document = new File(ResourceUrl.ARTICLE_HTML.getDirectory(), MAIN_DOCUMENT);
        if (!document.exists()) {
            Timber.w(TAG, "reader page missing: " + document.getAbsolutePath());
            return;
        }
        String filePath = document.getAbsolutePath();
        mWebView.loadUrl("file://" + (filePath.startsWith("/") ? "" : "/") + filePath + "?systemName=Android");
    }

    /**
     * Shows mode with params. The mode left is remembered for back (not when the same mode and
     * params are shown again, as hosts do on every resume); the page applies the switch once it is
     * ready.
     */
    public void switchToMode(Mode mode, SearchDbAdapter.SearchParams params) {
        // Example: Search with params P, then Search again with the same P object, adds nothing;
        // Search with a new params object, or Profile, pushes (Search, P). Nothing is pushed right
        // after clearHistory.
        if (!mHistoryCleared && mMode != null && (mode != mMode || params != mSearchParams)) {
            mHistory.add(new ModeState(mMode, mSearchParams));
        }
        // The flag covers a single switch only.
        mHistoryCleared = false;
        applyMode(mode, params);
    }

    private void applyMode(Mode mode, SearchDbAdapter.SearchParams params) {
        mMode = mode;
        mSearchParams = params;
        // The params' article becomes the current article even before the page is ready; params
        // without one keep the previous article.
        if (params != null && params.getArticle() != null) {
            mArticle = params.getArticle();
        }
        // Before "ready" only the fields change; the "ready" command calls applyMode again with
        // them so the page catches up.
        if (mIsReady) {
            // The mode name goes in single quotes and the params as a raw JSON object, e.g.
            // TextViewAPI.SwitchToMode('Search', {...}).
            runJavaScript(String.format("TextViewAPI.SwitchToMode('%s', %s)", mode.name(), buildModeParams(params)));
        }
        if (mListener != null) {
            mListener.onModeChanged(mode);
        }
    }

    /**
     * The search parameters as JSON, with the article (and its images on the local image server)
     * added under "article" when one is set.
     */
    private String buildModeParams(SearchDbAdapter.SearchParams params) {
        if (params == null) {
            return "{}";
        }
        try {
            // params.toString() is expected to be JSON; if parsing fails, that string is sent
            // unchanged in the catch below.
            JSONObject json = new JSONObject(params.toString());
            if (params.getArticle() != null) {
                json.put("article", ArticleUtils.articleToJSON(params.getArticle(),
                        mImageServer != null ? mImageServer.getBaseUrl() : null));
            }
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return params.toString();
        }
    }

    public void clearHistory() {
        // Only the native history is cleared when the page is not ready yet; the page's own
        // history is cleared as well once it is.
        mHistory.clear();
        mHistoryCleared = true;
        if (mIsReady) {
            runJavaScript("TextViewAPI.ClearHistory()");
        }
    }

    /**
     * The page steps back first; when it has no history it answers "backNoHistory", and the
     * previous mode (or the host) takes over.
     */
    public void onBackPressed() {
        // The page answers "backNoHistory" when it cannot step back, which leads to
        // onPageHistoryEmpty.
        if (mIsReady) {
            runJavaScript("TextViewAPI.GoBack()");
        } else {
            onPageHistoryEmpty();
        }
    }

    private void onPageHistoryEmpty() {
        // Posted to the main handler, so the step back runs after the current call returns.
        HandlerHolder.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!mHistory.isEmpty()) {
                    // The newest remembered mode is restored without pushing the current one, so
                    // repeated back walks the history down.
                    ModeState state = mHistory.removeLast();
                    applyMode(state.mode, state.params);
                } else if (mListener != null) {
                    mListener.onBackNoHistory();
                }
            }
        });
    }

    public void setHighlight(String text) {
        // JSONObject.quote makes a double-quoted script literal with escapes, e.g. He said "hi"
        // becomes "He said \"hi\"".
        runJavaScript(String.format("TextViewAPI.SetHighlight(%s)", JSONObject.quote(text)));
    }

    public void showMainMenu() {
        runJavaScript("TextViewAPI.ShowMainMenu()");
    }

    public void showFontMenu() {
        runJavaScript("TextViewAPI.ShowFontMenu()");
    }

    public void showTranslateMenu() {
        runJavaScript("TextViewAPI.ShowTranslateMenu()");
    }

    public void hideAllDialogs() {
        runJavaScript("TextViewAPI.HideAllDialogs()");
    }

    public void openProfile(String userId) {
        switchToMode(Mode.Profile, SearchDbAdapter.SearchParams.createForUserProfile(userId));
    }

    /**
     * Opens the radio for the article being read, or for the issue at its current page when no
     * article of a downloaded issue is open.
     */
    public void showRadio() {
        // Copied once, since the volatile field can change while the intent is built.
        Article article = mArticle;
        Intent intent = null;
        if (article != null && article.getIssue() != null) {
            Issue issue = article.getIssue();
            intent = GApp.sInstance.getPageController().getRadio(issue.getTitle(), issue.getCid(),
                    issue.getDateString(), mService != null ? mService.getName() : null, false);
            // An article's radio starts at its region; the issue-only branch below starts at the
            // item's current page instead.
            intent.putExtra("issue_article_id", article.getRadioBaseRegionId());
        } else if (mItem != null) {
            intent = GApp.sInstance.getPageController().getRadio(mItem.getTitle(), mItem.getCid(),
                    mItem.getIssueDateString(), mItem.getServiceName(), false);
            intent.putExtra("issue_page", mItem.getCurrentPageNumber());
        }
        // Neither branch applies when there is no article with an issue and no item, and then
        // nothing opens.
        if (intent != null && mActivity != null) {
            mActivity.startActivity(intent);
        }
    }

    /**
     * Asks the page for the tips' targets; the answer comes back through onTipsLocationReceived.
     */
    public void getTooltipElements() {
        runJavaScript("TextViewAPI.GetTooltipElements()");
    }

    /**
     * Asks the page where the focused control is; the answer comes back through
     * updatePositionToFitActiveControl.
     */
    public void requestActiveControlCoordinates() {
        runJavaScript("TextViewAPI.GetActiveControlCoordinates()");
    }

    public void updateDynamicArtInfo(String articleId) {
        runJavaScript(String.format("TextViewAPI.UpdateDynamicArtInfo(%s)", JSONObject.quote(articleId)));
    }

    /**
     * Follows the page shown in the page view (the item's current page) while in SmartFlow mode.
     */
    public void updatePage(boolean hasLayout) {
        if (mMode != Mode.SmartFlow || mItem == null) {
            return;
        }
        // Example: current page 5 with a layout gives TextViewAPI.GoToPage({page:5, hasLayout:1});
        // Locale.US keeps the digits plain ASCII.
        runJavaScript(String.format(Locale.US, "TextViewAPI.GoToPage({page:%d, hasLayout:%d})",
                mItem.getCurrentPageNumber(), hasLayout ? 1 : 0));
    }

    /**
     * Hands the comment counts of the pages' articles, as they are when subscribed, to the page
     * and emits the pages.
     */
    public Observable<List<Page>> updateCommentsCountObservable(final List<Page> pages) {
        // The counts are read and sent on each subscription, on the subscriber's thread;
        // runJavaScript then posts the call to the main thread.
        return Observable.create(new Observable.OnSubscribe<List<Page>>() {
            @Override
            public void call(Subscriber<? super List<Page>> subscriber) {
                JSONObject counts = new JSONObject();
                try {
                    for (Page page : pages) {
                        for (Article article : page.getArticles()) {
                            // Keyed by base long article id, so articles sharing an id keep the
                            // last count.
                            counts.put(article.getBaseLongArticleId(), article.getCommentsCount());
                        }
                    }
                } catch (JSONException e) {
                    // A failed put leaves the counts added before it, and those are still sent.
                    e.printStackTrace();
                }
                runJavaScript(String.format("TextViewAPI.UpdateCommentsCount(%s)", counts.toString()));

                // The script call is queued whether or not the subscriber is still there; only the
                // emission depends on it.
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onNext(pages);
                    subscriber.onCompleted();
                }
            }
        });
    }

    public void readingStatStartStop(boolean start) {
        mReadingMapHelper.readingStatStartStop(start);
    }

    public void resumeTimers() {
        mWebView.resumeTimers();
    }

    /**
     * pause(true) when the reader is hidden: the web view stops and the reading time is closed.
     * pause(false) when it shows again.
     */
    public void pause(boolean pause) {
        if (pause) {
            mWebView.onPause();
            mReadingMapHelper.finish();
        } else {
            mWebView.onResume();
            mReadingMapHelper.startReadingMapPlayingTime();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mSocialSignInManager != null) {
            mSocialSignInManager.onActivityResult(requestCode, resultCode, data);
        }
        // Every result reaches the sign-in manager (once one exists) and the chrome client before
        // the sign-in request code is checked here.
        mFileHandlerWebChromeClient.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SP_AUTHORIZE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_CANCELED) {
                runJavaScript("TextViewAPI.authCancelled()");
            } else {
                // A finished sign-in forces a new auth ticket so the page gets one for the
                // signed-in account.
                updateNetworkState(true);
            }
        }
    }

    /**
     * Releases the page bridge, the image server and the reading time. The controller is not used
     * afterwards.
     */
    public void recycle() {
        // Set first, so posted script calls, queued commands and a running network task all drop
        // their work.
        mRecycled = true;
        mIsReady = false;
        GApp.sInstance.getServiceReachability().removeListener(this);
        mReadingMapHelper.finish();
        // After this, page calls to jwindow no longer reach Jwindow.
        mWebView.removeJavascriptInterface("jwindow");
        if (mImageServer != null) {
            mImageServer.close();
            // Cleared so getImageServer returns null after recycle.
            mImageServer = null;
        }
        mListener = null;
    }

    @Override
    public void onReachableChanged() {
        if (mIsReady) {
            // A reachability change reuses the current ticket; only sign-in and the page's
            // "updateOnlineState" force a new one.
            updateNetworkState(false);
        }
    }

    /**
     * mailto: goes to the mail app, web links open in the browser after a confirmation.
     */
    private boolean handleExternalUrl(final String url) {
        // Without an activity no dialog or intent can be shown, so the web view's default handling
        // applies.
        if (mActivity == null) {
            return false;
        }
        if (url.startsWith("mailto:")) {
            try {
                mActivity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            // The link counts as handled even when no app can send mail, so the web view never
            // tries to load it.
            return true;
        }
        // The prefix matches https as well; the dialog shows the full URL and opens it only on
        // yes.
        if (url.startsWith("http")) {
            new AlertDialog.Builder(mActivity).setTitle(R.string.app_name)
                    .setMessage(mActivity.getString(R.string.navigate_external_link, url))
                    .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) {
                            d.dismiss();
                        }
                    }).setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) {
                            d.dismiss();
                            try {
                                mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).show();
            return true;
        }
        // Any other scheme, such as the page's own file: links, is loaded by the web view.
        return false;
    }

    private void sendInit() {
        // Device facts for the page: deviceType is "Tablet" when SCREEN_SIZE is above 3, debug is
        // always 0, applycss is the app's custom stylesheet string and uiLanguage is the device
        // language converted with Language.convertIsoJava2Net.
        String initConfig = String.format("{systemName:'%s', deviceModel:'%s', deviceType:'%s', deviceName:'%s', osVer:'%s', manufacturer:'%s', debug:'%s', applycss:'%s', uiLanguage:'%s' }",
                "Android",
                Build.MODEL,
                GlobalConfiguration.SCREEN_SIZE > 3 ? "Tablet" : "Phone",
                Build.DISPLAY,
                Build.VERSION.RELEASE,
                Build.MANUFACTURER,
                0,
                GApp.sInstance.getString(R.string.smart_flow_custom_css),
                Language.convertIsoJava2Net(Locale.getDefault().getLanguage()));
        runJavaScript(String.format("TextViewAPI.Init(%s)", initConfig));
        // imagesUrl is empty when there is no image server, that is, when no issue is open.
        runJavaScript(String.format("TextViewAPI.SetUrlsProvider({serviceUrl:'%s', imagesUrl:'%s'})",
                ResourceUrl.ONLINE_SERVICES.getOnlineViewUrl(mService),
                mImageServer != null ? mImageServer.getBaseUrl() : ""));
        // Flags go as "1"/"0": IsDeviceAccount is also 1 without a service, SFisDisabled is 1 for
        // a right-to-left or smart-flow-disabled issue, and allowDeviceAccountSharing is always
        // "0".
        runJavaScript(String.format("TextViewAPI.Parameters({ IsDeviceAccount:%s, noEventStream:%s, SFisDisabled:%s, enableOpinions:%s, allowDeviceAccountSharing: %s})",
                (mService == null || mService.isDeviceAccount()) ? "1" : "0",
                AppConfiguration.isSignalRDisabled() ? "1" : "0",
                (mItem != null && (mItem.isRightToLeft() || mItem.isSmartFlowDisabled())) ? "1" : "0",
                GApp.sInstance.getAppConfiguration().isOpinionEnabled() ? "1" : "0",
                "0"));
        runJavaScript("TextViewAPI.contextMenuOverride('share')");
        // One registration per native sign-in provider, so the page can offer each as an external
        // sign-in.
        for (SocialSingInProvider provider : GApp.sInstance.getSocialSignInManager().getNativeProviders()) {
            runJavaScript(String.format("TextViewAPI.registerExternalAuthentication('%s')", provider.getId()));
        }
    }

    private void sendIssue() {
        if (mItem == null) {
            // Without an issue the page gets an empty actions config and InitIssue is not sent.
            runJavaScript("TextViewAPI.ActionsConfig({})");
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            // putOpt skips null values, so a missing id or title leaves its key out instead of
            // sending null.
            jsonObject.putOpt("id", mItem.getIssueId());
            jsonObject.putOpt("mid", mItem.getMessageId());
            jsonObject.putOpt("isRadioAvailable", mItem.isRadioSupported() ? 1 : 0);
            // Language and smart version come only from an issue whose layout is loaded.
            if (mItem.getLayout() != null) {
                jsonObject.putOpt("language", mItem.getIssue().getLanguageCode());
                jsonObject.putOpt("smartVersion", mItem.getIssue().getVersion());
            }
            jsonObject.putOpt("title", mItem.getTitle());
            jsonObject.putOpt("page", mItem.getCurrentPageNumber());
            runJavaScript(String.format("TextViewAPI.InitIssue(%s)", jsonObject.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the page the auth ticket (and preloaded data) of the service, or tells it that it is
     * offline.
     */
    private void updateNetworkState(final boolean forceUpdateToken) {
        // No network or offline mode is reported at once, without a pool task or a ticket request.
        if (!NetworkConnectionManager.isNetworkAvailable() || GApp.sInstance.getAppConfiguration().isOfflineMode()) {
            runJavaScript("TextViewAPI.SetOnlineState({state:'offline'})");
            return;
        }
        // Ticket and preload requests go over the network, so they run on the pool; runJavaScript
        // posts the answer back to the main thread.
        GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("ArticleHtmlController updateNetworkState") {
            @Override
            public void run() {
                // The controller may be recycled between the submit and the run.
                if (mRecycled) {
                    return;
                }
                try {
                    String token = PRRequests.getAuthTicket(forceUpdateToken, mService);
                    // A missing or empty ticket is reported as offline, and no preload is
                    // requested.
                    if (TextUtils.isEmpty(token)) {
                        runJavaScript("TextViewAPI.SetOnlineState({state:'offline'})");
                        return;
                    }
                    JsonElement preloadData = PRRequests.getPreloadData(forceUpdateToken, mService);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.putOpt("state", "online");
                    jsonObject.putOpt("ticket", token);
                    if (preloadData != null) {
                        // The Gson element is re-parsed with org.json so it nests as an object:
                        // preload {"a":1} gives
                        // {"state":"online","ticket":"...","preload":{"a":1}}, not a quoted
                        // string.
                        jsonObject.putOpt("preload", new JSONTokener(preloadData.toString()).nextValue());
                    }
                    runJavaScript(String.format("TextViewAPI.SetOnlineState(%s)", jsonObject.toString()));
                } catch (Throwable th) {
                    // Any failure of the requests or of the JSON building also ends as offline.
                    Timber.w(TAG, th);
                    runJavaScript("TextViewAPI.SetOnlineState({state:'offline'})");
                }
            }
        });
    }

    private void runJavaScript(final String javascript) {
        // Checked here to drop the call early and again in the runnable, since recycle can happen
        // between the post and the run.
        if (mRecycled || (mActivity != null && mActivity.isFinishing())) {
            return;
        }
        Timber.d(TAG, "runJavaScript:" + javascript);
        HandlerHolder.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mRecycled) {
                    return;
                }
                // Before KitKat there is no evaluateJavascript, so the script goes through a
                // javascript: URL.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    mWebView.loadUrl(String.format("javascript:%s;", javascript));
                } else {
                    mWebView.evaluateJavascript(javascript, null);
                }
            }
        });
    }

    /**
     * The article of the downloaded issue with that id, or null for other content.
     */
    private Article findLocalArticle(String articleId) {
        if (mItem == null || TextUtils.isEmpty(articleId)) {
            return null;
        }
        IssueLayout layout = mItem.getLayout();
        // Null also while the issue's layout is not loaded.
        return layout != null ? layout.getArticle(articleId) : null;
    }

    /**
     * Opens an article shown in the reader in the page view: this issue goes back to the page
     * view, a downloaded issue opens at the article, any other issue is opened or ordered.
     */
    private void openPageView(String articleId, String issueId, String page) {
        // An empty issue id or this item's issue returns to the page view through onPreviewClick,
        // with the article made current when it is local.
        if (TextUtils.isEmpty(issueId) || (mItem != null && mItem.getIssueId().equals(issueId))) {
            Article article = findLocalArticle(articleId);
            if (article != null) {
                mArticle = article;
            }
            if (mListener != null) {
                mListener.onPreviewClick(false);
            }
            return;
        }
        // An issue in the library opens in its newspaper view; the page is passed as the string
        // the page sent.
        MyLibraryItem item = GApp.sInstance.getMyLibraryCatalog().findItem(issueId);
        if (item != null) {
            Intent intent = GApp.sInstance.getPageController().getNewspaperView(item);
            intent.putExtra("article_id", articleId);
            intent.putExtra("page_number", page);
            mActivity.startActivity(intent);
            return;
        }
        MyLibraryController controller = getMyLibraryController();
        if (controller != null) {
            // The page number must be a number when present, since Integer.parseInt is not guarded
            // here.
            NewspaperInfo info = NewspaperInfo.fromIssue(issueId);
            info.articleId = articleId;
            if (!TextUtils.isEmpty(page)) {
                info.pageNumber = Integer.parseInt(page);
            }
            controller.openNewspaper(info, true);
            return;
        }
        // Otherwise the order screen opens, keyed by the first four characters of the issue id,
        // with the issue's date when it can be read from the id.
        Intent intent = GApp.sInstance.getPageController().getNewOrder(issueId.substring(0, 4));
        Date date = Issue.getDateFromIssue(issueId);
        if (date != null) {
            intent.putExtra("new_order_date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date));
        }
        mActivity.startActivity(intent);
    }

    /**
     * "x,y,w,h;x,y,w,h" in page pixels to screen rects.
     */
    private static void parseRects(String value, List<Rect> out) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        // Example: "10.4,20,30,40" rounds to 10, 20, 30 and 40, each passed through
        // getDimensionSize, giving Rect(x, y, x+w, y+h); items without four parts or with a bad
        // number are skipped.
        for (String item : Uri.decode(value).split(";")) {
            String[] parts = item.split(",");
            if (parts.length != 4) {
                continue;
            }
            try {
                int x = GlobalConfiguration.getDimensionSize(Math.round(Float.parseFloat(parts[0])));
                int y = GlobalConfiguration.getDimensionSize(Math.round(Float.parseFloat(parts[1])));
                int w = GlobalConfiguration.getDimensionSize(Math.round(Float.parseFloat(parts[2])));
                int h = GlobalConfiguration.getDimensionSize(Math.round(Float.parseFloat(parts[3])));
                out.add(new Rect(x, y, x + w, y + h));
            } catch (NumberFormatException e) {
                Timber.w(TAG, e);
            }
        }
    }

    /**
     * Example: "12" gives 12; null, "" or "abc" give def.
     */
    private static int parseInt(String value, int def) {
        if (TextUtils.isEmpty(value)) {
            return def;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * One command of the page (see the class description), on the main thread.
     */
    private void handleCommand(String args) {
        final Hashtable<String, String> params = HttpLocalWebServerBase.getUrlParams(args);
        // cmd is removed so only the command's own arguments stay in params.
        final String cmd = params.remove("cmd");
        if (cmd == null) {
            return;
        }
        // Read once for the whole command; it is null when no listener was set, and then only the
        // native work runs.
        final Listener listener = mListener;

        // Most names match in any case; "signIn" and "externalAuthentication" must match exactly.
        if (cmd.equalsIgnoreCase("init")) {
            sendInit();
            if (listener != null) {
                // onScriptReady follows the init calls only in queue order, since sendInit only
                // posts them.
                listener.onScriptReady();
            }
        } else if (cmd.equalsIgnoreCase("ready")) {
            // Set before applyMode, which sends SwitchToMode only when the page is ready.
            mIsReady = true;
            sendIssue();
            updateNetworkState(false);
            // Re-sends the stored mode, so a switch made before "ready" reaches the page;
            // onModeChanged fires again too.
            applyMode(mMode, mSearchParams);
            if (listener != null) {
                listener.onTextViewReady();
            }
        } else if (cmd.equalsIgnoreCase("updateOnlineState")) {
            updateNetworkState(true);
        } else if (cmd.equalsIgnoreCase("title")) {
            if (listener != null) {
                listener.updateTitleBar(Uri.decode(params.get("text")), "1".equals(params.get("menu")));
            }
        } else if (cmd.equalsIgnoreCase("article")) {
            onArticleShown(params, listener);
        } else if (cmd.equalsIgnoreCase("contentClick")) {
            if (listener != null) {
                listener.onContentClick("1".equals(params.get("shown")));
            }
        } else if (cmd.equalsIgnoreCase("preview")) {
            Article article = findLocalArticle(params.get("artid"));
            if (article != null) {
                mArticle = article;
            }
            if (listener != null) {
                listener.onPreviewClick("1".equals(params.get("fromZoom")));
            }
        } else if (cmd.equalsIgnoreCase("pageview")) {
            openPageView(params.get("artid"), params.get("issueid"), params.get("page"));
        } else if (cmd.equalsIgnoreCase("listen")) {
            // A local article with a listener is read aloud by the host; any other case falls back
            // to the radio.
            Article article = findLocalArticle(params.get("artid"));
            if (article != null && listener != null) {
                listener.onListenClick(article);
            } else {
                showRadio();
            }
        } else if (cmd.equalsIgnoreCase("share") || cmd.startsWith("share.")) {
            // Example: "share.abc" gives "abc"; a plain "share" gives "", which tryParse then
            // receives.
            String serviceName = cmd.startsWith("share.") ? cmd.substring("share.".length()) : "";
            if (params.containsKey("tokens")) {
                // With tokens the page itself builds the share data, and it comes back through
                // jwindow.share instead of the listener.
                runJavaScript("jwindow.share('" + serviceName + "',TextViewAPI.getWaitingData('" + params.get("tokens") + "'))");
            } else if (listener != null) {
                listener.onShareClick(Sharing.ShareService.tryParse(serviceName), findLocalArticle(params.get("artid")));
            }
        } else if (cmd.equalsIgnoreCase("tipsLocation")) {
            TipsLocation locations = new TipsLocation();
            parseRects(params.get("bookmark"), locations.bookmark);
            parseRects(params.get("readmore"), locations.readmore);
            if (listener != null) {
                listener.onTipsLocationReceived(locations);
            }
        } else if (cmd.equalsIgnoreCase("articleCommentsCountUpdate")) {
            if (listener != null) {
                listener.onArticleCommentsCountUpdate(params.get("artid"), parseInt(params.get("count"), 0));
            }
        } else if (cmd.equalsIgnoreCase("bookmarked")) {
            // A command without artid is ignored.
            if (listener != null && params.containsKey("artid")) {
                listener.onArticleBookmarked(params.get("artid"), "added".equals(params.get("action")) ? params.get("bookmarkId") : null);
            }
        } else if (cmd.equalsIgnoreCase("activeControl")) {
            if (listener != null) {
                listener.updatePositionToFitActiveControl(parseInt(params.get("top"), 0), parseInt(params.get("height"), 0));
            }
        } else if (cmd.equalsIgnoreCase("backNoHistory")) {
            onPageHistoryEmpty();
        } else if (cmd.equalsIgnoreCase("searchText")) {
            if (listener != null) {
                listener.updateSearchText(Uri.decode(params.get("text")));
            }
        } else if (cmd.equalsIgnoreCase("showCatalog")) {
            // A LocalStore activity moves to its root instead of starting a second catalog screen.
            if (mActivity instanceof LocalStore) {
                ((LocalStore) mActivity).moveRoot();
            } else {
                mActivity.startActivity(GApp.sInstance.getPageController().getLocalStore());
            }
        } else if (cmd.equals("signIn")) {
            // The result comes back through onActivityResult under SP_AUTHORIZE_REQUEST_CODE.
            mActivity.startActivityForResult(GApp.sInstance.getPageController().getAuthorization(), SP_AUTHORIZE_REQUEST_CODE);
        } else if (cmd.equals("externalAuthentication")) {
            // Kept so onActivityResult forwards later results to the same manager.
            mSocialSignInManager = GApp.sInstance.getSocialSignInManager();
            SocialSingInProvider provider = mSocialSignInManager.get(params.get("provider"));
            if (provider == null) {
                // An unknown provider is answered like a failed sign-in: processExternalAuth with
                // no argument.
                runJavaScript("TextViewAPI.processExternalAuth()");
                return;
            }
            provider.requestPermission(mActivity, mService, new SocialSingInProvider.SocialSingInProviderCallback() {
                @Override
                public void onAuthorized(String serviceId) {
                    // The service id is passed inside single quotes as the page's sign-in result.
                    runJavaScript("TextViewAPI.processExternalAuth('" + serviceId + "')");
                }

                @Override
                public void onError() {
                    runJavaScript("TextViewAPI.processExternalAuth()");
                }
            });
        }
    }

    private class Jwindow {

        /**
         * args is "cmd=NAME&amp;key=value..." with URL-encoded values. Bridge calls arrive on a
         * WebView thread, so each command is handled on the main thread.
         */
        @JavascriptInterface
        public void call(final String args) {
            // Logged before the null check, so a null call still shows in the log.
            Timber.d(TAG, "requestFromHtmlView " + args);
            if (args == null) {
                return;
            }
            // Posted so commands run on the main thread in the order the page sent them.
            HandlerHolder.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Dropped when recycle came between the post and the run.
                    if (!mRecycled) {
                        handleCommand(args);
                    }
                }
            });
        }

        @JavascriptInterface
        public void share(final String shareName, final String article) {
            try {
                // Runs on the bridge thread, not posted; any failure is only logged.
                SharingNative.share(mActivity, mService, Sharing.ShareService.tryParse(shareName), article);
            } catch (Throwable th) {
                Timber.w(TAG, th);
            }
        }
    }

    /**
     * "article": the page now shows the article artid (of issue issueid, in language lng). An
     * article of this issue on another page moves the issue's current page along.
     */
    private void onArticleShown(Hashtable<String, String> params, Listener listener) {
        String articleId = params.get("artid");
        Article article = findLocalArticle(articleId);
        // Set even to null, so an online-only article clears the current local one.
        mArticle = article;

        if (!TextUtils.isEmpty(articleId)) {
            String language = params.get("lng");
            ArticleFrame frame = new ArticleFrame();
            // A local article gives its base long id and its own languages; otherwise the page's
            // id is used with lng for both languages.
            frame.addItem(article != null ? article.getBaseLongArticleId() : articleId, 0f, 1f, 1f, true,
                    article != null ? article.getLanguageIso() : language,
                    article != null ? article.getOriginalLanguageIso() : language);
            mReadingMapHelper.setNewFrame(frame);
            mReadingMapHelper.startReadingMapPlayingTime();
        }

        // A non-null article implies mItem is set, since findLocalArticle returns null without an
        // item. Example: current page 3 and the article on page 7 sets page 7 and calls
        // onPageChanged.
        if (article != null && article.getPage() != null && mItem.getCurrentPageNumber() != article.getPage().getNumber()) {
            mItem.setCurrentPageNumber(article.getPage().getNumber());
            if (listener != null) {
                listener.onPageChanged();
            }
        }
    }
}
