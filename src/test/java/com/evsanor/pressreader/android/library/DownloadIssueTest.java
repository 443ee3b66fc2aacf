/*
 * Runs one issue download end to end against the stub server. The route for the pages zip blocks
 * on a latch, so the download is caught part way and can be paused from the library row. The test
 * then resumes it past the mobile-data warning and checks completion, both notifications and the
 * intent that opens the reader. A last step runs a DownloadTask on its own thread with two
 * addresses, the second of which never answers, and expects it to report failure.
 */
package com.evsanor.pressreader.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.NewspaperView;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.downloading.DownloadTask;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.mylibrary.MyLibraryView;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.State;
import stubserver.StubServer;

/**
 * An ordered issue downloads part by part, pauses and resumes from the library, and says when it
 * is done. A part whose server never answers fails in the end.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadIssueTest {
    @Test
    public void issueDownloadsPausesResumesAndNotifies() throws Exception {
        try (StubServer server = Library.bootOnWifi()) {
            AppHost.launch(Duration.ofSeconds(30));
            State.Issue issue = Library.order(server, Library.FREE_CID, 0);
            // the pages zip waits until the test lets it go: the download is caught half way
            CountDownLatch pages = new CountDownLatch(1);
            // The handler returns false after waiting, which leaves the request to the server's
            // normal handling, so the zip is served once the latch opens. The 30-second cap keeps
            // a latch that is never released from hanging the request forever.
            server.addRoute("/files/" + issue.id + "/pages.zip", r -> {
                try {
                    pages.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that await cleared.
                    Thread.currentThread().interrupt();
                }
                return false;
            });

            // the library syncs on resume and starts downloading
            Activity library = AppHost.start(GApp.sInstance.getPageController().getMyLibrary()).get();
            // item() returns null until a sync has added the issue, so it is checked before
            // hasLayout is called.
            assertTrue(AppHost.runUntil(() -> Library.item(issue.id) != null && Library.item(issue.id).hasLayout(), Duration.ofSeconds(20)));
            MyLibraryItem item = Library.item(issue.id);
            assertTrue(AppHost.runUntil(() -> item.hasThumbnail() && item.hasSmallPages() && item.hasZooms(), Duration.ofSeconds(20)));
            // The thumbnail, small pages and zooms have arrived, but the pages are held back, so
            // the item cannot be ready yet.
            assertFalse(item.isReady());
            NotificationManager notifications = (NotificationManager) GApp.sInstance.getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification 101 is expected while the download runs, and it is checked to be gone
            // again once the issue is done.
            assertTrue(AppHost.runUntil(() -> shadowOf(notifications).getNotification(101) != null, Duration.ofSeconds(5)));
            assertTrue(AppHost.runUntil(() -> Library.rows(library).size() == 1, Duration.ofSeconds(10)));

            // pause from the row's progress
            MyLibraryView row = Library.rows(library).get(0);
            // Clicking the progress of a downloading row pauses it.
            row.getDownloadProgress().performClick();
            AppHost.run(Duration.ofMillis(200));
            assertTrue(item.isPaused());
            assertFalse(item.isDownloading());
            // Releasing the held request after the pause tests that the paused download keeps
            // nothing from it. After 2 seconds there must still be no pages and no ready item.
            pages.countDown();
            AppHost.run(Duration.ofSeconds(2));
            assertFalse(item.isReady());
            assertFalse(item.hasPages());

            // resume, past the warning about large downloads (the device also has mobile data)
            AppHost.run(Duration.ofMillis(1100));
            Library.rows(library).get(0).getDownloadProgress().performClick();
            AppHost.run(Duration.ofMillis(200));
            AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(warning.isShowing());
            // The dialog alone does not resume the download; the item stays idle until the
            // positive button is pressed.
            assertFalse(item.isDownloading());
            warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(AppHost.runUntil(item::isReady, Duration.ofSeconds(20)));
            assertFalse(item.isPaused());
            // A finished download reports full progress and is no longer marked paused.
            assertEquals(100, item.getProgress());

            // the download is announced; its notice opens the issue from the library
            assertTrue(AppHost.runUntil(() -> shadowOf(notifications).getNotification(100) != null, Duration.ofSeconds(5)));
            Notification done = shadowOf(notifications).getNotification(100);
            assertEquals(GApp.sInstance.getString(R.string.download_issue_complete, issue.title.title),
                    shadowOf(done).getContentTitle().toString());
            assertTrue(AppHost.runUntil(() -> shadowOf(notifications).getNotification(101) == null, Duration.ofSeconds(5)));
            // The intent saved behind the notice's PendingIntent carries the item's numeric id as
            // a long extra. The default 0 would fail the check if the extra were missing.
            Intent open = shadowOf(done.contentIntent).getSavedIntent();
            assertEquals(item.getId(), open.getLongExtra("issue_id", 0));
            // The earlier started activities are drained so that the next one read below is the
            // one this intent launches.
            Library.forgetStartedActivities();
            AppHost.start(open);
            Intent reader = shadowOf(GApp.sInstance).getNextStartedActivity();
            assertEquals(NewspaperView.class.getName(), reader.getComponent().getClassName());
            // The reader receives the issue id as a string, unlike the long id on the notice.
            assertEquals(issue.id, reader.getStringExtra("issue_id"));

            // a part whose last address never answers fails after its rounds instead of trying for good
            CountDownLatch silent = new CountDownLatch(1);
            server.addRoute("/files/silent", r -> {
                try {
                    silent.await(60, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return false;
            });
            CompletableFuture<Boolean> part = new CompletableFuture<>();
            // The silent route is the last address in the list and hangs for up to 60 seconds. The
            // false result must arrive within the same 60 seconds, so the task has to stop trying
            // on its own rather than wait for the route.
            new Thread(new DownloadTask(0, Arrays.asList(server.getBaseUrl() + "/files/missing", server.getBaseUrl() + "/files/silent"),
                    new File(GApp.sInstance.getCacheDir(), "part")).setOnDownloadCompleteListener((ok, file) -> part.complete(ok))).start();
            try {
                assertFalse(part.get(60, TimeUnit.SECONDS));
            } finally {
                // The latch is opened in finally so that the stalled server thread ends even when
                // the assertion fails, before try-with-resources closes the server.
                silent.countDown();
            }
        }
    }
}
