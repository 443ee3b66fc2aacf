/*
 * Drives one signed-in reader through the comments of a single article served by the stub server.
 * The reader opens the article from morgan's profile feed, checks the two seeded comments and the
 * count, and votes for a reply. It then posts a comment with a photo returned through a faked
 * picker result, replies to a comment, and edits and deletes its own comment. Finally it reopens
 * the article to see what the server kept. The steps share the feed activity, the flow and the
 * article view, and must run in this order because each step looks up texts that earlier steps
 * added.
 */
package com.evsanor.pressreader.android.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.reading.nativeflow.ArticleDetailsView;
import com.evsanor.pressreader.android.reading.nativeflow.NativeSmartFlow;
import com.evsanor.pressreader.android.reading.nativeflow.comments.AddCommentViewFlow;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/** The comments under an article: read, vote, write with a photo, reply, edit and delete. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CommentsTest {
    /**
     * Title of the row that open() taps in the flow's top view; it has to match an article in the
     * stub server's data for morgan's feed.
     */
    private static final String ARTICLE = "City council approves new waterfront park";

    @Test
    public void commentsOnAnArticle() throws Exception {
        // The try-with-resources closes the stub server when the test ends, even when an assertion
        // fails.
        try (StubServer server = AppHost.boot()) {
            // The account has to be signed in before the feed starts; without one, PreviewTest
            // shows that Write comment opens the sign-in screen instead of the editor.
            Reader.startSignedIn("reader@example.com", "reader123");
            Activity feed = AppHost.start(GApp.sInstance.getPageController().getNewsfeed(ArticleHtmlController.Mode.Profile)
                    .putExtra("profileId", "morgan")).get();
            NativeSmartFlow flow = Reader.flow(feed);
            ArticleDetailsView article = open(flow);
            Reader.awaitText(article, "About time the old ferry terminal was put to good use.");
            Reader.awaitText(article, "As long as the parking stays affordable.");
            // The comment count is formatted from the string "2", matching the two seeded comments
            // awaited just above.
            assertEquals(feed.getString(R.string.article_comments, "2"), ((TextView) article.findViewById(R.id.raw_comments_title)).getText().toString());

            // a vote for Sam's reply
            View reply = row(article, "As long as the parking stays affordable.");
            // The vote goes on the reply's own row, so only that comment's counter should change.
            Reader.tap(reply.findViewById(R.id.vote_up));
            // Expected counter text for one like; it is kept so the same text can be checked again
            // after the article is read back from the server.
            String liked = feed.getString(R.string.bump_it_counter, 1);
            Reader.await(() -> liked.equals(((TextView) row(article, "As long as the parking stays affordable.").findViewById(R.id.vote_up_count)).getText().toString()), "a like");

            // a new comment with a photo
            article.findViewById(R.id.write_comment).performClick();
            // The editor counts as open only once it is the flow's top view, not merely somewhere
            // in the flow.
            AddCommentViewFlow editor = Reader.await(flow, AddCommentViewFlow.class, v -> Reader.top(flow) == v, "comment editor");
            editor.findViewById(R.id.comment_add_photo).performClick();
            // A one-element array lets the lambda below store the intent it finds, since a lambda
            // can only capture effectively final locals.
            org.robolectric.shadows.ShadowActivity.IntentForResult[] started = new org.robolectric.shadows.ShadowActivity.IntentForResult[1];
            // getNextStartedActivityForResult removes the entry it returns, so the result is saved
            // in the same check that tests it for null.
            Reader.await(() -> (started[0] = shadowOf(feed).getNextStartedActivityForResult()) != null, "photo picker");
            Intent pick = started[0].intent;
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            // the gallery app's picture (Robolectric has no gallery app: its stream is registered)
            Uri photo = Uri.parse("content://com.example.gallery/images/1");
            // The stream is registered before the result is delivered, so it is already in place
            // when the app opens the Uri it receives.
            shadowOf(feed.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(png()));
            // Delivers RESULT_OK with the photo Uri to the activity that started the pick intent,
            // as a gallery app would.
            shadowOf(feed).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
            // The upload counts as done when the attachment list is shown and the progress view is
            // not; posting earlier could send the comment without its photo.
            Reader.await(() -> editor.findViewById(R.id.attachment_list).getVisibility() == View.VISIBLE
                    && editor.findViewById(R.id.upload_progress).getVisibility() != View.VISIBLE, "photo uploaded");
            post(editor, "Families will love the playground.");
            Reader.await(() -> Reader.top(flow) == article, "editor closed");
            View mine = row(article, "Families will love the playground.");
            // The row is looked up again on each check, and the photo counts as shown once
            // comment_images has at least one child.
            Reader.await(() -> ((android.view.ViewGroup) row(article, "Families will love the playground.").findViewById(R.id.comment_images)).getChildCount() > 0, "the photo");
            // Only the reader's own comment is expected to offer Edit; the step below relies on
            // this button.
            assertEquals(View.VISIBLE, mine.findViewById(R.id.edit).getVisibility());

            // a reply to Morgan
            Reader.tap(row(article, "About time the old ferry terminal").findViewById(R.id.reply));
            // Tapping Reply on morgan's comment opens a second editor, which is posted as soon as
            // it is the top view.
            post(Reader.await(flow, AddCommentViewFlow.class, v -> Reader.top(flow) == v, "reply editor"), "The ferry terminal was an eyesore.");
            Reader.await(() -> Reader.top(flow) == article, "editor closed");
            // The posted reply is shown with the parent author's name, "@morgan".
            Reader.awaitText(article, "@morgan");

            // the own comment edited, then deleted
            Reader.tap(row(article, "Families will love the playground.").findViewById(R.id.edit));
            AddCommentViewFlow edit = Reader.await(flow, AddCommentViewFlow.class, v -> Reader.top(flow) == v, "edit");
            // The edit editor starts filled with the comment's current text.
            assertEquals("Families will love the playground.", ((EditText) edit.findViewById(R.id.comment_text)).getText().toString());
            post(edit, "Families and dogs will love the park.");
            Reader.await(() -> Reader.top(flow) == article, "editor closed");
            Reader.awaitText(article, "Families and dogs will love the park.");
            Reader.tap(row(article, "Families and dogs will love the park.").findViewById(R.id.delete));
            // Deleting asks for confirmation first; the positive button confirms it.
            AlertDialog confirm = (AlertDialog) Reader.awaitDialog("confirmation");
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Reader.await(() -> Reader.texts(article).stream().noneMatch(t -> t.contains("dogs")), "comment deleted");
            // The count goes from 2 to 4 with the new comment and the reply, then back to 3 once
            // the edited comment is deleted.
            assertEquals(feed.getString(R.string.article_comments, "3"), ((TextView) article.findViewById(R.id.raw_comments_title)).getText().toString());

            // read again from the server: the reply and the vote stay, the deleted comment is gone
            flow.onBackPressed();
            Reader.await(() -> Reader.top(flow) != article, "back to the flow");
            ArticleDetailsView again = open(flow);
            Reader.awaitText(again, "The ferry terminal was an eyesore.");
            // The like given earlier is still counted after reloading.
            assertEquals(liked, ((TextView) row(again, "As long as the parking stays affordable.").findViewById(R.id.vote_up_count)).getText().toString());
            assertFalse(Reader.texts(again).stream().anyMatch(t -> t.contains("dogs")));
        }
    }

    /**
     * Runs the host for one second so the feed can fill, taps the row showing ARTICLE, and returns
     * the ArticleDetailsView once it is the flow's top view.
     */
    private static ArticleDetailsView open(NativeSmartFlow flow) {
        AppHost.run(Duration.ofSeconds(1));
        Reader.tapRow(Reader.awaitText(Reader.top(flow), ARTICLE));
        return Reader.await(flow, ArticleDetailsView.class, v -> Reader.top(flow) == v, ARTICLE);
    }

    /** The comment row (comment_layout) that shows the text. */
    private static View row(View article, String text) {
        // The text view must sit inside a comment_layout row; the loop climbs parents and stops
        // only at that id.
        View v = Reader.awaitText(article, text);
        while (v.getId() != R.id.comment_layout) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** Types the text in the editor and taps Post. */
    private static void post(AddCommentViewFlow editor, String text) {
        ((EditText) editor.findViewById(R.id.comment_text)).setText(text);
        View post = editor.findViewById(R.id.add_comment);
        // Post is clicked only once it is enabled after the text is set; clicking earlier would do
        // nothing.
        Reader.await(post::isEnabled, "post enabled");
        post.performClick();
    }

    /**
     * Builds a 64x48 image in one solid colour and encodes it as PNG; these bytes are what the app
     * reads for the picked photo Uri.
     */
    private static byte[] png() {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
