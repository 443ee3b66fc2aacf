/*
 * Clicks the help center entry on the store screen and checks that the started activity is the web
 * viewer, carrying the common help center address. It then starts that viewer and checks that its
 * web view loaded the same address and that the progress view becomes GONE. Last, it selects the
 * open-external menu item and expects a view intent for the same address. Each
 * getNextStartedActivity call on the application shadow takes the next recorded start, so the
 * order of the checks matches the order of the starts.
 */
package com.evsanor.pressreader.android;

import static com.evsanor.pressreader.android.host.AppHost.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.host.AppHost;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import stubserver.StubServer;

/** The help center from the store's navigation panel opens in the app's web viewer, and in a browser from there. */
@RunWith(RobolectricTestRunner.class)
public class HelpPageTest {
    @Test
    public void theHelpCenterOpensInTheWebViewer() throws Exception {
        try (StubServer server = AppHost.boot()) {
            Activity store = AppHost.launch(Duration.ofSeconds(30)).get();
            // The label itself may not hold the click listener, so clickable climbs from it to the
            // ancestor that does.
            View help = clickable(withText(store.getWindow().getDecorView(), store.getString(R.string.help_center)));
            help.performClick();
            Intent intent = shadowOf(GApp.sInstance).getNextStartedActivity();
            assertEquals(WebViewer.class.getName(), intent.getComponent().getClassName());
            String url = intent.getStringExtra(WebViewer.EXTRA_URL);
            // The null argument yields the common help center address, and the intent's extra must
            // equal it exactly.
            assertEquals(ResourceUrl.COMMON_HELP_CENTER.getHelpCenterUrl(null), url);

            ActivityController<? extends Activity> viewer = AppHost.start(intent);
            WebView page = find(viewer.get().getWindow().getDecorView(), WebView.class);
            assertEquals(url, shadowOf(page).getLastLoadedUrl());
            // The progress view going to GONE is taken as the page having finished loading in the
            // viewer.
            assertTrue(AppHost.runUntil(() -> viewer.get().findViewById(R.id.progress).getVisibility() == View.GONE,
                    Duration.ofSeconds(5)));

            // "open in browser"
            assertTrue(viewer.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_open_external)));
            Intent browser = shadowOf(GApp.sInstance).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(url, browser.getDataString());
        }
    }

    /**
     * Returns the first view under the root whose text equals the string, or null when none does.
     * contentEquals compares against any CharSequence, so styled text matches too.
     */
    private static View withText(View view, String text) {
        return AppHost.views(view).stream().filter(v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()))
                .findFirst().orElse(null);
    }

    /**
     * Walks up the parents until it reaches a view with a click listener. assertNotNull turns a
     * missing label into a clear failure here, instead of a null dereference inside the loop.
     */
    private static View clickable(View view) {
        assertNotNull(view);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        return view;
    }
}
