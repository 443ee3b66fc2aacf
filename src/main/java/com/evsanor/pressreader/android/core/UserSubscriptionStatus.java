/*
 * Carries an account's subscription state: a trial flag, remaining credits, plan name and id, an
 * expiration date, a numeric status, an unlimited flag and the account's bundle list. Every field
 * is a plain value filled by its setter. isFreeTrial is the exception: it is worked out from the
 * bundles on each call rather than stored.
 */
package com.evsanor.pressreader.android.core;

import com.evsanor.pressreader.android.core.catalog.BundleStatus;

import java.util.Date;
import java.util.List;

public class UserSubscriptionStatus {
    private boolean mIsTrial;
    private int mRemainingCredits;
    private String mSubscriptionPlan;
    private String mSubscriptionPlanId;
    private Date mExpirationDate;
    /**
     * Stored by reference as passed to setAccountBundles, and may be null.
     */
    private List<BundleStatus> mBundles;
    private int mSubscriptionStatus;
    private boolean mUnlimited;

    public boolean isTrial() {
        return mIsTrial;
    }

    public int getRemainigCredits() {
        return mRemainingCredits;
    }
    
    public int getSubscriptionStatus() {
        return mSubscriptionStatus;
    }

    public void setIsTrial(boolean isTrial) {
        this.mIsTrial = isTrial;
    }

    public void setRemainingCredits(int remainingCredits) {
        this.mRemainingCredits = remainingCredits;
    }

    public void setSubscriptionStatus(int subscriptionStatus) {
        this.mSubscriptionStatus = subscriptionStatus;
    }

    public void setSubscriptionPlan(String subscriptionPlan) {
        this.mSubscriptionPlan = subscriptionPlan;
    }

    public String getSubscriptionPlan() {
        return mSubscriptionPlan;
    }

    public Date getExpirationDate() {
        return mExpirationDate;
    }

    public void setExpirationDate(Date mExpirationDate) {
        this.mExpirationDate = mExpirationDate;
    }

    /**
     * Differs from isTrial: returns true only when at least one bundle is a free-trial bundle
     * whose end date is still ahead of the clock; a null or empty list, or trials that have all
     * ended, give false.
     */
    public boolean isFreeTrial() {
        if (mBundles == null) {
            return false;
        }
        for (final BundleStatus bundle : mBundles) {
            if (bundle.isFreeTrialBundle()) {
                // getEndDate is compared with System.currentTimeMillis, so it must hold epoch
                // milliseconds; an end date equal to now already counts as ended.
                if (bundle.getEndDate() > System.currentTimeMillis()) {
                    return true;
                }
            }
        }
        return false;
    }

    public List<BundleStatus> getAccountBundles() {
        return mBundles;
    }

    public void setAccountBundles(List<BundleStatus> mBundles) {
        this.mBundles = mBundles;
    }

    public String getSubscriptionPlanId() {
        return mSubscriptionPlanId;
    }

    public void setSubscriptionPlanId(String mSubscriptionPlanId) {
        this.mSubscriptionPlanId = mSubscriptionPlanId;
    }

    public void setUnlimited(boolean mUnlimited) {
        this.mUnlimited = mUnlimited;
    }

    public boolean isUnlimited() {
        return mUnlimited;
    }
}
