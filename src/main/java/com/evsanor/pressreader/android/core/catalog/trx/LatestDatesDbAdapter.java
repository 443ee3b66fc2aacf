/*
 * Keeps, for each newspaper of a service, the date of its latest issue along with version numbers
 * and preview size. insert replaces a whole service's rows in one transaction on the shared
 * database. The delete and all inserts commit together, so on any exception the transaction is
 * rolled back and the previous rows stay.
 */
package com.evsanor.pressreader.android.core.catalog.trx;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.catalog.Newspaper;

import java.util.List;

public class LatestDatesDbAdapter extends BaseDbAdapter {
	public static final String TABLE_NAME = "newspapers_latest_date";
	public static final class Columns {
        public static final String SERVICE_ID = "service_id";
		public static final String CID = "CID";
		/**
		 * Holds milliseconds since the epoch from getMaxIssueDate().getTime(), not a date string.
		 */
		public static final String DATE = "issue_date";
		public static final String LAYOUT_VERSION = "layout_version";
		public static final String EXPUNGE_VERSION = "expunge_version";
		public static final String ISSUE_VERSION = "issue_version";
		public static final String WIDTH = "width";
		public static final String HEIGHT = "height";
	}
	
	/**
	 * There is no primary key, so duplicate cids within one service are kept. Only deleteAll
	 * before each insert batch stops rows from piling up.
	 */
	public final static String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
            Columns.SERVICE_ID + " INT NOT NULL," +
			Columns.CID + " TEXT NOT NULL," +
			Columns.DATE + " INT NOT NULL," +
			Columns.LAYOUT_VERSION + " INTEGER," +
			Columns.EXPUNGE_VERSION + " TEXT," +
			Columns.ISSUE_VERSION + " INTEGER," +
			Columns.WIDTH + " INT," +
		    Columns.HEIGHT + " INT" +
			");";

	/**
	 * The index names "cid" while the column is declared "CID"; SQLite identifiers are
	 * case-insensitive, so both refer to the same column.
	 */
	public final static String[] CREATE_INDEXES = {
			"CREATE INDEX " + TABLE_NAME + "_idx_by_cid ON " + TABLE_NAME + "(cid);"
	};
	
	/**
	 * Only static members are meant to be used, so no instances are created.
	 */
	private LatestDatesDbAdapter() {
		super();
	}

    /**
     * A null or empty list returns before the transaction starts, so the service's existing rows
     * are left as they are instead of being cleared.
     */
    public static void insert(List<Newspaper> papers, long serviceId) {
        if(papers == null || papers.isEmpty())
            return;
        
	    SQLiteDatabase db = DatabaseHelper.getDatabase();
        try {
            db.beginTransaction();			
			
            // Delete runs inside the transaction, so readers never see the service with no rows
            // committed. deleteAll swallows its own errors, so the inserts still run if the delete
            // fails.
            deleteAll(db, serviceId);
            DatabaseUtils.InsertHelper insertHelper = new DatabaseUtils.InsertHelper(db, TABLE_NAME);
			try {
                final int serviceIdIdx = insertHelper.getColumnIndex(Columns.SERVICE_ID);
				final int cidIdx = insertHelper.getColumnIndex(Columns.CID);
				final int dateIdx = insertHelper.getColumnIndex(Columns.DATE);
				
				final int layoutVerIdx = insertHelper.getColumnIndex(Columns.LAYOUT_VERSION);
				final int expungeVerIdx = insertHelper.getColumnIndex(Columns.EXPUNGE_VERSION);
				final int issueVerIdx = insertHelper.getColumnIndex(Columns.ISSUE_VERSION);
	            final int widthIndex = insertHelper.getColumnIndex(Columns.WIDTH);
	            final int heightIndex = insertHelper.getColumnIndex(Columns.HEIGHT);

				for (Newspaper p : papers) {
					insertHelper.prepareForInsert();
					insertHelper.bind(serviceIdIdx, p.getServiceId());
					insertHelper.bind(cidIdx, p.getCid());
					insertHelper.bind(dateIdx, p.getMaxIssueDate().getTime());

					insertHelper.bind(layoutVerIdx, p.mLayoutVersion);
					insertHelper.bind(expungeVerIdx, p.mExpungeVersion);
					insertHelper.bind(issueVerIdx, p.mIssueVersion);
	                insertHelper.bind(widthIndex, p.getPreviewWidth());
	                insertHelper.bind(heightIndex, p.getPreviewHeight());
					insertHelper.execute();
				}

			} finally {
				insertHelper.close();
			}
	
			
            // Reached only when every insert succeeded; if an exception skips it, endTransaction
            // rolls back the delete as well.
            db.setTransactionSuccessful();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}
	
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
