/*
 * Tracks when each issue is first opened and whether that open has been reported, in a
 * three-column SQLite table indexed by issue id. insert keeps at most one row per issue by
 * checking getItemOpenDate first, and each new row starts unreported. markReported sets the flag
 * on every row of an issue, and deleteReported removes only the rows already flagged. Open times
 * are stored as minute-precision text and are parsed back with the same pattern.
 */
package com.evsanor.pressreader.android.core.mylibrary.trx;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.catalog.trx.BaseDbAdapter;
import com.evsanor.pressreader.android.core.logger.Timber;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MyLibraryStatsDbAdapter extends BaseDbAdapter {
	private static final String TAG = "MyLibraryStatsDbAdapter";
	
	public static final String TABLE_NAME = "my_library_stats";
	
	public static final class Columns {
		public static final String ISSUE_ID = "issue_id";
		
		public static final String OPEN_TIME = "open_time";
		
		public static final String REPORTED = "reported";
	}

	public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
			Columns.ISSUE_ID + " TEXT NOT NULL," +
			Columns.OPEN_TIME + " TEXT NOT NULL," +
			Columns.REPORTED + " INTEGER NOT NULL" +
			");";
	
	/**
	 * The index on issue_id serves the per-issue lookups, updates and deletes below.
	 */
	public static final String[] CREATE_INDEXES = new String [] {
			"CREATE INDEX my_library_stats_idx_by_issue_id ON " + TABLE_NAME + "(" + Columns.ISSUE_ID + ");"
	};

	/**
	 * Not instantiable; every member is static.
	 */
	private MyLibraryStatsDbAdapter() {}
	
	/**
	 * Both queries return issue id and open time, filtered on the reported flag being 1 or 0. The
	 * caller closes the cursor.
	 */
	public static Cursor getReportedItems() {
		return getEntities(TABLE_NAME, new String[]{Columns.ISSUE_ID, Columns.OPEN_TIME}, Columns.REPORTED + "=1", null, null);
	}
	
	public static Cursor getUnreportedItems() {
		return getEntities(TABLE_NAME, new String[]{Columns.ISSUE_ID, Columns.OPEN_TIME}, Columns.REPORTED + "=0", null, null);
	}
	
	/**
	 * Returns the open time of the first row for the issue. It returns null when there is no
	 * cursor, no row, or the text cannot be parsed. The cursor is closed in the finally block on
	 * every path.
	 */
	public static Date getItemOpenDate(String issueId) {
		Cursor c = null;
		try {
			c = getEntities(TABLE_NAME, new String[] {Columns.OPEN_TIME}, Columns.ISSUE_ID + "=?", new String [] {issueId}, null);
			
			if (c == null) {
				return null;
			} else if (c.getCount() == 0) {
				return null;
			} else if (c.moveToNext()) {
				String openDate = c.getString(0);
				// This pattern has to match the one insert writes, or parsing fails and the method
				// returns null.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				Date date = format.parse(openDate);
				return date;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		return null;
	}
	
	/**
	 * Returns -1 without writing when the issue already has a parseable open time, so later opens
	 * keep the first recorded time.
	 */
	public static long insert(String issueId, Date openTime) {
		Date item = getItemOpenDate(issueId);
		if (item != null) {
			return -1;
		}
		
		ContentValues contentValues = new ContentValues();
		contentValues.put(Columns.ISSUE_ID, issueId);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		contentValues.put(Columns.OPEN_TIME, format.format(openTime));
		contentValues.put(Columns.REPORTED, 0);

		SQLiteDatabase db = DatabaseHelper.getDatabase();

		if (db == null) {
			return -1;
		}

		long affectedItemId = -1;
		try {
			affectedItemId = db.insert(TABLE_NAME, null, contentValues);
			return affectedItemId;
		} catch (SQLiteException e) {
			Timber.e(TAG, "Inserting statistics for issue " + issueId + " into DB failed", e);
			return -1;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return -1;
	}
	
	public static void deleteReported(String issueId) {
		SQLiteDatabase db = DatabaseHelper.getDatabase();

		if (db == null) {
			return;
		}

		try {
			// Only rows for this issue that are already reported are removed; unreported rows stay
			// in place.
			db.delete(TABLE_NAME, Columns.ISSUE_ID + "=? AND " + Columns.REPORTED + "=1", new String[] {issueId});
		} catch (SQLiteException e) {
			Timber.e(TAG, "Deleting statistics for issue " + issueId + " from DB failed", e);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static boolean markReported(String issueId) {
		ContentValues contentValues = new ContentValues();

		contentValues.put(Columns.REPORTED, 1);

		SQLiteDatabase db = DatabaseHelper.getDatabase();

		if (db == null) {
			return false;
		}

		long affectedItemId = -1;
		try {
			// Flags every row for the issue. The result is true whenever the update completes
			// without an exception.
			affectedItemId = db.update(TABLE_NAME, contentValues, Columns.ISSUE_ID + "=?", new String [] {issueId});
			return affectedItemId != -1;
		} catch (SQLiteException e) {
			Timber.e(TAG, "Updating statistics for issue " + issueId + " in DB failed", e);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}
}
