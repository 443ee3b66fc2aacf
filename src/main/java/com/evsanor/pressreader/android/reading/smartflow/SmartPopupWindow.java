/*
 * Shows an HTML popup page in a full-screen translucent dialog and connects it to the native
 * reading screen. The show methods poll every 250 ms until mIsReady is set. That first happens
 * when updateNetworkState finishes, which the page triggers with its "ready" command. They then
 * show the dialog with the WebView hidden, push the online state and call a TextViewAPI function
 * in the page. The page calls back through the Jwindow object registered as "jwindow", and its
 * commands drive visibility, sharing, navigation, search and sign-in. Script calls and listener
 * callbacks are posted to the main handler. Reachability changes can switch mService and push the
 * new account and online state to the page.
 */
package com.evsanor.pressreader.android.reading.smartflow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonElement;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.LocalStore;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.ServiceReachability;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.catalog.Language;
import com.evsanor.pressreader.android.core.configuration.AppConfiguration;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.logger.Timber;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.net.PRRequests;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.core.sharing.OAuthAuthorization;
import com.evsanor.pressreader.android.core.sharing.OAuthAuthorizationDialog;
import com.evsanor.pressreader.android.core.sharing.Sharing;
import com.evsanor.pressreader.android.core.sharing.SharingNative;
import com.evsanor.pressreader.android.core.utils.ArticleUtils;
import com.evsanor.pressreader.android.core.utils.HttpLocalWebServerBase;
import com.evsanor.pressreader.android.reading.SmartPopup;
import com.evsanor.pressreader.android.reading.SmartPopupActionsConfig;
import com.evsanor.pressreader.android.reading.SmartPopupListener;
import com.evsanor.pressreader.android.search.SearchDbAdapter;
import com.evsanor.pressreader.android.search.SearchView;
import com.evsanor.pressreader.android.socialSignIn.SocialSignInManager;
import com.evsanor.pressreader.android.socialSignIn.SocialSingInProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as a SmartPopup the reading screen drives, and as a reachability listener so the page
 * follows changes in service availability.
 */
public class SmartPopupWindow extends Dialog implements ServiceReachability.Listener, SmartPopup {

    /**
     * Request code for the sign-in activity started by the page's "signIn" command;
     * onActivityResult matches it to report a cancelled sign-in to the page.
     */
    private static final int SP_AUTHORIZE_REQUEST_CODE = 2008;
    private final SmartPopupActionsConfig mSmartPopupActionsConfig;
    private final WebView mWebView;

    private SmartPopupListener mListener;
    /**
     * Volatile because updateNetworkState sets it on a thread-pool worker while the show methods
     * read it on the main thread. Once true it is never reset.
     */
    private volatile boolean mIsReady;
    private MyLibraryItem mLibraryItem;
    /**
     * Created on demand by initProgressDialog while the page is still loading. Dismissed and
     * cleared either by the page's "modalSet" command or by dismiss.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Not final: updateService may replace it with another service or set it to null when it is no
     * longer registered.
     */
    private Service mService;

    private final Activity mActivity;
    /**
     * True until the first show(). Hot zone, comments and article popup only show the dialog
     * themselves while this is true; search and opinion show it whenever it is not showing.
     */
    private boolean mFirstRun = true;
    /**
     * Set by dismiss and cleared by show. It ends pending retry loops after a dismissal and makes
     * dismiss notify the page and listener once per showing.
     */
    private boolean mDissmised;

    /**
     * Kept so onActivityResult can forward activity results to the chrome client.
     */
    private final FileHandlerWebChromeClient mFileHandlerWebChromeClient;
    /**
     * Stays null until the page sends "externalAuthentication"; until then onActivityResult skips
     * forwarding to it.
     */
    private SocialSignInManager mSocialSignInManager;
    private SearchView mSearchView;
    /**
     * Built by showSearch and later extended with the page's search options in getResults before
     * the search is run.
     */
    private SearchDbAdapter.SearchParams mSearchParams;

    @SuppressLint("AddJavascriptInterface")
    public SmartPopupWindow(Activity context, MyLibraryItem libraryItem, Service service) {
        // The translucent, untitled theme lets the page draw its own overlay over the activity
        // beneath.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);

        mLibraryItem = libraryItem;
        mService = service;
        mActivity = context;

        // Built once from the item and the initial service. A later change of mService by
        // updateService does not rebuild it.
        mSmartPopupActionsConfig = SmartPopupActionsConfig.createInstance(libraryItem, service);

        mWebView = new WebView(context);
        mWebView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        setContentView(mWebView);

        // Alpha 0x00 makes the WebView background fully transparent, so the activity stays visible
        // around the page's dialogs.
        mWebView.setBackgroundColor(0x00FFFFFF);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowUniversalAccessFromFileURLs(true);
        }
        // The page calls call, share and getResults on this object; destroy removes it again.
        mWebView.addJavascriptInterface(new Jwindow(), "jwindow");
        mWebView.setWebViewClient(new WebViewClient() {

            // Returning true keeps the popup from loading the URL itself. mailto links go to an
            // ACTION_SENDTO composer, and a missing handler app is only printed.
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                if (url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    try {
                        mActivity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }

                // Any URL starting with "http" (so https too) is handed to an external viewer only
                // after the user confirms. The method returns true at once, so the popup never
                // navigates away from its page.
                if (url.startsWith("http") && mActivity != null) {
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
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(url));
                                        mActivity.startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .show();
                    return true;
                }
                // Other schemes get the default behaviour, which lets the WebView load them
                // itself.
                return super.shouldOverrideUrlLoading(webView, url);
            }
        });

        mFileHandlerWebChromeClient = new FileHandlerWebChromeClient(mActivity);
        mWebView.setWebChromeClient(mFileHandlerWebChromeClient);

        String filePath = new File(ResourceUrl.ARTICLE_HTML.getDirectory(), "popups.html").getAbsolutePath();
        final String startUrl = "file://" + (filePath.startsWith("/") ? "" : "/") + filePath + (filePath.endsWith("popups.html") ? "?systemName=Android" : "");
        mWebView.loadUrl(startUrl);

        // Paired with removeListener in destroy; until then reachability changes reach
        // onReachableChanged.
        GApp.sInstance.getServiceReachability().addListener(this);
    }

    /**
     * The search view whose query text is replaced with the term the page returns on
     * "startSearch".
     */
    public void setSearchView(SearchView searchView) {
        mSearchView = searchView;
    }

    public Service getService() {
        return mService;
    }

    @Override
    public void setArticlePopupListener(SmartPopupListener listener) {
        this.mListener = listener;
    }

    /**
     * Positioning is passed as coordinates to showArticlePopup instead.
     */
    @Override
    public void setAnchor(View view) {
        // not implemented
    }

    @Override
    public SmartPopupActionsConfig getActionConfig() {
        return mSmartPopupActionsConfig;
    }

    /**
     * Unregisters from reachability, removes the bridge object and blanks the page before
     * dismissing, so the page can no longer call back into this object.
     */
    @Override
    public void destroy() {
        GApp.sInstance.getServiceReachability().removeListener(this);

        mWebView.removeJavascriptInterface("jwindow");
        mWebView.loadUrl("about:blank");

        dismiss();
    }

    /**
     * With silent true, no progress dialog is shown while waiting. Until mIsReady it re-posts
     * itself every 250 ms, and the loop stops once mDissmised is set.
     */
    public void showHotZone( final boolean silent){

        if (!mIsReady) {
            if (!silent){
                initProgressDialog();
            }
            HandlerHolder.getHandler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!mDissmised) {
                        showHotZone(silent);
                    }
                }
            }, 250);
            return;
        }
        // The dialog is shown with the WebView invisible. The page's "modalSet" command makes it
        // visible 250 ms later, once the page has something to show.
        if (mFirstRun && !isShowing() && !mActivity.isFinishing()){
            show();
            mWebView.setVisibility(View.INVISIBLE);
        }
        // False reuses the cached auth ticket instead of forcing a new one.
        updateNetworkState(false);

        // Delayed 500 ms. An offline state push goes out without delay, so it runs first. An
        // online push comes from a worker thread and has no fixed order relative to this call.
        SmartPopupWindow.this.runJavaScript(String.format("TextViewAPI.FullCheckHotZoneDialog()"), 500);
    }

    @Override
    public void showComments(final Article article, final String commentKey) {
        if (!mIsReady) {
            initProgressDialog();
            HandlerHolder.getHandler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!mDissmised) {
                        showComments(article, commentKey);
                    }
                }
            }, 250);
            return;
        }
        if (mFirstRun && !isShowing() && !mActivity.isFinishing()){
            show();
            mWebView.setVisibility(View.INVISIBLE);
        }
        updateNetworkState(false);

        // The article is serialized with a null image base URL, unlike the article popup, which
        // passes its own.
        SmartPopupWindow.this.runJavaScript(String.format("TextViewAPI.ShowCommentInput(%s)",
                ArticleUtils.articleToJSON(article, null)), 500);
    }

    @Override
    public void showArticlePopup(final Article article, final int x, final int y, final String imageServerBaseUrl, final int pageNumber) {
        if (!mIsReady) {
            initProgressDialog();
            HandlerHolder.getHandler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!mDissmised) {
                        showArticlePopup(article, x, y, imageServerBaseUrl, pageNumber);
                    }
                }
            }, 250);
            return;
        }
        if (mFirstRun && !isShowing() && !mActivity.isFinishing()){
            show();
            mWebView.setVisibility(View.INVISIBLE);
        }
        updateNetworkState(false);

        // Pixel coordinates are divided by GlobalConfiguration.DPI and truncated. For example,
        // x=301 with a DPI of 2.0 gives 150. A null article is sent as the literal null.
        SmartPopupWindow.this.runJavaScript(String.format("TextViewAPI.ShowContextMenu(%s ,{ x:%s, y:%s }, %s)",
                article != null ? ArticleUtils.articleToJSON(article, imageServerBaseUrl) : "null",
                (int) (x * 1f / GlobalConfiguration.DPI),
                (int) (y * 1f / GlobalConfiguration.DPI), pageNumber));

        // Posted right after the menu call with no delay, so it runs after ShowContextMenu. The
        // listen item is enabled with 1 or disabled with 0 from article.isRadioEnabled.
        if (article != null) {
            SmartPopupWindow.this.runJavaScript(String.format("TextViewAPI.enableContextMenuItem('listen', %s)",
                    article.isRadioEnabled() ? 1 : 0));
        }
    }

    @Override
    public void showBookmarksDialog(Article article, int pageNumber) {
        // not implemented
    }

    /**
     * Unlike the first three show methods, this shows the dialog whenever it is not showing,
     * regardless of mFirstRun.
     */
    public void showSearch(final String searchTerm) {
        if (!mIsReady) {
            initProgressDialog();
            HandlerHolder.getHandler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!mDissmised) {
                        showSearch(searchTerm);
                    }

                }
            }, 250);
            return;
        }
        if (!isShowing() && !mActivity.isFinishing()){
            show();
            mWebView.setVisibility(View.INVISIBLE);
        }

        updateNetworkState(false);
        // A fresh SearchParams replaces any earlier one. Its string form is inserted as-is as the
        // script argument.
        mSearchParams = new SearchDbAdapter.SearchParams(searchTerm);
        SmartPopupWindow.this.runJavaScript(String.format("TextViewAPI.ShowAdvSearchDialog(%s)", mSearchParams.toString()), 500);
    }

    @Override
    public void showAddOpinion(final ViewGroup parentView, final Handler handler) {
        if (!mIsReady) {
            initProgressDialog();
            HandlerHolder.getHandler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!mDissmised) {
                        showAddOpinion(parentView, handler);
                    }
                }
            }, 250);
            return;
        }
        if (!isShowing() && !mActivity.isFinishing()){
            show();
            mWebView.setVisibility(View.INVISIBLE);
        }

        updateNetworkState(false);
        SmartPopupWindow.this.runJavaScript("TextViewAPI.addOpinion()", 500);
    }

    /**
     * Clearing mDissmised re-arms the retry loops and the one-time notification in dismiss for
     * this new showing.
     */
    @Override
    public void show() {
        super.show();
        mFirstRun = false;
        mDissmised = false;
    }

    /**
     * Also runs when the progress dialog is cancelled, which stops any pending retry loop through
     * mDissmised.
     */
    @Override
    public void dismiss() {
        super.dismiss();

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        // Only the first dismiss after a show hides the page dialogs and calls onDismiss; repeated
        // calls just dismiss the window.
        if (!mDissmised) {
            mDissmised = true;
            SmartPopupWindow.this.runJavaScript("TextViewAPI.HideAllDialogs()");
            if (mListener != null) {
                mListener.onDismiss();
            }
        }
    }

    @Override
    public void updateActionsConfig() {
        updateActionsConfig(mSmartPopupActionsConfig);
    }
    /**
     * With a library item, sends InitIssue and then the config's string form as a separate script,
     * so that string must itself be a complete script call. Without an item, an empty
     * ActionsConfig is sent.
     */
    private void updateActionsConfig(SmartPopupActionsConfig actionsConfig) {
        if (mLibraryItem != null) {
            try {
                JSONObject jsonObject = new JSONObject();
                // putOpt skips null values, so missing ids or titles are left out of the object
                // instead of being sent as null.
                jsonObject.putOpt("id", mLibraryItem.getIssueId());
                jsonObject.putOpt("mid", mLibraryItem.getMessageId());
                jsonObject.putOpt("isRadioAvailable", mLibraryItem.isRadioSupported() ? 1 : 0);


                // Language and smart version are added only once the item has a layout.
                if (mLibraryItem.getLayout() != null){
                    jsonObject.putOpt("language", mLibraryItem.getIssue().getLanguageCode());
                    jsonObject.putOpt("smartVersion", mLibraryItem.getIssue().getVersion());
                }

                jsonObject.putOpt("title", mLibraryItem.getTitle());

                SmartPopupWindow.this.runJavaScript(String.format("TextViewAPI.InitIssue(%s)", jsonObject.toString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            SmartPopupWindow.this.runJavaScript(actionsConfig.toString());
        } else {
            SmartPopupWindow.this.runJavaScript("TextViewAPI.ActionsConfig({})");
        }
    }

    /**
     * Only one progress dialog exists at a time, so the 250 ms retries reuse it instead of
     * stacking new ones. Cancelling it dismisses the whole popup.
     */
    private void initProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setMessage(GApp.sInstance.getResources().getString(R.string.dlg_processing));
            mProgressDialog.show();
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    dismiss();
                }
            });
        }
    }

    /**
     * Offline or offline mode marks the popup ready at once. Otherwise a worker fetches the auth
     * ticket and preload data, passing forceUpdateToken to both, and pushes them to the page.
     */
    private void updateNetworkState(final boolean forceUpdateToken) {
        if (!NetworkConnectionManager.isNetworkAvailable() || GApp.sInstance.getAppConfiguration().isOfflineMode()) {
            SmartPopupWindow.this.runJavaScript("TextViewAPI.SetOnlineState({state:'offline'})");
            mIsReady = true;
            return;
        }
        GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("SmartPopupWindow updateNetworkState") {

            @Override
            public void run() {
                // When the activity is finishing, the worker returns before the try block, so
                // mIsReady is not set on this path.
                if(mActivity.isFinishing()) {
                    return;
                }
                try {
                    String token = PRRequests.getAuthTicket(forceUpdateToken, mService);
                    JsonElement preloadData = PRRequests.getPreloadData(forceUpdateToken, mService);
                    // A null or empty ticket is reported to the page as offline rather than online
                    // without a ticket.
                    if (!TextUtils.isEmpty(token)) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.putOpt("state", "online");
                            jsonObject.putOpt("ticket", token);
                            if (preloadData != null) {
                                // Preload data is attached only when the request returned some;
                                // the page gets state and ticket either way.
                                jsonObject.putOpt("preload", preloadData);
                            }
                            SmartPopupWindow.this.runJavaScript(String.format("TextViewAPI.SetOnlineState(%s)", jsonObject.toString()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        SmartPopupWindow.this.runJavaScript("TextViewAPI.SetOnlineState({ state:'offline'})");
                    }
                } catch (Throwable th) {
                    SmartPopupWindow.this.runJavaScript("TextViewAPI.SetOnlineState({ state:'offline'})");
                    throw new RuntimeException(th);
                } finally {
                    mIsReady = true;
                }
            }
        });
    }

    /**
     * Checks for a finishing activity when scheduling, and the immediate overload checks again
     * when the delay expires.
     */
    private void runJavaScript(final String javascript, int delay) {
        if (mActivity.isFinishing()) {
            return;
        }
        HandlerHolder.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SmartPopupWindow.this.runJavaScript(javascript);
            }
        }, delay);
    }

    /**
     * Posted to the main handler because callers include the thread-pool worker and the JavaScript
     * bridge thread. Before KitKat the script runs as a javascript: URL, so
     * "TextViewAPI.addOpinion()" becomes "javascript:TextViewAPI.addOpinion();". Later versions
     * use evaluateJavascript and ignore the result.
     */
    private void runJavaScript(final String javascript) {
        if (mActivity.isFinishing()){
            return;
        }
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
     * Its methods are called from the page on the WebView's bridge thread, not the main thread,
     * which is why dialog and listener work inside them is posted to the handler.
     */
    private class Jwindow {
        @JavascriptInterface
        public void call(final String args) {
            Timber.d(SmartPopupWindow.class.getSimpleName(), "requestFromHtmlView " + args);

            // Plain command strings are parsed as URL parameters. "cmd" is removed to pick the
            // branch, and the remaining entries are that command's arguments. An http or https
            // argument is instead opened as an OAuth dialog.
            if(!args.startsWith("http://") && !args.startsWith("https://")) {
                final Hashtable params = HttpLocalWebServerBase.getUrlParams(args);
                final String cmd = (String) params.remove("cmd");
                // The page has a dialog to show: the progress dialog is closed, the window is
                // shown, and the WebView is revealed after 250 ms if it is still hidden.
                if (cmd.equalsIgnoreCase("modalSet")) {
                    HandlerHolder.getHandler().post(new Runnable() {
                        public void run() {
                            if (mProgressDialog != null ){
                                if (!mActivity.isFinishing()) {
                                    mProgressDialog.dismiss();
                                    mProgressDialog = null;
                                }
                            }

                            if (!isShowing() && !mActivity.isFinishing()) {
                                show();
                            }

                            if (mWebView.getVisibility() != View.VISIBLE){
                                HandlerHolder.getHandler().postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        mWebView.setVisibility(View.VISIBLE);
                                    }
                                }, 250);
                            }
                        }
                    });
                } else if (cmd.equalsIgnoreCase("modalReset")) {
                    if (!mActivity.isFinishing()) {
                        HandlerHolder.getHandler().post(new Runnable() {
                            public void run() {
                                SmartPopupWindow.this.dismiss();
                            }
                        });
                    }
                } else if (cmd.equalsIgnoreCase("init")) {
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
                    SmartPopupWindow.this.runJavaScript(String.format("TextViewAPI.Init(%s)", initConfig));
                    SmartPopupWindow.this.runJavaScript(String.format("TextViewAPI.SetUrlsProvider({serviceUrl:'%s'})",
                            ResourceUrl.ONLINE_SERVICES.getOnlineViewUrl(mService)));
                    // IsDeviceAccount is 1 when there is no service or it is a device account.
                    // SFisDisabled is 1 when the new article view is off, there is no item, or the
                    // item is right-to-left or has smart flow disabled. allowDeviceAccountSharing
                    // is always 0.
                    SmartPopupWindow.this.runJavaScript(String.format("TextViewAPI.Parameters({ IsDeviceAccount:%s, noEventStream:%s, SFisDisabled:%s, enableOpinions:%s, allowDeviceAccountSharing: %s})",

                            (mService == null || mService.isDeviceAccount()) ? "1" : "0",
                            (AppConfiguration.isSignalRDisabled()) ? "1" : "0",
                            (!GApp.sInstance.getUserSettings().isNewArticleView() || mLibraryItem == null || mLibraryItem.isRightToLeft() || mLibraryItem.isSmartFlowDisabled()) ? "1" : "0",
                            GApp.sInstance.getAppConfiguration().isOpinionEnabled() ? "1" : "0",
                            "0"));
                    SmartPopupWindow.this.runJavaScript("TextViewAPI.contextMenuOverride('share')");
                    // Iterates over a copy of the provider collection, emitting one
                    // registerExternalAuthentication call per provider id.
                    List<SocialSingInProvider> nativeProviders = new ArrayList<>(GApp.sInstance.getSocialSignInManager().getNativeProviders());
                    for (SocialSingInProvider provider : nativeProviders) {
                        SmartPopupWindow.this.runJavaScript(String.format("TextViewAPI.registerExternalAuthentication('%s')", provider.getId()));
                    }
                } else if (cmd.equalsIgnoreCase("ready")) {
                    if (mLibraryItem != null){
                        updateActionsConfig(mSmartPopupActionsConfig);
                    }
                    updateNetworkState(false);
                } else if (cmd.equalsIgnoreCase("updateOnlineState")) {
                    updateNetworkState(true);
                } else if (cmd.equalsIgnoreCase("copy")) {
                    if (mListener != null) {
                        HandlerHolder.getHandler().post(new Runnable() {

                            @Override
                            public void run() {
                                mListener.onCopyClicked();
                            }
                        });
                    }
                } else if (cmd.equalsIgnoreCase("share") || cmd.startsWith("share.")) {
                    final Sharing.ShareService shareType = cmd.startsWith("share.") ? Sharing.ShareService.tryParse(cmd.replace("share.", "")) : null;

                    if (params.containsKey("tokens")) {
                        SmartPopupWindow.this.runJavaScript("jwindow.share('" + cmd.replace("share.", "") + "',TextViewAPI.getWaitingData('" + (String) params.get("tokens") + "'))");
                    } else if (mListener != null && shareType != null) {
                        HandlerHolder.getHandler().post(new Runnable() {
                            public void run() {
                                mListener.onShareClicked(shareType);
                            }
                        });
                    }
                } else if (cmd.equalsIgnoreCase("listen")) {
                    if (mListener != null) {
                        HandlerHolder.getHandler().post(new Runnable() {

                            @Override
                            public void run() {
                                mListener.onListenClicked();
                            }
                        });
                    }
                } else if (cmd.equalsIgnoreCase("print")) {
                    // printing is not handled here
                } else if (cmd.equalsIgnoreCase("textview")) {
                    if (mListener != null) {
                        HandlerHolder.getHandler().post(new Runnable() {

                            @Override
                            public void run() {
                                mListener.onTextViewClicked(null);
                            }
                        });
                    }
                } else if (cmd.equalsIgnoreCase("pageview")) {
                    // A link to another issue opens that issue from the library if it is there, or
                    // else its order screen; both return early. A missing issue id or the current
                    // issue falls through to the listener's text view callback.
                    if (params.containsKey("artid") || params.containsKey("issueid")) {
                        final String id = (String) params.get("artid");
                        final String issueId = (String) params.get("issueid");
                        final String page = (String) params.get("page");
                        MyLibraryItem item;
                        if (TextUtils.isEmpty(issueId) || (mLibraryItem != null && mLibraryItem.getIssueId().equals(issueId))) {
                            // go to story
                        } else if ((item = GApp.sInstance.getMyLibraryCatalog().findItem(issueId)) != null) {
                            // The library copy opens at the requested article and page, both
                            // passed as the strings received from the page.
                            Intent intent = GApp.sInstance.getPageController().getNewspaperView(item);
                            intent.putExtra("article_id", id);
                            intent.putExtra("page_number", page);
                            mActivity.startActivity(intent);
                            return;
                        } else {
                            // get issue
                            String sid = issueId.substring(0, 4);
                            Intent intent = GApp.sInstance.getPageController().getNewOrder(sid);
                            // The date is added only when it can be derived from the issue id,
                            // formatted as yyyy-MM-dd with the default locale.
                            Date date = Issue.getDateFromIssue(issueId);
                            if (date != null) {
                                intent.putExtra("new_order_date", new SimpleDateFormat("yyyy-MM-dd").format(date));
                            }
                            mActivity.startActivity(intent);
                            return;
                        }
                    }
                    if (mListener != null) {
                        HandlerHolder.getHandler().post(new Runnable() {

                            @Override
                            public void run() {
                                mListener.onTextViewClicked(null);
                            }
                        });
                    }
                } else if (cmd.equalsIgnoreCase("showCatalog")) {
                    HandlerHolder.getHandler().post(new Runnable() {

                        @Override
                        public void run() {
                            if (mActivity instanceof LocalStore) {
                                ((LocalStore) mActivity).moveRoot();
                            } else {
                                mActivity.startActivity(GApp.sInstance.getPageController().getLocalStore());
                            }
                        }
                    });
                } else if (cmd.equalsIgnoreCase("startSearch")) {
                    SmartPopupWindow.this.runJavaScript("jwindow.getResults('startSearch', TextViewAPI.getWaitingData('" + (String)params.get("tokens") + "'))");
                } else if (cmd.equalsIgnoreCase("bookmarked")) {
                    if (params.containsKey("artid")) {
                        HandlerHolder.getHandler().post(new Runnable() {

                            @Override
                            public void run() {
                                mListener.onArticleBookmarked((String) params.get("artid"), "added".equals(params.get("action")) ? (String) params.get("bookmarkId") : null);
                            }
                        });
                    }
                } else if (cmd.equals("signIn")) {
                    mActivity.startActivityForResult(GApp.sInstance.getPageController().getAuthorization(),
                                                              SP_AUTHORIZE_REQUEST_CODE);
                } else if (cmd.equals("showUserProfileView"))  {
                    SmartPopupWindow.this.runJavaScript("jwindow.getResults('showUserProfileView', TextViewAPI.getWaitingData('" + (String)params.get("tokens") + "'))");
                } else if (cmd.equals("hotzonestatuschanged"))  {
                    if(GApp.sInstance.getHotzoneController().getLastStatus().ordinal() != Integer.valueOf((String) params.get("status"))) {
                        GApp.sInstance.getHotzoneController().getState();
                    }
                } else if (cmd.equals("articleCommentsCountUpdate"))  {
                    if (mListener != null) {
                        HandlerHolder.getHandler().post(new Runnable() {

                            @Override
                            public void run() {
                                mListener.onUpdateArticleCommentsCount((String) params.get("artid"), Integer.valueOf((String) params.get("count")));
                            }
                        });
                    }
                } else if (cmd.equals("opinionAdded"))  {
                    if (mListener != null) {
                        HandlerHolder.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                mListener.showOpinion((String) params.get("webName"));
                            }
                        });
                    }
                } else if (cmd.equals("showOpinionView")) {
                    SmartPopupWindow.this.runJavaScript("jwindow.getResults('showOpinionView', TextViewAPI.getWaitingData('" + (String)params.get("tokens") + "'))");
                } else if (cmd.equals("externalAuthentication")) {
                    final String mProviderId = (String) params.get("provider");

                    mSocialSignInManager = GApp.sInstance.getSocialSignInManager();
                    SocialSingInProvider provider = mSocialSignInManager.get(mProviderId);
                    provider.requestPermission(mActivity, mService, new SocialSingInProvider.SocialSingInProviderCallback() {

                        @Override
                        public void onAuthorized(String serviceId) {
                            SmartPopupWindow.this.runJavaScript("TextViewAPI.processExternalAuth('" + serviceId+ "')");
                        }

                        @Override
                        public void onError() {
                            SmartPopupWindow.this.runJavaScript("TextViewAPI.processExternalAuth()");
                        }
                    });
                }
            } else {
                // The same argument-free processExternalAuth call goes to the page on completion,
                // error and cancel alike.
                HandlerHolder.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        OAuthAuthorizationDialog authDialog = new OAuthAuthorizationDialog(SmartPopupWindow.this.getContext(), args, new OAuthAuthorization.OAuthListener() {

                            @Override
                            public void onComplete(Bundle values) {
                                SmartPopupWindow.this.runJavaScript("TextViewAPI.processExternalAuth()");
                            }

                            @Override
                            public void onError(String error) {
                                SmartPopupWindow.this.runJavaScript("TextViewAPI.processExternalAuth()");

                            }

                            @Override
                            public void onCancel() {
                                SmartPopupWindow.this.runJavaScript("TextViewAPI.processExternalAuth()");
                            }
                        });
                        authDialog.setUpWebViewClient(authDialog.new PDAuthorization());
                        authDialog.show();
                    }
                });
            }
        }

        /**
         * Parses the share name and passes the page's data to native sharing. Any throwable is
         * printed and swallowed, so the page gets no failure signal.
         */
        @JavascriptInterface
        public void share(final String shareName, final String article) {
            try {
                final Sharing.ShareService shareType = Sharing.ShareService.tryParse(shareName);
                new SharingNative();
                SharingNative.share(mActivity, mService, shareType, article);
            } catch (Throwable th) {
                th.printStackTrace();
                return;
            }
        }
        
        /**
         * Receives data the page resolved from its waiting tokens; nothing happens without a
         * listener.
         */
        @JavascriptInterface
        public void getResults(final String name, final String result) {
            if (mListener != null) {
                HandlerHolder.getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        // The page's options are merged into the params built by showSearch. A
                        // JSON parse error still searches with the unmerged params, then the
                        // search view shows the final text and hides the keyboard.
                        if ("startSearch".equals(name)) {
                            try {
                                mSearchParams.extend(new JSONObject(result));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            mListener.searchArticle(mSearchParams);
                            if (mSearchView != null) {
                                mSearchView.setQuery(mSearchParams.getText(), false);
                                mSearchView.hideKeyboard();
                            }
                        } else if ("showUserProfileView".equals(name)) {
                            try {
                                SearchDbAdapter.SearchParams searchParams = new SearchDbAdapter.SearchParams();
                                searchParams.extend(new JSONObject(result));
                                mListener.showUserProfile(searchParams);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if ("showOpinionView".equals(name)) {
                            try {
                                JSONObject resultJson = new JSONObject(result);
                                mListener.showOpinion(resultJson.getString("opinion"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Reachability changed, so the active service is re-checked and the page is updated if it
     * changes.
     */
    @Override
    public void onReachableChanged() {
        updateService(true);
    }

    /**
     * Keeps mService while it is still online. Otherwise it prefers the primary service, then the
     * only registered service, then the first online one, and keeps the old value if none applies.
     * For example, current A offline and primary B set means the page is switched to B.
     */
    private void updateService(boolean onReachableChanged) {
        // A service no longer registered is dropped before prevService is taken, so replacing it
        // always counts as a change.
        if (!ServiceManager.getServices().contains(mService)) {
            mService = null;
        }
        Service prevService = mService;
        try {
            List<Service> onlineServices = GApp.sInstance.getServiceReachability().getOnlineServices();
            if (onlineServices.contains(mService)) {
                // Returning here still runs the finally block, but prevService equals mService, so
                // nothing is pushed.
                return;
            }
            Service primaryService = ServiceManager.getPrimaryService();
            if (primaryService != null) {
                mService = primaryService;
            } else {
                List<Service> all = new ArrayList<>(ServiceManager.getServices());
                if (all.size() == 1) {
                    mService = all.get(0);
                } else if (onlineServices.size() > 0) {
                    mService = onlineServices.get(0);
                }
            }
        } finally {
            // The page is updated only for a change to a non-null service made on reachability,
            // with the new account type and a fresh online state.
            if(prevService != mService && mService != null && onReachableChanged) {
                runJavaScript(String.format("TextViewAPI.Parameters({ IsDeviceAccount:%s})",
                        mService == null || mService.isDeviceAccount() ? "1" : "0"));
                updateNetworkState(false);
            }
        }
    }

    /**
     * Only while showing, runs the page's alert adjust call 250 ms after a configuration change,
     * once the new size has settled.
     */
    public void onConfigurationChanged() {
        if(isShowing()) {
            HandlerHolder.getHandler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    SmartPopupWindow.this.runJavaScript("$.nd.alert()._adjust()");
                }
            }, 250);
        }
    }

    /**
     * Forwards each result to the sign-in manager, if one was stored, and to the chrome client. It
     * then handles its own sign-in request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mSocialSignInManager != null) {
            mSocialSignInManager.onActivityResult(requestCode, resultCode, data);
        }
        if (mFileHandlerWebChromeClient != null) {
            mFileHandlerWebChromeClient.onActivityResult(requestCode, resultCode, data);
        }

        if (requestCode == SP_AUTHORIZE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_CANCELED) {
                authorizationCanceled();
            }
        }
    }

    /**
     * Tells the page the sign-in activity was cancelled.
     */
    private void authorizationCanceled() {
        this.runJavaScript("TextViewAPI.authCancelled()");
    }
}
