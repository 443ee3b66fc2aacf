/*
 * Keeps the category list for each service and answers how many distinct newspapers fall under
 * each category. Rows are written in bulk through a reusable prepared insert, removed per service,
 * and read either one at a time or as an aggregated list. The aggregated query joins this table to
 * the newspapers_to_categories link table, so a category appears there only if at least one
 * newspaper references it.
 */
package com.evsanor.pressreader.android.core.catalog.trx;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.catalog.Category;

import java.util.Collection;

public class CategoryDbAdapter extends BaseDbAdapter {
    public static final String TABLE_NAME = "categories";

    /**
     * COMPUTED_NEWS_COUNT names no stored column; it is the alias getCategories gives its count.
     */
    public static final class Columns {
        public static final String SERVICE_ID = "service_id";
        public static final String NAME = "name";
        public static final String COMPUTED_NEWS_COUNT = "news_count";
        public static final String DISPLAY_NAME = "display_name";
        public static final String PARENT_NAME = "parent_name";
    }

    /**
     * The key is (service_id, name), so the same name may exist in several services; PARENT_NAME
     * stays null for top-level categories.
     */
    public final static String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
            Columns.SERVICE_ID + " INTEGER NOT NULL," +
            Columns.NAME + " TEXT NOT NULL," +
            Columns.DISPLAY_NAME + " TEXT NOT NULL," +
            Columns.PARENT_NAME + " TEXT," +
            "CONSTRAINT primary_key_constraint PRIMARY KEY (" +
                Columns.SERVICE_ID + "," +
                Columns.NAME + ")" +
            ");";

    public final static String[] CREATE_INDEXES = {
            "CREATE INDEX " + TABLE_NAME + "_idx_by_name ON " + TABLE_NAME + "(" + Columns.NAME + ");"
    };

    /**
     * The InsertHelper compiles the insert once and rebinds it for each category; column indexes
     * are looked up before the loop. The finally block closes the helper even if a bind or execute
     * throws partway through.
     */
    public static void insertCategories(SQLiteDatabase db, Collection<Category> categories) {
        final DatabaseUtils.InsertHelper insertHelper = new DatabaseUtils.InsertHelper(db, TABLE_NAME);
        final int cidColumn = insertHelper.getColumnIndex(Columns.SERVICE_ID);
        final int nameColumn = insertHelper.getColumnIndex(Columns.NAME);
        final int displayNameColumn = insertHelper.getColumnIndex(Columns.DISPLAY_NAME);
        final int parentColumn = insertHelper.getColumnIndex(Columns.PARENT_NAME);
        try {
            for (Category category : categories) {
                insertHelper.prepareForInsert();

                insertHelper.bind(cidColumn, category.getServiceId());
                insertHelper.bind(nameColumn, category.getName());
                insertHelper.bind(displayNameColumn, category.getDisplayName());
                // A category without a parent gets a null parent_name; otherwise only the parent's
                // name is stored, not a reference to its row.
                insertHelper.bind(parentColumn, category.getParent() != null ? category.getParent().getName() : null);

                insertHelper.execute();
            }
        } finally {
            insertHelper.close();
        }
    }

    public static void deleteAll(SQLiteDatabase db, long serviceId) {
        db.delete(TABLE_NAME,
                Columns.SERVICE_ID + "=?",
                new String[] { String.valueOf(serviceId) });
    }

    /**
     * Groups by name only, so a name present in several selected services becomes one row. For
     * example, "Sports" linked to newspapers A and B in service 1 and to A and C in service 2
     * yields a single row with news_count 3, because the DISTINCT counts A once. The service
     * filter comes from NewspaperDbAdapter.getServicesSelection and sits inside the join
     * condition.
     */
    public static Cursor getCategories(Long[] services) {
        return getRaw("SELECT c." + Columns.NAME + ", " +
                        "c." + Columns.DISPLAY_NAME + ", " +
                        "count(DISTINCT  newspaper_cid) " + Columns.COMPUTED_NEWS_COUNT +
                " FROM " + TABLE_NAME + " c" +
                " INNER JOIN newspapers_to_categories news" +
                " ON " +
                " c." + Columns.SERVICE_ID + "=news.newspaper_service_id" +
                " AND c." + Columns.NAME + "=news.category_name" +
                " AND " + NewspaperDbAdapter.getServicesSelection(services, "c." + Columns.SERVICE_ID) +
                " GROUP BY c." + Columns.NAME +
                " ORDER BY c." + Columns.DISPLAY_NAME,
                null);
    }

    /**
     * With a null serviceId the name is matched across all services, so the cursor can hold
     * several rows; with a service id the primary key limits it to one.
     */
    public static Cursor getCategory(Long serviceId, String name) {
        if (serviceId == null) {
            return getEntities(TABLE_NAME,
                    null,
                    Columns.NAME + "=?",
                    new String[] { name },
                    null);
        } else {
            return getEntities(TABLE_NAME,
                    null,
                    Columns.SERVICE_ID + "=? AND " + Columns.NAME + "=?",
                    new String[] {String.valueOf(serviceId),  name },
                    null);
        }
    }

}
