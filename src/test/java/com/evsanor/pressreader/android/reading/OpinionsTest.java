/*
 * Drives the signed-in reader through the opinion trends map screen. The reader supports an
 * opinion from the list, opens the area's leaders popup, then opens an opinion's page in the smart
 * flow and supports it there. Next it creates a new opinion, which opens once it is posted, and
 * goes back to the map to filter by a leader's trend. Expected counts continue from one step to
 * the next: shops 1 to 2, parking 2 to 3, and the new opinion with 1. The list, the leaders popup
 * and the flow are views of the same activity, and the final filtering step uses the popup view
 * found earlier.
 */
package com.evsanor.pressreader.android.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.opinion.CreateOpinionView;
import com.evsanor.pressreader.android.reading.nativeflow.NativeSmartFlow;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/** The opinion trends of the map area with their leaders; an opinion is supported, opened, supported on its page and a new one created. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OpinionsTest {
    @Test
    public void supportsOpensAndCreatesOpinions() throws Exception {
        try (StubServer server = AppHost.boot()) {
            Reader.startSignedIn("reader@example.com", "reader123");
            Activity trends = AppHost.start(GApp.sInstance.getPageController().getOpinionTrendsMap()).get();
            View list = trends.findViewById(R.id.opinion_list);
            // The header counts the leaders and opinions in the map area shown when the screen
            // opens.
            Reader.awaitText(list, "3 OPINION LEADERS & 3 OPINIONS");

            // support an opinion from the list: one more follower
            View shops = row(list, "Local shops make a town");
            // Shops starts with one supporter, and tapping its status area adds the reader as the
            // second.
            assertEquals("1", ((TextView) shops.findViewById(R.id.count)).getText().toString());
            shops.findViewById(R.id.status_layout).performClick();
            // The row is looked up again on each check, so the count is read from whatever row now
            // shows the opinion.
            Reader.await(() -> "2".equals(((TextView) row(list, "Local shops make a town").findViewById(R.id.count)).getText().toString()), "supported");

            // the leaders of the area
            Reader.await(list, View.class, v -> v.getId() == R.id.clickListView, "leaders row").performClick();
            View leaders = trends.findViewById(R.id.leaders_popup);
            Reader.awaitText(leaders, trends.getString(R.string.opinion_leaders_count, 3));
            List<String> shown = Reader.texts(leaders);
            // In the popup's texts, the opinion comes right after "morgan", placing it on morgan's
            // leader row.
            assertTrue(shown.toString(), shown.indexOf("Keep parking cheap for families") == shown.indexOf("morgan") + 1);
            // Back closes the popup, leaving the list ready to open an opinion.
            trends.onBackPressed();

            // an opinion's page, supported there
            Reader.tapRow(Reader.awaitText(list, "Keep parking cheap for families"));
            // Tapping an opinion opens its page in the activity's smart flow, which lists articles
            // such as the one with the parking comment.
            NativeSmartFlow flow = trends.findViewById(R.id.smart_flow);
            Reader.awaitText(flow, "As long as the parking stays affordable.");
            TextView supporters = Reader.await(flow, TextView.class, v -> v.getId() == R.id.opinion_count, "supporters");
            // The parking opinion starts with two supporters, and the support button raises it to
            // 3.
            assertEquals("2", supporters.getText().toString());
            Reader.await(flow, View.class, v -> v.getId() == R.id.opinion_btn_support, "support button").performClick();
            Reader.await(() -> "3".equals(supporters.getText().toString()), "supported on its page");
            // After supporting, the button for the supporting state is shown.
            assertEquals(View.VISIBLE, flow.findViewById(R.id.opinion_btn_supporting).getVisibility());
            Reader.awaitText(flow, trends.getString(R.string.opinion_leaders));

            // a new opinion, opened once created
            Reader.top(flow).findViewById(R.id.add_opinion_icon).performClick();
            // The first CreateOpinionView found in the flow is taken as the editor.
            CreateOpinionView create = Reader.await(flow, CreateOpinionView.class, v -> true, "opinion editor");
            ((EditText) create.findViewById(R.id.opinion_search_text)).setText("Ferries should run all night");
            View post = create.findViewById(R.id.opinion_create_post);
            Reader.await(post::isEnabled, "create enabled");
            post.performClick();
            // The editor counts as closed once it has been removed from its parent.
            Reader.await(() -> create.getParent() == null, "editor closed");
            // The top view may not be the opinion page yet, so the title view is checked for null
            // before reading it.
            Reader.await(() -> ((TextView) Reader.top(flow).findViewById(R.id.opinion_title)) != null
                    && "Ferries should run all night".equals(((TextView) Reader.top(flow).findViewById(R.id.opinion_title)).getText().toString()), "new opinion");
            // Its author is its only supporter.
            assertEquals("1", ((TextView) Reader.top(flow).findViewById(R.id.opinion_count)).getText().toString());
            // its author leads it, though it has no articles yet
            Reader.awaitText(Reader.top(flow), "robin");

            // back on the map, a leader's trend filters the area's opinions and leaders by it
            for (int i = 0; i < 5 && flow.isShown(); i++) {
                trends.onBackPressed();
                AppHost.run(Duration.ofMillis(600));
            }
            // The flow must be hidden while the activity stays open; pressing back too often would
            // finish the map screen.
            assertFalse(flow.isShown() || trends.isFinishing());
            Reader.await(list, View.class, v -> v.getId() == R.id.clickListView, "leaders row").performClick();
            // The popup view found earlier is reused, so it must still belong to the activity.
            Reader.tap(Reader.awaitText(leaders, "Keep parking cheap for families"));
            // Filtering by the parking trend leaves one leader and one opinion in the area.
            Reader.awaitText(list, "1 OPINION LEADERS & 1 OPINIONS");
            assertEquals("Keep parking cheap for families", ((AppCompatActivity) trends).getSupportActionBar().getSubtitle());
        }
    }

    /** The row of the list that shows the opinion. */
    private static View row(View list, String opinion) {
        // Climbs from the text view to the direct child of the RecyclerView, which is the list
        // row.
        View v = Reader.awaitText(list, opinion);
        while (!(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        return v;
    }
}
