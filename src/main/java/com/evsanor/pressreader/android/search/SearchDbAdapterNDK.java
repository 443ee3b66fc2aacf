/*
 * Implements the search adapter on a natively loaded library that runs raw SQL strings against
 * SQLite FTS4 tables for articles, word suggestions and search history. create builds the tables,
 * insert and insertHistory write rows, and the getters read them back, with every value passed
 * through escape and concatenated into the SQL. getItem, getHistoryItem and getSuggestion each
 * keep one prepared statement handle and compare the input with a stored last keyword, so repeated
 * calls with the same text return the next row of the same cursor. The matching close methods
 * finalize a handle and zero it, so the next call prepares the query again. The native methods are
 * static synchronized, so calls from every instance and thread share the class lock and run one at
 * a time.
 */
package com.evsanor.pressreader.android.search;

import android.database.sqlite.SQLiteException;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.layout.TextBlock;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SearchDbAdapterNDK extends SearchDbAdapter {

    /**
     * Becomes true only when loadLibrary succeeds; while it is false, any call to the native
     * methods below throws UnsatisfiedLinkError.
     */
    public static boolean IsSupported = false;

    // The native search library is optional; IsSupported reports whether it could be loaded
    static {
        // Throwable is caught because a failed load throws UnsatisfiedLinkError, which is an Error
        // and not an Exception.
        try {
            System.loadLibrary("search");
            IsSupported = true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    static synchronized public native void openDb(String pathToDb);
    /**
     * The callers treat a null or empty array as the end of the rows; otherwise element i holds
     * column i of the SELECT as text.
     */
    static synchronized public native String[] step(long hstmt);
    static synchronized public native void close();
    static synchronized public native void execute(String sql);
    /**
     * The handle comes back as a long, and this class uses 0 to mean that no statement is
     * prepared.
     */
    static synchronized public native long prepareStmt(String sql);
    static synchronized public native void finalize(long hstmt);

    /**
     * Each starts at 0, the Java default for a long field, so the first getter call always
     * prepares its query.
     */
    private long mItemsStmt;
    private long mHistoryItemsStmt;
    private long mSuggestionPhraseStmt;

    /**
     * clear and both openDb paths use this same path, so deleting the file and reopening it act on
     * one database.
     */
    private static String getDatabasePath() {
        return GApp.sInstance.getDatabasePath("search.db").getAbsolutePath();
    }

    // Doubles single quotes so the value can be embedded in an SQL string literal
    private static String escape(Object value) {
        // Example: O'Brien becomes O''Brien. A null value stays null, and string concatenation
        // then writes the four letters null into the SQL literal.
        return value == null ? null : value.toString().replace("'", "''");
    }

    /**
     * Opens the database at once, so the library must have loaded (IsSupported) before an instance
     * is created.
     */
    public SearchDbAdapterNDK() {
        openDb(getDatabasePath());
    }

    @Override
    public HashMap<String, String> getItem(SearchParams searchParams) {
        String keyword = searchParams.getText();
        try {
            // The order matches the first nine SELECT columns; the tenth column, rank, is used
            // only for ordering and is not copied into the map.
            String[] COLUMNS = {
                    "issue_id",
                    "issue_title",
                    "issue_publish_date",
                    "language_code",
                    "article_id",
                    "article_title",
                    "article_subtitle",
                    "article_annotation",
                    "article_text"
            };

            // The keyword goes into an FTS MATCH expression, so FTS query syntax in it, such as OR
            // or *, still takes effect; rows come back best rank first, at most 1000.
            String selection = "SELECT issue_id, issue_title, issue_publish_date, language_code, article_id, article_title, article_subtitle, article_annotation, article_text, rank(matchinfo(full_text_search, 'pcxnals'), 0.0, 0.0, 0.0, 0.0, 0.0, 2.0, 1.5, 0.0, 1.0) AS rank from full_text_search where full_text_search MATCH '" + escape(keyword) + "'"
                    + " ORDER BY rank DESC"
                    + " LIMIT 1000";

            HashMap<String, String> map = new HashMap<>();
            String[] values = null;

            // Same keyword and a live handle: step the existing cursor, so successive calls return
            // rows 1, 2, 3 and so on of one query.
            if (lastKeyword.equals(keyword) && mItemsStmt != 0) {
                values = step(mItemsStmt);
                // Null is the caller's signal that no more rows remain; the handle is left in
                // place until closeItems.
                if (values == null || values.length <= 0) {
                    return null;
                }
            } else {
                // lastKeyword is set only after prepareStmt returns, so if preparing throws, the
                // next call with the same text prepares again.
                mItemsStmt = prepareStmt(selection);
                lastKeyword = keyword;
                values = step(mItemsStmt);

                if (values == null || values.length <= 0) {
                    return null;
                }
            }

            for (int i = 0; i < COLUMNS.length; i++) {
                map.put(COLUMNS[i], values[i]);
            }

            return map;
        } catch (Exception e) {
            // Any exception is logged and reported as null, the same result as an exhausted
            // cursor.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public HashMap<String, String> getHistoryItem(SearchParams searchParams) {
        String keyword = searchParams.getText();
        try {
            HashMap<String, String> map = new HashMap<>();
            String[] values;
            if (lastHistoryKeyword.equals(keyword) && mHistoryItemsStmt != 0) {
                values = step(mHistoryItemsStmt);
                if (values == null || values.length <= 0) {
                    return null;
                }
            } else {
                String selection;
                // A non-empty keyword becomes a prefix search: "new yo" becomes MATCH 'new yo*',
                // so only the last word may be incomplete.
                if (keyword != null && keyword.length() != 0) {
                    selection = "SELECT history_text, max(history_time) AS latest_time FROM full_text_search_history where history_text MATCH '" + escape(keyword) + "*' group by history_text order by latest_time DESC";
                } else {
                    // With no keyword, all history is listed; grouping collapses repeated entries,
                    // and the newest appears first.
                    selection = "SELECT history_text, max(history_time) AS latest_time FROM full_text_search_history group by history_text order by latest_time DESC";
                }
                mHistoryItemsStmt = prepareStmt(selection);
                // Null is stored as "", but equals(null) is false, so a null keyword prepares the
                // query again on every call.
                lastHistoryKeyword = keyword == null ? "" : keyword;
                values = step(mHistoryItemsStmt);

                if (values == null || values.length <= 0) {
                    return null;
                }

            }

            // Only the text is returned; latest_time serves only for ordering.
            map.put("history_text", values[0]);
            return map;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public HashMap<String, String> getSuggestion(SearchParams searchParams) {
        String keyword = searchParams.getText();
        if (keyword == null) {
            return null;
        }
        boolean hasEndingSpace = keyword != null && keyword.length() > 0 && keyword.charAt(keyword.length() - 1) == ' ';
        // Trace: "new, york ti" becomes "new york ti", then [new, york, ti], then "new* york*
        // ti*". Java's \w without flags is ASCII only, so accented letters are stripped too; the
        // result holds only ASCII word characters, whitespace and *, which is why indexName is not
        // escaped.
        String key = keyword.replaceAll("[^\\w\\d\\s]", "").replaceAll("\\s+", " ").trim();
        String[] words = key.split("\\s");
        StringBuilder queryBuilder = new StringBuilder();
        for (int i = 0, size = words.length; i < size; i++) {
            queryBuilder.append(words[i]);
            queryBuilder.append("*");
            if (i < size - 1) {
                queryBuilder.append(" ");
            }
        }
        // Becomes snippet's token count: "new york " gives two words plus the trailing space, so
        // 3, and the snippet can reach one word beyond what was typed.
        int score = hasEndingSpace ? words.length + 1 : words.length;
        String indexName = queryBuilder.toString();
        try {
            // Empty start, end and ellipsis markers make snippet return plain text, and lower plus
            // DISTINCT merge terms that differ only in case; at most 20 rows.
            String rawQuery =
                    "SELECT DISTINCT lower(snippet(suggestions,'','','', -1, "
                            + score
                            +")) AS term, srank(matchinfo(suggestions, 'pcxnals'), 2.0, 1.0) AS rank FROM suggestions"
                            + " WHERE suggestions MATCH '" + indexName + "'"
                            + " ORDER BY rank DESC LIMIT 20;";

            // The comparison uses the built MATCH string, so inputs that differ only in
            // punctuation or spacing keep stepping the same cursor.
            if (!lastIndexKeyword.equals(indexName) || mSuggestionPhraseStmt == 0) {
                mSuggestionPhraseStmt = prepareStmt(rawQuery);
                lastIndexKeyword = indexName;
            }

            String[] values = step(mSuggestionPhraseStmt);

            return createResult(values, indexName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void create() {
        // Deleting the file first means the tables are always created in an empty database.
        clear();
        openDb();
        // The porter tokenizer stems English words, so a search for "running" also matches "run".
        execute("CREATE VIRTUAL TABLE "
                + "full_text_search"
                + " USING FTS4 ("
                + "issue_id TEXT NOT NULL,"
                + "issue_title TEXT NOT NULL,"
                + "issue_publish_date TEXT NOT NULL,"
                + "language_code TEXT,"
                + "article_id TEXT NOT NULL,"
                + "article_title TEXT,"
                + "article_subtitle TEXT,"
                + "article_annotation TEXT,"
                + "article_text TEXT, tokenize=porter);");

        // The simple tokenizer does no stemming, so suggestion terms keep the word forms as
        // written.
        execute("CREATE VIRTUAL TABLE "
                + "suggestions"
                + " USING FTS4 ("
                + "article_title TEXT,"
                + "article_text TEXT, tokenize=simple);");

        execute("CREATE VIRTUAL TABLE "
                + "full_text_search_history"
                + " USING FTS4 ("
                + "history_text TEXT, "
                + "history_time LONG);");

        // An fts4aux table exposes the term vocabulary and counts of the suggestions index as a
        // read-only view.
        execute("CREATE VIRTUAL TABLE "
                + "full_text_search_index"
                + " USING FTS4AUX ("
                + "suggestions"
                + ");");
    }

    @Override
    public long insert(Article article) {
        // The text lines are joined as they are, with no separator added between them.
        StringBuilder builder = new StringBuilder();
        List<String> lines;
        try {
            lines = article.getTextLines();
        } catch (Throwable ex) {
            ex.printStackTrace();
            return -1;
        }
        if (lines != null) {
            for (String line : lines) {
                builder.append(line);
            }
        }
        Issue issue = article.getIssue();
        String issueUid = issue.getId();
        TextBlock title = article.getTitle();
        TextBlock subtitle = article.getSubtitle();
        TextBlock annotation = article.getAnnotation();

        // Locale.US keeps the digits ASCII; the formatted date is not escaped because the pattern
        // yields only digits and hyphens.
        SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            String selection = "REPLACE INTO full_text_search"
                    + "(issue_id, issue_title, issue_publish_date, language_code, article_id, article_title, article_subtitle, article_annotation, article_text) "
                    + "VALUES('"
                    + escape(issueUid) + "', "
                    + "'" + escape(issue.getTitle()) + "', "
                    + "'" + FORMAT.format(issue.getDate()) + "', "
                    + "'" + escape(issue.getLanguageCode()) + "', "
                    + "'" + escape(article.getArticleUID()) + "'";

            // A missing title, subtitle or annotation is stored as an empty string, not as NULL.
            if (title == null) {
                selection += ", ''";
            } else {
                selection += ", '" + escape(title.getText()) + "'";
            }

            if (subtitle == null) {
                selection += ", ''";
            } else {
                selection += ", '" + escape(subtitle.getText()) + "'";
            }

            if (annotation == null) {
                selection += ", ''";
            } else {
                selection += ", '" + escape(annotation.getText()) + "'";
            }

            selection += ", '" + escape(builder.toString()) + "'";
            selection += ");";

            execute(selection);

            // last_insert_rowid() gives the suggestions row the same docid as the article row just
            // written, which delete relies on to remove both; this needs the two executes to run
            // back to back, with no other insert between them.
            String indexSelection = "REPLACE INTO suggestions"
                    + "(docid, article_title, article_text) "
                    + "VALUES(" + "last_insert_rowid(), ";

            if (title == null) {
                indexSelection += "''";
            } else {
                indexSelection += "\'" + escape(title.getText()) + "\'";
            }

            indexSelection += ", '" + escape(builder.toString()) + "'";
            indexSelection += ");";

            execute(indexSelection);
            // Returns 0 on success, not a row id, and -1 on any exception.
            return 0;
        } catch (
                Exception e)

        {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public long insertHistory(String text) {
        // Each call adds a row stamped with the current milliseconds; getHistoryItem groups by
        // text and takes the latest time, so a repeated search is listed once, at its newest time.
        String selection = "REPLACE INTO full_text_search_history"
                + "(history_text, history_time) "
                + "VALUES('"
                + escape(text) + "', "
                + System.currentTimeMillis() + ");";

        try {
            execute(selection);

            return 0;
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return -1;
    }

    @Override
    public void delete(MyLibraryItem item) {
        try {
            String selectionId = "DELETE FROM full_text_search"
                    + " WHERE issue_id"
                    + " LIKE '" + escape(item.getIssueId()) + "'";
            String selectionDocId = "SELECT docid from full_text_search WHERE issue_id"
                    + " LIKE '" + escape(item.getIssueId()) + "'";

            // Suggestion rows are removed first, using docids read from the article rows, because
            // once those rows are deleted the docids can no longer be found.
            long docReader = prepareStmt(selectionDocId);

            String[] row;

            while ((row = step(docReader)) != null) {
                String selectionIndex = "DELETE FROM suggestions WHERE docid = " + (row[0]);
                execute(selectionIndex);
            }

            // The reader is finalized before the article rows are deleted.
            finalize(docReader);

            execute(selectionId);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void clear() {
        String dbFilePath = getDatabasePath();
        // Deleting the file removes every table, including history; the boolean result of
        // File.delete is ignored.
        new File(dbFilePath).delete();
    }

    @Override
    public void closeDb() {
        close();
    }

    @Override
    public void closeItems() {
        finalize(mItemsStmt);
        // Zeroing the handle makes the next getItem prepare again, even for the same keyword; the
        // two methods below do the same for their getters.
        mItemsStmt = 0;
    }

    @Override
    public void closeHistoryItems() {
        finalize(mHistoryItemsStmt);
        mHistoryItemsStmt = 0;
    }

    @Override
    public void closeIndexItems() {
        finalize(mSuggestionPhraseStmt);
        mSuggestionPhraseStmt = 0;
    }

    @Override
    public void openDb() {
        openDb(getDatabasePath());
    }

    @Override
    public void clearHistory() {
        try {
            String selection = "DELETE FROM full_text_search_history";
            // Removes every history row but keeps the table.
            execute(selection);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<String> getLanguages() {
        List<String> list = new ArrayList<>();
        String selection = "SELECT language_code from full_text_search GROUP BY language_code";
        long cursor = prepareStmt(selection);
        String[] row;
        // One entry per distinct language code, read until step returns null, then the handle is
        // finalized.
        while ((row = step(cursor)) != null) {
            list.add(row[0]);
        }

        finalize(cursor);

        return list;
    }

    @Override
    public int getArticlesCount(SearchParams searchParams) {
        String selection = "SELECT count(*) AS total "
                + " from full_text_search where full_text_search MATCH '" + escape(searchParams.getText()) + "'"
                + " ORDER BY total DESC"
                + " LIMIT 1";

        long rs;
        rs = prepareStmt(selection);

        String[] values = step(rs);

        // The handle is finalized before parsing, so it is released even when the count cannot be
        // read; -1 means there was no row or the value did not parse.
        finalize(rs);
        if (values != null && values.length != 0) {
            try {
                return Integer.parseInt(values[0]);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Returns null for an empty keyword or no row; otherwise it cleans the first term the same way
     * getSuggestion cleans its input and returns it under the key psuggestion.
     */
    private HashMap<String, String> createResult(String[] values, String keyword) {
        if (keyword == null || keyword.length() == 0) {
            return null;
        }

        HashMap<String, String> map = null;

        try {
            if (values != null && values.length > 0) {
                map = new HashMap<>();
                map.put("psuggestion", values[0].replaceAll("[^\\w\\d\\s]", "").replaceAll("\\s+", " ").trim());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return map;
    }
}
