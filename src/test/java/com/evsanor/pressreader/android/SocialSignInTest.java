package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.sharing.OAuthAuthorizationDialog;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.host.Dialogs;
import com.facebook.FacebookActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/**
 * Sign-in lists the server's social networks (ExternalAuth/GetSocialNetworks). Facebook goes to
 * the Facebook SDK's login, which comes back without a login; Google (no Play services here) opens
 * the web sign-in dialog on the server, which refuses. Neither signs in nor breaks the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialSignInTest {
    @Test
    public void socialNetworksAreListedAndRefuseCleanly() throws Exception {
        try (StubServer server = AppHost.boot()) {
            AppHost.launch(Duration.ofSeconds(30));
            Activity auth = AppHost.start(GApp.sInstance.getPageController().getAuthorization()).get();
            RecyclerView list = auth.findViewById(R.id.social_signin_container);
            assertTrue(AppHost.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3, Duration.ofSeconds(20)));
            list.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
            list.layout(0, 0, 900, 400);
            assertEquals(View.VISIBLE, auth.findViewById(R.id.social_signin_header).getVisibility());

            // Facebook: the SDK's login activity, started for a result, ends without a login
            list.getChildAt(0).performClick();
            Intent login = shadowOf(auth).getNextStartedActivityForResult().intent;
            ActivityController<FacebookActivity> fb = Robolectric.buildActivity(FacebookActivity.class, login);
            shadowOf(fb.get()).setCallingActivity(auth.getComponentName());
            fb.setup();
            // the Facebook app it asks for is not on this device: the request comes back cancelled
            shadowOf(fb.get()).receiveResult(shadowOf(fb.get()).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
            assertTrue(fb.get().isFinishing());
            shadowOf(auth).receiveResult(login, shadowOf(fb.get()).getResultCode(), shadowOf(fb.get()).getResultIntent());
            AppHost.run(Duration.ofSeconds(1));
            assertFalse(auth.isFinishing());

            // Google: the web sign-in dialog asks the server, which has no such sign-in
            list.getChildAt(1).performClick();
            assertTrue(AppHost.runUntil(() -> Dialogs.showing(OAuthAuthorizationDialog.class) != null, Duration.ofSeconds(20)));
            Dialog dialog = Dialogs.showing(OAuthAuthorizationDialog.class);
            String page = shadowOf(Dialogs.webView(dialog)).getLastLoadedUrl();
            assertTrue(page, page.startsWith(server.getBaseUrl() + "/online/externalauth/requestauthorization/?accessToken="));
            assertTrue(page, page.contains("&provider=google&"));
            HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
            assertEquals(403, c.getResponseCode());
            dialog.onBackPressed();
            AppHost.run(Duration.ofSeconds(1));
            assertFalse(dialog.isShowing());
            assertFalse(auth.isFinishing());
            assertTrue(ServiceManager.getPrimaryService().isDeviceAccount());
        }
    }
}
