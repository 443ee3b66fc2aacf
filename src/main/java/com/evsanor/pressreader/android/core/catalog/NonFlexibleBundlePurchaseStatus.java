/*
 * A bundle purchase status with a fixed price: the price string is converted once by the inherited
 * parseFloat and kept as a float beside the inherited status.
 */
package com.evsanor.pressreader.android.core.catalog;

public class NonFlexibleBundlePurchaseStatus extends BundlePurchaseStatus {
    private float mPrice;

    public static final String PRICE = "price";

    public NonFlexibleBundlePurchaseStatus() {

    }

    public NonFlexibleBundlePurchaseStatus(String status, String price) {
        this.mStatus = status;
        this.mPrice = parseFloat(price);
    }

    public void setPrice(String priceCode) {
        this.mPrice = parseFloat(priceCode);
    }

    @Override
    public float getPrice() {
        return mPrice;
    }

    @Override
    public String getStatus() {
        return mStatus;
    }
}
