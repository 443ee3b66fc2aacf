/*
 * Puts the device on Wi-Fi, orders the first issue of title 2001 for the device's session in the
 * stub state, refreshes the library catalog and downloads the issue until it has a layout. With
 * English marked available, the radio player opened on that issue must speak the first article's
 * title and keep its seek bar hidden. It must then move to the second article by itself. The class
 * swaps in ShadowSpeakingTextToSpeech, and engine() reads the shadow of the most recently created
 * engine.
 */
package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.host.ShadowSpeakingTextToSpeech;

import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTextToSpeech;

import stubserver.State;
import stubserver.StubServer;

/** A downloaded issue is read aloud article by article by the device's text to speech engine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSpeakingTextToSpeech.class)
public class RadioTextToSpeechTest {
    @Test
    public void readsADownloadedIssueAloud() throws Exception {
        try (StubServer server = AppHost.boot()) {
            // on Wi-Fi, where issues download
            ConnectivityManager connectivity = (ConnectivityManager) GApp.sInstance.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            AppHost.launch(Duration.ofSeconds(30));
            // an issue of the free title in the library, downloaded
            Service service = ServiceManager.getPrimaryService();
            State.Issue issue = server.getState().issues("2001").get(0);
            // The order is placed directly in the stub server's state; "0" is the result the test
            // requires before going on.
            assertEquals("0", server.getState().order(server.getState().session(service.getActivationNumber()),
                    "2001", issue.date, false, false, false, false).result);
            // getMessages must return true; after it, the catalog holds the ordered issue so
            // findItem can return it by id.
            assertTrue(GApp.sInstance.getMyLibraryCatalog().getMessages(service));
            MyLibraryItem item = GApp.sInstance.getMyLibraryCatalog().findItem(issue.id);
            item.download(false);
            // Up to 60 seconds of running for the download to produce a layout.
            assertTrue(AppHost.runUntil(item::hasLayout, Duration.ofSeconds(60)));

            // the device's engine speaks English
            ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
            Activity radio = AppHost.start(GApp.sInstance.getPageController().getRadio(issue.title.title, "2001",
                    issue.date.format(State.DAY_COMPACT), service.getName(), false)).get();
            State.IssueArticle first = issue.pages.get(0).articles.get(0);
            // engine() is null until the activity creates its engine, hence the null check inside
            // the poll.
            assertTrue(AppHost.runUntil(() -> engine() != null && engine().getSpokenTextList().contains(first.data.title),
                    Duration.ofSeconds(20)));
            // The seek bar must be GONE while the issue is read aloud.
            assertEquals(View.GONE, radio.findViewById(R.id.radio_seek_bar).getVisibility());

            // at the end of the article the next one is read
            State.IssueArticle second = issue.pages.get(0).articles.get(1);
            TextView title = radio.findViewById(R.id.radio_article_title);
            // Both the shown title and the spoken text have to reach the second article, with no
            // user action after the first.
            assertTrue(AppHost.runUntil(() -> second.data.title.equals(title.getText().toString())
                    && engine().getSpokenTextList().contains(second.data.title), Duration.ofSeconds(30)));
        }
    }

    /**
     * Returns the shadow of the last created engine, or null when none has been created yet.
     */
    private static ShadowTextToSpeech engine() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        return tts == null ? null : Shadow.extract(tts);
    }
}
