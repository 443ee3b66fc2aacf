package com.evsanor.pressreader.android.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CompoundButton;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.host.SignIn;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.State;
import stubserver.StubServer;

/**
 * J16: auto-delivery of a title is turned on from its order page (create-order2), shows there and
 * in the account's auto-delivery list (get-subscriptions), and is turned off from that list
 * (delete-order).
 */
@RunWith(RobolectricTestRunner.class)
public class AutoDeliveryTest {
    @Test
    public void autoDelivery() throws Exception {
        try (StubServer server = AppHost.boot()) {
            AppHost.launch(Duration.ofSeconds(30)).pause().stop();
            SignIn.as("basic@example.com", "basic123");
            State.Account account = server.getState().account("basic@example.com");

            Activity order = AppHost.start(GApp.sInstance.getPageController().getNewOrder("1003")).get();
            CompoundButton subscribe = order.findViewById(R.id.order_cb_subscribe);
            assertTrue(AppHost.runUntil(() -> subscribe.isShown() && subscribe.isEnabled(), Duration.ofSeconds(10)));
            assertFalse(subscribe.isChecked());
            Views.tap(subscribe);
            assertTrue(AppHost.runUntil(() -> server.getState().subscribed(account, "1003"), Duration.ofSeconds(10)));
            order.finish();

            // the order page opened again shows the title delivered automatically
            Activity again = AppHost.start(GApp.sInstance.getPageController().getNewOrder("1003")).get();
            CompoundButton subscribed = again.findViewById(R.id.order_cb_subscribe);
            assertTrue(AppHost.runUntil(() -> subscribed.isShown() && subscribed.isChecked(), Duration.ofSeconds(10)));
            again.finish();

            Activity accounts = AppHost.start(GApp.sInstance.getPageController().getAccounts()).get();
            Views.tap(accounts.getString(R.string.pref_autodelivery));
            Views.tap("Le Courrier du Matin");
            Views.tap(accounts.getString(R.string.btn_yes));
            assertTrue(AppHost.runUntil(() -> Views.find(accounts.getString(R.string.subscriptions_no_subscriptions_title)
                    + "\n" + accounts.getString(R.string.subscriptions_no_subscriptions_title_summary)) != null, Duration.ofSeconds(10)));
            assertEquals(0, server.getState().autoOrders(account).size());
        }
    }
}
