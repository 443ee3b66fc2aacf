/*
 * Holds one promo-code product as plain strings for display. Its type string is reduced to a
 * constant, and it starts with an empty list of flexible ids.
 */
package com.evsanor.pressreader.android.registration;

import java.util.ArrayList;

public class RegistrationPromoCodeProduct {
    private String mId;
    private String mName;
    private String mFullPrice;
    private String mDiscount;
    private String mAdjustedPrice;
    private String mCurrency;
    private int mType;
    private ArrayList<String> mFlexibleCids;

    /**
     * Type codes stored in mType; UNKNOWN covers any string other than the two exact matches.
     */
    public static final int UNKNOWN = 0;
    public static final int SUBSCRIPTION = 1;
    public static final int BUNDLE = 2;

    public RegistrationPromoCodeProduct(String id, String name, String type, String fullPrice, String discount, String adjustedPrice, String currency){
        mId = id;
        mName = name;
        mFullPrice = fullPrice;
        mDiscount = discount;
        mAdjustedPrice = adjustedPrice;
        mCurrency = currency;

        // Matching is exact and case-sensitive, so "bundle" maps to UNKNOWN; type must be
        // non-null.
        if (type.equals("Bundle")){
            mType = BUNDLE;
        }else if (type.equals("Subscription")){
            mType = SUBSCRIPTION;
        }else{
            mType = UNKNOWN;
        }

        mFlexibleCids = new ArrayList<>();
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mName;
    }

    public int getType() {
        return mType;
    }

    public String getFullPrice() {
        return mFullPrice;
    }

    public String getDiscount() {
        return mDiscount;
    }

    public String getAdjustedPrice() {
        return mAdjustedPrice;
    }

    public ArrayList<String> getFlexibleCids() {
        // Returns the live list, so changes made through it show up in this product.
        return mFlexibleCids;
    }

    public String getCurrency() {
        return mCurrency;
    }
}
