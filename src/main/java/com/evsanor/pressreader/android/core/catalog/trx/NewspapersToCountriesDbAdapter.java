package com.evsanor.pressreader.android.core.catalog.trx;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.catalog.Country;
import com.evsanor.pressreader.android.core.catalog.Newspaper;

import java.util.ArrayList;
import java.util.List;

/**
 * Links each title of a service to the countries it is sold in (the ISO codes of its countries
 * node). Created by GApp, one instance for the app.
 */
public class NewspapersToCountriesDbAdapter extends BaseDbAdapter {
	public static final String TABLE_NAME = "newspapers_to_countries";

	public static final class Columns {
		public static final String SERVICE_ID = "newspaper_service_id";
		public static final String CID = "newspaper_cid";
		public static final String ISO_CODE = "country_iso_code";
	}

	public final static String[] CREATE_INDEXES = {
			"CREATE INDEX " + TABLE_NAME + "_idx_by_cid ON " + TABLE_NAME + "(" + Columns.CID + ");",
			"CREATE INDEX " + TABLE_NAME + "_idx_by_iso_code ON " + TABLE_NAME + "(" + Columns.ISO_CODE + ");"
	};

	/**
	 * Writes one row per country of each newspaper; a newspaper without countries writes none.
	 * Codes are stored lower-case, as Country keeps them and the newspaper filter looks them up.
	 * No transaction is opened here.
	 */
	public void insert(SQLiteDatabase db, List<Newspaper> newspapers) {
		final DatabaseUtils.InsertHelper insertHelper = new DatabaseUtils.InsertHelper(db, TABLE_NAME);
		final int serviceIdColumn = insertHelper.getColumnIndex(Columns.SERVICE_ID);
		final int cidColumn = insertHelper.getColumnIndex(Columns.CID);
		final int isoCodeColumn = insertHelper.getColumnIndex(Columns.ISO_CODE);
		try {
			for (Newspaper newspaper : newspapers) {
				if (newspaper.countries == null) {
					continue;
				}
				for (Country country : newspaper.countries) {
					insertHelper.prepareForInsert();

					insertHelper.bind(serviceIdColumn, newspaper.getServiceId());
					insertHelper.bind(cidColumn, newspaper.getCid());
					insertHelper.bind(isoCodeColumn, country.getISOCode());

					insertHelper.execute();
				}
			}
		} finally {
			insertHelper.close();
		}
	}

	public void deleteAll(SQLiteDatabase db, long serviceId) {
		db.delete(TABLE_NAME,
				Columns.SERVICE_ID + "=?",
				new String[] { String.valueOf(serviceId) });
	}

	/**
	 * Cids of the titles linked to a country. Each of serviceId, countryIso and cid narrows the
	 * rows when it is not null; distinct, orderBy (a column of this table) and limit work as in
	 * SQLiteDatabase.query. Returns an empty list when there is no database.
	 */
	public List<String> getNewspapers(Long serviceId, String countryIso, String cid, boolean distinct,
			String orderBy, String limit) {
		StringBuilder where = new StringBuilder();
		List<String> args = new ArrayList<String>();
		if (serviceId != null) {
			where.append(Columns.SERVICE_ID).append("=?");
			args.add(String.valueOf(serviceId));
		}
		if (countryIso != null) {
			if (where.length() > 0) {
				where.append(" AND ");
			}
			where.append(Columns.ISO_CODE).append("=?");
			args.add(countryIso.toLowerCase());
		}
		if (cid != null) {
			if (where.length() > 0) {
				where.append(" AND ");
			}
			where.append(Columns.CID).append("=?");
			args.add(cid);
		}

		List<String> result = new ArrayList<String>();
		SQLiteDatabase db = DatabaseHelper.getDatabase();
		if (db == null) {
			return result;
		}
		Cursor c = db.query(distinct, TABLE_NAME, new String[] { Columns.CID },
				where.length() > 0 ? where.toString() : null,
				args.toArray(new String[args.size()]), null, null, orderBy, limit);
		try {
			while (c.moveToNext()) {
				result.add(c.getString(0));
			}
		} finally {
			c.close();
		}
		return result;
	}

	/**
	 * The countries a title is linked to, with the service_id, iso_code and name columns that
	 * Country.getCountries reads. The caller closes the cursor; null if there is no database.
	 */
	public Cursor getCountries(long serviceId, String cid) {
		return getRaw("SELECT c." + CountryDbAdapter.Columns.SERVICE_ID + ", " +
						"c." + CountryDbAdapter.Columns.ISO_CODE + ", " +
						"c." + CountryDbAdapter.Columns.NAME +
				" FROM " + CountryDbAdapter.TABLE_NAME + " c" +
				" INNER JOIN " + TABLE_NAME + " news" +
				" ON c." + CountryDbAdapter.Columns.SERVICE_ID + "=news." + Columns.SERVICE_ID +
				" AND c." + CountryDbAdapter.Columns.ISO_CODE + "=news." + Columns.ISO_CODE +
				" WHERE news." + Columns.SERVICE_ID + "=? AND news." + Columns.CID + "=?",
				new String[] { String.valueOf(serviceId), cid });
	}
}
