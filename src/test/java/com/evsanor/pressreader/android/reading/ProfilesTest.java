/*
 * Drives a signed-in reader through the profile screen of the news feed, end to end. The server
 * from AppHost.boot lives for the try block, Reader signs in, and the activity of the profile
 * intent supplies the NativeSmartFlow whose last child is taken as the screen in front. Each step
 * pushes a view onto that flow (a collection, another member's page) or opens a dialog, then waits
 * with Reader's 30-second polls rather than asserting at once. Order matters: the collection is
 * closed with onBackPressed before the own page's counter is tapped, and Morgan's page must be in
 * front before Sam's can be reached.
 */
package com.evsanor.pressreader.android.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.reading.nativeflow.FlowObjectsView;
import com.evsanor.pressreader.android.reading.nativeflow.NativeSmartFlow;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;

import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** The member's own page in the news feed, a collection of it, the members followed, and following another member. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProfilesTest {
    @Test
    public void showsProfilesCollectionsAndFollows() throws Exception {
        try (StubServer server = AppHost.boot()) {
            // Clears the activities recorded during launch and sign-in, so what starts next is
            // this test's.
            Reader.startSignedIn("reader@example.com", "reader123");
            Activity feed = AppHost.start(GApp.sInstance.getPageController().getProfileIntent()).get();
            NativeSmartFlow flow = Reader.flow(feed);

            // the own page: who, where, the counters, no follow button; the feed of commented articles
            View me = Reader.top(flow);
            // Waiting for a headline first ensures the feed has loaded before the header texts are
            // read once below.
            Reader.awaitText(me, "Lifeboat crew rescues three sailors");
            List<String> texts = Reader.texts(me);
            // Passing the list as the message shows every text found if the name is missing.
            assertTrue(texts.toString(), texts.contains("robin"));
            assertTrue(texts.contains(feed.getString(R.string.channel_full_title, "Editor", "Examiner Press")));
            assertTrue(texts.contains("Toronto, Ontario"));
            assertEquals("1", ((TextView) me.findViewById(R.id.counter_following)).getText().toString());
            assertEquals("1", ((TextView) me.findViewById(R.id.counter_followers)).getText().toString());
            // isShown is false also when an ancestor is hidden.
            assertTrue(!me.findViewById(R.id.btn_follow).isShown());
            View splash = feed.findViewById(R.id.progress_bar);
            // A layout without the progress bar passes too.
            assertTrue("no loading splash stays over the page", splash == null || !splash.isShown());

            // a collection opens as a flow of its articles
            Reader.tap(Reader.awaitText(me, "Weekend reading"));
            // The cast assumes the pushed view is a FlowObjectsView, and Bookmarks mode tells the
            // collection apart from other flows.
            Reader.await(() -> Reader.top(flow) != me && ((FlowObjectsView) Reader.top(flow)).getMode() == ArticleHtmlController.Mode.Bookmarks, "collection");
            View collection = Reader.top(flow);
            Reader.awaitText(collection, "Harbour Hawks win in overtime");
            // read to its end, the collection is translated from the flow's menu
            Reader.awaitText(collection, feed.getString(R.string.end_of_stream));
            collection.findViewById(R.id.more).performClick();
            Reader.tapPopupItem(feed.getString(R.string.translate));
            // The language is matched by its display name in the default locale, the same string
            // the language dialog lists.
            Reader.chooseLanguage(new Locale("fr").getDisplayLanguage());
            Reader.awaitText(collection, "[fr] Harbour Hawks win in overtime");
            flow.onBackPressed();
            // Identity with me shows that the page view was kept under the collection and was not
            // rebuilt.
            Reader.await(() -> Reader.top(flow) == me, "back to the page");

            // following: Morgan, whose page lists the members Morgan follows; Sam is followed from there
            Reader.tap(me.findViewById(R.id.counter_following));
            Dialog following = Reader.awaitDialog("following");
            Reader.awaitText(following.getWindow().getDecorView(), "1 " + feed.getString(R.string.following));
            Reader.tap(Reader.awaitText(following.getWindow().getDecorView(), "morgan"));
            // The location text tells Morgan's page apart, and the predicate also requires it to
            // be the flow's top.
            View morgan = Reader.await(flow, FlowObjectsView.class, v -> Reader.top(flow) == v && Reader.texts(v).contains("Hamilton, Ontario"), "Morgan's page");
            assertEquals(feed.getString(R.string.unfollow), ((TextView) morgan.findViewById(R.id.btn_follow)).getText().toString());
            Reader.tap(morgan.findViewById(R.id.counter_following));
            // Comparing with following waits for a new dialog; otherwise the first dialog would
            // still count as the latest.
            Reader.await(() -> ShadowDialog.getLatestDialog() != following, "Morgan follows");
            Dialog morganFollows = ShadowDialog.getLatestDialog();
            Reader.tap(Reader.awaitText(morganFollows.getWindow().getDecorView(), "sam"));
            View sam = Reader.await(flow, FlowObjectsView.class, v -> Reader.top(flow) == v && Reader.texts(v).contains("London, England"), "Sam's page");
            TextView followers = sam.findViewById(R.id.counter_followers);
            assertEquals("1", followers.getText().toString());
            TextView follow = sam.findViewById(R.id.btn_follow);
            assertEquals(feed.getString(R.string.follow), follow.getText().toString());
            follow.performClick();
            // The counter goes from 1 to 2 only once the follow is answered, so it is awaited
            // rather than asserted.
            Reader.await(() -> "2".equals(followers.getText().toString()), "following Sam");
            assertEquals(feed.getString(R.string.unfollow), follow.getText().toString());
        }
    }
}
