/*
 * Opens links in two forms, the app's own scheme and https on the deep-link host, through
 * AppHost.handOver and checks which activity each one hands over to and with which extras. Some
 * links depend on state set by earlier ones. A channel link sends a device account to sign-in, but
 * goes to Newsfeed once a registered user is signed in. A gift token credits the account, and the
 * "shared" link switches the configuration to SDK mode.
 */
package com.evsanor.pressreader.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.configuration.AppConfiguration;
import com.evsanor.pressreader.android.host.AppHost;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/**
 * Links into the app (the app's scheme, or https on its link host) open Main, which runs its
 * start and hands over to the screen the link's command names.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    @Test
    public void deepLinkCommandsOpenTheirScreens() throws Exception {
        try (StubServer server = AppHost.boot()) {
            AppHost.launch(Duration.ofSeconds(30));
            // The two link prefixes are built from string resources, so the test follows whatever
            // scheme and host the app is configured with.
            String app = GApp.sInstance.getString(R.string.scheme) + "://" + GApp.sInstance.getString(R.string.deeplink_host) + "/";
            String web = "https://" + GApp.sInstance.getString(R.string.deeplink_host) + "/";

            // A download link opens the library with the title and date as extras. The date is
            // passed on exactly as written in the link.
            Intent next = open(app + "download?cid=1001&date=2024-03-01");
            assertScreen(MyLibrary.class, next);
            assertEquals("1001", next.getStringExtra("new_order_cid"));
            assertEquals("2024-03-01", next.getStringExtra("new_order_date"));

            // The order link carries forceDownload=1, which arrives as a true boolean extra.
            next = open(web + "order?cid=1001&date=20240301&forceDownload=1");
            assertScreen(NewOrder.class, next);
            assertEquals("1001", next.getStringExtra("new_order_cid"));
            assertTrue(next.getBooleanExtra("forceDownload", false));
            // An open link goes to the library, the same as download.
            assertScreen(MyLibrary.class, open(web + "open?cid=1001&date=20240301"));

            next = open(app + "publications?country=ca&language=en");
            assertScreen(LocalStore.class, next);
            assertEquals("ca", next.getStringExtra("countrycode"));
            // Besides the country, the intent lists the extra names in order under "sequence".
            assertArrayEquals(new String[] {"countrycode", "language_iso_code"}, next.getStringArrayExtra("sequence"));

            // no Play services on this device: no opinion or hot spot maps, the usual start screen
            assertScreen(LocalStore.class, open(web + "opinion?name=Transit&tag=city"));
            assertScreen(LocalStore.class, open(web + "hotspot_map?search=Vancouver"));

            // a device account has no channel: sign-in first
            next = open(web + "channel?profileID=robin");
            // The profile ID from the link is passed to sign-in as "profileId".
            assertScreen(Authorization.class, next);
            assertEquals("robin", next.getStringExtra("profileId"));

            next = open(app + "sign-in?user-name=reader%40example.com&password=reader123");
            assertScreen(Authorization.class, next);
            assertEquals("reader@example.com", next.getStringExtra("username"));
            // The user name arrives already URL-decoded, and the sign-in screen is started with
            // the link's credentials and submitted.
            Activity auth = AppHost.start(next).get();
            auth.findViewById(R.id.authorization_btn_authorize).performClick();
            assertTrue(AppHost.runUntil(auth::isFinishing, Duration.ofSeconds(20)));
            assertTrue(ServiceManager.getPrimaryService().isRegisteredUser());
            // The same channel link now goes straight to Newsfeed, because the primary service is
            // a registered user.
            assertScreen(Newsfeed.class, open(web + "channel?profileID=robin"));

            // The server URL is percent-decoded and delivered as "SERVER_URL".
            next = open(app + "register-offline-server?server=http%3A%2F%2Foffline.example.com%2F&user-name=kiosk&password=k1");
            assertScreen(Authorization.class, next);
            assertEquals("http://offline.example.com/", next.getStringExtra("SERVER_URL"));

            // a gift token: no screen of its own, the gift goes to the account
            assertScreen(LocalStore.class, open(web + "?token=GIFT-TWO-ISSUES"));
            // The credit is checked on the server's account state, polling for up to 20 seconds.
            assertTrue(AppHost.runUntil(() -> server.getState().account("reader@example.com").credits == 2, Duration.ofSeconds(20)));

            assertScreen(LocalStore.class, open(app + "shared"));
            AppConfiguration config = GApp.sInstance.getAppConfiguration();
            // After the shared link, the configuration must be in SDK mode and must not allow
            // adding accounts.
            assertTrue(config.isSdkMode());
            assertFalse(config.isSdkAllowAddAccount());
            // so sign-up closes as it opens
            ActivityController<? extends Activity> signUp = AppHost.start(new Intent(GApp.sInstance, CreateAccount.class));
            assertTrue(signUp.get().isFinishing());
            // The controller is driven through pause, stop and destroy so the finished activity
            // does not outlive the test.
            signUp.pause().stop().destroy();
        }
    }

    /**
     * Wraps the link in an ACTION_VIEW intent and returns the intent of the screen it hands over
     * to, waiting up to 30 seconds.
     */
    private static Intent open(String link) throws ClassNotFoundException {
        return AppHost.handOver(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), Duration.ofSeconds(30));
    }

    /**
     * Compares class names, because the intent's component only holds the name.
     */
    private static void assertScreen(Class<? extends Activity> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }
}
