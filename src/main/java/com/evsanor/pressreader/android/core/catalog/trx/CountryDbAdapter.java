/*
 * Keeps the countries each service offers, keyed by ISO code, and reports how many distinct
 * newspapers belong to each. It follows the same insert, delete and query pattern as the category
 * adapter. Countries come back from getCountries only when at least one row in
 * newspapers_to_countries links a newspaper to them.
 */
package com.evsanor.pressreader.android.core.catalog.trx;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.catalog.Country;

import java.util.Collection;

public class CountryDbAdapter extends BaseDbAdapter {
	public static final String TABLE_NAME = "countries";
	public static final class Columns {
        public static final String SERVICE_ID = "service_id";
		public static final String ISO_CODE = "iso_code";
		public static final String NAME = "name";
		/**
		 * Alias of the count column produced by getCountries, not a stored column.
		 */
		public static final String COMPUTED_NEWS_COUNT = "news_count";
	}
	
	/**
	 * A country can appear once per service, since the key is (service_id, iso_code).
	 */
	public final static String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
			Columns.SERVICE_ID + " INTEGER NOT NULL," +
			Columns.ISO_CODE + " TEXT NOT NULL," +
			Columns.NAME + " TEXT NOT NULL," +
            "CONSTRAINT primary_key_constraint PRIMARY KEY (" +
                Columns.SERVICE_ID + "," +
                Columns.ISO_CODE + ")" +
			");";
	
	public final static String[] CREATE_INDEXES = {
			"CREATE INDEX " + TABLE_NAME + "_idx_by_iso_code ON " + TABLE_NAME + "(" + Columns.ISO_CODE + ");"
	};

	/**
	 * A single compiled insert is rebound for each country and the helper is closed in finally.
	 * The columns not bound here are service id, ISO code and name, so all three NOT NULL columns
	 * must be non-null on each Country.
	 */
	public static void insertCountries(SQLiteDatabase db, Collection<Country> countries) {
		final DatabaseUtils.InsertHelper insertHelper = new DatabaseUtils.InsertHelper(db, TABLE_NAME);
		final int cidColumn = insertHelper.getColumnIndex(Columns.SERVICE_ID);
		final int isoCodeColumn = insertHelper.getColumnIndex(Columns.ISO_CODE);
		final int nameColumn = insertHelper.getColumnIndex(Columns.NAME);
		try {
			for (Country country : countries) {
				insertHelper.prepareForInsert();
				
				insertHelper.bind(cidColumn, country.getServiceId());
				insertHelper.bind(isoCodeColumn, country.getISOCode());
				insertHelper.bind(nameColumn, country.getName());
				
				insertHelper.execute();
			}
		} finally {
			insertHelper.close();
		}
	}

    /**
     * Since serviceId is a long, concatenating it into the clause yields only a number, e.g.
     * "service_id=42".
     */
    public static void deleteAll(SQLiteDatabase db, long serviceId) {
        db.delete(TABLE_NAME,
                Columns.SERVICE_ID + "=" + serviceId,
                null);
    }
	
	/**
	 * One row per ISO code across the selected services, ordered by country name. news_count
	 * counts each newspaper cid once even if it is linked to that country in more than one
	 * service.
	 */
	public static Cursor getCountries(Long[] services) {
		return getRaw("SELECT c." + Columns.ISO_CODE + ", " +
						"c." + Columns.NAME + ", " +
						"count(DISTINCT  newspaper_cid) " + Columns.COMPUTED_NEWS_COUNT + 
				" FROM " + TABLE_NAME + " c" +  
				" INNER JOIN newspapers_to_countries news" +
				" ON " +
                " c." + Columns.SERVICE_ID + "=news.newspaper_service_id" +
				" AND c." + Columns.ISO_CODE + "=news.country_iso_code" +
                " AND " + NewspaperDbAdapter.getServicesSelection(services, "c." + Columns.SERVICE_ID) +
				" GROUP BY c." + Columns.ISO_CODE +
				" ORDER BY c." + Columns.NAME,
				null);		
	}

	/**
	 * A null serviceId matches the ISO code in every service and may return several rows.
	 */
	public static Cursor getCountry(Long serviceId, String iso) {
		if (serviceId == null) {
			return getEntities(TABLE_NAME,
					null,
					Columns.ISO_CODE + "=?",
					new String[] { iso },
					null);
		} else {
			return getEntities(TABLE_NAME,
					null,
					Columns.SERVICE_ID + "=? AND " + Columns.ISO_CODE + "=?",
					new String[] {String.valueOf(serviceId),  iso },
					null);
		}
	}
}
