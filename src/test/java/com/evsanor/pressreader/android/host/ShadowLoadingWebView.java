package com.evsanor.pressreader.android.host;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Host stand-in, not app code: Robolectric's WebView records what it is asked to load but, having no
 * web engine, never tells the app that a page has loaded. This shadow (registered in
 * robolectric.properties) reports each page load to the WebViewClient as the engine would, with
 * onPageStarted and onPageFinished on the main thread; it renders and runs nothing.
 */
@Implements(WebView.class)
public class ShadowLoadingWebView extends ShadowWebView {
    @RealObject
    private WebView mWebView;

    /** ShadowWebView's loadUrl(url) comes here too. */
    @Override
    @Implementation
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        super.loadUrl(url, additionalHttpHeaders);
        pageLoaded(url);
    }

    @Override
    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        pageLoaded(baseUrl == null ? "about:blank" : baseUrl);
    }

    @Override
    @Implementation
    protected void loadData(String data, String mimeType, String encoding) {
        super.loadData(data, mimeType, encoding);
        pageLoaded("about:blank");
    }

    private void pageLoaded(final String url) {
        // script run in the current page is no page load
        if (url == null || url.startsWith("javascript:")) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                WebViewClient client = getWebViewClient();
                if (client != null) {
                    client.onPageStarted(mWebView, url, null);
                    client.onPageFinished(mWebView, url);
                }
            }
        });
    }
}
