/*
 * Opens the radio player on the first issue of title 2001 and checks that it streams. The media
 * player shadow reports every source as 30 seconds long. The play control's description switches
 * to pause, the first article's title and the section show, and a playback notification is posted.
 * Notification-next and headset-pause broadcasts are answered by started Radio intents, which the
 * test feeds back into the running activity with newIntent. Last, the unbought title 1001 is
 * loaded as a RadioItem to check its limits.
 */
package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.RadioItem;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.radio.RadioService;
import com.evsanor.pressreader.android.radio.RemoteControlReceiver;

import java.time.Duration;
import java.time.ZoneId;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubserver.State;
import stubserver.StubServer;

/** An issue not downloaded is listened to from the server's audio, with media and notification buttons. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {
    @Test
    public void streamsTheIssueArticleByArticle() throws Exception {
        try (StubServer server = AppHost.boot()) {
            AppHost.launch(Duration.ofSeconds(30));
            // the device's decoder: every audio address plays for 30 seconds
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 100));
            State.Issue issue = server.getState().issues("2001").get(0);
            Intent intent = GApp.sInstance.getPageController().getRadio(issue.title.title, "2001",
                    issue.date.format(State.DAY_COMPACT), ServiceManager.getPrimaryService().getName(), false);
            ActivityController<? extends Activity> radio = AppHost.start(intent);
            Activity activity = radio.get();
            TextView article = activity.findViewById(R.id.radio_article_title);
            View play = activity.findViewById(R.id.playback_control_play);

            // Playing is detected by the play control's description switching to the pause text.
            assertTrue(AppHost.runUntil(() -> activity.getString(R.string.radio_pause).equals(play.getContentDescription()),
                    Duration.ofSeconds(20)));
            assertEquals(issue.pages.get(0).articles.get(0).data.title, article.getText().toString());
            assertEquals("News", ((TextView) activity.findViewById(R.id.radio_section)).getText().toString());
            NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            assertNotNull(shadowOf(notifications).getNotification(RadioService.NOTIFICATION_ID));

            // the notification's "next" button, as a media key handed to the Radio on top
            shadowOf(GApp.sInstance).clearNextStartedActivities();
            activity.sendBroadcast(new Intent(RemoteControlReceiver.ACTION_NOTIFICATION_BUTTON_NEXT));
            AppHost.run(Duration.ofMillis(200));
            Intent key = shadowOf(GApp.sInstance).getNextStartedActivity();
            assertEquals(Radio.class.getName(), key.getComponent().getClassName());
            // newIntent hands the captured intent to the activity already running, as the system
            // would for an activity on top.
            radio.newIntent(key);
            assertTrue(AppHost.runUntil(() -> issue.pages.get(0).articles.get(1).data.title.equals(article.getText().toString()),
                    Duration.ofSeconds(10)));

            // a headset's pause key
            Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
            // Media buttons go out as ordered broadcasts. The resulting start of Radio is again
            // passed back through newIntent.
            activity.sendOrderedBroadcast(button, null);
            AppHost.run(Duration.ofMillis(200));
            radio.newIntent(shadowOf(GApp.sInstance).getNextStartedActivity());
            assertTrue(AppHost.runUntil(() -> activity.getString(R.string.radio_play).equals(play.getContentDescription()),
                    Duration.ofSeconds(10)));

            // an issue not bought: two articles in full, the others for their first minute
            State.Issue notBought = server.getState().issues("1001").get(0);
            RadioItem limited = RadioItem.Load("1001",
                    Date.from(notBought.date.atStartOfDay(ZoneId.systemDefault()).toInstant()), ServiceManager.getPrimaryService());
            assertTrue(limited.isLimited());
            assertEquals(2, limited.getFreeArticlesCount());
            // Per the class comment, 60 is the first minute the other articles may be played.
            assertEquals(60, limited.getFreePlayDuration());
            // The first article of the first page keeps the server's key as its long id even when
            // the item is limited.
            assertEquals(notBought.pages.get(0).articles.get(0).key, limited.getArticle(0, 0).getLongId());
        }
    }
}
