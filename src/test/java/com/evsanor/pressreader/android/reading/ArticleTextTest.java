/*
 * Checks on a phone-sized screen that an article picked from the signed-in reader's flow opens as
 * text, and that the flow's font control, the picture and the copy dialog act on it. The test
 * records a paragraph's text size, changes the font from the flow's menu, and reopens the article
 * through open to compare sizes. It then opens the gallery and the copy dialog from the reopened
 * view. open waits for the article view to become the flow's top view, so each step begins with
 * that view in front.
 */
package com.evsanor.pressreader.android.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.text.Selection;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.reading.nativeflow.ArticleDetailsView;
import com.evsanor.pressreader.android.reading.nativeflow.NativeSmartFlow;
import com.evsanor.pressreader.android.reading.simple.ArticleGallery;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/** An article of the flow opens as text; the font grows, a picture opens in the gallery and the text is offered for copying. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ArticleTextTest {
    @Test
    public void readsAnArticleAsText() throws Exception {
        try (StubServer server = AppHost.boot()) {
            Reader.startSignedIn("reader@example.com", "reader123");
            Activity feed = AppHost.start(GApp.sInstance.getPageController().getProfileIntent()).get();
            NativeSmartFlow flow = Reader.flow(feed);

            ArticleDetailsView article = open(flow, "Lifeboat crew rescues three sailors");
            List<String> texts = Reader.texts(article);
            // The list of texts is the failure message, so a missing subtitle shows what was found
            // instead.
            assertTrue(texts.toString(), texts.contains("Volunteers out for six hours in heavy seas"));
            assertTrue(texts.contains("By Ellis Ward"));
            TextView paragraph = Reader.awaitText(article, "The sailors were cold but unhurt.");
            float size = paragraph.getTextSize();

            // the flow's menu: the font row makes the text bigger
            flow.onBackPressed();
            Reader.await(() -> Reader.top(flow) != article, "back to the flow");
            Reader.top(flow).findViewById(R.id.more).performClick();
            ListView menu = Reader.popupList();
            // The font row is taken to be the menu adapter's last item, and it is built directly
            // from the adapter rather than found on screen.
            View fontRow = menu.getAdapter().getView(menu.getAdapter().getCount() - 1, null, menu);
            fontRow.findViewById(R.id.am_font_increase).performClick();
            shadowOf(GApp.sInstance).getLatestPopupWindow().dismiss();
            ArticleDetailsView again = open(flow, "Lifeboat crew rescues three sailors");
            // The size is read from a fresh article view, so a larger size shows that the font
            // change reached articles opened after it.
            assertTrue(Reader.awaitText(again, "The sailors were cold but unhurt.").getTextSize() > size);

            // the picture opens in the gallery
            again.findViewById(R.id.image).performClick();
            Dialog gallery = Reader.awaitDialog("gallery");
            assertTrue(gallery.findViewById(android.R.id.content) != null);
            assertEquals(ArticleGallery.class, ((android.view.ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0).getClass());
            gallery.dismiss();

            // More > Copy shows the whole article as selectable text
            again.findViewById(R.id.tools_more).performClick();
            Reader.tapPopupItem(feed.getString(R.string.menu_copy));
            Dialog copyDialog = Reader.awaitDialog("copy dialog");
            TextView content = Reader.awaitText(copyDialog.getWindow().getDecorView(), "Lifeboat crew rescues three sailors");
            assertTrue(content.getText().toString().contains("The station is holding an open day next month"));
            // Select all must cover the text from 0 to its full length, which the next two checks
            // read from the text's selection spans.
            copyDialog.findViewById(R.id.select_all).performClick();
            assertEquals(0, Selection.getSelectionStart(content.getText()));
            assertEquals(content.getText().length(), Selection.getSelectionEnd(content.getText()));
        }
    }

    /** Taps the flow's row of the article and waits for its text view. */
    private static ArticleDetailsView open(NativeSmartFlow flow, String title) {
        // The flow runs for a second first; then the title's text view is awaited in the flow's
        // top view and tapped as a row.
        AppHost.run(Duration.ofSeconds(1));
        Reader.tapRow(Reader.awaitText(Reader.top(flow), title));
        // The wait ends when an ArticleDetailsView is the flow's top view, and that view is
        // returned.
        return Reader.await(flow, ArticleDetailsView.class, v -> Reader.top(flow) == v, title);
    }
}
