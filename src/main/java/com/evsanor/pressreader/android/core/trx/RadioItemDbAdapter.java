/*
 * Stores each issue's reading position for a service in the newspaper_radio table: the current
 * article, the current section and the opened-articles value as text. Rows are found by the pair
 * of service id and issue id. getData reads them and update rewrites them, while insert only
 * appends.
 */
package com.evsanor.pressreader.android.core.trx;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.RadioItem;
import com.evsanor.pressreader.android.core.catalog.trx.BaseDbAdapter;

import java.util.Locale;

public class RadioItemDbAdapter extends BaseDbAdapter {

	public static final String TABLE_NAME = "newspaper_radio";

	public static final class Columns {
		public static final String SERVICE_ID = "service_id";
		public static final String ISSUE_ID = "issue_id";
		public static final String CURRENT_ARTICLE = "current_article";
		public static final String CURRENT_SECTION = "current_section";
		public static final String OPENED_ARTICLES = "opened_articles";
	}

	public static final String CREATE_TABLE = "CREATE TABLE "
			+ TABLE_NAME
			+ " ("
			+ Columns.SERVICE_ID + " INT NOT NULL,"
			+ Columns.ISSUE_ID + " TEXT NOT NULL,"
			+ Columns.CURRENT_ARTICLE + " TEXT NOT NULL,"
			+ Columns.CURRENT_SECTION + " TEXT NOT NULL,"
			+ Columns.OPENED_ARTICLES + " TEXT);";

	/**
	 * Returns the rows whose service id and issue id both match. The column names are upper-cased,
	 * which SQLite accepts because identifiers are case-insensitive.
	 */
	public static Cursor getData(long serviceId, RadioItem item) {
		return getEntities(
				TABLE_NAME,
				null,
				Columns.SERVICE_ID.toUpperCase(Locale.US) + "=? AND "
						+ Columns.ISSUE_ID.toUpperCase(Locale.US) + "=?",
				new String[] { String.valueOf(serviceId), item.getIssueId() },
				null);
	}

	/**
	 * The table has no key or unique constraint, so each call adds a new row even when that
	 * service and issue pair already exists.
	 */
	public static void insert(long serviceId, RadioItem item) {
		ContentValues cv = new ContentValues();
		cv.put(Columns.SERVICE_ID, serviceId);
		cv.put(Columns.ISSUE_ID, item.getIssueId());
		cv.put(Columns.CURRENT_ARTICLE, item.mCurrentArticle);
		cv.put(Columns.CURRENT_SECTION, item.mCurrentSection);
		// Stores whatever the opened-articles object's toString() returns.
		cv.put(Columns.OPENED_ARTICLES, item.mLicenseOpenedArticles.toString());

		// When no database is available the call does nothing; insert errors are printed and not
		// rethrown.
		SQLiteDatabase db = DatabaseHelper.getDatabase();
		if (db != null) {
			try {
				db.insert(TABLE_NAME, null, cv);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Rewrites the three position columns on every row that matches the service and issue pair; if
	 * no row matches, nothing changes.
	 */
	public static void update(long serviceId, RadioItem item) {
		ContentValues cv = new ContentValues();
		cv.put(Columns.CURRENT_ARTICLE, item.mCurrentArticle);
		cv.put(Columns.CURRENT_SECTION, item.mCurrentSection);
		cv.put(Columns.OPENED_ARTICLES, item.mLicenseOpenedArticles.toString());

		SQLiteDatabase db = DatabaseHelper.getDatabase();
		if (db != null) {
			try {
				db.update(
						TABLE_NAME,
						cv,
						Columns.SERVICE_ID.toUpperCase(Locale.US) + "=? AND "
								+ Columns.ISSUE_ID.toUpperCase(Locale.US)
								+ "=?",
						new String[] { String.valueOf(serviceId),
								item.getIssueId() });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
