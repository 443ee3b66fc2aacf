/*
 * Keeps the list of subscriptions in the subscriptions table, each tied to a service by the
 * service's name. Rows can be written one at a time, as a batch under one transaction, or through
 * a database passed in by the caller so they join the caller's own transaction; deleteByService
 * also takes the caller's database. Reads return a Cursor of all rows or of one cid within one
 * service.
 */
package com.evsanor.pressreader.android.core.trx;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.Subscription;
import com.evsanor.pressreader.android.core.catalog.trx.BaseDbAdapter;

import java.util.List;
import java.util.Locale;

public class SubscriptionDbAdapter extends BaseDbAdapter{
    
    public static final String TABLE_NAME = "subscriptions";

    public static final class Columns{
        public static final String ID = "id";
        public static final String SERVICE_NAME = "service_name";
        public static final String CID = "cid";
        public static final String TITLE = "title";
        public static final String COUNTRY = "country";
        public static final String LANGUAGE = "language";
    }

    public static final String CREATE_TABLE = "CREATE TABLE "+ TABLE_NAME +
            " ("+Columns.ID+" INTEGER PRIMARY KEY,"+

            Columns.SERVICE_NAME +" TEXT NOT NULL,"+
            Columns.CID + " TEXT NOT NULL,"+
            Columns.TITLE + " TEXT NOT NULL,"+
            Columns.COUNTRY + " TEXT NOT NULL,"+
            Columns.LANGUAGE + " TEXT NOT NULL);";

    public static Cursor getSubscriptions(){

        return getEntities(TABLE_NAME, null, null, null, null);
    }

    public static boolean insert(Subscription subscription){

        ContentValues cv = new ContentValues();
        // The id comes from the subscription and is the INTEGER PRIMARY KEY, so inserting an id
        // that is already present fails and the method returns false.
        cv.put(Columns.ID, subscription.getId());
        cv.put(Columns.SERVICE_NAME, subscription.getServiceName());
        cv.put(Columns.CID, subscription.getCid());
        cv.put(Columns.TITLE, subscription.getTitle());
        cv.put(Columns.COUNTRY, subscription.getCountry());
        cv.put(Columns.LANGUAGE, subscription.getLanguage());

        SQLiteDatabase db = DatabaseHelper.getDatabase();
        if (db == null) {
			return false;
		}

        try{

            return db.insert(TABLE_NAME, null, cv) != -1;

        }catch (Exception e) {
			e.printStackTrace();
		}

        return false;
    }

    public static void insert(List<Subscription> subscriptions){

        SQLiteDatabase db = DatabaseHelper.getDatabase();
        if (db == null) {
			return;
		}

        try{
            // If setTransactionSuccessful is never reached, endTransaction rolls back, so an
            // exception thrown partway through discards every row of this list.
            db.beginTransaction();
            insert(db, subscriptions);
            db.setTransactionSuccessful();

        }catch (Exception e) {
            e.printStackTrace();

        }finally {
            db.endTransaction();
        }
    }

    /**
     * Leaves any transaction to the caller. One ContentValues is cleared and reused for each row,
     * so no column from the previous subscription carries into the next.
     */
    public static void insert(SQLiteDatabase db, List<Subscription> subscriptions){
        ContentValues cv = new ContentValues();

        for (Subscription subscription : subscriptions) {
            cv.clear();
            cv.put(Columns.ID, subscription.getId());
            cv.put(Columns.SERVICE_NAME, subscription.getServiceName());
            cv.put(Columns.CID, subscription.getCid());
            cv.put(Columns.TITLE, subscription.getTitle());
            cv.put(Columns.COUNTRY, subscription.getCountry());
            cv.put(Columns.LANGUAGE, subscription.getLanguage());

            // The result is ignored, so a row that SQLite rejects, such as one with a duplicate
            // id, is skipped and the loop goes on.
            db.insert(TABLE_NAME, null, cv);
        }
    }

    public static void delete(Subscription subscription){

        SQLiteDatabase db = DatabaseHelper.getDatabase();

        try{
            db.delete(TABLE_NAME, Columns.ID+" = "+subscription.getId(), null);

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public static void deleteByService(SQLiteDatabase db, Service service){
        // Removes every subscription whose service_name equals the service's name; exceptions
        // reach the caller.
        db.delete(TABLE_NAME, Columns.SERVICE_NAME+"=?", new String[]{service.getName()});
    }

    /**
     * Returns null when no service is given; otherwise the rows must match both cid and the
     * service's name.
     */
    public static Cursor getByCid(String cid, Service service){
        if(service == null){
            return null;
        }

        return getEntities(TABLE_NAME, null, Columns.CID.toUpperCase(Locale.US)+
                "=? AND "+Columns.SERVICE_NAME.toUpperCase(Locale.US)+"=?", new String[]
                { cid, service.getName()}, null);
    }

}
