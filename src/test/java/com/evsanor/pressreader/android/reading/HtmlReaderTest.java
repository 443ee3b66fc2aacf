package com.evsanor.pressreader.android.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.net.PRRequests;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.host.ShadowLoadingWebView;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubserver.StubServer;

/**
 * The HTML reader of tablets (the news feed's ArticleHtmlController): what the app loads and
 * tells the page, and what it does when the page calls jwindow (no script runs here).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-xlarge-land-mdpi", shadows = HtmlReaderTest.RecordingWebView.class)
public class HtmlReaderTest {

    /** The host's WebView, which also keeps every script the app runs in the page. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowLoadingWebView {
        static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();

        @Override
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            SCRIPTS.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    @Test
    public void theReaderDrivesItsPage() throws Exception {
        try (StubServer server = AppHost.boot()) {
            Reader.startSignedIn("reader@example.com", "reader123");
            Activity feed = AppHost.start(GApp.sInstance.getPageController().getNewsfeed(ArticleHtmlController.Mode.TopNews)).get();
            WebView web = feed.findViewById(R.id.article_html_webView);
            File page = new File(ResourceUrl.ARTICLE_HTML.getDirectory(), "ftvhtmlmain.html");
            assertTrue(page.exists());
            assertEquals("file://" + page.getAbsolutePath() + "?systemName=Android", shadowOf(web).getLastLoadedUrl());

            // the page starts: the app sets it up and hides its splash
            page(web, "cmd=init");
            script("TextViewAPI.Init({systemName:'Android'");
            script("TextViewAPI.SetUrlsProvider({serviceUrl:'" + ResourceUrl.ONLINE_SERVICES.getOnlineViewUrl(ServiceManager.getPrimaryService()) + "'");
            script("IsDeviceAccount:0");
            Reader.await(() -> feed.findViewById(R.id.progress_bar).getVisibility() == View.GONE, "splash hidden");

            // the page is ready: the mode to show and the online state with the account's ticket
            page(web, "cmd=ready");
            script("TextViewAPI.SwitchToMode('TopNews', {})");
            script("TextViewAPI.SetOnlineState({\"state\":\"online\",\"ticket\":\"" + PRRequests.getAuthTicket(ServiceManager.getPrimaryService()));

            // the page's title goes to the toolbar
            page(web, "cmd=title&text=Top%20stories&menu=1");
            Reader.await(() -> "Top stories".equals(((TextView) feed.findViewById(R.id.toolbar_spinner)).getText().toString()), "title");

            // a share: the app takes the page's data and offers the article's link
            page(web, "cmd=share&tokens=t1");
            script("jwindow.share('',TextViewAPI.getWaitingData('t1'))");
            JsonObject article = PRRequests.getNewsFeedData(1, false, false, ServiceManager.getPrimaryService()).toBlocking().single()
                    .getAsJsonObject().getAsJsonArray("Articles").get(0).getAsJsonObject();
            JsonObject data = new JsonObject();
            data.add("article", article);
            JsonObject issue = new JsonObject();
            issue.add("Id", article.getAsJsonObject("Issue").get("Id"));
            issue.add("Title", article.getAsJsonObject("Issue").get("Title"));
            data.add("issue", issue);
            shadowOf(GApp.sInstance).clearNextStartedActivities();
            Object jwindow = shadowOf(web).getJavascriptInterface("jwindow");
            Method share = jwindow.getClass().getMethod("share", String.class, String.class);
            share.setAccessible(true);
            share.invoke(jwindow, "", data.toString());
            Intent[] chooser = new Intent[1];
            Reader.await(() -> (chooser[0] = shadowOf(GApp.sInstance).getNextStartedActivity()) != null, "share chooser");
            Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(server.getBaseUrl() + "/bookmark/"));

            // the page has gone back as far as it can: the news feed closes
            page(web, "cmd=backNoHistory");
            Reader.await(feed::isFinishing, "news feed closed");
        }
    }

    /** The page calls jwindow.call(args), as its scripts do. */
    private static void page(WebView web, String args) throws Exception {
        Object jwindow = shadowOf(web).getJavascriptInterface("jwindow");
        Method call = jwindow.getClass().getMethod("call", String.class);
        call.setAccessible(true);
        call.invoke(jwindow, args);
    }

    /** Waits until the app has run a script in the page that holds the text. */
    private static void script(String text) {
        Reader.await(() -> RecordingWebView.SCRIPTS.stream().anyMatch(s -> s.contains(text)), "script " + text);
    }
}
