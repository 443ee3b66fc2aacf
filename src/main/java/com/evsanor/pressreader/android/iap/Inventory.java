/*
 * Collects purchase records parsed from JSON strings into a map keyed by product id. Each
 * processPurchaseItem call builds an InventoryItem from one JSON object and stores it, so a later
 * record with the same product id replaces the earlier one. getItems and getItem read from that
 * map.
 */
package com.evsanor.pressreader.android.iap;

import java.util.Collection;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Inventory {

    private HashMap<String, InventoryItem> mInventoryItems;

    public Inventory() {
        mInventoryItems = new HashMap<>();
    }

    public void processPurchaseItem(String json) throws JSONException {
        // Malformed JSON throws from the InventoryItem constructor before put runs, so the map is
        // left unchanged.
        InventoryItem item = new InventoryItem(json);
        mInventoryItems.put(item.getProductId(), item);
    }

    public Collection<InventoryItem> getItems() {
        // Returns the HashMap's live values view, which has no defined order.
        return mInventoryItems.values();
    }

    public InventoryItem getItem(String productId) {
        return mInventoryItems.get(productId);
    }


    public static class InventoryItem {
        private String mOrderId;
        private String mPackageName;
        private String mProductId;
        private String mDeveloperPayload;
        private String mPurchaseToken;
        private int mPurchaseTime;
        private int mPurchaseState;

        public InventoryItem(String json) throws JSONException {
            // Missing keys do not fail: optString yields an empty string and optInt yields 0. An
            // object without productId is therefore stored under the empty key.
            JSONObject object = new JSONObject(json);

            mPackageName = object.optString("packageName");
            mOrderId = object.optString("orderId");
            mProductId = object.optString("productId");
            mDeveloperPayload = object.optString("developerPayload");
            mPurchaseTime = object.optInt("purchaseTime");
            mPurchaseState = object.optInt("purchaseState");
            mPurchaseToken = object.optString("purchaseToken");
        }

        public String getPackageName() {
            return mPackageName;
        }

        public String getOrderId() {
            return mOrderId;
        }

        public String getProductId() {
            return mProductId;
        }

        public String getDeveloperPayload() {
            return mDeveloperPayload;
        }

        public int getPurchaseTime() {
            return mPurchaseTime;
        }

        public int getPurchaseState() {
            return mPurchaseState;
        }

        public String getPurchaseToken() {
            return mPurchaseToken;
        }

    }

}
