/*
 * Records which newspapers are supplements of which parents, one row per (cid, parent cid) pair
 * within a service. insertItems fans a single supplement cid out to all of its parent cids with
 * one compiled insert. deleteAll clears a service's rows. This adapter does not extend
 * BaseDbAdapter, so it provides no read helpers.
 */
package com.evsanor.pressreader.android.core.catalog.trx;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.Collection;

public class NewspaperSupplementDbAdapter {
    public static final String TABLE_NAME = "newspaper_supplement";

    public final static class Columns {
        public static final String SERVICE_ID = "service_id";
        public static final String PARENT_CID = "parent_cid";
        public static final String CID = "cid";
    }

    /**
     * The key covers all three columns, so one supplement can list many parents but each pair only
     * once per service.
     */
    public final static String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
            Columns.SERVICE_ID + " INTEGER NOT NULL," +
            Columns.CID + " TEXT NOT NULL," +
            Columns.PARENT_CID + " TEXT," +
            "CONSTRAINT primary_key_constraint PRIMARY KEY (" +
                Columns.SERVICE_ID + "," +
                Columns.CID + ", " +
                Columns.PARENT_CID + " )" +
            ");";

    public final static String[] CREATE_INDEXES = {
            "CREATE INDEX " + TABLE_NAME + "_idx_by_service_id ON " + TABLE_NAME + "(" + Columns.SERVICE_ID + ");",
            "CREATE INDEX " + TABLE_NAME + "_idx_by_cid ON " + TABLE_NAME + "(" + Columns.CID + ");",
            "CREATE INDEX " + TABLE_NAME + "_idx_by_parent_cid ON " + TABLE_NAME + "(" + Columns.PARENT_CID + ");"
    };

    /**
     * One row is written per entry in parentCids, all with the same cid and serviceId; an empty
     * collection writes nothing. cidColumn holds the index of the service id column, and the
     * helper is closed in finally.
     */
    public static void insertItems(SQLiteDatabase db, String cid, long serviceId, Collection<String> parentCids) {
        final DatabaseUtils.InsertHelper insertHelper = new DatabaseUtils.InsertHelper(db, TABLE_NAME);
        final int cidColumn = insertHelper.getColumnIndex(Columns.SERVICE_ID);
        final int parentCidColumn = insertHelper.getColumnIndex(Columns.PARENT_CID);
        final int newspaperCidColumn = insertHelper.getColumnIndex(Columns.CID);

        try {
            for (String parentCid : parentCids) {
                insertHelper.prepareForInsert();

                insertHelper.bind(cidColumn, serviceId);
                insertHelper.bind(parentCidColumn, parentCid);
                insertHelper.bind(newspaperCidColumn, cid);

                insertHelper.execute();
            }
        } finally {
            insertHelper.close();
        }
    }

    /**
     * serviceId is a long, so the concatenated clause is just "service_id=" followed by a number.
     */
    public static void deleteAll(SQLiteDatabase db, long serviceId) {
        db.delete(TABLE_NAME,
                Columns.SERVICE_ID + "=" + serviceId,
                null);
    }

}
