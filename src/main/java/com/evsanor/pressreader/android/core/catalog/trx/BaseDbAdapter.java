/*
 * Static query helpers that every catalog table adapter shares, all going through the single
 * database from DatabaseHelper. getRaw runs raw SQL and getEntities runs a structured query; both
 * return an open cursor, or null when no database is available or the query throws. getCount
 * builds a COUNT query on top of getRaw. Any query taking longer than the threshold is logged with
 * its SQL and arguments.
 */
package com.evsanor.pressreader.android.core.catalog.trx;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.logger.Timber;

import java.util.Arrays;

public abstract class BaseDbAdapter {

	/**
	 * Threshold in milliseconds; a query at 101 ms or more is logged as a warning.
	 */
	private final static long MAX_EXECUTE_TIME = 100;
	
	/**
	 * Builds "SELECT COUNT(1) FROM from [WHERE where]" and reads the first column. Failures are
	 * swallowed, so 0 means either no rows or an error. The cursor is always closed here.
	 */
	public static int getCount(String from, String where, String[] whereArgs) {
		int countResult = 0;
		Cursor c = null;
		try {
			StringBuilder sb = new StringBuilder();			
			sb.append("SELECT COUNT(1) FROM ").append(from);
			if (!TextUtils.isEmpty(where)) {
				sb.append(" WHERE ").append(where);
			}
			
			c = getRaw(sb.toString(), whereArgs);

			if (c != null && c.moveToFirst()) {
				countResult = c.getInt(0);
			} 
		}
		catch (Exception e) {
			e.printStackTrace();			
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		return countResult;
	}
	
	
	/**
	 * Returns null if there is no database or the query throws. Otherwise the caller owns the
	 * cursor and must close it.
	 */
	public static Cursor getRaw(String sql, String[] whereArgs) {			
		Cursor result = null;
		long t = System.currentTimeMillis();
		SQLiteDatabase db = DatabaseHelper.getDatabase();
	    if (db == null)
	        return null;
	    
		try {			
			result = db.rawQuery(sql, whereArgs);
		} catch (Exception e) {	
			e.printStackTrace();
		} finally {
			// Timing runs in finally, so slow queries are logged even when they fail.
			long execTime = System.currentTimeMillis() - t;
			if (execTime > MAX_EXECUTE_TIME) 
				Timber.w("SQL QUERY", "Took: " + execTime + "ms\n" + sql + "\nParams: " + Arrays.toString(whereArgs));					
		}	
		
		return result;
	}
	
	/**
	 * A null where matches every row and null fields selects all columns; it has the same null and
	 * ownership rules as getRaw.
	 */
	protected static Cursor getEntities(String from, String[] fields, String where, String [] whereArgs, String order) {		
		long t = System.currentTimeMillis();
		Cursor result = null;
		
		SQLiteDatabase db = DatabaseHelper.getDatabase();
	    if (db == null)
	        return null;
	    
		try {			
			result = db.query(from, fields, where, whereArgs, null, null, order);
		} catch (Exception e) {	
			e.printStackTrace();
		} finally {
			long execTime = System.currentTimeMillis() - t;
			if (execTime > MAX_EXECUTE_TIME) 
				Timber.w("SQL QUERY", "Took: " + execTime + "ms\n from " + from + " where " + where + "\nParams: " + Arrays.toString(whereArgs));
		}
		
		return result;
	}
}
