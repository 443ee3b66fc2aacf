/*
 * Signs in on the stub server and drives the account list's rows through two screens started for a
 * result: personal information and plan. Each result is fed back with receiveResult, as the system
 * would deliver it. The changes are checked both in the server's account state and on screen. A
 * paid plan and a card are declined, a free plan is accepted, and the plan chooser returns the
 * plan that was picked.
 */
package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.host.Billing;
import com.evsanor.pressreader.android.host.Dialogs;
import com.evsanor.pressreader.android.host.SignIn;
import com.evsanor.pressreader.android.registration.SubscriptionPlan;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.State;
import stubserver.StubServer;

/**
 * My account lists the signed-in account with its plan; its personal information is edited on
 * the server (get-user-profile, update-account); a paid plan and a card are declined (no payment
 * is taken here), a free plan is taken.
 */
@RunWith(RobolectricTestRunner.class)
public class EditAccountTest {
    @Test
    public void editAccountPlanAndBilling() throws Exception {
        try (StubServer server = AppHost.boot()) {
            AppHost.launch(Duration.ofSeconds(30));
            // SignIn signs the primary service in before the account screens are opened.
            SignIn.as("reader@example.com", "reader123");
            // This is the server's live account object, so its fields reflect updates as the app
            // makes them.
            State.Account account = server.getState().account("reader@example.com");

            Activity accounts = AppHost.start(GApp.sInstance.getPageController().getAccounts()).get();
            ListView rows = accounts.findViewById(R.id.accounts_list);
            // Row 2 is the plan row, and its summary comes from the server, so the test waits
            // until the list has more than two rows and shows the current plan.
            assertTrue(AppHost.runUntil(() -> rows.getAdapter().getCount() > 2 && summary(rows, 2).equals("Premium (unlimited)"), Duration.ofSeconds(20)));

            // personal information
            shadowOf(rows).performItemClick(1);
            // Clicking row 1 starts the edit screen for a result. That intent is taken from the
            // queue and started by hand.
            Intent edit = shadowOf(accounts).getNextStartedActivityForResult().intent;
            Activity personal = AppHost.start(edit).get();
            EditText first = personal.findViewById(R.id.user_first_name);
            assertTrue(AppHost.runUntil(() -> first.getText().toString().equals("Robin"), Duration.ofSeconds(20)));
            first.setText("Robyn");
            personal.findViewById(R.id.registration_process_button).performClick();
            assertTrue(AppHost.runUntil(personal::isFinishing, Duration.ofSeconds(20)));
            assertEquals(personal.getString(R.string.account_updated), ShadowToast.getTextOfLatestToast());
            assertEquals("Robyn", account.firstName);
            // Without feeding the result back, the accounts screen would not refresh the primary
            // service's full name.
            shadowOf(accounts).receiveResult(edit, shadowOf(personal).getResultCode(), shadowOf(personal).getResultIntent());
            assertEquals("Robyn Reader", ServiceManager.getPrimaryService().getUserFullName());

            // plan: a paid one is declined, a free one is taken
            shadowOf(rows).performItemClick(2);
            // The plan screen is started from the intent that row 2 queued.
            edit = shadowOf(accounts).getNextStartedActivityForResult().intent;
            Activity plans = AppHost.start(edit).get();
            LinearLayout list = plans.findViewById(R.id.subscriptions_view);
            assertTrue(AppHost.runUntil(() -> planRow(list, "Basic (10 issues)") != null, Duration.ofSeconds(20)));
            planRow(list, "Basic (10 issues)").performClick();
            plans.findViewById(R.id.registration_process_button).performClick();
            assertEquals("Payment declined: this server takes no payments", Dialogs.await(Duration.ofSeconds(20)));
            Dialogs.showing().dismiss();
            // The declined payment leaves the server's plan unchanged.
            assertEquals("premium", account.planId);
            planRow(list, "Starter (free, 3 issues)").performClick();
            plans.findViewById(R.id.registration_process_button).performClick();
            // The free plan goes through, and the screen finishes itself.
            assertTrue(AppHost.runUntil(plans::isFinishing, Duration.ofSeconds(20)));
            assertEquals("starter", account.planId);
            shadowOf(accounts).receiveResult(edit, shadowOf(plans).getResultCode(), shadowOf(plans).getResultIntent());
            // The row's summary is polled, since the list refreshes after the result arrives.
            assertTrue(AppHost.runUntil(() -> summary(rows, 2).equals("Starter (free, 3 issues)"), Duration.ofSeconds(20)));

            // billing: the card is declined
            shadowOf(rows).performItemClick(3);
            // Only a peek here, so the intent stays queued for the get call on the next line.
            assertTrue(AppHost.runUntil(() -> shadowOf(accounts).peekNextStartedActivityForResult().intent.getComponent()
                    .getClassName().equals(BillingInfo.class.getName()), Duration.ofSeconds(20)));
            Activity billing = AppHost.start(shadowOf(accounts).getNextStartedActivityForResult().intent).get();
            // Billing.submitCard fills and submits the card form with the given cardholder name.
            Billing.submitCard(billing, "Robyn Reader");
            assertEquals("Unable to update credit info", Dialogs.await(Duration.ofSeconds(20)));

            // the plan chooser of the payment screen returns the plan picked
            Activity chooser = AppHost.start(GApp.sInstance.getPageController().getSubscriptionPlans(ServiceManager.getPrimaryService(), null, "starter")).get();
            // The chooser is opened with a current plan of "starter", so picking another plan is a
            // change.
            LinearLayout choices = chooser.findViewById(R.id.subscriptions_view);
            assertTrue(AppHost.runUntil(() -> planRow(choices, "Premium (unlimited)") != null, Duration.ofSeconds(20)));
            planRow(choices, "Premium (unlimited)").performClick();
            // A click on a row finishes the chooser at once, with no submit button.
            assertTrue(chooser.isFinishing());
            // The choice comes back as a parcelable SubscriptionPlan under
            // "selected_subscription".
            SubscriptionPlan picked = shadowOf(chooser).getResultIntent().getParcelableExtra("selected_subscription");
            assertEquals("premium", picked.getId());
        }
    }

    /**
     * Returns the first child whose title text matches exactly, or null while the plans have not
     * loaded. Children without a title view are skipped.
     */
    private static View planRow(LinearLayout list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.subscription_title);
            if (title != null && name.contentEquals(title.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String summary(ListView rows, int position) {
        // The row view is rebuilt from the adapter with no convertView, so the summary reflects
        // the adapter's current data even if the on-screen row has not been redrawn.
        return String.valueOf(((TextView) rows.getAdapter().getView(position, null, rows).findViewById(R.id.pref_summary)).getText());
    }
}
