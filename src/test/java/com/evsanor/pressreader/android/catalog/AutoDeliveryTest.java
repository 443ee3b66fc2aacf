/*
 * Boots the stub server, signs in a basic account, and drives the order page and then the account
 * page, checking the server's record of the account's auto-delivery orders after each tap. The
 * ordered helper reduces that record to a sorted set of title ids, so each step compares it with
 * one exact expected set. The steps rely on their order: the supplement checkbox is only waited
 * for after the title's order is recorded, and the reopened page and the account list read back
 * what the earlier steps created. Each wait runs under AppHost.runUntil with a timeout, and the
 * assertion fails if the condition never holds.
 */
package com.evsanor.pressreader.android.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.host.SignIn;

import java.time.Duration;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.State;
import stubserver.StubServer;

/**
 * Auto-delivery of a title and its supplement is turned on from the title's order page
 * (create-order2) and shows there again; the supplement is left out again (delete-order keeping
 * the title); the title's is turned off from the account's auto-delivery list (get-subscriptions,
 * delete-order).
 */
@RunWith(RobolectricTestRunner.class)
public class AutoDeliveryTest {
    @Test
    public void autoDelivery() throws Exception {
        // Try-with-resources closes the stub server when the test ends, even when an assertion
        // fails first.
        try (StubServer server = AppHost.boot()) {
            // Launching starts the app's first screen; pausing and stopping it leaves the pages
            // started below in front.
            AppHost.launch(Duration.ofSeconds(30)).pause().stop();
            // The account is looked up on the server after signing in, so later checks read this
            // account's orders.
            SignIn.as("basic@example.com", "basic123");
            State.Account account = server.getState().account("basic@example.com");

            Activity order = AppHost.start(GApp.sInstance.getPageController().getNewOrder("1001")).get();
            CompoundButton subscribe = order.findViewById(R.id.order_cb_subscribe);
            // Waits until the checkbox is visible and enabled, since a disabled checkbox does not
            // toggle on a tap.
            assertTrue(AppHost.runUntil(() -> subscribe.isShown() && subscribe.isEnabled(), Duration.ofSeconds(10)));
            // The account starts with no auto-delivery, so the tap below turns it on rather than
            // off.
            assertFalse(subscribe.isChecked());
            Views.tap(subscribe);
            // Exactly {"1001"}: only the title is ordered, not yet its supplement.
            assertTrue(AppHost.runUntil(() -> ordered(server, account).equals(Set.of("1001")), Duration.ofSeconds(10)));
            CompoundButton supplements = order.findViewById(R.id.order_cb_include_supplements);
            assertTrue(AppHost.runUntil(supplements::isShown, Duration.ofSeconds(10)));
            Views.tap(supplements);
            // The supplement's id is 1002, so both ids are now expected.
            assertTrue(AppHost.runUntil(() -> ordered(server, account).equals(Set.of("1001", "1002")), Duration.ofSeconds(10)));
            // Finishing this page makes the reopened one show state it loads itself.
            order.finish();

            // the order page opened again shows the title and its supplement delivered automatically
            Activity again = AppHost.start(GApp.sInstance.getPageController().getNewOrder("1001")).get();
            CompoundButton subscribed = again.findViewById(R.id.order_cb_subscribe);
            CompoundButton withSupplements = again.findViewById(R.id.order_cb_include_supplements);
            // The checkboxes fill in once the page has loaded, so all three conditions are waited
            // for together.
            assertTrue(AppHost.runUntil(() -> subscribed.isShown() && subscribed.isChecked() && withSupplements.isChecked(),
                    Duration.ofSeconds(10)));
            // the supplement left out again: its order goes, the title's stays
            Views.tap(withSupplements);
            assertTrue(AppHost.runUntil(() -> ordered(server, account).equals(Set.of("1001")), Duration.ofSeconds(10)));
            again.finish();

            // the account's auto-delivery list, where the title's is turned off
            Activity accounts = AppHost.start(GApp.sInstance.getPageController().getAccounts()).get();
            // The decor view is the window's root, so searches below cover the whole page.
            View list = accounts.getWindow().getDecorView();
            Views.tap(accounts.getString(R.string.pref_autodelivery));
            assertTrue(AppHost.runUntil(() -> Views.find(list, "The Daily Examiner") != null, Duration.ofSeconds(10)));
            // The supplement's order was removed above, so only the title is listed.
            assertEquals(null, Views.find(list, "Examiner Weekend Review"));
            Views.tap(Views.find(list, "The Daily Examiner"));
            Views.tap(accounts.getString(R.string.btn_yes));
            assertTrue(AppHost.runUntil(() -> Views.find(list, "The Daily Examiner") == null, Duration.ofSeconds(10)));
            // Turning off the title's delivery leaves the account with no orders at all.
            assertEquals(Set.of(), ordered(server, account));
        }
    }

    /**
     * Collects each auto-order's cid into a TreeSet, which sorts and drops duplicates; Set.equals
     * compares by content, so it matches Set.of regardless of set type.
     */
    private static Set<String> ordered(StubServer server, State.Account account) {
        Set<String> cids = new TreeSet<>();
        for (State.AutoOrder o : server.getState().autoOrders(account)) {
            cids.add(o.cid);
        }
        return cids;
    }
}
