/*
 * Shows HTML pages in a full-screen translucent dialog and lets the page's JavaScript drive the
 * app through a WebViewDialogController. Pages come either from a path or URL or from a raw
 * resource id, and each load is pushed onto a history stack that the back key walks. Script calls
 * arrive through the object registered as "jwindow" and go to the controller. The controller
 * answers through its listener by loading pages, hiding or cancelling the dialog. The controller
 * exists from init until release, which sets it to null.
 */
package com.evsanor.pressreader.android.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.catalog.Language;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.core.utils.FileUtil;

import java.io.InputStream;
import java.util.Locale;
import java.util.Stack;

public class WebViewDialog extends Dialog
{
    private boolean canceledOnTouchOutside;
    private boolean mCancelable = true;

    private static class WebViewHistoryItem
    {
        public String mUrl;
        public int mResourceId;
    }

    /**
     * Newest page is on top. goBack pops two entries and reloads the second, which pushes it back
     * again.
     */
    private final Stack<WebViewHistoryItem> mWebViewHistory = new Stack<WebViewHistoryItem>();

    private WebView mWebView;

    private final Activity activity;
    private WebViewDialogController webViewController;

    public View mWebviewDialogLayoutRoot;

    {
        // Instance initializers run before the constructor body, so jwindow already exists when
        // init registers it with the WebView.
        jwindow = new Jwindow();
    }

    final Jwindow jwindow;

    private class Jwindow
    {
        @JavascriptInterface
        public void call( String str )
        {
            // Interface methods are called on a WebView background thread while release can set
            // webViewController to null, so the field is read once into a local.
            final WebViewDialogController controller = webViewController;
            if( controller != null )
                controller.onCallInvoked( str );

        }
    }

    /**
     * init must run before setCancelable, because updateCancelableState writes to the controller.
     * Every dialog therefore starts non-cancelable, and closeDialog commands are ignored until a
     * caller allows cancelling.
     */
    private WebViewDialog( Activity activity )
    {
        super( activity, android.R.style.Theme_Translucent_NoTitleBar );
        this.activity = activity;
        init();
        setCancelable(false);
    }

    public WebViewDialog(Activity activity, String strPath)
    {
        this( activity, strPath, false );
    }

    public WebViewDialog(Activity activity, String strPath, boolean flag )
    {
        this( activity );

        if( flag )
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        webViewController.loadPage( strPath );

    }

    @SuppressLint("AddJavascriptInterface")
    private void init()
    {
        webViewController = new WebViewDialogController( activity );
        LayoutInflater inflater = LayoutInflater.from(activity);
        final View view = inflater.inflate(R.layout.webview_dialog_layout, null);

        setContentView(view);

        mWebviewDialogLayoutRoot = findViewById( R.id.layout_root );
        mWebView = (WebView)findViewById( R.id.webView );
        mWebView.setBackgroundColor(0xffffff);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.addJavascriptInterface( jwindow, "jwindow" );
        mWebView.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageFinished(WebView view, String url)
            {
                // After each load, the page script is given the UI language converted by
                // Language.convertIsoJava2Net. This is normally the two-letter code, but for
                // Chinese it is the full locale, such as zh_CN. Before KitKat a javascript: URL is
                // used because evaluateJavascript is not available.
                String currentLanguage = Locale.getDefault().getLanguage().substring(0, 2);
                if (currentLanguage.equals("zh")) {
                    currentLanguage = Locale.getDefault().toString();
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    mWebView.loadUrl("javascript:ResourceManager.init('" + Language.convertIsoJava2Net(currentLanguage) + "')");
                } else {
                    mWebView.evaluateJavascript("ResourceManager.init('" + Language.convertIsoJava2Net(currentLanguage) + "')", null);
                }
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (webViewController != null && webViewController.redirectToExternalBrowser && url != null && !url.isEmpty()) {
                    if (!url.trim().toLowerCase().startsWith("http"))
                        url = "http://" + url;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    getContext().startActivity(intent);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient());
        webViewController.setListener(new WebViewDialogController.WebViewDialogControllerListener() {
            @Override
            public void loadPage(String url) {
                WebViewDialog.this.loadPage(url);
            }

            @Override
            public void loadPage(int webviewResourceId) {
                WebViewDialog.this.loadPage(webviewResourceId);
            }

            @Override
            public void hide() {
                // release runs at once, detaching the client and blanking the page before the
                // posted dismiss.
                release();
                // dismiss on the next pass of the main handler
                HandlerHolder.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        WebViewDialog.this.dismiss();
                    }
                });
            }

            @Override
            public void cancelDialog() {
                cancel();
            }
        });

        mWebviewDialogLayoutRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // A click on the root layout cancels the dialog only when canceledOnTouchOutside
                // has been enabled.
                if(canceledOnTouchOutside)
                    cancel();
            }
        });

    }

    public WebViewDialogController getWebViewDialogController()
    {
        return webViewController;
    }

    @Override
    public void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        mCancelable = cancelable;
        updateCancelableState();
    }

    private void updateCancelableState() {
        // The page's closeDialog command is accepted while either cancel mode is on.
        webViewController.canHandleCloseDialog = canceledOnTouchOutside || mCancelable;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if ( keyCode == KeyEvent.KEYCODE_BACK )
        {
            // Back first steps through page history, and the default dialog handling runs only
            // when there is no earlier page.
            return !goBack() && super.onKeyDown(keyCode, event);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        // when user set canceledOnTouchOutside true
        // set cancelable also, to prevent dialog block by cancelable=false
        if (cancel && !mCancelable) {
            setCancelable(true);
        }
        super.setCanceledOnTouchOutside(cancel);
        canceledOnTouchOutside = cancel;
        updateCancelableState();
    }

    /**
     * Each step checks for null, so the second call from onDetachedFromWindow after hide only
     * repeats the web view reset.
     */
    private void release() {
        if (mWebView != null) {
            mWebView.setWebViewClient(null);
            mWebView.loadDataWithBaseURL("about:blank", "", "text/html", "utf-8", null);
        }
        if (webViewController != null)
            webViewController.release();
        webViewController = null;
    }

    @Override
    public void onDetachedFromWindow() {
        release();
        super.onDetachedFromWindow();
    }

    private boolean goBack()
    {
        // With one entry or none there is nothing to go back to. For example, stack [A, B] pops B,
        // pops A and reloads A, leaving [A].
        if ( mWebViewHistory.size() <= 1 )
            return false;

        mWebViewHistory.pop();

        final WebViewHistoryItem item = mWebViewHistory.pop();

        if ( item.mUrl != null )
            loadPage(item.mUrl);
        else
            loadPage(item.mResourceId);

        return true;
    }

    private void loadPage( String strUrl )
    {

        WebViewHistoryItem item = new WebViewHistoryItem();
        item.mUrl = strUrl;

        mWebViewHistory.push(item);

        if ( strUrl.toLowerCase().startsWith("http") )
            mWebView.loadUrl(strUrl);
        else
            mWebView.loadUrl("file://" + ( strUrl.startsWith("/") ? "" : "/" ) + strUrl);

    }

    private void loadPage( int nWebviewResourceId )
    {
        if ( nWebviewResourceId == 0 )
            return;

        StringBuilder sb = new StringBuilder();

        InputStream in = null;

        try
        {
            in = GApp.sInstance.getResources().openRawResource(nWebviewResourceId);
            // If reading fails, the error is printed and sb stays empty, so an empty page is still
            // pushed and shown. Id 0 is skipped above and never recorded.
            sb = FileUtil.readStream(in);
        }
        catch ( Throwable e )
        {
            e.printStackTrace();
        }
        finally
        {
            FileUtil.closeStream(in);
        }

        WebViewHistoryItem item = new WebViewHistoryItem();
        item.mResourceId = nWebviewResourceId;

        mWebViewHistory.push(item);

        // Using the asset folder as the base URL lets relative links and images in the resource
        // resolve against the app's assets.
        mWebView.loadDataWithBaseURL("file:///android_asset/", sb.toString(), "text/html", "utf-8", null);

    }


    // Offline-specific dialog initialization
    public static WebViewDialog createOffline(Activity activity){
        // Both cancel modes are off, so closeDialog commands are ignored and back only walks the
        // page history.
        WebViewDialog newFragment = new WebViewDialog(
                activity, ResourceUrl.DIALOGS.getStartDocumentOffline().getAbsolutePath());
        newFragment.setCancelable(false);
        newFragment.setCanceledOnTouchOutside(false);
        return newFragment;
    }

}
