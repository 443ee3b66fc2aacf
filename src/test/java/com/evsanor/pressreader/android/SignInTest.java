/*
 * Signs in through the store's profile navigation item. The tap starts the Authorization activity,
 * which the test then creates from the recorded intent. An empty user name and then an empty
 * password are each refused with an error on their field. A wrong password brings up the
 * authorization error dialog and leaves the device account in place. The right password finishes
 * the activity with RESULT_OK and leaves a registered primary service under that user name.
 */
package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.host.Dialogs;
import com.evsanor.pressreader.android.view.NavigationBarLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The store's profile item opens sign-in; empty fields and a wrong password are refused, the right one signs in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Test
    public void signInWithUserNameAndPassword() throws Exception {
        try (StubServer server = AppHost.boot()) {
            Activity store = AppHost.launch(Duration.ofSeconds(30)).get();
            // The profile item is found by its navigation-type tag on the store's decor view.
            store.getWindow().getDecorView().findViewWithTag(NavigationBarLayout.NavigationType.Profile).performClick();
            // Robolectric records started activities without creating them, so the recorded intent
            // is started through AppHost.
            Intent intent = shadowOf(GApp.sInstance).getNextStartedActivity();
            assertEquals(Authorization.class.getName(), intent.getComponent().getClassName());
            Activity auth = AppHost.start(intent).get();
            EditText user = auth.findViewById(R.id.authorization_user_name);
            EditText password = auth.findViewById(R.id.authorization_password);

            auth.findViewById(R.id.authorization_btn_authorize).performClick();
            // String.valueOf turns the field's CharSequence error into text; a missing error would
            // read "null" and fail the comparison.
            assertEquals(auth.getString(R.string.error_empty_username), String.valueOf(user.getError()));
            user.setText("reader@example.com");
            auth.findViewById(R.id.authorization_btn_authorize).performClick();
            // With a name present, the next check to fail is the password.
            assertEquals(auth.getString(R.string.error_empty_password), String.valueOf(password.getError()));

            password.setText("wrong");
            auth.findViewById(R.id.authorization_btn_authorize).performClick();
            assertEquals(auth.getString(R.string.error_user_authorization), Dialogs.await(Duration.ofSeconds(20)));
            Dialogs.showing().dismiss();
            // After the refused password the primary service is still the device account.
            assertTrue(ServiceManager.getPrimaryService().isDeviceAccount());

            password.setText("reader123");
            auth.findViewById(R.id.authorization_btn_authorize).performClick();
            // Waits up to 20 seconds for the sign-in to finish the activity; a false result fails
            // the assertion.
            assertTrue(AppHost.runUntil(auth::isFinishing, Duration.ofSeconds(20)));
            // The result code is the one the activity set before finishing.
            assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
            Service primary = ServiceManager.getPrimaryService();
            assertTrue(primary.isRegisteredUser());
            assertEquals("reader@example.com", primary.getUserName());
        }
    }
}
