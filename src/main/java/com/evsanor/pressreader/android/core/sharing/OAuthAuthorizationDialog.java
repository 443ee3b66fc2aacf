/*
 * Shows a web sign-in page inside a dialog and reports the outcome to an OAuthListener through
 * onComplete, onCancel or onError, then dismisses itself. The constructor stores the URL and
 * listener and installs FbWebViewClient as the default client. setUpWebViewClient can replace that
 * client, but only before onCreate, because onCreate builds the WebView, attaches the client and
 * starts loading. Both client classes show a shared progress dialog while a page loads and hide it
 * when the page finishes. The completed flag, set on success, keeps the chrome client's
 * window-close handler from also reporting a cancel.
 */
package com.evsanor.pressreader.android.core.sharing;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Display;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

public class OAuthAuthorizationDialog extends Dialog {

    /**
     * Substring checked in FbWebViewClient; a URL containing it is left to load in the WebView,
     * the same as any other non-callback URL.
     */
    static final String DISPLAY_STRING = "touch";

    final private String mUrl;
    final private OAuthAuthorization.OAuthListener mListener;

    /**
     * Set to true once a client reports success; read when the page closes its window, so a close
     * after success is not also reported as a cancel.
     */
    private boolean   completed;
    private WebViewClient mClient;
    private WebView   mWebView;
    /**
     * Created in onCreate, shown when a page starts loading, and hidden when a page finishes and
     * in onStop.
     */
    private Dialog mSpinner;

    public OAuthAuthorizationDialog(final Context context, final String url, final OAuthAuthorization.OAuthListener listener) {
        super(context, R.style.Theme_Pressreader_Light_Dialog);
        mUrl = url;
        mListener = listener;
        mClient = new FbWebViewClient();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the WebView starts loading, because the client callbacks show and hide
        // this dialog.
        mSpinner = GApp.sInstance.getUserNotification().showProgressDialog(getContext(), "", getContext().getString(R.string.dlg_processing), false, false, null);
        // Android requires window features to be requested before any content view is added, so
        // this must come before addContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setUpWebView();
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        final float scale = getContext().getResources().getDisplayMetrics().density;
        // Height is 480 dp converted to pixels, capped at the display height, minus 20; for
        // example, density 2.0 on a 1920 px display gives min(960, 1920) - 20 = 940, and on an 800
        // px display it gives 800 - 20 = 780.
        int minHeight = Math.min((int) (480 * scale), display.getHeight()) - 20;
        addContentView(mWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, minHeight));
    }

    /**
     * Must be called before the dialog is first created; after onCreate, changing mClient no
     * longer affects the WebView.
     */
    public void setUpWebViewClient(WebViewClient client) {
        mClient = client;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setUpWebView() {
        mWebView = new WebView(getContext());
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setWebViewClient(mClient);
        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                dismiss();
                if (mListener != null && !completed) {
                    if (window.getUrl() != null && !window.getUrl().contains("externalauth/processauthorization")) {
                        mListener.onCancel();
                    }
                }
            }
        });
        // The sign-in pages run script, and the window-close callback above depends on it.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        mWebView.loadUrl(mUrl);
    }

    @Override
    protected void onStop() {
        // Hides the progress dialog so it does not outlive this dialog.
        mSpinner.dismiss();
        super.onStop();
    }

    /**
     * Client that treats either an "app:close-webview" navigation or a finished load under the
     * processauthorization path as success, and reports any load error.
     */
    public class PDAuthorization extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading this URL; the listener gets a success
            // with no values.
            if (url.contains("app:close-webview")) {
                completed = true;
                mListener.onComplete(null);
                OAuthAuthorizationDialog.this.dismiss();

                return true;
            } else {
                return false;
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Any load error is passed on with its description and closes the dialog.
            mListener.onError(description);
            OAuthAuthorizationDialog.this.dismiss();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The progress dialog is shown only while this dialog is visible, so a load that
            // starts after dismissal shows nothing.
            if (isShowing()) {
                mSpinner.show();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (mSpinner.isShowing() && isShowing()) {
                mSpinner.dismiss();
            }

            if (url.contains("externalauth/processauthorization")) {
                try {
                    URL uri = new URL(url);
                    String path = uri.getPath();
                    if (path.contains("externalauth/processauthorization")) {
                        OAuthAuthorizationDialog.this.completed = true;
                        mListener.onComplete(null);
                        OAuthAuthorizationDialog.this.dismiss();
                    }
                } catch (MalformedURLException e) {
                    // A URL that cannot be parsed is only logged; the listener is not called.
                    e.printStackTrace();
                }
            }
        }

    }

    public class FbWebViewClient extends WebViewClient {
        public Bundle parseUrl(String url) {
            url = url.replace("fbconnect", "http");
            try {
                URL u = new URL(url);
                Bundle b = decodeUrl(u.getQuery());
                b.putAll(decodeUrl(u.getRef()));
                return b;
            } catch (MalformedURLException e) {
                // An unparseable URL yields an empty bundle, which shouldOverrideUrlLoading then
                // handles as a success with no values.
                return new Bundle();
            }
        }

        /**
         * Parse URL-encoded key=value pairs separated by '&' into a bundle.
         */
        public Bundle decodeUrl(String s) {
            Bundle params = new Bundle();
            if (s != null) {
                // A pair without a value maps to ""; for "a=b=c" only "b" is kept as the value.
                String array[] = s.split("&");
                for (String parameter : array) {
                    String v[] = parameter.split("=");
                    params.putString(URLDecoder.decode(v[0]), v.length > 1 ? URLDecoder.decode(v[1]) : "");
                }
            }
            return params;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            // The checks run in this order: "denied" present means cancel; otherwise no error
            // means success with all parameters; "access_denied" or "OAuthAccessDeniedException"
            // means cancel; any other error text is passed to onError. "error" is checked before
            // "error_type".
            if (url.startsWith("fbconnect://success")) {
                Bundle values = parseUrl(url);

                String error = values.getString("error");
                if (error == null) {
                    error = values.getString("error_type");
                }
                String deny = values.getString("denied");
                if (deny != null) {
                    mListener.onCancel();
                } else if (error == null) {
                    OAuthAuthorizationDialog.this.completed = true;
                    mListener.onComplete(values);
                } else if (error.equals("access_denied") ||
                        error.equals("OAuthAccessDeniedException")) {
                    mListener.onCancel();
                } else {
                    mListener.onError(error);
                }

                OAuthAuthorizationDialog.this.dismiss();
                return true;
            } else if (url.startsWith("fbconnect://cancel")) {
                mListener.onCancel();
                OAuthAuthorizationDialog.this.dismiss();
                return true;

            } else if (url.contains(DISPLAY_STRING)) {
                return false;
            }
            // Returning false lets the WebView load every URL that is not an fbconnect callback.
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            mListener.onError(description);
            OAuthAuthorizationDialog.this.dismiss();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (isShowing()) {
                mSpinner.show();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (mSpinner.isShowing() && isShowing()) {
                mSpinner.dismiss();
            }
        }
    }

}
