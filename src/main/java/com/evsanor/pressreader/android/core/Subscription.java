/*
 * Holds one subscription of a service and moves such records between the server, the local
 * database and the user's auto-delivery setting. Server lists are parsed from get-subscriptions
 * responses and replace each service's rows inside a transaction. Create and delete send order
 * requests and may then refresh everything from the server. manageSubscriptions runs delete then
 * create off the main thread and reports through its listener. The bulk refresh and
 * manageSubscriptions compare before and after snapshots to switch auto-delivery off when none
 * remain or on when the first one appears.
 */
package com.evsanor.pressreader.android.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.net.HttpRequestHelper;
import com.evsanor.pressreader.android.core.trx.SubscriptionDbAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;

public class Subscription {
    private long mId;
    private String mServiceName;
    private String mCid;
    private String mTitle;
    private String mCountry;
    private String mLanguage;

    public void setId(long id) {
        mId = id;
    }

    public long getId() {
        return mId;
    }

    public String getServiceName() {
        return mServiceName;
    }

    public void setServiceName(String servicerName) {
        mServiceName = servicerName;
    }

    public void setCid(String cid) {
        mCid = cid;
    }

    public String getCid() {
        return mCid;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setCountry(String country) {
        mCountry = country;
    }

    public String getCountry() {
        return mCountry;
    }

    public void setLanguage(String language) {
        mLanguage = language;
    }

    public String getLanguage() {
        return mLanguage;
    }

    /**
     * Returns the first stored row for this CID and service, or null when there is no row or the
     * adapter gives no cursor.
     */
    public static Subscription getByCid(String cid, Service service) {
        List<Subscription> subs = Subscription.loadCursor(SubscriptionDbAdapter.getByCid(cid, service));

        if (subs != null && subs.size() > 0) {
            return subs.get(0);
        }

        return null;
    }

    public static List<Subscription> loadSubscriptionsFromDb() {
        return loadCursor(SubscriptionDbAdapter.getSubscriptions());
    }

    /**
     * Column indexes are looked up by name once, then every row becomes a new Subscription, and
     * the cursor is closed even if reading throws. Returns null for a null cursor and an empty
     * list when there are no rows.
     */
    private static List<Subscription> loadCursor(Cursor cursor) {
        if (cursor == null) return null;
        
        try {
            final int idIndex = cursor.getColumnIndex("id");
            final int serviceNameIndex = cursor.getColumnIndex("service_name");
            final int cidIndex = cursor.getColumnIndex("cid");
            final int titleIndex = cursor.getColumnIndex("title");
            final int countryIndex = cursor.getColumnIndex("country");
            final int leanguageIndex = cursor.getColumnIndex("language");

            List<Subscription> subscriptions = new ArrayList<Subscription>();

            while (cursor.moveToNext()) {
                Subscription sub = new Subscription();
                sub.setId(cursor.getLong(idIndex));
                sub.setServiceName(cursor.getString(serviceNameIndex));
                sub.setCid(cursor.getString(cidIndex));
                sub.setTitle(cursor.getString(titleIndex));
                sub.setCountry(cursor.getString(countryIndex));
                sub.setLanguage(cursor.getString(leanguageIndex));

                subscriptions.add(sub);
            }

            return subscriptions;
        } finally {
            cursor.close();
        }
    }

    /**
     * Builds one Subscription for each subscription element as its start tag is parsed, using
     * item-id as the id and stamping the given service's name. A missing or non-numeric item-id
     * makes Long.parseLong throw.
     */
    private static void loadSubscriptionFromServer(final Service service, final List<Subscription> subscriptions) throws Exception {

        final HttpRequestHelper helper = new HttpRequestHelper("get-subscriptions");
        helper.setRequestBody("<subscription-type>All</subscription-type>");

        helper.getResponseElement().getChild("subscription").setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                Subscription sub = new Subscription();
                sub.setId(Long.parseLong(attributes.getValue("item-id")));
                sub.setServiceName(service.getName());
                
                sub.setCid(attributes.getValue("cid"));
                sub.setTitle(attributes.getValue("title"));
                sub.setCountry(attributes.getValue("country"));
                sub.setLanguage(attributes.getValue("language"));
                subscriptions.add(sub);
            }
        });

        helper.sendRequest(service);
    }

    /**
     * Refreshes one service at a time: delete and insert share a transaction, so a failing insert
     * rolls back the delete and the old rows stay. A service whose request throws is logged and
     * skipped, keeping its previous rows. Auto-delivery is synced against the snapshot taken
     * first, and the freshly reloaded table is returned.
     */
    public static List<Subscription> loadSubscriptionsFromServer() {
        List<Subscription> before = loadSubscriptionsFromDb();

        for (Service service : ServiceManager.getServices()) {
            try {
                List<Subscription> subscriptions = new ArrayList<Subscription>();
                Subscription.loadSubscriptionFromServer(service, subscriptions);

                // Without a database the fetched list is discarded and that service's rows are
                // left unchanged.
                SQLiteDatabase db = DatabaseHelper.getDatabase();
                if (db != null) {
                    try {
                        db.beginTransaction();
                        SubscriptionDbAdapter.deleteByService(db, service);
                        SubscriptionDbAdapter.insert(db, subscriptions);
                        db.setTransactionSuccessful();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        db.endTransaction();
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        List<Subscription> after = loadSubscriptionsFromDb();
        syncAutoDelivery(before, after);

        return after;
    }

    public boolean deleteSubscription(boolean deleteExtra, boolean deleteEdition) {
        return this.delete(deleteExtra, deleteEdition);
    }
    
    /**
     * Sends delete-order for this item id; deleteExtra adds the CID and include-supplements, and
     * deleteEdition adds keep-parent only in that case. The local row is removed only after the
     * request returns, and deleteExtra then reloads everything from the server. Any exception is
     * logged and reported as false.
     */
    private boolean delete(boolean deleteExtra, boolean deleteEdition) {
        HttpRequestHelper helper = new HttpRequestHelper("delete-order");
        String request = "<item-id>" + mId + "</item-id>";
        if (deleteExtra) {
            request += " <CID>" + mCid + "</CID> <include-supplements>1</include-supplements>";
            if (deleteEdition) {
                request += " <keep-parent>1</keep-parent>";
            }
        }
        helper.setRequestBody(request);
        
        try {
            helper.sendRequest(ServiceManager.getByName(mServiceName));
            
            SubscriptionDbAdapter.delete(this);
            
            if (deleteExtra) {
                loadSubscriptionsFromServer();
            }
            
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return false;
    }

    /**
     * Orders a subscription with no print copies, delivered every day, starting today and ending
     * on the same date one year later, both in MM/dd/yyyy. Any status other than the exact text
     * AddOrder OK counts as failure.
     */
    private static void create(String cid, boolean includeExtra, Service service) throws HttpRequestHelper.ResponseException {
        // Holder that the parser callback writes into, since the anonymous listener cannot assign
        // a local variable.
        final NDWrapper<String> status = new NDWrapper<String>();

        try {
            String request = "";
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

            request += "<activation-id>" + service.getActivationId() + "</activation-id>";
            request += "<CID>" + cid + "</CID>";
            request += "<subscribe-only>1</subscribe-only>";
            request += "<start-date>" + format.format(calendar.getTime()) + "</start-date>";
            
            calendar.add(Calendar.YEAR, 1);
            request += "<end-date>" + format.format(calendar.getTime()) + "</end-date>";
            request += String.format(Locale.US, "<include-supplements>%s</include-supplements>", includeExtra ? "1" : "0");

            request += "<print-copies>0</print-copies>";
            request += "<schedule-Mon>1</schedule-Mon>";
            request += "<schedule-Tue>1</schedule-Tue>";
            request += "<schedule-Wed>1</schedule-Wed>";
            request += "<schedule-Thu>1</schedule-Thu>";
            request += "<schedule-Fri>1</schedule-Fri>";
            request += "<schedule-Sat>1</schedule-Sat>";
            request += "<schedule-Sun>1</schedule-Sun>";

            final HttpRequestHelper helper = new HttpRequestHelper("create-order2");
            helper.getResponseElement().getChild("status").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    status.value = body;
                }
            });

            helper.setRequestBody(request);

            helper.sendRequest(service);

            if (!"AddOrder OK".equals(status.value)) {
                throw new HttpRequestHelper.ResponseException(-1, "Failed");
            }
        } catch (HttpRequestHelper.ResponseException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new HttpRequestHelper.ResponseException(-1, "Failed");
        }

        // Reached only on success; the refresh also syncs auto-delivery.
        loadSubscriptionsFromServer();
    }

    /**
     * Runs on the shared AsyncTask pool, so several calls can overlap. Any stored subscription for
     * this CID and service is deleted first and its result ignored; then, if requested, a new one
     * is created. A creation error message goes to onError and skips the auto-delivery sync;
     * otherwise onSubscriptionProcessed runs on the main thread. The listener must not be null.
     */
    public static void manageSubscriptions(final String cid, final boolean deleteExtra, final boolean deletePrevious, final boolean create
            , final boolean includeExtra, final Service service, final OnSubscriptionProcessedListener listener) {

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {

                final List<Subscription> subscriptionsBefore = Subscription.loadSubscriptionsFromDb();

                Subscription old = Subscription.getByCid(cid, service);
                if (old != null) {
                    old.delete(deleteExtra, deletePrevious);            
                }

                try {
                    if (create) {
                        Subscription.create(cid, includeExtra, service);
                    }
                } catch (final HttpRequestHelper.ResponseException e) {
                    return e.getMessage();
                }

                final List<Subscription> subscriptionsAfter = Subscription.loadSubscriptionsFromDb();

                Subscription.syncAutoDelivery(subscriptionsBefore, subscriptionsAfter);

                return null;
            }

            @Override
            protected void onPostExecute(String error) {
                if (error == null) {
                    listener.onSubscriptionProcessed();
                } else {
                    listener.onError(error);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Turns auto-delivery off whenever the after list is empty and on only when going from none to
     * some, so other changes leave the setting alone. Example: 0 to 2 subscriptions turns it on, 2
     * to 0 turns it off, and 2 to 3 changes nothing.
     */
    private static void syncAutoDelivery(List<Subscription> subscriptionsBefore, List<Subscription> subscriptionsAfter) {
        if (subscriptionsAfter.isEmpty()) {
            GApp.sInstance.getUserSettings().setAutoDelivery(false, false);
        } else if (subscriptionsBefore.isEmpty() && !subscriptionsAfter.isEmpty()) {
            GApp.sInstance.getUserSettings().setAutoDelivery(true, false);
        }
    }

    public interface OnSubscriptionProcessedListener {
        void onSubscriptionProcessed();

        void onError(String error);
    }
}
