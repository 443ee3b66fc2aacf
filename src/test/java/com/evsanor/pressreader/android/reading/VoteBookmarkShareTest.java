/*
 * Exercises the article tools of a signed-in reader: an up-vote, bookmarking into collections
 * through BookmarkCollectionsDialog, and sharing through the system chooser. open pushes the
 * article view onto the feed's flow, and every later step works on that same view. The bookmark
 * dialog opens twice: the second dialog is told apart from the first by identity, and its check
 * boxes, found by name, prove the choices were kept. The share is read from the application's
 * recorded started activities, which are cleared just before so that only the chooser can appear.
 */
package com.evsanor.pressreader.android.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.reading.nativeflow.ArticleDetailsView;
import com.evsanor.pressreader.android.reading.nativeflow.NativeSmartFlow;
import com.evsanor.pressreader.android.reading.nativeflow.dialog.BookmarkCollectionsDialog;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** An article is voted for, bookmarked into collections (one of them new) and shared as a link. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VoteBookmarkShareTest {
    /**
     * The headline used both to find the article's row and as the expected share subject.
     */
    private static final String ARTICLE = "Lifeboat crew rescues three sailors";

    @Test
    public void votesBookmarksAndShares() throws Exception {
        try (StubServer server = AppHost.boot()) {
            Reader.startSignedIn("reader@example.com", "reader123");
            Activity feed = AppHost.start(GApp.sInstance.getPageController().getProfileIntent()).get();
            NativeSmartFlow flow = Reader.flow(feed);
            ArticleDetailsView article = open(flow);

            // vote
            article.findViewById(R.id.vote_up).performClick();
            // bump_it_counter formatted with 1 is the count text expected under the vote area
            // after one vote.
            Reader.awaitText(article.findViewById(R.id.vote_root_view), feed.getString(R.string.bump_it_counter, 1));

            // bookmark into an existing collection and a new one
            article.findViewById(R.id.tools_bookmark).performClick();
            // The instanceof check keeps any other dialog from ending the wait.
            Reader.await(() -> ShadowDialog.getLatestDialog() instanceof BookmarkCollectionsDialog, "bookmark dialog");
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Waiting for a known collection name ensures the list has loaded before label
            // searches its rows.
            Reader.awaitText(dialog.getWindow().getDecorView(), "Weekend reading");
            label(dialog, "Weekend reading").performClick();
            // Runs the app for a second so the work started by the click completes before the next
            // tap.
            AppHost.run(Duration.ofSeconds(1));
            Reader.tap(Reader.awaitText(dialog.getWindow().getDecorView(), feed.getString(R.string.create_new_collection)));
            ((TextInputLayout) dialog.findViewById(R.id.create_label).findViewById(R.id.label_name)).getEditText().setText("Sailing");
            // The name typed into label_name is sent by create_label_button, and the new
            // collection then appears in the list.
            dialog.findViewById(R.id.create_label_button).performClick();
            Reader.awaitText(dialog.getWindow().getDecorView(), "Sailing");
            label(dialog, "Sailing").performClick();
            AppHost.run(Duration.ofSeconds(1));
            dialog.findViewById(R.id.dialog_done).performClick();

            // the article's bookmark is in both collections when the dialog opens again
            article.findViewById(R.id.tools_bookmark).performClick();
            // Requiring a different instance keeps the wait from succeeding on the dialog that was
            // just closed.
            Reader.await(() -> ShadowDialog.getLatestDialog() != dialog
                    && ShadowDialog.getLatestDialog() instanceof BookmarkCollectionsDialog, "bookmark dialog again");
            Dialog again = ShadowDialog.getLatestDialog();
            Reader.awaitText(again.getWindow().getDecorView(), "Sailing");
            assertTrue(label(again, "Weekend reading").isChecked());
            assertTrue(label(again, "Sailing").isChecked());
            // "For later" was never clicked, so it must stay unchecked.
            assertTrue(!label(again, "For later").isChecked());
            again.findViewById(R.id.dialog_done).performClick();

            // share: the system chooser with the article's link
            shadowOf(GApp.sInstance).clearNextStartedActivities();
            article.findViewById(R.id.tools_share).performClick();
            // The one-element array lets the lambda store the intent it found, because locals
            // captured by a lambda must be effectively final.
            Intent[] chooser = new Intent[1];
            Reader.await(() -> (chooser[0] = shadowOf(GApp.sInstance).getNextStartedActivity()) != null, "share chooser");
            assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
            // The chooser wraps the actual send intent in EXTRA_INTENT.
            Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            // The link must begin with the server's base URL and /bookmark/, and the message shows
            // the whole text on failure.
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).startsWith(server.getBaseUrl() + "/bookmark/"));
            assertEquals(ARTICLE, send.getStringExtra(Intent.EXTRA_SUBJECT));
        }
    }

    private static ArticleDetailsView open(NativeSmartFlow flow) {
        AppHost.run(Duration.ofSeconds(1));
        Reader.tapRow(Reader.awaitText(Reader.top(flow), ARTICLE));
        return Reader.await(flow, ArticleDetailsView.class, v -> Reader.top(flow) == v, ARTICLE);
    }

    /** The check box of the collection in the bookmark dialog. */
    private static CheckBox label(Dialog dialog, String name) {
        View row = Reader.awaitText(dialog.findViewById(R.id.bookmarks), name);
        // Climbing to the RecyclerView's direct child gives the whole row, whose selection check
        // box belongs to this name.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        return row.findViewById(R.id.selection);
    }
}
