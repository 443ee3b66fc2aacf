/*
 * Runs a WebView as a bridge to a hub object in a local HTML page. init loads signalrproxy.html
 * and stores a listener; the page reports readiness through jwindow.ready() and pushes messages
 * through jwindow.call(), which hands them to the listener. subscribe waits for readiness and then
 * calls hub.subscribe in the page, and commentsCountStream uses it for a set of articles. When
 * SignalR is disabled in AppConfiguration, the constructor, init and subscribe return early.
 */
package com.evsanor.pressreader.android.newspaperview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.configuration.AppConfiguration;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;

import java.io.File;
import java.util.List;

import rx.Observable;
import rx.Subscriber;

public class SignalRProxy extends WebView {
    final Jwindow jwindow = new Jwindow();
    private final boolean mSignalREnabled = !AppConfiguration.isSignalRDisabled();
    /**
     * Set by Jwindow.ready() on the JavaScript bridge thread, hence volatile; subscribe polls it.
     */
    private volatile boolean mIsReady;
    /**
     * Read on the bridge thread and cleared by recycle, so messages arriving after recycle are
     * dropped.
     */
    private volatile SignalRProxyListener mListener;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public SignalRProxy(Context context) {
        super(context);
        if (!mSignalREnabled) {
            return;
        }

        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient());
        setWebChromeClient(new WebChromeClient());

        addJavascriptInterface(jwindow, "jwindow");
    }

    public void recycle() {
        mListener = null;
        // Posted to the handler so the WebView is driven from that handler's thread; about:blank
        // unloads the proxy page.
        HandlerHolder.getHandler().post(new Runnable() {
            @Override
            public void run() {
                loadUrl("about:blank");
            }
        });

    }

    public void init(SignalRProxyListener listener) {
        if (!mSignalREnabled) {
            return;
        }

        mListener = listener;
        String path = new File(ResourceUrl.ARTICLE_HTML.getDirectory(), "signalrproxy.html").getAbsolutePath();
        loadUrl("file://" + ((path.startsWith("/") ? "" : "/")) + path);
    }

    public void subscribe(final String channel, final String parameters) {
        if (!mSignalREnabled) {
            return;
        }

        // Until the page has called ready(), the call reschedules itself every 100 ms.
        if (!mIsReady) {
            HandlerHolder.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    subscribe(channel, parameters);
                }
            }, 100);
            return;
        }
        HandlerHolder.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // evaluateJavascript exists from API 19; older versions run the script through a
                // javascript: URL instead.
                if (Build.VERSION.SDK_INT < 19) {
                    loadUrl(String.format("javascript:hub.subscribe('%s','%s');", channel, parameters));
                } else {
                    evaluateJavascript(String.format("hub.subscribe('%s','%s');", channel, parameters), null);
                }
            }
        });
    }

    public Observable<List<Page>> commentsCountStream(final List<Page> pages) {
        return Observable.create(new Observable.OnSubscribe<List<Page>>() {
            @Override
            public void call(Subscriber<? super List<Page>> subscriber) {
                // Article ids from all pages are joined with commas, e.g. pages with articles 11,
                // 12 and 13 give "11,12,13"; pages whose article list is null are skipped.
                StringBuilder builder = new StringBuilder();
                for (Page page : pages) {
                    if (page.getArticles() == null)
                        continue;

                    if (subscriber.isUnsubscribed())
                        return;

                    for (Article article : page.getArticles()) {
                        if (builder.length() > 0) {
                            builder.append(",");
                        }
                        builder.append(article.getLongArticleId());
                    }
                }

                // The subscription is sent even when the id list is empty; the subscriber then
                // receives the same pages list unchanged, followed by completion.
                subscribe("comments-count-stream", builder.toString());
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onNext(pages);
                    subscriber.onCompleted();
                }
            }
        });
    }

    public interface SignalRProxyListener {
        void onMessage(String channel, String message);
    }

    /**
     * Exposed to the page as window.jwindow; its annotated methods run on the WebView's JavaScript
     * bridge thread, not the UI thread.
     */
    private class Jwindow {
        @JavascriptInterface
        public void call(String channel, String message) {
            SignalRProxyListener listener = mListener;
            if (listener != null) {
                listener.onMessage(channel, message);
            }
        }

        @JavascriptInterface
        public void ready() {
            mIsReady = true;
        }
    }
}
