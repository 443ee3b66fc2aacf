package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * Fills itself with a web view that shows a URL, a string resource holding a URL, or inline HTML,
 * and reports page start, progress and finish (with the page title) to the listener.
 */
public class WebViewerLayout extends FrameLayout {

    public interface Listener {
        void onProgressChanged(int progress);

        void onPageStarted();

        void onPageFinished(String title);
    }

    public Listener listener;

    private final WebView mWebView;

    public WebViewerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mWebView = new WebViewEx(context, null);
        mWebView.getSettings().setJavaScriptEnabled(true);
        addView(mWebView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Links open inside this view.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (listener != null) {
                    listener.onPageStarted();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (listener != null) {
                    listener.onPageFinished(view.getTitle());
                }
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (listener != null) {
                    listener.onProgressChanged(newProgress);
                }
            }
        });
    }

    public void loadExternalResource(String url) {
        mWebView.loadUrl(url);
    }

    /**
     * Loads the URL that the string resource holds.
     */
    public void loadInternalResource(int resourceId) {
        mWebView.loadUrl(getContext().getString(resourceId));
    }

    public void loadContent(String content) {
        mWebView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
    }

    public String getUrl() {
        return mWebView.getUrl();
    }
}
