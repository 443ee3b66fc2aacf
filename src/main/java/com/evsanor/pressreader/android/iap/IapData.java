/*
 * Read-only holder pairing a product SKU with a purchase token, plus an optional user id that
 * stays null when the two-argument constructor is used.
 */
package com.evsanor.pressreader.android.iap;

public class IapData {

    private String mSku;

    private String mToken;
    private String userId;

    public IapData(String sku, String token) {
        mSku = sku;
        mToken = token;
    }

    public IapData(String sku, String token, String userId) {
        this(sku, token);
        this.userId = userId;
    }

    public String getSku() {
        return mSku;
    }


    public String getToken() {
        return mToken;
    }

    public String getUserId() {
        return this.userId;
    }
}
