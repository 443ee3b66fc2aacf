/*
 * Holds one recently read issue: its identifier, date, service id and page size. syncItemList
 * fetches the user's latest read issues from a service and turns each JSON entry into such an item
 * on a computation thread. It then stores the batch through RecentItemsDbAdapter under that
 * service's id and emits true.
 */
package com.evsanor.pressreader.android.core.catalog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.trx.RecentItemsDbAdapter;
import com.evsanor.pressreader.android.core.net.JsonRequestHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class RecentItem {
    private Date mDate;
    private String mCid;
    private long mServiceId;
    private int mWidth;
    private int mHeight;

    public String getCID() {
        return mCid;
    }

    public void setDate(Date date) {
        this.mDate = date;
    }

    public Date getDate() {
        return mDate;
    }

    public void setCID(String cid) {
        this.mCid = cid;
    }

    public static Observable<Boolean> syncItemList(final Service srv) {
        return new JsonRequestHelper(srv, "user/getlatestreadissues")
                .sendRequestAsync()
                .observeOn(Schedulers.computation())
                .flatMap(new Func1<JsonElement, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(final JsonElement result) {

                        // Nothing is parsed until a subscriber arrives. The work then runs on the
                        // computation scheduler chosen above.
                        return Observable.create(new Observable.OnSubscribe<Boolean>() {
                            @Override
                            public void call(Subscriber<? super Boolean> subscriber) {

                                // A null or non-array response stores nothing but still emits true
                                // and completes, so callers see success either way.
                                if (result == null || !result.isJsonArray()) {
                                        subscriber.onNext(true);
                                        subscriber.onCompleted();
                                        return;
                                }

                                // A new formatter is made for each subscription because
                                // SimpleDateFormat is not thread-safe. Locale.US keeps digit
                                // parsing independent of the device locale.
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);

                                JsonArray arr = result.getAsJsonArray();
                                if (arr != null) {
                                    List<RecentItem> items = new ArrayList<>(arr.size());
                                    for (int i = 0; i < arr.size(); ++i) {
                                        // An entry that fails in any way is logged and skipped
                                        // while the rest are kept. Failures include a non-object
                                        // entry, a missing cid, an absent w, h or d key, or a date
                                        // that will not parse.
                                        JsonObject obj = arr.get(i).getAsJsonObject();
                                        try {
                                            RecentItem row = new RecentItem();
                                            row.setCID(obj.getAsJsonPrimitive("cid").getAsString());
                                            // A JSON null for w or h leaves the field at 0, and a
                                            // JSON null for d leaves the date null.
                                            if (!obj.get("w").isJsonNull()) {
                                                row.setWidth(obj.getAsJsonPrimitive("w").getAsInt());
                                            }
                                            if (!obj.get("h").isJsonNull()) {
                                                row.setHeight(obj.getAsJsonPrimitive("h").getAsInt());
                                            }
                                            if (!obj.get("d").isJsonNull()) {
                                                // Dashes are removed so that a dashed year-month-day
                                                // text and a plain eight-digit one both parse with
                                                // the yyyyMMdd pattern.
                                                row.setDate(dateFormat.parse(obj.getAsJsonPrimitive("d").getAsString().replace("-", "")));
                                            }
                                            row.setServiceId(srv.getId());
                                            items.add(row);
                                        } catch (Throwable th) {
                                            th.printStackTrace();
                                        }
                                    }

                                    // This runs even when every entry was skipped, passing an
                                    // empty list.
                                    RecentItemsDbAdapter.insert(items, srv.getId());
                                }

                                subscriber.onNext(true);
                                subscriber.onCompleted();
                            }
                        });
                    }
                });

    }

    public long getServiceId() {
        return mServiceId;
    }

    public void setServiceId(long serviceId) {
        this.mServiceId = serviceId;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        this.mWidth = width;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        this.mHeight = height;
    }
}
