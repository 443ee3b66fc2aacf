package com.evsanor.pressreader.android.core.analytics.readingmap.trx;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.catalog.trx.BaseDbAdapter;
import com.evsanor.pressreader.android.core.logger.Timber;

/**
 * Reading statistics kept while offline, one row per stored entity: its type and its frames as a
 * JSON array. ReadingMapService sends them all later and then deletes them.
 */
public class ReadingMapDbAdapter extends BaseDbAdapter {
    private static final String TAG = "ReadingMapDbAdapter";

    public static final String TABLE_NAME = "reading_map_sta";

    public static final class Columns {
        public static final String TYPE = "type";

        public static final String MESSAGE = "message";
    }

    /**
     * Rows are only ever read and deleted all together, so no index is needed.
     */
    public static final String[] CREATE_INDEXES = new String[] {};

    private ReadingMapDbAdapter() {}

    /**
     * Every stored row, oldest first, with the type and message columns. Null when there is no
     * database; otherwise the caller closes the cursor.
     */
    public static Cursor getData() {
        return getEntities(TABLE_NAME, new String[] {Columns.TYPE, Columns.MESSAGE}, null, null, "ROWID");
    }

    public static long insert(int type, String message) {
        SQLiteDatabase db = DatabaseHelper.getDatabase();

        if (db == null) {
            return -1;
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put(Columns.TYPE, type);
        contentValues.put(Columns.MESSAGE, message);
        try {
            return db.insert(TABLE_NAME, null, contentValues);
        } catch (SQLiteException e) {
            Timber.e(TAG, "Inserting reading statistics into DB failed", e);
        }
        return -1;
    }

    /**
     * Deletes every stored row.
     */
    public static void delete() {
        SQLiteDatabase db = DatabaseHelper.getDatabase();

        if (db == null) {
            return;
        }

        try {
            db.delete(TABLE_NAME, null, null);
        } catch (SQLiteException e) {
            Timber.e(TAG, "Deleting reading statistics from DB failed", e);
        }
    }
}
