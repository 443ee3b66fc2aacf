/*
 * Signs in, opens the accounts screen in update mode and waits until the registration flipper and
 * its next button are shown. A rejected promo code must raise the wrong-code dialog and leave the
 * flipper on its first page. An accepted code must move the flipper to its second page.
 */
package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.host.Dialogs;
import com.evsanor.pressreader.android.host.SignIn;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The account form (RegistrationFragment) checks a promo code with the server (check-promocode) before the plans. */
@RunWith(RobolectricTestRunner.class)
public class PromoCodeTest {
    @Test
    public void promoCodeIsCheckedBeforeThePlans() throws Exception {
        try (StubServer server = AppHost.boot()) {
            AppHost.launch(Duration.ofSeconds(30));
            SignIn.as("basic@example.com", "basic123");
            Activity accounts = AppHost.start(GApp.sInstance.getPageController().getAccounts()
                    .putExtra(PageController.AccountsParams.EXTRA_OPEN_UPDATE_MODE, true)).get();
            // The flipper may not exist yet right after the activity starts, so its presence and
            // the shown next button are polled together.
            assertTrue(AppHost.runUntil(() -> accounts.findViewById(R.id.registration_switcher) != null
                    && accounts.findViewById(R.id.registration_next_button).isShown(), Duration.ofSeconds(20)));
            ViewFlipper pages = accounts.findViewById(R.id.registration_switcher);
            EditText promo = accounts.findViewById(R.id.user_promo);

            promo.setText("NOPE");
            accounts.findViewById(R.id.registration_next_button).performClick();
            // Waits up to 20 seconds for a dialog and compares its message with the wrong-code
            // text.
            assertEquals(accounts.getString(R.string.error_wrong_promo_code), Dialogs.await(Duration.ofSeconds(20)));
            // The dialog is dismissed before the second attempt so the form can be used again.
            Dialogs.showing().dismiss();
            // Still on page 0: a rejected code never advances the flipper.
            assertEquals(0, pages.getDisplayedChild());

            promo.setText("WELCOME");
            accounts.findViewById(R.id.registration_next_button).performClick();
            // The accepted code moves the flipper to page 1, polled because the check with the
            // server completes later.
            assertTrue(AppHost.runUntil(() -> pages.getDisplayedChild() == 1, Duration.ofSeconds(20)));
        }
    }
}
