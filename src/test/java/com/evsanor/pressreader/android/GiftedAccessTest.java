/*
 * Checks that one gift token reaches two accounts by two routes. An install-referrer broadcast
 * sent before the first launch credits the device's session account. A view link carrying the same
 * token credits the signed-in user. Credits are read straight from the stub server's state, and
 * runUntil polls because crediting happens while the app runs, not at the moment of the call.
 */
package com.evsanor.pressreader.android;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.host.SignIn;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.State;
import stubserver.StubServer;

/**
 * A gift (manage-gifted-access) reaches the account it is opened on: from the store's install
 * referrer before the first start, kept until the device is activated; and from a ?jwt= link.
 */
@RunWith(RobolectricTestRunner.class)
public class GiftedAccessTest {
    @Test
    public void giftsFromInstallReferrerAndLink() throws Exception {
        try (StubServer server = AppHost.boot()) {
            // The referrer goes out before launch, so the token has to be kept until activation
            // gives the device a session that can be credited.
            GApp.sInstance.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                    .setPackage(GApp.sInstance.getPackageName())
                    .putExtra("referrer", "utm_source=store&jwt=GIFT-TWO-ISSUES"));
            AppHost.launch(Duration.ofSeconds(30));
            // The device account is found by the activation number, which the primary service only
            // has once launch has completed.
            State.Account device = server.getState().session(ServiceManager.getPrimaryService().getActivationNumber()).account;
            // The expected total is written as two plus two, so the gifted two are added to two
            // other credits on the device account.
            assertTrue(AppHost.runUntil(() -> device.credits == 2 + 2, Duration.ofSeconds(20)));

            SignIn.as("basic@example.com", "basic123");
            State.Account user = server.getState().account("basic@example.com");
            // The same token, now opened as a link while signed in; the user's account is expected
            // to end with exactly two credits.
            AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://dailyexaminer.example.com/?jwt=GIFT-TWO-ISSUES")),
                    Duration.ofSeconds(30));
            assertTrue(AppHost.runUntil(() -> user.credits == 2, Duration.ofSeconds(20)));
        }
    }
}
