/*
 * Goes through the library's management features on a signed-in account that holds four ordered
 * issues of two titles. The title filter pushes a second list onto the view flipper, and back pops
 * it again. A long press starts edit mode, where one issue is locked and the free title's issue is
 * deleted with its files. An auto-cleanup setting of three then trims the unlocked issues of title
 * 1001 on the next sync. Private fields of the activity and of the list view are read through
 * Reader.field, and the helper reads the lock straight from the database.
 */
package com.evsanor.pressreader.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.MyLibrary;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.mylibrary.trx.MyLibraryItemDbAdapter;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.localstore.LocalStoreController;
import com.evsanor.pressreader.android.mylibrary.MyLibraryController;
import com.evsanor.pressreader.android.mylibrary.MyLibraryFilterAdapter;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.State;
import stubserver.StubServer;

/** The library's title filter, edit mode with lock and delete, and auto-cleanup of back issues. */
@RunWith(RobolectricTestRunner.class)
public class ManageLibraryTest {
    /** The lock as the library's table holds it: 1 locked, 0 not, -1 no row. */
    private static int preventCleanup(String issueId) {
        // Scans every row for the issue id; the cursor is closed on every return path.
        try (Cursor c = MyLibraryItemDbAdapter.getItems()) {
            while (c.moveToNext()) {
                if (issueId.equals(c.getString(c.getColumnIndex(MyLibraryItemDbAdapter.Columns.ISSUE_ID)))) {
                    return c.getInt(c.getColumnIndex(MyLibraryItemDbAdapter.Columns.PREVENT_CLEANUP));
                }
            }
        }
        // Reaching the end of the table without a match gives -1.
        return -1;
    }

    @Test
    public void filterLockDeleteAndCleanUp() throws Exception {
        try (StubServer server = Library.bootOnWifi()) {
            AppHost.launch(Duration.ofSeconds(30));
            // signed in on the account with an unlimited plan
            Activity signIn = AppHost.start(GApp.sInstance.getPageController().getAuthorization(true)).get();
            ((EditText) signIn.findViewById(R.id.authorization_user_name)).setText("reader@example.com");
            ((EditText) signIn.findViewById(R.id.authorization_password)).setText("reader123");
            // Clicking the button starts the sign-in.
            signIn.findViewById(R.id.authorization_btn_authorize).performClick();
            // The screen finishing and the registered-user check together confirm that the sign-in
            // succeeded.
            assertTrue(AppHost.runUntil(signIn::isFinishing, Duration.ofSeconds(20)));
            assertTrue(ServiceManager.getPrimaryService().isRegisteredUser());
            AppHost.run(Duration.ofSeconds(3)); // the sign-in's own library sync

            // Three issues of title 1001 and one of the free title give the four rows and the two
            // filter entries used below.
            State.Issue oldest = Library.order(server, "1001", 3);
            State.Issue second = Library.order(server, "1001", 2);
            State.Issue third = Library.order(server, "1001", 1);
            State.Issue gazette = Library.order(server, Library.FREE_CID, 0);
            ActivityController<? extends Activity> libraryScreen = AppHost.start(GApp.sInstance.getPageController().getMyLibrary());
            Activity library = libraryScreen.get();
            assertTrue(AppHost.runUntil(() -> Library.rows(library).size() == 4, Duration.ofSeconds(20)));

            // the title filter: only that title's issues
            library.findViewById(R.id.titleCenterParent).performClick();
            AppHost.run(Duration.ofMillis(500));
            // The filter popup belongs to a controller held in a private field of the activity.
            LocalStoreController controller = (LocalStoreController) Reader.field(library, "mController");
            assertTrue(controller.getFilterPopup().isShowPopup());
            RecyclerView titles = controller.getFilterPopup().getList().getCurrentList();
            MyLibraryFilterAdapter titlesAdapter = (MyLibraryFilterAdapter) titles.getAdapter();
            // There is one entry per title: entry 0 counts the three issues of title 1001, and
            // entry 1 is the free title.
            assertEquals(2, titlesAdapter.getItemCount());
            assertEquals("Harbour Gazette", titlesAdapter.getItem(1).title);
            assertEquals(3, titlesAdapter.getItem(0).count);
            // Choosing entry 1 pushes a second list onto the flipper, holding only the free
            // title's issue.
            titles.findViewHolderForAdapterPosition(1).itemView.performClick();
            AppHost.run(Duration.ofMillis(800));
            ViewFlipper lists = ((MyLibrary) library).getViewFlipper();
            assertEquals(2, lists.getChildCount());
            assertEquals(1, Library.rows(library).size());
            assertEquals(gazette.id, Library.rows(library).get(0).getMyLibraryGroupItem().item.getIssueId());
            // Back pops the filtered list, which returns the flipper to one child and the library
            // to all four rows.
            library.onBackPressed();
            AppHost.run(Duration.ofMillis(800));
            assertEquals(1, lists.getChildCount());
            assertEquals(4, Library.rows(library).size());

            // edit mode from a long press; the oldest issue is locked
            MyLibraryController editor = (MyLibraryController) Reader.field(library, "mMyLibraryController");
            // A long press on a row starts edit mode and its action mode.
            Library.row(library, oldest.id).performLongClick();
            AppHost.run(Duration.ofMillis(300));
            assertTrue(editor.isEditMode());
            assertNotNull(editor.getActionMode());
            // The lock action sets prevent-cleanup. It is checked both on the item and in the
            // table, where it reads 1.
            editor.getActionMode().getMenu().performIdentifierAction(R.id.my_library_edit_toolbar_lock, 0);
            AppHost.run(Duration.ofMillis(500));
            assertTrue(Library.item(oldest.id).isPreventCleanup());
            assertEquals(1, preventCleanup(oldest.id));

            // the gazette joins the selection; delete removes it and keeps the locked issue
            File gazetteFiles = Library.item(gazette.id).getDataDir(false);
            assertTrue(gazetteFiles.exists());
            // In edit mode a plain click adds the row to the selection instead of opening the
            // issue.
            Library.row(library, gazette.id).performClick();
            editor.getActionMode().getMenu().performIdentifierAction(R.id.my_library_edit_toolbar_delete, 0);
            AppHost.run(Duration.ofMillis(300));
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            // Delete asks for confirmation first; nothing is removed until the positive button is
            // pressed.
            assertTrue(confirm.isShowing());
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(AppHost.runUntil(() -> Library.item(gazette.id) == null && Library.rows(library).size() == 3, Duration.ofSeconds(10)));
            // The files are removed separately from the item, so their absence is awaited on its
            // own.
            assertTrue(AppHost.runUntil(() -> !gazetteFiles.exists(), Duration.ofSeconds(10)));
            assertNotNull(Library.item(oldest.id));
            // Finishing the delete also leaves edit mode.
            assertFalse(editor.isEditMode());

            // auto-cleanup keeps three back issues of a title; the locked one is not counted
            controller.getLocalStoreToolbar().getMoreView().performClick();
            AppHost.run(Duration.ofMillis(300));
            // The settings popup is a private list window of the flipper's current view.
            ListPopupWindow settings = (ListPopupWindow) Reader.field(lists.getCurrentView(), "mActionWindow");
            assertTrue(settings.isShowing());
            ListAdapter options = settings.getListView().getAdapter();
            // The cleanup option is found by its label rather than by its position, and every
            // option view whose label matches is clicked.
            for (int i = 0; i < options.getCount(); i++) {
                View option = options.getView(i, null, settings.getListView());
                TextView text = option.findViewById(R.id.title);
                if (text != null && library.getString(R.string.pref_cleanup).contentEquals(text.getText())) {
                    option.performClick();
                }
            }
            AppHost.run(Duration.ofMillis(300));
            AlertDialog periods = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(periods.isShowing());
            // Picking position 1 of the period list sets auto-cleanup to 3, as the next assertion
            // checks.
            periods.getListView().performItemClick(null, 1, 1);
            AppHost.run(Duration.ofMillis(300));
            assertEquals(3, GApp.sInstance.getUserSettings().getAutoCleanUp());
            // Leaving out the locked issue, title 1001 then has four issues: second, third, fourth
            // and fifth. Keeping three drops one of them, and the test expects second to go.
            State.Issue fourth = Library.order(server, "1001", 0);
            State.Issue fifth = Library.order(server, "1001", 4);
            libraryScreen.pause().resume(); // back to the library: it syncs
            assertTrue(AppHost.runUntil(() -> Library.item(fifth.id) != null, Duration.ofSeconds(20)));
            // The removal is awaited separately, because it can come after the new item appears.
            assertTrue(AppHost.runUntil(() -> Library.item(second.id) == null, Duration.ofSeconds(10)));
            // The locked oldest issue survives even though it is not among the three that are
            // kept; the assertion message names the missing id.
            for (State.Issue kept : new State.Issue[] {oldest, third, fourth, fifth}) {
                assertNotNull(kept.id, Library.item(kept.id));
            }
            // The four rows are oldest, third, fourth and fifth.
            assertTrue(AppHost.runUntil(() -> Library.rows(library).size() == 4, Duration.ofSeconds(10)));
            // Every item must be ready before the server closes, so that no download outlives it.
            assertTrue(Library.awaitDownloads());
        }
    }
}
