/*
 * Drives password recovery on the authorization screen against the stub server. The recovery
 * button moves the typed user name from the sign-in page to the recovery page of a ViewSwitcher.
 * An unknown name there brings up the server's refusal in a dialog, and a known name brings up the
 * success message. Confirming that message returns the switcher to the sign-in page with the
 * recovered name filled in, and the activity stays open.
 */
package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.Html;
import android.widget.EditText;
import android.widget.ViewSwitcher;

import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.host.Dialogs;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** "Forgot password" sends a known user name to auth/RecoverPassword; an unknown one gets the server's refusal. */
@RunWith(RobolectricTestRunner.class)
public class RecoverPasswordTest {
    @Test
    public void recoverPasswordOfAKnownUser() throws Exception {
        // The try-with-resources closes the stub server when the test ends, including when an
        // assertion fails.
        try (StubServer server = AppHost.boot()) {
            AppHost.launch(Duration.ofSeconds(30));
            // The authorization page is opened straight from the page controller's intent, not
            // through the store's navigation.
            Activity auth = AppHost.start(GApp.sInstance.getPageController().getAuthorization()).get();
            ((EditText) auth.findViewById(R.id.authorization_user_name)).setText("nobody@example.com");
            auth.findViewById(R.id.authorization_btn_recovery).performClick();
            ViewSwitcher switcher = auth.findViewById(R.id.view_switcher);
            // Child 1 is the recovery page and child 0 the sign-in page, as the check after
            // confirming shows.
            assertEquals(1, switcher.getDisplayedChild());
            EditText name = auth.findViewById(R.id.recovery_user_name);
            assertEquals("nobody@example.com", name.getText().toString());

            auth.findViewById(R.id.recovery_btn_recovery).performClick();
            // The dialog text is compared word for word with the server's refusal.
            assertEquals("There is no account with this user name.", Dialogs.await(Duration.ofSeconds(20)));
            // The refusal is closed before the second attempt reuses the same recovery field.
            Dialogs.showing().dismiss();

            name.setText("reader@example.com");
            auth.findViewById(R.id.recovery_btn_recovery).performClick();
            // The expected text is built from the same string resource with the user name and
            // passed through Html.fromHtml and toString, so markup in the resource is dropped
            // before comparing.
            assertEquals(Html.fromHtml(auth.getString(R.string.password_recovery_success, "reader@example.com")).toString(),
                    Dialogs.await(Duration.ofSeconds(20)));
            // button1 is the dialog's positive button.
            Dialogs.showing().findViewById(android.R.id.button1).performClick();
            // Half a second of app work lets the confirm take effect before the switcher is
            // checked.
            AppHost.run(Duration.ofMillis(500));
            assertEquals(0, switcher.getDisplayedChild());
            assertEquals("reader@example.com", ((EditText) auth.findViewById(R.id.authorization_user_name)).getText().toString());
            assertTrue(!auth.isFinishing());
        }
    }
}
