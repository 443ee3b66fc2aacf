/*
 * Checks on a large landscape screen that a downloaded issue opens as a spread and that the
 * toolbar's page mode switch moves between one and two pages. The shown and drawn helpers read the
 * render view's display box by reflection through Reader.render. They turn reflection failures
 * into AssertionError so they can run inside runUntil conditions. Each check reads the state left
 * by the taps before it, so the steps must keep their order.
 */
package com.evsanor.pressreader.android.library;

import static com.evsanor.pressreader.android.library.Reader.render;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.newspaperview.BasePageDisplay;
import com.evsanor.pressreader.android.newspaperview.DoublePageNewspaperView;
import com.evsanor.pressreader.android.newspaperview.SinglePageNewspaperView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.State;
import stubserver.StubServer;

/** On a tablet held sideways, pages are side by side, and the toolbar's switch between one and two pages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class ReadDoublePageTest {
    /** The numbers of the pages shown, left to right ("-" for an empty side). */
    private static String shown(Activity view) {
        // Joins the display box's page displays with commas. A null display, or one with no page,
        // gives "-", so the opening spread reads "-,1": no left page, and page 1 on the right.
        StringBuilder s = new StringBuilder();
        try {
            for (BasePageDisplay d : render(view).getDisplayBox().getPageDisplay()) {
                s.append(s.length() > 0 ? "," : "").append(d == null || d.mPage == null ? "-" : String.valueOf(d.mPage.getNumber()));
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return s.toString();
    }

    /**
     * True only when every page display of the box has something to draw; the first empty one
     * makes it false, so a runUntil on it keeps waiting.
     */
    private static boolean drawn(Activity view) {
        try {
            for (BasePageDisplay d : render(view).getDisplayBox().getPageDisplay()) {
                if (!d.hasAnythingToDraw()) {
                    return false;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return true;
    }

    @Test
    public void tabletShowsSpreadsAndSwitchesToSinglePages() throws Exception {
        try (StubServer server = Library.bootOnWifi()) {
            AppHost.launch(Duration.ofSeconds(30));
            State.Issue issue = Library.order(server, "1001", 0);
            Activity library = AppHost.start(GApp.sInstance.getPageController().getMyLibrary()).get();
            assertTrue(AppHost.runUntil(() -> Library.item(issue.id) != null && Library.item(issue.id).isReady(), Duration.ofSeconds(30)));
            assertTrue(AppHost.runUntil(() -> Library.rows(library).size() == 1, Duration.ofSeconds(10)));
            AppHost.run(Duration.ofMillis(1100));
            Library.row(library, issue.id).performClick();
            AppHost.run(Duration.ofMillis(300));
            // The row click only asks for the reader activity; the intent it started is taken from
            // the library's shadow and started here.
            Activity view = AppHost.start(shadowOf(library).getNextStartedActivity()).get();
            assertTrue(AppHost.runUntil(() -> shown(view).equals("-,1"), Duration.ofSeconds(10)));
            assertEquals(DoublePageNewspaperView.class, render(view).getClass());

            // the page slider's spread: pages 2 and 3 side by side, both drawn
            view.findViewById(R.id.pageViewToolbar).findViewById(R.id.icPageSlider).performClick();
            AppHost.run(Duration.ofMillis(500));
            RecyclerView pages = view.findViewById(R.id.pageSlider).findViewById(R.id.pageView);
            // Slider position 1 is the spread after the lone first page; clicking its left page
            // view shows pages 2 and 3.
            pages.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.pageView).performClick();
            AppHost.run(Duration.ofMillis(800));
            assertEquals("2,3", shown(view));

            // one page, then two again, from the toolbar's page mode switch
            view.findViewById(R.id.pageViewToolbar).findViewById(R.id.icPageMode).performClick();
            AppHost.run(Duration.ofMillis(800));
            // Single page mode keeps the spread's left page, 2, and the choice is stored in the
            // user settings under the title id "1001".
            assertEquals(SinglePageNewspaperView.class, render(view).getClass());
            assertEquals("2", shown(view));
            assertTrue(GApp.sInstance.getUserSettings().isNewspaperViewSinglePageMode("1001"));
            view.findViewById(R.id.pageViewToolbar).findViewById(R.id.icPageMode).performClick();
            AppHost.run(Duration.ofMillis(800));
            assertEquals(DoublePageNewspaperView.class, render(view).getClass());
            // Waited for up to 10 s rather than checked at once, so the pages of the double view
            // have time to be drawn after the switch back.
            assertTrue(AppHost.runUntil(() -> shown(view).equals("2,3") && drawn(view), Duration.ofSeconds(10)));
        }
    }
}
