package com.evsanor.pressreader.android.library;

import static com.evsanor.pressreader.android.library.Reader.display;
import static com.evsanor.pressreader.android.library.Reader.field;
import static com.evsanor.pressreader.android.library.Reader.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.NewspaperView;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.WebViewer;
import com.evsanor.pressreader.android.core.graphics.PageCellsManager;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.utils.FileUtil;
import com.evsanor.pressreader.android.core.utils.cipher.BufferedRC4InputStream;
import com.evsanor.pressreader.android.core.utils.cipher.RC4;
import com.evsanor.pressreader.android.mylibrary.MyLibraryController;
import com.evsanor.pressreader.android.mylibrary.NewspaperInfo;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.newspaperview.BaseRenderView;
import com.evsanor.pressreader.android.newspaperview.HighlightItem;
import com.evsanor.pressreader.android.newspaperview.PageIndex;
import com.evsanor.pressreader.android.search.SearchView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.State;
import stubserver.StubServer;

/**
 * On a phone, a downloaded issue opens from the library on its first page, and the reader
 * moves by the page slider and the page's links, opens web links and media regions, zooms in,
 * finds a word, goes to another day from the calendar and opens at a given page. An issue's
 * encrypted layers decrypt whole, and a broken index zip is an error.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadIssueTest {
    @Test
    public void issueReadsPageByPage() throws Exception {
        try (StubServer server = Library.bootOnWifi()) {
            AppHost.launch(Duration.ofSeconds(30));
            // the device account's two free issues of the title with links and media
            State.Issue issue = Library.order(server, "1001", 0);
            State.Issue before = Library.order(server, "1001", 1);
            Activity library = AppHost.start(GApp.sInstance.getPageController().getMyLibrary()).get();
            assertTrue(AppHost.runUntil(() -> Library.item(issue.id) != null && Library.item(issue.id).isReady(), Duration.ofSeconds(30)));
            MyLibraryItem item = Library.item(issue.id);
            assertTrue(AppHost.runUntil(() -> Library.rows(library).size() == 2, Duration.ofSeconds(10)));
            AppHost.run(Duration.ofMillis(1100));

            // opens on the first page, drawn from the pages zip
            Library.row(library, issue.id).performClick();
            AppHost.run(Duration.ofMillis(300));
            Activity view = AppHost.start(shadowOf(library).getNextStartedActivity()).get();
            assertEquals(NewspaperView.class, view.getClass());
            assertEquals(issue.id, view.getIntent().getStringExtra("issue_id"));
            assertTrue(AppHost.runUntil(() -> {
                try {
                    return display(view).hasAnythingToDraw();
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }, Duration.ofSeconds(10)));
            assertEquals(1, page(view));
            assertEquals(3, item.getLayout().getPages().size());

            // the page slider goes to page 3, whose link goes back to the front page
            Reader.slide(view, 1, R.id.pageViewRight);
            assertEquals(3, page(view));
            Reader.tapLink(view, "Page");
            assertEquals(1, page(view));

            // a web link asks first, then opens the browser
            Library.forgetStartedActivities();
            Reader.tapLink(view, "Url");
            AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(ask.isShowing());
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppHost.run(Duration.ofMillis(100));
            Intent browser = shadowOf(view).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals("http://www.example.com/weather", browser.getDataString());

            // page 2's media region opens the media service's page in the web viewer
            Reader.tapLink(view, "Page");
            assertEquals(2, page(view));
            HighlightItem media = Reader.region(view, HighlightItem.TYPE_MEDIA_CONTENT);
            Reader.tap(view, media.getRect().centerX(), media.getRect().centerY());
            Intent web = shadowOf(view).getNextStartedActivity();
            assertEquals(WebViewer.class.getName(), web.getComponent().getClassName());
            assertEquals(server.getBaseUrl() + "/media/port-report.html", web.getStringExtra("WEB_URL"));

            // a double tap zooms in: the zoom background, then the sharp cells of the zooms zip in view
            float fit = Reader.scale(view);
            Reader.doubleTap(view, 100, 100);
            assertTrue(Reader.render(view).isInZoomMode());
            assertTrue(Reader.scale(view) > 2 * fit);
            for (int i = 0; i < 5; i++) {
                Reader.frame(view);
                AppHost.run(Duration.ofMillis(300));
            }
            assertNotNull(field(display(view), "mZoomBgParts"));
            @SuppressWarnings("unchecked")
            List<PageCellsManager.PageCell> cells = (List<PageCellsManager.PageCell>) field(field(display(view), "mPageCells"), "mCells");
            assertEquals(15, cells.size());
            assertNotNull(cells.get(0).getBitmap());
            assertEquals(null, cells.get(cells.size() - 1).getBitmap());
            Reader.doubleTap(view, 100, 100);
            assertFalse(Reader.render(view).isInZoomMode());

            // a word typed in the search box is marked where the page's word index has it, without another touch
            Reader.slide(view, 0, R.id.pageView);
            assertEquals(1, page(view));
            ((SearchView) field(view, "mSearchView")).getTextView().setText("waterfront");
            AppHost.run(Duration.ofMillis(300));
            BaseRenderView render = Reader.render(view);
            shadowOf(render).clearWasInvalidated();
            Reader.frame(view);
            assertTrue(AppHost.runUntil(() -> shadowOf(render).wasInvalidated(), Duration.ofSeconds(3)));
            List<RectF> marks = ((PageIndex) field(display(view), "mPageIndex")).filter(display(view).mPage, "waterfront");
            assertEquals(2, marks.size());
            Article lead = item.getLayout().getPage(1).getArticles().get(0);
            assertTrue(lead.getTitle().getText().contains("waterfront"));
            assertTrue(RectF.intersects(marks.get(0), lead.getTitle().getRects().get(0).getRectF(1)));

            // the navigation panel's calendar opens the issue of another day
            view.findViewById(R.id.pageViewToolbar).findViewById(R.id.titleParent).performClick();
            AppHost.run(Duration.ofMillis(500));
            view.findViewById(R.id.calendarView).findViewById(R.id.inlineLayout).performClick();
            AppHost.run(Duration.ofMillis(300));
            PopupWindow calendar = shadowOf(GApp.sInstance).getLatestPopupWindow();
            assertTrue(calendar.isShowing());
            Library.forgetStartedActivities();
            Reader.day(calendar.getContentView(), Date.from(before.date.atStartOfDay(ZoneId.systemDefault()).toInstant())).performClick();
            AppHost.run(Duration.ofSeconds(1));
            Intent other = shadowOf(view).getNextStartedActivity();
            assertEquals(NewspaperView.class.getName(), other.getComponent().getClassName());
            assertEquals(before.id, other.getStringExtra("issue_id"));

            // the library opens an issue at a page, as a link to another issue's article does
            NewspaperInfo atPage = NewspaperInfo.fromMyLibraryItem(item);
            atPage.pageNumber = 3;
            ((MyLibraryController) field(library, "mMyLibraryController")).openNewspaper(atPage, true);
            AppHost.run(Duration.ofMillis(300));
            Activity third = AppHost.start(shadowOf(library).getNextStartedActivity()).get();
            assertTrue(AppHost.runUntil(() -> {
                try {
                    return page(third) == 3;
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }, Duration.ofSeconds(10)));
            assertTrue(Library.awaitDownloads());

            // an encrypted page layer decrypts whole, however the zip hands out its bytes
            byte[] plain = "a page layer, read a byte, skipped and read in pieces".getBytes(StandardCharsets.US_ASCII);
            byte[] key = "key".getBytes(StandardCharsets.US_ASCII);
            byte[] sealed = new byte[plain.length];
            new RC4(key).encrypt(plain, 0, sealed, 0, plain.length);
            InputStream layer = new BufferedRC4InputStream(new ByteArrayInputStream(sealed) {
                @Override
                public synchronized int read(byte[] b, int off, int len) {
                    return super.read(b, off, Math.min(len, 5));
                }

                @Override
                public synchronized int available() {
                    return 0;
                }
            }, 8, key);
            assertEquals('a', layer.read());
            assertEquals(1, layer.skip(1));
            assertEquals("page layer, read a byte, skipped and read in pieces", FileUtil.readStream(layer).toString());

            // an index zip whose entry can't be read is an error, and leaves no part of the entry
            File zip = new File(GApp.sInstance.getCacheDir(), "broken.zip");
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
                out.putNextEntry(new ZipEntry("index"));
                out.write(plain);
            }
            byte[] bytes = Files.readAllBytes(zip.toPath());
            bytes[30 + "index".length() + (bytes[28] & 0xFF)] = (byte) 0xFF; // a deflate block of no known type
            Files.write(zip.toPath(), bytes);
            File unzipped = new File(GApp.sInstance.getCacheDir(), "unzipped");
            assertThrows(IOException.class, () -> FileUtil.unzip(zip, unzipped, false));
            assertFalse(new File(unzipped, "index").exists());
        }
    }
}
