/*
 * Drives the library's SearchView against the stub server in four steps: typed suggestions, a
 * submitted query whose article texts appear in the flow view, the server-side history and its
 * clear row, and a query with no results. The helpers rebuild suggestion rows from the adapter and
 * collect TextView texts, because the drop-down itself is not inspected.
 */
package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.core.net.FTSHistoryService;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.FlowAdapter;
import com.evsanor.pressreader.android.search.SearchHistory;
import com.evsanor.pressreader.android.search.SearchView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Suggestions while typing, then an online article search from the library's search field. */
@RunWith(RobolectricTestRunner.class)
public class ArticleSearchTest {
    @Test
    public void suggestsThenFindsArticlesOnline() throws Exception {
        // The app is launched first, so the library opens with the services the search calls need.
        try (StubServer server = AppHost.boot()) {
            AppHost.launch(Duration.ofSeconds(30));
            Activity library = AppHost.start(GApp.sInstance.getPageController().getMyLibrary()).get();
            SearchView search = library.findViewById(R.id.search);
            assertEquals(View.VISIBLE, search.getVisibility());

            // typing: titles from catalog/publications and words from fts/GetRecommendation
            search.getTextView().requestFocus();
            search.getTextView().setText("harbour");
            // Suggestions arrive asynchronously, so the looper runs until a title row appears. The
            // typed word itself must be among the rows as well.
            assertTrue(AppHost.runUntil(() -> rows(search).contains("Harbour Gazette"), Duration.ofSeconds(10)));
            assertTrue(rows(search).contains("harbour"));

            // submitting: search/GetArticles, then the articles' texts through articles/GetItems
            search.setQuery("lifeboat", true);
            View flow = library.findViewById(R.id.articleViewHTMLRoot);
            assertTrue(AppHost.runUntil(() -> texts(flow).contains("Lifeboat crew rescues three sailors"), Duration.ofSeconds(20)));
            assertTrue(texts(flow).contains(library.getString(R.string.search_results)));

            // the server kept the query as history; the suggestions' "clear history" row removes it
            List<String> history = values(FTSHistoryService.search("", FTSHistoryService.AREA_OTHER, 5).toBlocking().first());
            // History is read with an empty prefix, area AREA_OTHER and a limit of 5, blocking for
            // the first result. Only the one submitted query may be there.
            assertEquals(List.of("lifeboat"), history);
            search.getTextView().requestFocus();
            search.getTextView().setText("");
            assertTrue(AppHost.runUntil(() -> rows(search).contains("lifeboat"), Duration.ofSeconds(10)));
            // The clear-history row is found by its localized text and clicked on a freshly built
            // view.
            row(search, library.getString(R.string.clear_history)).performClick();
            // The clear goes to the server, so the history is polled until it reads back empty.
            assertTrue(AppHost.runUntil(() -> values(FTSHistoryService.search("", FTSHistoryService.AREA_OTHER, 5)
                    .toBlocking().first()).isEmpty(), Duration.ofSeconds(10)));

            // a search without results: its provider ends on its loading thread, and the list
            // keeps its loading row until the page arrives on the main thread
            search.setQuery("zeppelin", true);
            // The adapter of the first RecyclerView under the flow root holds the new query's
            // results. Nothing is loaded yet when the query has just been submitted.
            FlowAdapter results = (FlowAdapter) AppHost.find(flow, RecyclerView.class).getAdapter();
            assertEquals(0, results.getLoadedItemCount());
            // This waits with real sleeps for up to 30 seconds, without running the main looper.
            // The provider can therefore reach its end on its own thread while its page has not
            // yet been delivered.
            long end = System.currentTimeMillis() + 30000;
            while (!results.getProvider().isAtEnd() && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            assertTrue(results.getProvider().isAtEnd());
            // At this point the list still shows one row, the loading row, even though the
            // provider is at its end.
            assertEquals(1, results.getItemCount());
            // Once the main thread runs, the page arrives: one loaded item replaces the loading
            // row, so the total stays 1 and the row has a valid view type.
            assertTrue(AppHost.runUntil(() -> results.getLoadedItemCount() == 1, Duration.ofSeconds(10)));
            assertEquals(1, results.getItemCount());
            assertTrue(results.getItemViewType(0) >= 0);
        }
    }

    /**
     * Keeps only each history entry's value, in the server's order.
     */
    private static List<String> values(List<SearchHistory> history) {
        List<String> list = new ArrayList<>();
        for (SearchHistory h : history) {
            list.add(h.value);
        }
        return list;
    }

    /** The texts of the suggestion rows as the drop-down shows them. */
    private static List<String> rows(SearchView search) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = search.getSuggestionAdapter();
        // A null adapter, before any suggestions exist, gives an empty list. Each row is built
        // fresh with no convertView into a throwaway FrameLayout parent.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            texts.addAll(texts(adapter.getView(i, null, new FrameLayout(search.getContext()))));
        }
        return texts;
    }

    /**
     * Returns the first suggestion row whose texts include the given text, built the same way as
     * in rows.
     */
    private static View row(SearchView search, String text) {
        ListAdapter adapter = search.getSuggestionAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, new FrameLayout(search.getContext()));
            if (texts(row).contains(text)) {
                return row;
            }
        }
        // No matching row fails the test, naming the text it looked for.
        throw new AssertionError("no row " + text);
    }

    /**
     * Collects the text of every TextView among the views AppHost.views yields for the root, in
     * that order.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        for (View v : AppHost.views(view)) {
            if (v instanceof TextView) {
                texts.add(((TextView) v).getText().toString());
            }
        }
        return texts;
    }
}
