/*
 * Drives an order through the app against the stub server: AppHost boots the server and launches
 * the app, SignIn signs in, and Views taps each screen and waits for the next one the app starts.
 * The test holds the server's account object, edits its credits before signing in, and reads the
 * same object at the end. Each screen is built from the intent its predecessor started, so the
 * steps only work in this order.
 */
package com.evsanor.pressreader.android.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evsanor.pressreader.android.BillingInfo;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.PaymentConfirmation;
import com.evsanor.pressreader.android.PaymentOptions;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.host.Billing;
import com.evsanor.pressreader.android.host.Dialogs;
import com.evsanor.pressreader.android.host.SignIn;

import java.time.Duration;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.State;
import stubserver.StubServer;

/**
 * A trial reader with no free issues left is offered the issue and the plans, confirms the
 * issue's price, gives a card, and the payment is declined: nothing is bought.
 */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
    @Test
    public void payForAnIssue() throws Exception {
        try (StubServer server = AppHost.boot()) {
            // The first launch goes through Main's hand-over, and the screen it hands to is then
            // paused and stopped, as when the user leaves it.
            AppHost.launch(Duration.ofSeconds(30)).pause().stop();
            State.Account account = server.getState().account("trial@example.com");
            // The server's account gets zero credits, and the last assertion checks that it still
            // has zero.
            account.credits = 0;
            SignIn.as("trial@example.com", "trial123");

            Activity order = AppHost.start(GApp.sInstance.getPageController().getNewOrder("1003")).get();
            assertTrue(AppHost.runUntil(() -> order.findViewById(R.id.order_btn_ok).isEnabled(), Duration.ofSeconds(10)));
            Views.tap(order.findViewById(R.id.order_btn_ok));
            // nextStarted passes over activities of other classes that were started meanwhile.
            Activity options = AppHost.start(Views.nextStarted(PaymentOptions.class, Duration.ofSeconds(20))).get();
            // shownOver reads the options window together with any dialogs or popups opened over
            // it.
            assertTrue(AppHost.runUntil(() -> Views.shownOver(options).containsAll(Set.of(
                    "Le Courrier du Matin", "$1.49", "Premium (unlimited)", "$29.99")), Duration.ofSeconds(10)));

            Views.tap("Le Courrier du Matin");
            Activity confirmation = AppHost.start(Views.nextStarted(PaymentConfirmation.class, Duration.ofSeconds(10))).get();
            assertTrue(Views.shownOver(confirmation).containsAll(Set.of(
                    "Le Courrier du Matin", "$1.49", confirmation.getString(R.string.payment_no_billing_info))));

            // no card on file: confirming asks for one, and the card is declined
            Views.tap(confirmation.findViewById(R.id.dialog_confirm));
            Activity billing = AppHost.start(Views.nextStarted(BillingInfo.class, Duration.ofSeconds(10))).get();
            Billing.submitCard(billing, "Terry Trial");
            // The first dialog with a message that shows within the tripled timeout must be the
            // decline.
            assertEquals("Unable to update credit info", Dialogs.await(Duration.ofSeconds(20)));
            assertTrue(account.ordered.isEmpty());
            assertEquals(0, account.credits);
        }
    }
}
