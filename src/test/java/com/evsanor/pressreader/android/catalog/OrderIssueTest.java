package com.evsanor.pressreader.android.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.host.AppHost;

import java.time.Duration;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.State;
import stubserver.StubServer;

/**
 * Issues are ordered from the order page, whose cover keeps its shadow: a paid title's with a
 * free issue credit, a free title's as it is.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderIssueTest {
    @Test
    public void orderIssues() throws Exception {
        try (StubServer server = AppHost.boot()) {
            ActivityController<? extends Activity> storeScreen = AppHost.launch(Duration.ofSeconds(30));
            State.Account account = server.getState().session(ServiceManager.getPrimaryService().getActivationNumber()).account;
            storeScreen.pause().stop();
            Activity order = AppHost.start(GApp.sInstance.getPageController().getNewOrder("1003")).get();
            View calendar = order.findViewById(R.id.calendarView);
            // the cover's place keeps its shadow while the cover loads
            assertEquals(R.drawable.issue_shadow, shadowOf(order.findViewById(R.id.order_thumbnail).getBackground()).getCreatedFromResId());

            // the calendar offers the days the server has issues of (get-issue-dates)
            Set<String> expected = new TreeSet<>();
            for (State.Issue issue : server.getState().issues("1003")) {
                if (issue.date.getMonth() == server.getState().today.getMonth()) {
                    expected.add(String.valueOf(issue.date.getDayOfMonth()));
                }
            }
            assertTrue(AppHost.runUntil(() -> issueDays(calendar).equals(expected), Duration.ofSeconds(10)));

            // a paid title's issue: the user confirms spending one of the two free issues
            State.Issue paid = server.getState().issues("1003").get(1);
            Views.tap(Views.find(calendar, String.valueOf(paid.date.getDayOfMonth())));
            Views.tap(order.findViewById(R.id.order_btn_ok));
            assertTrue(AppHost.runUntil(() -> Views.shownOver(order).stream().anyMatch(
                    t -> t.contains(order.getString(R.string.remaining_credits)) && t.endsWith("2")), Duration.ofSeconds(10)));
            Views.tap(order.getString(R.string.btn_confirm));
            assertTrue(AppHost.runUntil(() -> account.ordered.contains(paid.id), Duration.ofSeconds(10)));
            assertEquals(1, account.credits);
            Views.tap(order.getString(R.string.proceed));
            assertTrue(AppHost.runUntil(() -> GApp.sInstance.getMyLibraryCatalog().findItem(paid.id) != null, Duration.ofSeconds(10)));

            // a free title's latest issue: no free issue is spent
            Activity freeOrder = AppHost.start(GApp.sInstance.getPageController().getNewOrder("2001")).get();
            assertTrue(AppHost.runUntil(() -> !issueDays(freeOrder.findViewById(R.id.calendarView)).isEmpty(), Duration.ofSeconds(10)));
            State.Issue free = server.getState().issues("2001").get(0);
            Views.tap(freeOrder.findViewById(R.id.order_btn_ok));
            assertTrue(AppHost.runUntil(() -> GApp.sInstance.getMyLibraryCatalog().findItem(free.id) != null, Duration.ofSeconds(10)));
            assertTrue(account.ordered.contains(free.id));
            assertEquals(1, account.credits);
        }
    }

    /** The days of the calendar that have an issue (enabled). */
    private static Set<String> issueDays(View view) {
        Set<String> days = new TreeSet<>();
        for (View v : AppHost.views(view)) {
            if (v instanceof TextView && v.isShown() && v.isEnabled() && ((TextView) v).getText().toString().matches("\\d+")) {
                days.add(((TextView) v).getText().toString());
            }
        }
        return days;
    }
}
