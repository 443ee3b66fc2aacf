/*
 * Checks both background paths that sync ordered issues into the library: a push broadcast with
 * content-available, and the hourly alarm that auto delivery schedules. Each path must start the
 * push service, which the test then runs by hand. After that the ordered issue appears as an item
 * and as a row of the open library activity. After the push sync, the server's message queue must
 * be empty.
 */
package com.evsanor.pressreader.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.MyLibrary;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.push.GcmIntentService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import stubserver.State;
import stubserver.StubServer;

/** Ordered issues reach the library by a push and by the hourly alarm; the server's messages are deleted. */
@RunWith(RobolectricTestRunner.class)
public class LibrarySyncTest {
    @Test
    public void pushAndAlarmSyncTheLibrary() throws Exception {
        try (StubServer server = Library.bootOnWifi()) {
            AppHost.launch(Duration.ofSeconds(30));
            State.Session session = server.getState().session(ServiceManager.getPrimaryService().getActivationNumber());

            // a push with content-available
            State.Issue first = Library.order(server, Library.FREE_CID, 0);
            // One order queues one message on the server.
            assertEquals(1, server.getState().messages(session).size());
            // The broadcast carries the push action and the app's package as its category, with
            // content-available set to 1.
            GApp.sInstance.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                    .addCategory(GApp.sInstance.getPackageName()).putExtra(GcmIntentService.CONTENT_AVAILABLE, "1"));
            AppHost.run(Duration.ofMillis(200));
            // A started service is only recorded here, so the helper builds and runs it; false
            // means the broadcast started none.
            assertTrue("the push starts no service", Library.runStartedServices(GcmIntentService.class));
            assertTrue(AppHost.runUntil(() -> Library.item(first.id) != null, Duration.ofSeconds(20)));
            // The sync deletes the message it consumed from the server.
            assertTrue(AppHost.runUntil(() -> server.getState().messages(session).isEmpty(), Duration.ofSeconds(10)));

            // the library shows it
            Activity library = AppHost.start(GApp.sInstance.getPageController().getMyLibrary()).get();
            // The page controller's library target must be this activity class.
            assertEquals(MyLibrary.class, library.getClass());
            assertTrue(AppHost.runUntil(() -> Library.rows(library).size() == 1, Duration.ofSeconds(10)));
            assertEquals(first.id, Library.rows(library).get(0).getMyLibraryGroupItem().item.getIssueId());

            // the hourly alarm once auto delivery is on (settings' general page; that syncs at once too)
            GApp.sInstance.getUserSettings().setAutoDelivery(true, true);
            // Lets the sync that auto delivery triggers at once finish before the second order, so
            // the second issue can only come from the alarm.
            AppHost.run(Duration.ofSeconds(2));
            State.Issue second = Library.order(server, Library.FREE_CID, 1);
            ShadowAlarmManager alarms = shadowOf((AlarmManager) GApp.sInstance.getSystemService(Context.ALARM_SERVICE));
            // The next scheduled alarm must exist and repeat hourly.
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
            assertNotNull("no sync alarm", alarm);
            assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
            // Firing the alarm sends its PendingIntent, which must start the same service as the
            // push did.
            alarm.operation.send();
            AppHost.run(Duration.ofMillis(200));
            assertTrue("the alarm starts no service", Library.runStartedServices(GcmIntentService.class));
            assertTrue(AppHost.runUntil(() -> Library.item(second.id) != null, Duration.ofSeconds(20)));
            // The open library activity picks up the second issue as a second row.
            assertTrue(AppHost.runUntil(() -> Library.rows(library).size() == 2, Duration.ofSeconds(10)));
            // Every item must be ready before the server closes, so that no download outlives it.
            assertTrue(Library.awaitDownloads());
        }
    }
}
