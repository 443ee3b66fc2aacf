/*
 * Without signing in, the reader opens the park article from morgan's profile feed. It gets only a
 * preview: the first paragraph shows, the later text is missing, and the paywall button is
 * visible. Tapping Write comment then starts the sign-in activity instead of an editor.
 */
package com.evsanor.pressreader.android.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.evsanor.pressreader.android.Authorization;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.reading.nativeflow.ArticleDetailsView;
import com.evsanor.pressreader.android.reading.nativeflow.NativeSmartFlow;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/** Without an account, an article of an issue not owned is a preview with the paywall, and commenting asks to sign in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PreviewTest {
    @Test
    public void aDeviceAccountReadsPreviewsAndIsAskedToSignIn() throws Exception {
        try (StubServer server = AppHost.boot()) {
            // Launches the app with no account signed in, allowing up to 30 seconds.
            AppHost.launch(Duration.ofSeconds(30));
            // Clears the activities started during launch, so the check below sees only the one
            // started by the comment tap.
            shadowOf(GApp.sInstance).clearNextStartedActivities();
            Activity feed = AppHost.start(GApp.sInstance.getPageController().getNewsfeed(ArticleHtmlController.Mode.Profile)
                    .putExtra("profileId", "morgan")).get();
            NativeSmartFlow flow = Reader.flow(feed);
            AppHost.run(Duration.ofSeconds(1));
            Reader.tapRow(Reader.awaitText(flow, "City council approves new waterfront park"));
            ArticleDetailsView article = Reader.await(flow, ArticleDetailsView.class, v -> Reader.top(flow) == v, "article");

            Reader.awaitText(article, "City council voted eleven to two");
            // A later paragraph is missing, which marks the article as a preview.
            assertFalse(Reader.texts(article).stream().anyMatch(t -> t.startsWith("The plan includes a boardwalk")));
            assertEquals(View.VISIBLE, article.findViewById(R.id.paywall_button).getVisibility());

            Reader.await(article, View.class, v -> v.getId() == R.id.write_comment, "comments").performClick();
            // With no signed-in account, commenting starts the Authorization activity instead of
            // opening an editor.
            Intent next = shadowOf(GApp.sInstance).getNextStartedActivity();
            assertTrue(next != null && Authorization.class.getName().equals(next.getComponent().getClassName()));
        }
    }
}
