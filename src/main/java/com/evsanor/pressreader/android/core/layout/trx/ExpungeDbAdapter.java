/*
 * Stores page expunge entries in the expunges SQLite table, one row per entry keyed by the library
 * item it belongs to, and reads or removes them per item. CREATE_TABLE and CREATE_INDEXES give the
 * schema and an index on the item id, which serves the per-item lookups. insert writes a batch in
 * one transaction, storing border style and thickness as enum ordinals and the rectangles as JSON.
 * insert and delete take the shared database from DatabaseHelper and return at once when it is
 * null.
 */
package com.evsanor.pressreader.android.core.layout.trx;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.google.gson.Gson;
import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.catalog.trx.BaseDbAdapter;
import com.evsanor.pressreader.android.core.layout.Expunge;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.util.List;

public class ExpungeDbAdapter extends BaseDbAdapter {
    public final static String TABLE_NAME = "expunges";

    /**
     * Every column is NOT NULL, so an entry with a null label or font name cannot be stored.
     */
    public static final String CREATE_TABLE = new StringBuilder()
            .append("CREATE TABLE ").append(TABLE_NAME).append(" (")
            .append(Columns.MY_LIBRARY_ITEM_ID).append(" INTEGER NOT NULL,")
            .append(Columns.PAGE_NUMBER).append(" INTEGER NOT NULL,")
            .append(Columns.LABEL).append(" TEXT NOT NULL,")
            .append(Columns.LABEL_ORIENTATION).append(" INTEGER NOT NULL,")
            .append(Columns.FONTNAME).append(" TEXT NOT NULL,")
            .append(Columns.FONTSIZE).append(" INTEGER NOT NULL,")
            .append(Columns.FONTCOLOR).append(" INTEGER NOT NULL,")
            .append(Columns.BORDER_STYLE).append(" TEXT NOT NULL,")
            .append(Columns.BORDER_THICKNESS).append(" TEXT NOT NULL,")
            .append(Columns.BORDER_COLOR).append(" INTEGER NOT NULL,")
            .append(Columns.FILL_COLOR).append(" INTEGER NOT NULL,")
            .append(Columns.RECTS).append(" TEXT NOT NULL")
            .append(");").toString();

    /**
     * Index on the item id backs the WHERE clauses of getExpunges and delete.
     */
    public static final String[] CREATE_INDEXES = new String[] {
            new StringBuilder()
                    .append("CREATE INDEX ").append(TABLE_NAME).append("_idx_by_my_library_item_id").append(" ON ").append(TABLE_NAME)
                    .append("(").append(Columns.MY_LIBRARY_ITEM_ID).append(");").toString()
    };

    /**
     * Rows are only appended; nothing here removes earlier entries for the item first, so repeated
     * calls keep every copy.
     */
    public static void insert(List<Expunge> expunges) {
        // One ContentValues serves every row; clearing it at the top of each pass keeps the
        // previous entry's values out.
        ContentValues values = new ContentValues();
        SQLiteDatabase database = DatabaseHelper.getDatabase();
        if (database == null) {
            return;
        }

        try {
            // An exception skips setTransactionSuccessful, so endTransaction rolls back the rows
            // already written in this call. SQLiteDatabase.insert reports its own failures by
            // returning -1 rather than throwing, so one rejected row does not undo the others.
            database.beginTransaction();

            for (Expunge item : expunges) {
                values.clear();
                values.put(Columns.MY_LIBRARY_ITEM_ID, item.getMyLibraryItemId());
                values.put(Columns.PAGE_NUMBER, item.getPageNumber());
                values.put(Columns.LABEL, item.getLabel());
                values.put(Columns.LABEL_ORIENTATION, item.getOrientation());
                values.put(Columns.FONTNAME, item.getFontName());
                values.put(Columns.FONTSIZE, item.getFontSize());
                values.put(Columns.FONTCOLOR, item.getFontColor());
                // Ordinals go into TEXT columns, where SQLite's text affinity keeps them as text
                // such as "2", and they map back to the same constants only while the enum order
                // stays the same.
                values.put(Columns.BORDER_STYLE, item.getBorderStyle().ordinal());
                values.put(Columns.BORDER_THICKNESS, item.getBorderThickness().ordinal());
                values.put(Columns.BORDER_COLOR, item.getBorderColor());
                values.put(Columns.FILL_COLOR, item.getFillColor());
                // The rectangle list becomes one JSON string; a new Gson is created for each row.
                values.put(Columns.RECTS, new Gson().toJson(item.getRects()));
                database.insert(TABLE_NAME, null, values);
            }

            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    public static Cursor getExpunges(MyLibraryItem item) {
        // Selects the item's rows, passing its id as a bound argument.
        return getEntities(TABLE_NAME, null, Columns.MY_LIBRARY_ITEM_ID + " = ?",
                new String[] { String.valueOf(item.getId()) }, null);
    }

    public static void delete(MyLibraryItem item) {
        SQLiteDatabase database = DatabaseHelper.getDatabase();
        if (database == null) {
            return;
        }

        try {
            // The id is written into the clause directly rather than bound, and every expunge of
            // that item is removed; an SQLiteException is only printed.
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
        public final static String LABEL = "label";
        public final static String LABEL_ORIENTATION = "label_orientation";
        public final static String FONTNAME = "font_name";
        public final static String FONTSIZE = "font_size";
        public final static String FONTCOLOR = "font_color";
        public final static String BORDER_STYLE = "border_style";
        public final static String BORDER_THICKNESS = "border_thickness";
        public final static String BORDER_COLOR = "border_color";
        public final static String FILL_COLOR = "fill_color";
        public final static String RECTS = "rects";
    }
}
