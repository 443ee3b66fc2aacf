/*
 * Runs the app's real request and download code against the stub server in a single test. Two
 * orders queue two server messages; one message is deleted by id, and a sync imports only the
 * other as a library item. A page turn adds a row to the stats table, and the next sync reports
 * it. A pages zip is then downloaded whole, resumed from a partial file and fetched with a wrong
 * token. The two helpers count unreported stats rows and run a DownloadTask synchronously.
 */
package com.evsanor.pressreader.android.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.downloading.DownloadTask;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryCatalog;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.mylibrary.trx.MyLibraryStatsDbAdapter;
import com.evsanor.pressreader.android.core.net.PRRequests;
import com.evsanor.pressreader.android.host.AppHost;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.State;
import stubserver.StubServer;

/**
 * The stub server's library rules as the app's own requests meet them: delete-messages deletes
 * only the messages named, an opened issue is reported with the next get-messages, and an issue
 * file resumes from where a download stopped but is refused without the licence's token.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryServerRulesTest {
    /**
     * Counts the rows of the stats table that are still waiting to be reported; try-with-resources
     * closes the cursor.
     */
    private static int unreported() {
        try (Cursor c = MyLibraryStatsDbAdapter.getUnreportedItems()) {
            return c.getCount();
        }
    }

    /** Runs the app's download of one file; true when it reports success. */
    private static boolean download(String url, File file) {
        // The holder starts false, so it stays false if the listener never fires.
        NDWrapper<Boolean> done = new NDWrapper<>(false);
        // Calling run() on the calling thread makes the download synchronous, so the listener has
        // already set the holder by the time the method returns.
        new DownloadTask(1, Collections.singletonList(url), file)
                .setOnDownloadCompleteListener((success, f) -> done.value = success)
                .run();
        return done.value;
    }

    @Test
    public void messagesReportsAndFiles() throws Exception {
        try (StubServer server = Library.bootOnWifi()) {
            AppHost.launch(Duration.ofSeconds(30));
            Service service = ServiceManager.getPrimaryService();
            // The server keeps messages per session, looked up by the app's activation number.
            State.Session session = server.getState().session(service.getActivationNumber());
            MyLibraryCatalog catalog = GApp.sInstance.getMyLibraryCatalog();

            // delete-messages deletes the messages named, and only those
            State.Issue deleted = Library.order(server, Library.FREE_CID, 0);
            State.Issue kept = Library.order(server, Library.FREE_CID, 1);
            List<State.Message> queued = server.getState().messages(session);
            // Each order queues exactly one message on the server.
            assertEquals(2, queued.size());
            PRRequests.deleteMessages(service, Collections.singletonList(queued.get(0).id));
            List<State.Message> left = server.getState().messages(session);
            assertEquals(1, left.size());
            assertEquals(queued.get(1).id, left.get(0).id);
            // The sync pulls the remaining message. The deleted order never becomes an item, the
            // kept one arrives with the server's title and page count, and the server queue ends
            // up empty.
            assertTrue(catalog.getMessages(service));
            assertNull(Library.item(deleted.id));
            MyLibraryItem item = Library.item(kept.id);
            assertNotNull(item);
            assertEquals(kept.title.title, item.getTitle());
            assertEquals(kept.pages.size(), item.getPagesCount());
            assertTrue(server.getState().messages(session).isEmpty());

            // turning to page 2 opens the issue; the next sync reports it and keeps its open date
            item.setCurrentPageNumber(2);
            // The open may not be recorded at once, so the test waits for exactly one unreported
            // row.
            assertTrue(AppHost.runUntil(() -> unreported() == 1, Duration.ofSeconds(5)));
            assertTrue(catalog.getMessages(service));
            // After the sync that row no longer counts as unreported, while the item keeps its
            // open date.
            assertEquals(0, unreported());
            assertNotNull(item.getIssueOpenDate());

            // an issue file resumes from the bytes already there (Range), and needs the licence's token
            String url = server.getBaseUrl() + "/files/" + kept.id + "/pages.zip?token=";
            String token = server.getState().licenceToken(session, kept);
            File dir = Files.createTempDirectory("library").toFile();
            File whole = new File(dir, "whole");
            assertTrue(download(url + token, whole));
            byte[] bytes = Files.readAllBytes(whole.toPath());
            File resumed = new File(dir, "resumed");
            try (FileOutputStream out = new FileOutputStream(resumed)) {
                // Writes the first third of the file as a download cut short; for example 9000
                // bytes leave 3000 on disk.
                out.write(bytes, 0, bytes.length / 3);
            }
            List<String> ranges = new CopyOnWriteArrayList<>();
            // The route only records Range headers. The trailing && false makes it always return
            // false, so the file is still served. Requests without a Range header are not
            // recorded, because the && chain stops at the first check.
            server.addRoute("/files/", r -> r.header("Range") != null && ranges.add(r.header("Range")) && false);
            assertTrue(download(url + token, resumed));
            // Expects exactly one ranged request, starting right after the bytes already on disk:
            // with 9000 bytes this is bytes=3000-.
            assertEquals(Collections.singletonList("bytes=" + bytes.length / 3 + "-"), ranges);
            // The appended tail must give a file identical to the whole download.
            assertArrayEquals(bytes, Files.readAllBytes(resumed.toPath()));
            File refused = new File(dir, "refused");
            // Appending 0 makes the token wrong, so the download must fail and leave no content
            // behind.
            assertFalse(download(url + token + "0", refused));
            assertFalse(refused.exists() && refused.length() > 0);
            // Every item must be ready before the server closes, so that no app download outlives
            // it.
            assertTrue(Library.awaitDownloads());
        }
    }
}
