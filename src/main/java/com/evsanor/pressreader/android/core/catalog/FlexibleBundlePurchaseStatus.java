/*
 * Bundle purchase status that keeps a full price, a discount and an adjusted price, each parsed
 * from a string with the inherited parseFloat, and reports the adjusted price as its price.
 */
package com.evsanor.pressreader.android.core.catalog;

public class FlexibleBundlePurchaseStatus extends BundlePurchaseStatus {
    public final static String FULL_PRICE = "full-price";
    public final static String DISCOUNT = "discount";
    public final static String ADJUSTED_PRICE = "adjusted-price";
    private float mFullPrice;
    private float mDiscount;
    private float mAdjustedPrice;

    public FlexibleBundlePurchaseStatus() {
    }

    public FlexibleBundlePurchaseStatus(String status, String fullPrice, String discount, String adjustedPrice) {
        mStatus = status;
        mFullPrice = parseFloat(fullPrice);
        mDiscount = parseFloat(discount);
        mAdjustedPrice = parseFloat(adjustedPrice);
    }

    public void setFullPrice(String sfullPrice) {
        mFullPrice = parseFloat(sfullPrice);
    }

    public void setDiscount(String sdiscount) {
        mDiscount = parseFloat(sdiscount);
    }

    public void setAdjustedPrice(String sadjustedPrice) {
        mAdjustedPrice = parseFloat(sadjustedPrice);
    }

    /**
     * Overrides the inherited price with the adjusted price, so callers that need the undiscounted
     * amount must use getFullPrice.
     */
    @Override
    public float getPrice() {
        return mAdjustedPrice;
    }

    @Override
    public String getStatus() {
        return mStatus;
    }

    public float getFullPrice() {
        return mFullPrice;
    }

    public float getDiscount() {
        return mDiscount;
    }
}
