package com.evsanor.pressreader.android.core.catalog.trx;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.catalog.Bundle;
import com.evsanor.pressreader.android.core.catalog.NewspaperBundleInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The titles of each bundle, one row per NewspaperBundleInfo. The cid "all" stands for every title
 * of the service; a row with is_exclude set takes its title out of the bundle.
 */
public class NewspapersToBundlesDbAdapter extends BaseDbAdapter {
    public static final String TABLE_NAME = "newspapers_to_bundles";

    /** The cid that stands for every title of the service. */
    private static final String ALL_CIDS = "all";

    public static final class Columns {
        public static final String SERVICE_ID = "service_id";
        public static final String CID = "cid";
        public static final String BUNDLE_ID = "bundle_id";
        public static final String PRICE = "price";
        public static final String APPLY_TO_SECTIONS = "apply_to_sections";
        public static final String IS_EXCLUDE = "is_exclude";
        public static final String ISSUE_DATE = "issue_date";
        public static final String ISSUE_WEEKDAYS = "issue_weekdays";
    }

    public final static String[] CREATE_INDEXES = {
            "CREATE INDEX " + TABLE_NAME + "_idx_by_bundle_id ON " + TABLE_NAME + "(" + Columns.BUNDLE_ID + ");",
            "CREATE INDEX " + TABLE_NAME + "_idx_by_cid ON " + TABLE_NAME + "(" + Columns.CID + ");"
    };

    /**
     * Writes the bundle's title rows. A bundle without bundle info writes none. The issue date is
     * stored as Date.toString(), as BundleDbAdapter stores dates. No transaction is opened here.
     */
    public static void insert(SQLiteDatabase db, Bundle bundle) {
        if (bundle.getNewspapersBundleInfo() == null) {
            return;
        }
        ContentValues values = new ContentValues();
        for (NewspaperBundleInfo info : bundle.getNewspapersBundleInfo()) {
            values.clear();
            values.put(Columns.SERVICE_ID, bundle.getServiceId());
            values.put(Columns.CID, info.getCid());
            values.put(Columns.BUNDLE_ID, bundle.getId());
            values.put(Columns.PRICE, info.getPrice());
            values.put(Columns.APPLY_TO_SECTIONS, info.isApplyToSections());
            values.put(Columns.IS_EXCLUDE, info.isExclude());
            values.put(Columns.ISSUE_DATE, info.getIssueDate() == null ? null : info.getIssueDate().toString());
            values.put(Columns.ISSUE_WEEKDAYS, info.getIssueWeekDays().name());
            db.insert(TABLE_NAME, null, values);
        }
    }

    public static void deleteAll(SQLiteDatabase db, long serviceId) {
        db.delete(TABLE_NAME,
                Columns.SERVICE_ID + "=?",
                new String[] { String.valueOf(serviceId) });
    }

    /**
     * Bundle rows (all columns of the bundles table) that hold the title, by its own row or by
     * "all", and do not exclude it. Sorted by product name. The caller closes the cursor; null if
     * there is no database.
     */
    public static Cursor getBundles(long serviceId, String cid) {
        String service = String.valueOf(serviceId);
        return getRaw("SELECT * FROM " + BundleDbAdapter.TABLE_NAME +
                " WHERE " + BundleDbAdapter.Columns.SERVICE_ID + "=?" +
                " AND " + BundleDbAdapter.Columns.ID + " IN (SELECT " + Columns.BUNDLE_ID + " FROM " + TABLE_NAME +
                    " WHERE " + Columns.SERVICE_ID + "=? AND " + Columns.CID + " IN (?, ?) AND " + Columns.IS_EXCLUDE + "=0)" +
                " AND " + BundleDbAdapter.Columns.ID + " NOT IN (SELECT " + Columns.BUNDLE_ID + " FROM " + TABLE_NAME +
                    " WHERE " + Columns.SERVICE_ID + "=? AND " + Columns.CID + "=? AND " + Columns.IS_EXCLUDE + "<>0)" +
                " ORDER BY " + BundleDbAdapter.Columns.NAME,
                new String[] { service, service, cid, ALL_CIDS, service, cid });
    }

    /**
     * Cid to title of the catalog titles a bundle lists by name (not excluded), sorted by title.
     * "all" has no title row, so a bundle that only has "all" gives an empty map. Never null.
     */
    public static LinkedHashMap<String, String> getNewspaperIdTitlePair(long serviceId, String bundleId) {
        LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
        Cursor c = getRaw("SELECT nb." + Columns.CID + ", n." + NewspaperDbAdapter.Columns.TITLE +
                " FROM " + TABLE_NAME + " nb" +
                " INNER JOIN " + NewspaperDbAdapter.TABLE_NAME + " n" +
                " ON n." + NewspaperDbAdapter.Columns.SERVICE_ID + "=nb." + Columns.SERVICE_ID +
                " AND n." + NewspaperDbAdapter.Columns.CID + "=nb." + Columns.CID +
                " WHERE nb." + Columns.SERVICE_ID + "=? AND nb." + Columns.BUNDLE_ID + "=? AND nb." + Columns.IS_EXCLUDE + "=0" +
                " ORDER BY n." + NewspaperDbAdapter.Columns.TITLE,
                new String[] { String.valueOf(serviceId), bundleId });
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    result.put(c.getString(0), c.getString(1));
                }
            } finally {
                c.close();
            }
        }
        return result;
    }

    /**
     * Every cid stored for the bundle, "all" included, excluded ones left out. Null if there is no
     * database.
     */
    public static ArrayList<String> getNewspaperIds(long serviceId, String bundleId) {
        Cursor c = getEntities(TABLE_NAME,
                new String[] { Columns.CID },
                Columns.SERVICE_ID + "=? AND " + Columns.BUNDLE_ID + "=? AND " + Columns.IS_EXCLUDE + "=0",
                new String[] { String.valueOf(serviceId), bundleId },
                null);
        if (c == null) {
            return null;
        }
        ArrayList<String> result = new ArrayList<String>();
        try {
            while (c.moveToNext()) {
                result.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return result;
    }
}
