/*
 * Launches the store against the stub server and walks its browsing features in sequence,
 * asserting on the titles the current page lists after each action. The listed supplier reads the
 * view flipper's current page each time it is called, so it follows whatever page the last tap or
 * back press brought forward. Titles are compared as sets where their order is not under test and
 * as lists once a sort is chosen. The refresh step edits the server's catalog and then sends raw
 * touch events to the swipe container.
 */
package com.evsanor.pressreader.android.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.GridLayoutManager;

import com.evsanor.pressreader.android.LocalStore;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.view.ListLayoutRecyclerView;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

import stubserver.StubServer;

/** The store's hub, a filtered list, the text filter, sorting, view modes and pull to refresh. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseStoreTest {
    @Test
    public void browseTheCatalog() throws Exception {
        // The pull-to-refresh spinner calls back when its view animation ends, which only a drawn
        // frame reports: Android's own view animations and frames, not Robolectric's stand-in.
        ShadowView.setUseRealViewAnimations(true);
        ShadowView.setUseRealDrawTraversals(true);
        try (StubServer server = AppHost.boot()) {
            // The first screen is cast to LocalStore, whose view flipper the supplier reads.
            LocalStore store = (LocalStore) AppHost.launch(Duration.ofSeconds(30)).get();
            Supplier<List<String>> listed = () -> AppHost.listed(store.getViewFlipper().getCurrentView());

            // a hub button opens the titles of its kind
            Views.tap("Magazines");
            // Compared as sets, since the default order of the hub's list is not under test.
            assertTrue(AppHost.runUntil(() -> new HashSet<>(listed.get()).equals(new HashSet<>(
                    Arrays.asList("Garden & Home Monthly", "Tech Horizons"))), Duration.ofSeconds(10)));
            // Back returns to the hub before the filter panel is opened.
            store.onBackPressed();

            // the filter panel: a country's titles
            Views.tap("Countries");
            Views.tap("United Kingdom");
            // Both a magazine and a newspaper are expected, so the country filter is not limited
            // to one kind.
            assertTrue(AppHost.runUntil(() -> new HashSet<>(listed.get()).equals(new HashSet<>(
                    Arrays.asList("Harbour Gazette", "Garden & Home Monthly"))), Duration.ofSeconds(10)));

            // sorted by title, then shown as rows, one title a row
            View more = store.findViewById(R.id.more);
            Views.tap(more);
            Views.tap(store.getString(R.string.sort_alphabet));
            // After choosing the alphabetical sort the order is exact: "Garden & Home Monthly"
            // before "Harbour Gazette".
            assertTrue(AppHost.runUntil(() -> listed.get().equals(Arrays.asList("Garden & Home Monthly", "Harbour Gazette")),
                    Duration.ofSeconds(10)));
            // Reaches the grid layout manager of the current page's list, whose span count tells
            // grid from rows.
            GridLayoutManager grid = (GridLayoutManager) ((ListLayoutRecyclerView) store.getViewFlipper().getCurrentView()
                    .findViewById(R.id.ls)).getCurrentList().getLayoutManager();
            assertTrue(grid.getSpanCount() > 1);
            Views.tap(more);
            Views.tap(store.getString(R.string.list));
            // Checked straight after the tap, with no wait, at one column.
            assertEquals(1, grid.getSpanCount());
            store.onBackPressed();

            // the text filter
            Views.tap(store.findViewById(R.id.searchIcon));
            ((EditText) store.findViewById(R.id.searchEdit)).setText("gazette");
            // "gazette" in lower case matches "Harbour Gazette", so the text filter ignores case.
            assertTrue(AppHost.runUntil(() -> listed.get().equals(Arrays.asList("Harbour Gazette")), Duration.ofSeconds(10)));
            ((EditText) store.findViewById(R.id.searchEdit)).setText("");

            // pulling the hub down brings the server's changed catalog
            server.getState().title("3002").title = "Tech Horizons Weekly";
            // The old name must still be shown first, so the later check proves the pull brought
            // the new one.
            assertTrue(AppHost.runUntil(() -> Views.shown().contains("Tech Horizons"), Duration.ofSeconds(10)));
            View swipe = store.getViewFlipper().getCurrentView().findViewById(R.id.swipe_container);
            // All events share the down time t; each event time is offset by the y value in
            // milliseconds.
            long t = SystemClock.uptimeMillis();
            // Down at y 100, moves in 20-pixel steps from 120 to 500, then up at 500: a 400-pixel
            // downward drag.
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 100, 0));
            for (int y = 120; y <= 500; y += 20) {
                swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 160, y, 0));
            }
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 520, MotionEvent.ACTION_UP, 160, 500, 0));
            // A longer wait, since the refresh goes to the server and the spinner's animation must
            // end.
            assertTrue(AppHost.runUntil(() -> Views.shown().contains("Tech Horizons Weekly"), Duration.ofSeconds(20)));
        }
    }
}
