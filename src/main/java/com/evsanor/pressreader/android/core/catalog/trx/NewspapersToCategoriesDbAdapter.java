package com.evsanor.pressreader.android.core.catalog.trx;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.catalog.Category;
import com.evsanor.pressreader.android.core.catalog.Newspaper;

import java.util.List;

/**
 * Links each title of a service to its categories and its regions, both by category name (regions
 * are stored in the categories table too). Created by GApp, one instance for the app.
 */
public class NewspapersToCategoriesDbAdapter extends BaseDbAdapter {
	public static final String TABLE_NAME = "newspapers_to_categories";

	public static final class Columns {
		public static final String SERVICE_ID = "newspaper_service_id";
		public static final String CID = "newspaper_cid";
		public static final String CATEGORY_NAME = "category_name";
	}

	public final static String[] CREATE_INDEXES = {
			"CREATE INDEX " + TABLE_NAME + "_idx_by_cid ON " + TABLE_NAME + "(" + Columns.CID + ");",
			"CREATE INDEX " + TABLE_NAME + "_idx_by_category_name ON " + TABLE_NAME + "(" + Columns.CATEGORY_NAME + ");"
	};

	/**
	 * Writes one row per category and per region of each newspaper. No transaction is opened
	 * here.
	 */
	public void insert(SQLiteDatabase db, List<Newspaper> newspapers) {
		final DatabaseUtils.InsertHelper insertHelper = new DatabaseUtils.InsertHelper(db, TABLE_NAME);
		final int serviceIdColumn = insertHelper.getColumnIndex(Columns.SERVICE_ID);
		final int cidColumn = insertHelper.getColumnIndex(Columns.CID);
		final int nameColumn = insertHelper.getColumnIndex(Columns.CATEGORY_NAME);
		try {
			for (Newspaper newspaper : newspapers) {
				insertLinks(insertHelper, serviceIdColumn, cidColumn, nameColumn, newspaper, newspaper.categories);
				insertLinks(insertHelper, serviceIdColumn, cidColumn, nameColumn, newspaper, newspaper.regions);
			}
		} finally {
			insertHelper.close();
		}
	}

	private static void insertLinks(DatabaseUtils.InsertHelper insertHelper, int serviceIdColumn, int cidColumn,
			int nameColumn, Newspaper newspaper, List<Category> categories) {
		if (categories == null) {
			return;
		}
		for (Category category : categories) {
			insertHelper.prepareForInsert();

			insertHelper.bind(serviceIdColumn, newspaper.getServiceId());
			insertHelper.bind(cidColumn, newspaper.getCid());
			insertHelper.bind(nameColumn, category.getName());

			insertHelper.execute();
		}
	}

	public void deleteAll(SQLiteDatabase db, long serviceId) {
		db.delete(TABLE_NAME,
				Columns.SERVICE_ID + "=?",
				new String[] { String.valueOf(serviceId) });
	}
}
