/*
 * Walks translation through three screens of the signed-in app: a single article in the news feed,
 * the feed's whole flow, then article search results in the library. Each translation goes from a
 * menu button to the popup item picked by Reader.tapPopupItem, then to the language dialog handled
 * by Reader.chooseLanguage. Success shows as text gaining a language-code prefix such as "[fr] ".
 * The article must be shown in the original again and closed with onBackPressed before the flow's
 * own menu is used, because Reader.top(flow) has to be the flow screen again.
 */
package com.evsanor.pressreader.android.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.reading.nativeflow.ArticleDetailsView;
import com.evsanor.pressreader.android.reading.nativeflow.NativeSmartFlow;
import com.evsanor.pressreader.android.search.SearchView;

import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/**
 * An article, then the whole flow, is translated through the online services and shown in the original again;
 * article search results are translated too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TranslateTest {
    @Test
    public void translatesAnArticleTheFlowAndSearchResults() throws Exception {
        try (StubServer server = AppHost.boot()) {
            Reader.startSignedIn("reader@example.com", "reader123");
            Activity feed = AppHost.start(GApp.sInstance.getPageController().getProfileIntent()).get();
            NativeSmartFlow flow = Reader.flow(feed);
            // The display name in the default locale, matching what the language list shows.
            String french = new Locale("fr").getDisplayLanguage();

            // the article's menu: Translate > French
            AppHost.run(Duration.ofSeconds(1));
            // tapRow climbs to the RecyclerView row holding the headline, and the one-second run
            // before it lets the list settle.
            Reader.tapRow(Reader.awaitText(flow, "Lifeboat crew rescues three sailors"));
            ArticleDetailsView article = Reader.await(flow, ArticleDetailsView.class, v -> Reader.top(flow) == v, "article");
            ((Toolbar) article.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_more, 0);
            Reader.tapPopupItem(feed.getString(R.string.translate));
            Reader.chooseLanguage(french);
            // Both the headline and the body are checked, so a partly translated article fails.
            Reader.awaitText(article, "[fr] Lifeboat crew rescues three sailors");
            Reader.awaitText(article, "[fr] The sailors were cold but unhurt.");
            View disclaimer = article.findViewById(R.id.translation_disclaimer);
            // The disclaimer shows while the article is translated, and its show_original button
            // restores the text.
            assertEquals(View.VISIBLE, disclaimer.getVisibility());

            disclaimer.findViewById(R.id.show_original).performClick();
            Reader.awaitText(article, "The sailors were cold but unhurt.");
            // Checked over all shown texts, so no translated line may be left behind.
            assertTrue(Reader.texts(article).stream().noneMatch(t -> t.startsWith("[fr]")));
            flow.onBackPressed();
            // Waits until the article is no longer on top, which means the flow screen is in front
            // again.
            Reader.await(() -> Reader.top(flow) != article, "back to the flow");

            // the flow's menu: Translate > French, the reader's own languages (en, fr) offer it
            Reader.top(flow).findViewById(R.id.more).performClick();
            Reader.tapPopupItem(feed.getString(R.string.translate));
            Reader.chooseLanguage(french);
            Reader.awaitText(flow, "[fr] Lifeboat crew rescues three sailors");
            assertEquals(View.VISIBLE, Reader.top(flow).findViewById(R.id.translation_disclaimer).getVisibility());

            // the library's article search results: translated, the same articles (the search starts over at its first page)
            Activity library = AppHost.start(GApp.sInstance.getPageController().getMyLibrary()).get();
            ((SearchView) library.findViewById(R.id.search)).setQuery("harbour", true);
            // Search results sit in a NativeSmartFlow under another id, so Reader's top and text
            // helpers work on them too.
            NativeSmartFlow results = library.findViewById(R.id.articleViewHTMLRoot);
            Reader.awaitText(results, "Harbour Hawks win in overtime");
            Reader.top(results).findViewById(R.id.more).performClick();
            Reader.tapPopupItem(library.getString(R.string.translate));
            // Choosing German shows that this list offers a language beyond the reader's own en
            // and fr.
            Reader.chooseLanguage(new Locale("de").getDisplayLanguage());
            Reader.awaitText(results, "[de] Harbour Hawks win in overtime");
        }
    }
}
