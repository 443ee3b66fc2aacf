/*
 * Defines the SQLite FTS4 schema for article full-text search, word suggestions and search
 * history, plus the parameter and result types used by search callers. Read methods return one row
 * per call as a map keyed by column name; callers loop until the row is null or empty and then
 * call the matching close method (closeItems, closeHistoryItems or closeIndexItems).
 * fillSearchInfo indexes every issue in the library on the app thread pool. It walks each issue's
 * pages, passes the articles to insert, and skips any article whose id was already collected from
 * an earlier article's linked list.
 */
package com.evsanor.pressreader.android.search;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.IssueLayout;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchDbAdapter {
    /**
     * Name of the fts4aux table over the suggestions table; it lists each indexed term with its
     * counts.
     */
    public static final String INDEX_NAME = "full_text_search_index";

    /**
     * Column names of the search and history tables, also used as keys in the row maps that
     * getItem and getHistoryItem return.
     */
    public static final class Columns {
        public static final String ISSUE_ID = "issue_id";
        public static final String ISSUE_TITLE = "issue_title";
        public static final String PUBLISH_DATE = "issue_publish_date";
        public static final String LANGUAGE_CODE = "language_code";
        public static final String ARTICLE_ID = "article_id";
        public static final String ARTICLE_TITLE = "article_title";
        public static final String ARTICLE_SUBTITLE = "article_subtitle";
        public static final String ARTICLE_ANNOTATION = "article_annotation";
        public static final String ARTICLE_TEXT = "article_text";
        public static final String HISTORY_TEXT = "history_text";
        public static final String HISTORY_TIME = "history_time";
    }

    /**
     * These names match the columns SQLite's fts4aux exposes: term, col, documents and
     * occurrences.
     */
    public static final class IndexColumns {
        public static final String TERM = "term";
        public static final String COL = "col";
        public static final String OCCURRENCES = "occurrences";
        public static final String DOCUMENTS = "documents";
    }

    protected final String TABLE_NAME = "full_text_search";
    protected final String SUGGESTIONS_TABLE_NAME = "suggestions";
    protected final String HISTORY_TABLE_NAME = "full_text_search_history";

    /**
     * The porter tokenizer stems words, so a query word also matches its inflected forms in any of
     * the article columns.
     */
    protected final String CREATE_TABLE = "CREATE VIRTUAL TABLE " + TABLE_NAME + " USING FTS4 (" +
            Columns.ISSUE_ID + " TEXT NOT NULL," +
            Columns.ISSUE_TITLE + " TEXT NOT NULL," +
            Columns.PUBLISH_DATE + " TEXT NOT NULL," +
            Columns.LANGUAGE_CODE + " TEXT," +
            Columns.ARTICLE_ID + " TEXT NOT NULL," +
            Columns.ARTICLE_TITLE + " TEXT," +
            Columns.ARTICLE_SUBTITLE + " TEXT," +
            Columns.ARTICLE_ANNOTATION + " TEXT," +
            Columns.ARTICLE_TEXT + " TEXT" +
            ", tokenize=porter);";

    /**
     * The simple tokenizer keeps whole, lowercased words, so terms read back through the aux index
     * can be shown as suggestions.
     */
    protected final String CREATE_SUGGESTIONS_TABLE = "CREATE VIRTUAL TABLE " + SUGGESTIONS_TABLE_NAME + " USING FTS4 (" +
            Columns.ARTICLE_TITLE + " TEXT," +
            Columns.ARTICLE_TEXT + " TEXT" +
            ", tokenize=simple);";

    /**
     * FTS4 ignores declared column types, so the LONG time column is stored like any other value.
     */
    protected final String CREATE_HISTORY_TABLE = "CREATE VIRTUAL TABLE " + HISTORY_TABLE_NAME + " USING FTS4 (" +
            Columns.HISTORY_TEXT + " TEXT, " +
            Columns.HISTORY_TIME + " LONG);";

    protected final String CREATE_INDEX = "CREATE VIRTUAL TABLE " + INDEX_NAME + " USING FTS4AUX (" + SUGGESTIONS_TABLE_NAME + ");";

    protected final String TAG = SearchDbAdapter.class.getSimpleName();

    /**
     * One displayable entry: an id (a newspaper cid for issue results, empty for text), a title,
     * an article count and an optional date.
     */
    public static class SearchResult {
        private String mId;
        private String mTitle;
        private int mCount;
        private Date mDate;

        public SearchResult(String title) {
            this("", title, null);
        }

        public SearchResult(String id, String title, Date date) {
            setId(id);
            setTitle(title);
            setDate(date);
        }

        public String getId() {
            return mId;
        }

        public void setId(String id) {
            // Null becomes an empty string, so equals never has to compare a null id or title.
            this.mId = id == null ? "" : id;
        }

        public String getTitle() {
            return mTitle;
        }

        public void setTitle(String title) {
            this.mTitle = title == null ? "" : title;
        }

        /**
         * Compares only id and title; count and date are ignored, which lets insertSuggestion find
         * an existing text whatever its count.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null || !(obj instanceof SearchResult))
                return false;

            SearchResult searchResult = (SearchResult) obj;

            return searchResult.mId.equals(mId) && searchResult.mTitle.equals(mTitle);
        }

        public void setDate(Date date) {
            this.mDate = date;
        }

        public Date getDate() {
            return mDate;
        }

        public void setCount(int count) {
            this.mCount = count;
        }

        public int getCount() {
            return mCount;
        }
    }

    /**
     * A JSON bag of search options whose "query" key holds the text; the optional article is kept
     * beside the JSON, not inside it.
     */
    public static final class SearchParams {
        private final JSONObject mData = new JSONObject();
        private Article mArticle;

        public SearchParams() {
        }

        public SearchParams(String keyword) {
            try {
                mData.put("query", keyword);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Copies every key of the given object and overwrites keys already present; it returns
         * this so calls can be chained.
         */
        public SearchParams extend(JSONObject object) {
            try {
                Iterator<String> keyIt = object.keys();
                while (keyIt.hasNext()) {
                    String key = keyIt.next();
                    mData.put(key, object.get(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return this;
        }

        @Override
        public String toString() {
            // Serializes only the JSON options, for example {"query":"rain"}; the article is not
            // included.
            return mData.toString();
        }

        public void setArticle(Article article) {
            this.mArticle = article;
        }

        public String getText() {
            // Returns an empty string when no query has been set.
            return mData.optString("query");
        }

        public Article getArticle() {
            return mArticle;
        }

        public void setText(String text) {
            try {
                mData.put("query", text);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public String getDataParameter(String name) {
            return mData.optString(name);
        }

        public String getDataParameter(String name, String def) {
            return mData.optString(name, def);
        }

        /**
         * Builds params with a profile type and id and no query key; it returns null if building
         * the JSON throws. A null userId becomes the text "null" through String.valueOf.
         */
        public static SearchParams createForUserProfile(String userId) {
            SearchParams res;

            try {
                res = new SearchParams().extend(new JSONObject()
                        .put("type", "profile")
                        .put("profileId", String.valueOf(userId)));
            } catch (JSONException e) {
                e.printStackTrace();
                res = null;
            }
            return res;
        }
    }

    public void openDb() {
    }

    public void closeDb() {
    }

    protected String lastKeyword = "";

    protected String lastHistoryKeyword = "";

    protected String lastIndexKeyword = "";

    public long insert(Article article) {
        return 0;
    }

    public long insertHistory(String keyword) {
        return 0;
    }

    public HashMap<String, String> getItem(SearchParams searchParams) {
        return new HashMap<String, String>();
    }

    public int getArticlesCount(SearchParams searchParams) {
        return 0;
    }

    public HashMap<String, String> getHistoryItem(SearchParams searchParams) {
        return new HashMap<String, String>();
    }

    public HashMap<String, String> getSuggestion(SearchParams searchParams) {
        return new HashMap<String, String>();
    }

    public List<String> getLanguages() {
        return new ArrayList<String>();
    }

    public void closeItems() {
    }

    public void closeHistoryItems() {
    }

    public void closeIndexItems() {
    }

    public void clearHistory() {
    }

    public void delete(MyLibraryItem issue) {
    }

    public void clear() {
    }

    /**
     * Indexing runs on the thread pool, so this returns at once. Any Throwable, errors included,
     * is only printed, so a failed run leaves no trace beyond the log.
     */
    public void fillSearchInfo() {
        GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("SearchDbAdapter fillSearchInfo") {
            @Override
            public void run() {
                try {
                    fillSearchInfoInternal();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void fillSearchInfoInternal() {

        List<MyLibraryItem> myLibraryItems = GApp.sInstance.getMyLibraryCatalog().getItems();

        for (MyLibraryItem myLibraryItem : myLibraryItems) {
            // load may return null; the getPages call then throws, the catch below reports it, and
            // indexing moves on to the next issue.
            IssueLayout layout = IssueLayout.load(myLibraryItem);
            try {
                // Recreated for each issue, so duplicate checks apply only within one issue.
                List<String> articleIds = new ArrayList<String>();
                List<Page> pages = layout.getPages();
                int pageCount = pages.size();
                for (int i = 0; i < pageCount; ++i) {
                    Page page = layout.getPage(i);
                    if (page == null || page.getArticles() == null)
                        continue;

                    int articleCount = page.getArticles().size();
                    for (int j = 0; j < articleCount; ++j) {
                        Article a = page.getArticles().get(j);
                        if (a == null || articleIds.contains(a.getLongArticleId()))
                            continue;

                        // Collects the long ids of the linked-article list built for this article;
                        // any later page article with one of these ids is skipped and not
                        // inserted.
                        for (Article l : a.buildLinkedArticlesList(true)) {
                            String lLongId = l.getLongArticleId();
                            if (!articleIds.contains(lLongId))
                                articleIds.add(lLongId);
                        }
                        String longId = a.getLongArticleId();
                        insert(a);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void create() {
    }

}
