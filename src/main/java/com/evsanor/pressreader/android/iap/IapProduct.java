/*
 * Describes one in-app product: its name, SKU and three flags, a start date for subscriptions, and
 * a price that is set after construction. It can be passed between Android components as a
 * Parcelable. writeToParcel flattens the fields in a fixed order, and CREATOR rebuilds the object
 * through readFromParcel and the Date-taking constructor.
 */
package com.evsanor.pressreader.android.iap;

import android.os.Parcel;
import android.os.Parcelable;

import com.evsanor.pressreader.android.core.utils.Extensions;

import java.util.Calendar;
import java.util.Date;

public class IapProduct implements Parcelable {
    private String mName;
    private String mSku;
    private boolean mIsSubscription;
    private boolean mNonConsumable;
    private boolean mRenewable;
    private Date mSubscriptionStartDate;
    private String mProductPrice;

    public IapProduct(String name, String sku, boolean isSubscription, boolean isNonConsumable, boolean isRenewable, String subscriptionStartDaysAgo) {
        mName = name;
        mSku = sku;
        mIsSubscription = isSubscription;
        mNonConsumable = isNonConsumable;
        mRenewable = isRenewable;

        // The start date is computed only for subscriptions with a non-empty day count. The string
        // is parsed with -1 as the fallback, so a count of "3" yields the current moment minus
        // three days. Unparseable text, or a literal "-1", leaves the date null.
        if (mIsSubscription && !Extensions.isNullOrEmpty(subscriptionStartDaysAgo)) {
            int startDaysAgo = Extensions.tryParse(subscriptionStartDaysAgo, -1);
            if (startDaysAgo != -1) {
                try {
                    Calendar today = Calendar.getInstance();
                    today.add(Calendar.DATE, -startDaysAgo);
                    mSubscriptionStartDate = today.getTime();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public IapProduct(String name, String sku, boolean isSubscription, boolean isNonConsumable, boolean isRenewable, Date subscriptionStartDate) {
        mName = name;
        mSku = sku;
        mIsSubscription = isSubscription;
        mNonConsumable = isNonConsumable;
        mRenewable = isRenewable;
        mSubscriptionStartDate = subscriptionStartDate;
    }

    public static IapProduct createTestProduct(String sku) {
        // The subscription flag is false, so the "0" day count is ignored and the start date stays
        // null.
        return new IapProduct("Test product " + sku, sku, false, false, false, "0");
    }

    public String getName() {
        return mName;
    }

    public String getSku() {
        return mSku;
    }

    public boolean isSubscription() {
        return mIsSubscription;
    }

    public boolean isNonConsumable() {
        return mNonConsumable;
    }

    public boolean isRenewable() {
        return mRenewable;
    }

    public Date getSubscriptionStartDate() {
        return mSubscriptionStartDate;
    }

    public String getProductPrice() {
        return mProductPrice;
    }

    public void setProductPrice(String productPrice) {
        mProductPrice = productPrice;
    }

    private static Date readDateLong(long time) {
        // Reverses the -1 value that writeToParcel writes when there is no start date.
        return time == -1 ? null : new Date(time);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match the argument order in readFromParcel. Booleans travel as
        // 0/1 ints and the date as epoch millis, or -1 when there is none. The price is not
        // written, so a product read back has a null price.
        out.writeString(mName);
        out.writeString(mSku);
        out.writeInt(mIsSubscription ? 1 : 0);
        out.writeInt(mNonConsumable ? 1 : 0);
        out.writeInt(mRenewable ? 1 : 0);
        out.writeLong(mSubscriptionStartDate == null ? -1 : mSubscriptionStartDate.getTime());
    }

    public static final Parcelable.Creator<IapProduct> CREATOR = new Parcelable.Creator<IapProduct>() {
        public IapProduct createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        public IapProduct[] newArray(int size) {
            return new IapProduct[size];
        }
    };

    public static IapProduct readFromParcel(Parcel in) {
        return new IapProduct(
                in.readString(),
                in.readString(),
                in.readInt() == 1,
                in.readInt() == 1,
                in.readInt() == 1,
                readDateLong(in.readLong()));
    }
}
