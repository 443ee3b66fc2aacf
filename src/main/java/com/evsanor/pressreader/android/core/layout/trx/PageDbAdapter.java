/*
 * Keeps the page list of each library item in the pages SQLite table: number, name, section, size
 * and zoom scales per page. insert replaces an item's pages within one transaction, getPages reads
 * them back and delete removes them, while CREATE_TABLE and CREATE_INDEXES give the schema and an
 * index on the item id. insert and delete take the shared database from DatabaseHelper and return
 * at once when it is null.
 */
package com.evsanor.pressreader.android.core.layout.trx;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.catalog.trx.BaseDbAdapter;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.util.List;

public class PageDbAdapter extends BaseDbAdapter {
    public final static String TABLE_NAME = "pages";

    public static final String CREATE_TABLE = new StringBuilder()
            .append("CREATE TABLE ").append(TABLE_NAME).append(" (")
            .append(Columns.MY_LIBRARY_ITEM_ID).append(" INTEGER NOT NULL,")
            .append(Columns.PAGE_NUMBER).append(" INTEGER NOT NULL,")
            .append(Columns.PAGE_NAME).append(" TEXT NOT NULL,")
            .append(Columns.SECTION_NAME).append(" TEXT NOT NULL,")
            .append(Columns.WIDTH).append(" INTEGER NOT NULL,")
            .append(Columns.HEIGHT).append(" INTEGER NOT NULL,")
            .append(Columns.ZOOM_SCALES).append(" TEXT NOT NULL")
            .append(");").toString();

    public static final String[] CREATE_INDEXES = new String[] {
            new StringBuilder()
                    .append("CREATE INDEX ").append(TABLE_NAME).append("_idx_by_my_library_item_id").append(" ON ").append(TABLE_NAME)
                    .append("(").append(Columns.MY_LIBRARY_ITEM_ID).append(");").toString()
    };

    public static void insert(List<Page> pages) {
        ContentValues values = new ContentValues();
        SQLiteDatabase database = DatabaseHelper.getDatabase();
        if (database == null) {
            return;
        }

        try {
            // The delete and the inserts share this transaction, so an exception skips
            // setTransactionSuccessful and endTransaction rolls back, leaving the previous pages
            // in place.
            database.beginTransaction();

            // Only the first page's item id decides which rows are deleted, so a batch is expected
            // to hold one item's pages; an empty list deletes and inserts nothing.
            if (!pages.isEmpty()) {
                database.delete(TABLE_NAME, Columns.MY_LIBRARY_ITEM_ID + "=?",
                        new String[] { String.valueOf(pages.get(0).getLayout().getMyLibraryItem().getId()) });
            }

            for (Page item : pages) {
                values.clear();
                // Each row takes the id from its own page, not from the first page used for the
                // delete.
                values.put(Columns.MY_LIBRARY_ITEM_ID, item.getLayout().getMyLibraryItem().getId());
                values.put(Columns.PAGE_NUMBER, item.getNumber());
                values.put(Columns.PAGE_NAME, item.getName());
                values.put(Columns.SECTION_NAME, item.getSection());
                values.put(Columns.WIDTH, item.getRect().width);
                values.put(Columns.HEIGHT, item.getRect().height);
                // Zoom scales are stored in the string form the page itself produces.
                values.put(Columns.ZOOM_SCALES, item.getZoomScalesString());
                database.insert(TABLE_NAME, null, values);
            }

            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    public static Cursor getPages(MyLibraryItem item) {
        // The column list puts DISTINCT before the page number ahead of all columns, the item id
        // goes in as a bound argument, and the page number is the last argument to getEntities.
        return getEntities(TABLE_NAME, new String[] { "DISTINCT " + Columns.PAGE_NUMBER, "*" }, Columns.MY_LIBRARY_ITEM_ID + " = ?", new String[] { String.valueOf(item.getId()) },
                Columns.PAGE_NUMBER);
    }

    public static void delete(MyLibraryItem item) {
        SQLiteDatabase database = DatabaseHelper.getDatabase();
        if (database == null) {
            return;
        }

        try {
            // The id is written into the clause directly, and all of the item's pages are removed;
            // an SQLiteException is only printed.
            database.delete(TABLE_NAME, Columns.MY_LIBRARY_ITEM_ID + " = " + item.getId(), null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }


    /**
     * Column names shared by the schema, the inserts and the queries.
     */
    public static final class Columns {
        public final static String MY_LIBRARY_ITEM_ID = "my_library_item_id";
        public final static String PAGE_NUMBER = "page_number";
        public final static String PAGE_NAME = "page_name";
        public final static String SECTION_NAME = "section_name";
        public final static String WIDTH = "width";
        public final static String HEIGHT = "height";
        public final static String ZOOM_SCALES = "zoom_scales";
    }
}
