/*
 * Saves Service accounts in the services table and reads them back as a Cursor. insert replaces
 * any row with the same name and returns the new row id, delete and update find a row by its id,
 * and getServices returns every row. Each write path here prints the exception it catches and
 * reports failure through its return value or by doing nothing, instead of throwing.
 */
package com.evsanor.pressreader.android.core.trx;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.trx.BaseDbAdapter;

import java.util.Locale;

public final class ServiceDbAdapter extends BaseDbAdapter {

	public static final String TABLE_NAME = "services";

	public static final class Columns {
		public static final String ID = "id";
		public static final String NAME = "name";
		public static final String DISPLAY_NAME = "display_name";
		public static final String CLIENT_NAME = "client_name";
		public static final String URL = "url";
		public static final String APPLICATION_URL = "application_url";
		public static final String USER_NAME = "user_name";
		public static final String ACTIVATION_NUMBER = "activation_number";
		public static final String ACTIVATION_TYPE = "activation_type";
		public static final String ACTIVATION_ID = "activation_id";
		public static final String ONLINE_VIEW_URL = "online_view_url";
		public static final String LOGON_NAME = "logon_name";
		public static final String FULL_NAME = "full_name";
		public static final String PROFILE_PHOTO_URL = "photo_url";
		public static final String ACCOUNT_NUMBER = "account_number";
	}

	/**
	 * The schema string ends with a statement creating a unique index on name; insert also deletes
	 * any row with the same name before adding one.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME
			+ " (" + Columns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"

			+ Columns.NAME + " TEXT not null,"
			+ Columns.DISPLAY_NAME + " TEXT,"
			+ Columns.CLIENT_NAME + " TEXT not null,"

			+ Columns.URL + " TEXT not null,"
			+ Columns.APPLICATION_URL + " TEXT not null,"
			+ Columns.USER_NAME + " TEXT not null,"

			+ Columns.ACTIVATION_NUMBER + " TEXT not null,"
			+ Columns.ACTIVATION_TYPE + " INTEGER not null,"
			+ Columns.ACTIVATION_ID + " TEXT,"

			+ Columns.ONLINE_VIEW_URL + " TEXT,"

			+ Columns.LOGON_NAME + " TEXT,"
			+ Columns.FULL_NAME + " TEXT,"
			+ Columns.PROFILE_PHOTO_URL + " TEXT,"

			+ Columns.ACCOUNT_NUMBER + " INTEGER);"


			+ "CREATE UNIQUE INDEX idx_by_name ON " + TABLE_NAME + "("
			+ Columns.NAME + ");"
			;

	/**
	 * Returns all services, with no filter or ordering argument.
	 */
	public static Cursor getServices() {
		Cursor cur = getEntities(TABLE_NAME, null, null, null, null);
		return cur;
	}

	/**
	 * Returns the id of the new row, or -1 when an exception is thrown; SQLiteDatabase.insert
	 * itself also returns -1 when an insert fails.
	 */
	public static long insert(Service service) {
		ContentValues cv = new ContentValues();
		cv.put(Columns.NAME, service.getName());
		cv.put(Columns.DISPLAY_NAME, service.getDisplayName());
		cv.put(Columns.CLIENT_NAME, service.getClientName());
		cv.put(Columns.URL, service.getUrl());
		cv.put(Columns.APPLICATION_URL, service.getApplicationUrl());
		cv.put(Columns.USER_NAME, service.getUserName());
		cv.put(Columns.ACTIVATION_NUMBER, service.getActivationNumber());
		// Registered users are stored as 1 in activation_type and all others as 0; update uses the
		// same encoding.
		cv.put(Columns.ACTIVATION_TYPE, service.isRegisteredUser() ? 1 : 0);
		cv.put(Columns.ACTIVATION_ID, service.getActivationId());
		cv.put(Columns.ONLINE_VIEW_URL, service.getOnlineViewUrl());
		cv.put(Columns.LOGON_NAME, service.getLogonName());
		cv.put(Columns.FULL_NAME, service.getUserFullName());
		cv.put(Columns.PROFILE_PHOTO_URL, service.getProfilePhotoUrl());
		cv.put(Columns.ACCOUNT_NUMBER, service.getAccountNumber());
		try {
			// Because the old row is removed by name first, re-adding an existing service gives it
			// a new id, since AUTOINCREMENT never reuses a row id.
			DatabaseHelper
					.getDatabase()
					.delete(TABLE_NAME, Columns.NAME.toUpperCase(Locale.US)
							+ "=?",
							new String[] { service.getName() });
			return DatabaseHelper.getDatabase().insert(TABLE_NAME, null, cv);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	public static void delete(Service service) {
		SQLiteDatabase db = DatabaseHelper.getDatabase();
		if (db == null) {
			return;
		}
		try {
			// ROWID is an alias of the INTEGER PRIMARY KEY id column, so this deletes the row with
			// the service's id. A missing database or an unknown id leaves the table unchanged.
			db.delete(TABLE_NAME, "ROWID=?",
					new String[] { String.valueOf(service.getId()) });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes every column except display_name. Returns true only when at least one row with the
	 * service's id changed; no match or an exception gives false.
	 */
	public static boolean update(Service service) {
		ContentValues cv = new ContentValues();
		cv.put(Columns.NAME, service.getName());
		cv.put(Columns.CLIENT_NAME, service.getClientName());
		cv.put(Columns.URL, service.getUrl());
		cv.put(Columns.APPLICATION_URL, service.getApplicationUrl());
		cv.put(Columns.USER_NAME, service.getUserName());
		cv.put(Columns.ACTIVATION_NUMBER, service.getActivationNumber());
		cv.put(Columns.ACTIVATION_TYPE, service.isRegisteredUser() ? 1 : 0);
		cv.put(Columns.ACTIVATION_ID, service.getActivationId());
		cv.put(Columns.ONLINE_VIEW_URL, service.getOnlineViewUrl());
		cv.put(Columns.LOGON_NAME, service.getLogonName());
		cv.put(Columns.FULL_NAME, service.getUserFullName());
		cv.put(Columns.PROFILE_PHOTO_URL, service.getProfilePhotoUrl());
		cv.put(Columns.ACCOUNT_NUMBER, service.getAccountNumber());
		try {
			return DatabaseHelper
					.getDatabase()
					.update(TABLE_NAME, cv, "ROWID = ?",
							new String[] { String.valueOf(service.getId()) }) > 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
