/*
 * Stores named newspaper groups per service, each with a minimum item count and a list of cids
 * kept as a JSON text column. insert serializes the cids with Gson and writes through the shared
 * database. load turns a cursor over this table back into groups and drops any group whose cid
 * list is missing or empty. Unlike the other adapters, insert and load are instance methods.
 */
package com.evsanor.pressreader.android.core.catalog.trx;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.evsanor.pressreader.android.core.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class NewspaperGroupDbAdapter extends BaseDbAdapter {
	public static final String TABLE_NAME = "newspaper_group";

	public static final class Columns {
        public static final String SERVICE_ID = "service_id";
		public static final String MIN_ITEMS = "min_items";
		public static final String NAME = "name";
		public static final String CIDS = "cids";
	}
	
	/**
	 * No column is NOT NULL and there is no key, so the same group name can be stored more than
	 * once.
	 */
	public final static String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
			+ Columns.SERVICE_ID + " INTEGER, "
			+ Columns.NAME + " TEXT, "
			+ Columns.MIN_ITEMS + " INTEGER, "
			+ Columns.CIDS + " TEXT" + ")";

	public final static String[] CREATE_INDEXES = {
			"CREATE INDEX " + TABLE_NAME + "_idx_by_service_id ON " + TABLE_NAME + "(" + Columns.SERVICE_ID + ");",
			"CREATE INDEX " + TABLE_NAME + "_idx_by_name ON " + TABLE_NAME + "(" + Columns.NAME + ");"
	};

    public static void deleteAll(SQLiteDatabase db, long serviceId) {
        db.delete(TABLE_NAME,
                Columns.SERVICE_ID + "=" + serviceId,
                null);
    }

	/**
	 * The cids list is written as a JSON array, e.g. ["A","B"]; a null list is serialized by Gson
	 * as "null".
	 */
	public void insert(NewspaperGroup newspaperGroup) {
		ContentValues values = new ContentValues();
        values.put(Columns.SERVICE_ID, newspaperGroup.serviceId);
		values.put(Columns.MIN_ITEMS, newspaperGroup.minItems);
		values.put(Columns.NAME, newspaperGroup.name);
		values.put(Columns.CIDS, new Gson().toJson(newspaperGroup.cids));

		SQLiteDatabase db = DatabaseHelper.getDatabase();
		db.insert(TABLE_NAME, null, values);
	}

	/**
	 * Takes ownership of the cursor and closes it. A null cursor gives an empty list. Groups are
	 * returned in cursor order.
	 */
	public List<NewspaperGroup> load(Cursor cursor) {
		List<NewspaperGroup> groups = new ArrayList<NewspaperGroup>();

		if (cursor != null) {
			try {
                int serviceIdCol = cursor.getColumnIndex(Columns.SERVICE_ID);
				int minItemsCol = cursor.getColumnIndex(Columns.MIN_ITEMS);
				int nameCol = cursor.getColumnIndex(Columns.NAME);
				int cidsCol = cursor.getColumnIndex(Columns.CIDS);

				while (cursor.moveToNext()) {
					NewspaperGroup group = new NewspaperGroup();

                    // A NULL service_id or min_items in the row reads back as 0.
                    group.serviceId = cursor.getLong(serviceIdCol);
					group.minItems = cursor.getInt(minItemsCol);
					group.name = cursor.getString(nameCol);

					String cidsSerializedString = cursor.getString(cidsCol);
					if (!TextUtils.isEmpty(cidsSerializedString)) {
						// Parsing into a raw List gives back JSON strings as Strings. A stored
						// "null" parses to null and "[]" to an empty list, and either way the
						// group is left out.
						group.cids = new Gson().fromJson(cidsSerializedString, List.class);
						if (group.cids != null && !group.cids.isEmpty()) {
							groups.add(group);
						}
					}
				}
			} finally {
				cursor.close();
			}
		}

		return groups;
	}
}
