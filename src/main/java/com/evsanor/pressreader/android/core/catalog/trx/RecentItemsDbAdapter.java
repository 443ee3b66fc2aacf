package com.evsanor.pressreader.android.core.catalog.trx;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.catalog.RecentItem;

import java.util.List;

/**
 * Issues the user read lately (user/getlatestreadissues), per service. NewspaperDbAdapter joins
 * this table in its Recently mode. All rows of a service are replaced together by insert.
 */
public class RecentItemsDbAdapter extends BaseDbAdapter {
	public static final String TABLE_NAME = "my_library_recent_orders";
	public static final class Columns {
		public static final String SERVICE_ID = "service_id";
		public static final String CID = "CID";
		public static final String DATE = "issue_date";
		public static final String WIDTH = "width";
		public static final String HEIGHT = "height";
	}

	public final static String[] CREATE_INDEXES = {
			"CREATE INDEX " + TABLE_NAME + "_idx_by_cid ON " + TABLE_NAME + "(" + Columns.CID + ");"
	};

	private RecentItemsDbAdapter() {
		super();
	}

	/**
	 * Replaces the service's rows with items in one transaction; an empty list leaves the service
	 * with none. The date is stored as epoch milliseconds, 0 when the item has none.
	 */
	public static void insert(List<RecentItem> items, long serviceId) {
		if (items == null)
			return;

		SQLiteDatabase db = DatabaseHelper.getDatabase();
		if (db == null)
			return;
		try {
			db.beginTransaction();

			deleteAll(db, serviceId);
			DatabaseUtils.InsertHelper insertHelper = new DatabaseUtils.InsertHelper(db, TABLE_NAME);
			try {
				final int serviceIdIdx = insertHelper.getColumnIndex(Columns.SERVICE_ID);
				final int cidIdx = insertHelper.getColumnIndex(Columns.CID);
				final int dateIdx = insertHelper.getColumnIndex(Columns.DATE);
				final int widthIndex = insertHelper.getColumnIndex(Columns.WIDTH);
				final int heightIndex = insertHelper.getColumnIndex(Columns.HEIGHT);

				for (RecentItem item : items) {
					insertHelper.prepareForInsert();
					insertHelper.bind(serviceIdIdx, serviceId);
					insertHelper.bind(cidIdx, item.getCID());
					insertHelper.bind(dateIdx, item.getDate() == null ? 0 : item.getDate().getTime());
					insertHelper.bind(widthIndex, item.getWidth());
					insertHelper.bind(heightIndex, item.getHeight());
					insertHelper.execute();
				}
			} finally {
				insertHelper.close();
			}

			db.setTransactionSuccessful();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Exceptions are logged and swallowed, so a failed delete does not abort the caller's
	 * transaction.
	 */
	public static void deleteAll(SQLiteDatabase db, long serviceId) {
		try {
			db.delete(TABLE_NAME,
					Columns.SERVICE_ID + "=?",
					new String[] { String.valueOf(serviceId) });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
