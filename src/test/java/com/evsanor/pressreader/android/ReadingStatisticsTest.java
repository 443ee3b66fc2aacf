/*
 * Reads search results in the library's article list and checks that the reading time is sent when
 * the list is left. The online stub must then hold one statistics JSON of feed type whose first
 * frame lasts at least a second and names the read article, and the article's issue must count as
 * read. A second read is left with no active network. That record has to wait in the reading-map
 * database until the network returns and sendOfflineStatistics is called. read() performs the
 * search and swipe, and stored() counts the waiting rows.
 */
package com.evsanor.pressreader.android;

import static com.evsanor.pressreader.android.host.AppHost.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.analytics.readingmap.model.ReadingMapEntity;
import com.evsanor.pressreader.android.core.analytics.readingmap.trx.ReadingMapDbAdapter;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.search.SearchView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.State;
import stubserver.StubServer;

/**
 * The time spent on a list of articles goes to ReadArticles/Add when the list is left; read
 * while offline, it waits in the database until the app is online again.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingStatisticsTest {
    @Test
    public void readingTimeIsSentOrKeptUntilOnline() throws Exception {
        try (StubServer server = AppHost.boot()) {
            AppHost.launch(Duration.ofSeconds(30));
            State.Account account = server.getState().session(ServiceManager.getPrimaryService().getActivationNumber()).account;
            // sent is the online member's list itself, so polls see entries as they are added.
            List<String> sent = server.getOnline().getState().member(account).readStatistics;
            State.IssueArticle lifeboat = server.getState().issues("2001").get(0).pages.get(0).articles.get(0);

            Activity library = AppHost.start(GApp.sInstance.getPageController().getMyLibrary()).get();
            read(library, "lifeboat", lifeboat.data.title);
            library.onBackPressed();
            // Going back leaves the list, which is when the statistics are expected to be sent.
            assertTrue(AppHost.runUntil(() -> sent.size() == 1, Duration.ofSeconds(10)));
            View flow = library.findViewById(R.id.articleViewHTMLRoot);
            // The list's root must stop being visible, showing that the back press closed the
            // results.
            assertTrue(AppHost.runUntil(() -> flow.getVisibility() != View.VISIBLE, Duration.ofSeconds(5)));
            JsonObject statistics = JsonParser.parseString(sent.get(0)).getAsJsonObject();
            assertEquals(ReadingMapEntity.TYPE_FEED, statistics.get("Type").getAsInt());
            JsonObject frame = statistics.getAsJsonArray("Frames").get(0).getAsJsonObject();
            // The touch events cover 2.1 s and read() idles another 1.5 s, so at least 1000 ms is
            // expected.
            assertTrue(frame.get("Duration").getAsLong() >= 1000);
            String read = frame.getAsJsonArray("Articles").get(0).getAsJsonObject().get("ArticleId").getAsString();
            State.IssueArticle article = server.getState().article(read);
            assertEquals(lifeboat.data.title, article.data.title);
            // Reading the article also records its issue among the member's read issues.
            assertTrue(server.getOnline().getState().member(account).readIssues.contains(article.page.issue.id));

            // the connection drops while reading: kept, then sent as the app starts online again
            read(library, "harbour", "Harbour wall repairs finished");
            ConnectivityManager connectivity = (ConnectivityManager) GApp.sInstance.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The current network is kept so it can be restored after the offline step.
            NetworkInfo network = connectivity.getActiveNetworkInfo();
            shadowOf(connectivity).setActiveNetworkInfo(null);
            library.onBackPressed();
            // With no network, the record goes to the database and the sent count stays at one.
            assertTrue(AppHost.runUntil(() -> stored() == 1, Duration.ofSeconds(10)));
            assertEquals(1, sent.size());
            shadowOf(connectivity).setActiveNetworkInfo(network);
            // Called directly so the stored record is sent without waiting for any connectivity
            // event.
            GApp.sInstance.getReadingMapService().sendOfflineStatistics();
            // Both must hold together: the record sent and its row removed from the database.
            assertTrue(AppHost.runUntil(() -> sent.size() == 2 && stored() == 0, Duration.ofSeconds(10)));
        }
    }

    /** Searches the library for the word and reads the results for a while. */
    private static void read(Activity library, String word, String title) {
        SearchView search = library.findViewById(R.id.search);
        // Passing true submits the query, so the search runs at once.
        search.setQuery(word, true);
        View flow = library.findViewById(R.id.articleViewHTMLRoot);
        assertTrue(AppHost.runUntil(() -> shows(flow, title), Duration.ofSeconds(20)));
        // a swipe up the list, then the reader reads what it shows
        RecyclerView results = find(flow, RecyclerView.class);
        // The list needs a positive height, or the touch coordinates would fall outside it.
        assertTrue(AppHost.runUntil(() -> results.getHeight() > 0, Duration.ofSeconds(5)));
        long now = SystemClock.uptimeMillis();
        float x = results.getWidth() / 2f;
        // Down at y 300 in the middle of the list. The moves go up 20 pixels at a time, timed 20
        // ms per pixel travelled: y 280 at +400 ms, down to y 200 at +2000 ms. The up event
        // follows at +2100 ms.
        results.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 300, 0));
        for (int y = 280; y >= 200; y -= 20) {
            results.dispatchTouchEvent(MotionEvent.obtain(now, now + (300 - y) * 20, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        results.dispatchTouchEvent(MotionEvent.obtain(now, now + 2100, MotionEvent.ACTION_UP, x, 200, 0));
        // A further 1.5 s of running lets reading time build up on what the list shows.
        AppHost.run(Duration.ofMillis(1500));
    }

    /**
     * Counts the statistics rows waiting in the database; the cursor is closed even when getCount
     * throws.
     */
    private static int stored() {
        Cursor rows = ReadingMapDbAdapter.getData();
        try {
            return rows.getCount();
        } finally {
            rows.close();
        }
    }

    /**
     * True when any TextView under the root shows exactly the text.
     */
    private static boolean shows(View view, String text) {
        return AppHost.views(view).stream().anyMatch(v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }
}
