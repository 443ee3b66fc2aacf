/*
 * Signs out on a tablet layout given by the xlarge-land qualifier. After signing in with
 * SignIn.as, the store's profile item starts a feed activity whose action bar shows a
 * ProfileMenuItem. Clicking that item opens a popup list, and its sign-out row asks for
 * confirmation in a dialog whose text is the account's display name. Confirming must leave a
 * device account as the primary service and remove the signed-in session from the stub server's
 * state.
 */
package com.evsanor.pressreader.android;

import static com.evsanor.pressreader.android.host.AppHost.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.host.Dialogs;
import com.evsanor.pressreader.android.host.SignIn;
import com.evsanor.pressreader.android.view.NavigationBarLayout;
import com.evsanor.pressreader.android.view.ProfileMenuItem;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/**
 * On a tablet the profile item of the action bar (here on the profile feed the store's profile
 * item opens) offers sign-out, which unregisters the account and activates the device again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class SignOutTest {
    @Test
    public void signOutFromTheProfileItem() throws Exception {
        try (StubServer server = AppHost.boot()) {
            Activity store = AppHost.launch(Duration.ofSeconds(30)).get();
            // Signing in comes before the service is captured, so account is the registered user
            // whose session is checked at the end.
            SignIn.as("reader@example.com", "reader123");
            Service account = ServiceManager.getPrimaryService();
            store.getWindow().getDecorView().findViewWithTag(NavigationBarLayout.NavigationType.Profile).performClick();
            // Robolectric only records the started activity, so it is created here through
            // AppHost.
            Activity feed = AppHost.start(shadowOf(GApp.sInstance).getNextStartedActivity()).get();
            ProfileMenuItem profile = find(feed.getWindow().getDecorView(), ProfileMenuItem.class);
            // isShown is true only when the item and every ancestor are visible.
            assertTrue(profile.isShown());
            profile.performClick();
            // The menu is the latest popup window Robolectric recorded for the app.
            PopupWindow popup = shadowOf(GApp.sInstance).getLatestPopupWindow();
            ListView menu = find(popup.getContentView(), ListView.class);
            ListAdapter items = menu.getAdapter();
            View signOut = null;
            // Each row is built by the adapter and its TextView compared with the sign-out string,
            // and the last match wins. If no row matches, signOut stays null and the click below
            // throws a NullPointerException.
            for (int i = 0; i < items.getCount(); i++) {
                View row = items.getView(i, null, menu);
                TextView title = find(row, TextView.class);
                if (store.getString(R.string.sign_out).contentEquals(title.getText())) {
                    signOut = row;
                }
            }
            signOut.performClick();
            // The confirmation dialog's text is the account's display name, awaited up to 5
            // seconds.
            assertEquals(account.getDisplayName(), Dialogs.await(Duration.ofSeconds(5)));
            Dialogs.showing().findViewById(android.R.id.button1).performClick();
            // The null check keeps the condition from throwing while no primary service is set
            // during the switch.
            assertTrue(AppHost.runUntil(() -> ServiceManager.getPrimaryService() != null && ServiceManager.getPrimaryService().isDeviceAccount(),
                    Duration.ofSeconds(20)));
            // The server no longer holds a session for the signed-out account's activation number.
            assertNull(server.getState().session(account.getActivationNumber()));
        }
    }
}
