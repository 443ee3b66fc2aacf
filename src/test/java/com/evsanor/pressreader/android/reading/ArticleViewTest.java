/*
 * Checks that a downloaded issue's article opens in ArticleView as text, that the next article
 * menu item moves on and reports the place back, and that the font grows. The test marks the
 * network as connected wifi, launches the app, orders the newest issue of title "2001" through
 * PRRequests and waits for the library to download it. The article list then comes from the item's
 * loaded layout. Its second and third entries are the ones the view shows before and after the
 * step.
 */
package com.evsanor.pressreader.android.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.evsanor.pressreader.android.ArticleView;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.IssueLayout;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.net.PRRequests;
import com.evsanor.pressreader.android.host.AppHost;

import java.time.Duration;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.State;
import stubserver.StubServer;

/** For a downloaded issue, ArticleView shows an article of it as text, steps to the next one and grows the font. */
@RunWith(RobolectricTestRunner.class)
public class ArticleViewTest {
    @Test
    public void showsTheIssuesArticlesAsText() throws Exception {
        try (StubServer server = AppHost.boot()) {
            ConnectivityManager cm = (ConnectivityManager) GApp.sInstance.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            AppHost.launch(Duration.ofSeconds(30));
            // the free title's newest issue, ordered and downloaded by the library
            State.Issue issue = server.getState().issues("2001").get(0);
            // requestIssue takes a Date, so the issue's day becomes the start of that day in the
            // system time zone.
            Date date = Date.from(issue.date.atStartOfDay(ZoneId.systemDefault()).toInstant());
            // A "0" result is required before the library is opened to download the issue.
            assertEquals("0", PRRequests.requestIssue("2001", date, false, ServiceManager.getPrimaryService(), null, false)
                    .getResponseInfo().get("result"));
            AppHost.start(GApp.sInstance.getPageController().getMyLibrary());
            assertTrue("issue downloaded", AppHost.runUntil(() -> item(issue.id) != null && item(issue.id).isReady(), Duration.ofSeconds(60)));
            // loadLayout returns an RxJava observable; toBlocking().first() waits for its first
            // layout.
            List<Article> articles = ((IssueLayout) item(issue.id).loadLayout(false).toBlocking().first()).getFlatArticles();
            Article wall = articles.get(1);
            assertEquals("Harbour wall repairs finished", wall.getTitle().getText());

            ArticleView view = (ArticleView) AppHost.start(GApp.sInstance.getPageController().getArticleView(issue.id, wall.getLongArticleId())).get();
            View layout = view.findViewById(R.id.article_layout);
            TextView body = Reader.awaitText(layout, "Repairs to the old harbour wall were completed this week");
            assertTrue(Reader.texts(layout).contains("Harbour wall repairs finished"));
            float size = body.getTextSize();

            // the next article of the issue; the page view is told where the reader is
            shadowOf(view).clickMenuItem(R.id.menu_next_article);
            Reader.awaitText(layout, "School choir wins regional prize");
            Intent result = shadowOf(view).getResultIntent();
            // The result intent tells the page view that the new article is on page 2;
            // getIntExtra's default of 0 makes a missing extra fail.
            assertEquals(2, result.getIntExtra("page_number", 0));
            assertEquals(articles.get(2).getLongArticleId(), result.getStringExtra(ArticleView.EXTRA_ARTICLE_ID));

            // larger text
            shadowOf(view).clickMenuItem(R.id.menu_font_increase);
            // Compared with the size recorded for the first article before the font change.
            assertTrue(Reader.awaitText(layout, "The primary school choir").getTextSize() > size);
        }
    }

    /**
     * findItem can give null until the library has added the issue, which is why the download wait
     * checks for null first.
     */
    private static MyLibraryItem item(String issueId) {
        return GApp.sInstance.getMyLibraryCatalog().findItem(issueId);
    }
}
