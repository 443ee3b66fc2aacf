/*
 * Walks through sign-up against the stub server. An empty form is rejected on the e-mail field,
 * and an existing address is refused with a server message. A new address registers and signs in
 * the primary service, and the bundled confirmation page appears. That page's JavaScript bridge is
 * invoked directly to close sign-up and open LocalStore.
 */
package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.EditText;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.host.Dialogs;
import com.evsanor.pressreader.android.view.WebViewDialog;

import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * Sign-up checks its fields, refuses a taken e-mail address, registers a new account, signs in with
 * it and confirms with the bundled page, whose button opens the catalog.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateAccountTest {
    @Test
    public void createAnAccountAndSignIn() throws Exception {
        try (StubServer server = AppHost.boot()) {
            AppHost.launch(Duration.ofSeconds(30));
            Activity signUp = AppHost.start(GApp.sInstance.getPageController().getRegistration()).get();
            EditText email = signUp.findViewById(R.id.user_email);

            // The first click uses the empty form and must set the invalid-address error on the
            // e-mail field.
            signUp.findViewById(R.id.create_account_process_button).performClick();
            assertEquals(signUp.getString(R.string.error_invalid_email), String.valueOf(email.getError()));

            // The remaining fields are filled with valid values, so only the address decides the
            // next two outcomes.
            email.setText("reader@example.com");
            ((EditText) signUp.findViewById(R.id.user_pwd)).setText("secret1");
            ((EditText) signUp.findViewById(R.id.user_first_name)).setText("Nova");
            ((EditText) signUp.findViewById(R.id.user_last_name)).setText("Newman");
            signUp.findViewById(R.id.create_account_process_button).performClick();
            // Dialogs.await returns the message of the dialog the server's refusal brings up.
            assertEquals("An account with this email address already exists", Dialogs.await(Duration.ofSeconds(20)));
            // The refusal dialog is dismissed so that the next wait finds only the confirmation
            // dialog.
            Dialogs.showing().dismiss();

            email.setText("nova@example.com");
            signUp.findViewById(R.id.create_account_process_button).performClick();
            // Success shows a WebViewDialog rather than an alert, so the wait looks for that
            // class.
            assertTrue(AppHost.runUntil(() -> Dialogs.showing(WebViewDialog.class) != null, Duration.ofSeconds(30)));
            WebView page = Dialogs.webView(Dialogs.showing(WebViewDialog.class));
            assertEquals("file://" + ResourceUrl.DIALOGS.getRegistrationConfirmation(), shadowOf(page).getLastLoadedUrl());
            Service primary = ServiceManager.getPrimaryService();
            assertTrue(primary.isRegisteredUser());
            assertEquals("nova@example.com", primary.getUserName());
            assertEquals("Nova Newman", primary.getUserFullName());

            // the page's button, through its bridge to the app: on to the catalog
            Object bridge = shadowOf(page).getJavascriptInterface("jwindow");
            // The bridge's class is not visible to the test, so "call" is looked up by reflection
            // and made accessible before it is invoked.
            Method call = bridge.getClass().getMethod("call", String.class);
            call.setAccessible(true);
            call.invoke(bridge, "call?cmd=ok");
            // Half a second of looper time lets the command finish the activity and start the next
            // one.
            AppHost.run(Duration.ofMillis(500));
            assertTrue(signUp.isFinishing());
            // The started intent is read from the sign-up activity's shadow, so it must be
            // LocalStore.
            assertEquals(LocalStore.class.getName(), shadowOf(signUp).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
