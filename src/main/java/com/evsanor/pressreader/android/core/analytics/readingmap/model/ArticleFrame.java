package com.evsanor.pressreader.android.core.analytics.readingmap.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The articles on screen in an article list or article view. Serialized as
 * {"Articles": [{"ArticleId", "Position", "Visibility", "Scrolled", "Opened", "Language",
 * "OriginalLanguage"}, ...]}.
 */
public class ArticleFrame extends ReadingMapEntity.Frame {

    private static class Item {
        final String articleId;
        final float position;
        final float visibility;
        final float scrolled;
        final boolean opened;
        final String languageIso;
        final String originalLanguageIso;

        Item(String articleId, float position, float visibility, float scrolled, boolean opened,
             String languageIso, String originalLanguageIso) {
            this.articleId = articleId;
            this.position = position;
            this.visibility = visibility;
            this.scrolled = scrolled;
            this.opened = opened;
            this.languageIso = languageIso;
            this.originalLanguageIso = originalLanguageIso;
        }
    }

    private final List<Item> mItems = new ArrayList<Item>();

    /**
     * @param position   place of the article among those on screen, 0 for the first
     * @param visibility share of the screen height the article covers, 0 to 1
     * @param scrolled   share of the article's text read so far, 0 to 1
     * @param opened     true when the article is shown whole in the article view, false for a
     *                   preview in a list
     */
    public void addItem(String articleId, float position, float visibility, float scrolled, boolean opened,
                        String languageIso, String originalLanguageIso) {
        mItems.add(new Item(articleId, position, visibility, scrolled, opened, languageIso, originalLanguageIso));
    }

    @Override
    protected boolean isEmpty() {
        return mItems.isEmpty();
    }

    @Override
    protected JSONObject toJson() throws JSONException {
        JSONArray articles = new JSONArray();
        for (Item item : mItems) {
            JSONObject json = new JSONObject();
            json.put("ArticleId", item.articleId);
            json.put("Position", item.position);
            json.put("Visibility", item.visibility);
            json.put("Scrolled", item.scrolled);
            json.put("Opened", item.opened);
            json.put("Language", item.languageIso);
            json.put("OriginalLanguage", item.originalLanguageIso);
            articles.put(json);
        }
        JSONObject frame = new JSONObject();
        frame.put("Articles", articles);
        return frame;
    }
}
