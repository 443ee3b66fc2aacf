/*
 * Records one issue identifier bought within a bundle, with its status, title, issue date range
 * and product name. Static lookups scan lists of these records, a map of such lists, or lists of
 * identifier-date pairs, returning the first match or every match.
 */
package com.evsanor.pressreader.android.core.catalog;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class PurchasedBundleCid {
    enum PurchasedBundleCidStatus {
        Unknown,
        Active,
        Canceled,
        PaymentDeclined,
        Finished
    }

    private String mCid;
    private PurchasedBundleCidStatus mStatus;
    private String mTitle;
    private String mIssueStartDate;
    private String mIssueEndDate;
    private String mProductName;

    public PurchasedBundleCid(String cid, String status) {
        mCid = cid;
        // Enum.valueOf needs the exact constant name, such as "Active". Any other string throws
        // IllegalArgumentException and null throws NullPointerException, so an unrecognised state
        // does not become Unknown.
        mStatus = PurchasedBundleCidStatus.valueOf(status);
    }

    public String getCid() {
        return mCid;
    }

    public void setCid(String cid) {
        this.mCid = cid;
    }

    public PurchasedBundleCidStatus getStatus() {
        return mStatus;
    }

    public boolean isActive() {
        return PurchasedBundleCidStatus.Active == mStatus;
    }

    public void setStatus(PurchasedBundleCidStatus status) {
        this.mStatus = status;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getIssueStartDate() {
        return mIssueStartDate;
    }

    public String getIssueEndDate() {
        return mIssueEndDate;
    }

    public void setIssueDates(String start, String end) {
        this.mIssueStartDate = start;
        this.mIssueEndDate = end;
    }

    public void setProductName(String productName) {
        this.mProductName = productName;
    }

    public String getProductName() {
        return mProductName;
    }

    /**
     * Collects every record with the given identifier across all lists in the map, so one
     * identifier bought in two bundles yields two entries. The order follows HashMap iteration,
     * and cid must not be null.
     */
    public static ArrayList<PurchasedBundleCid> findBundles(HashMap<String, ArrayList<PurchasedBundleCid>> bundles,
                                                                  String cid) {
        ArrayList<PurchasedBundleCid> result = new ArrayList<>();

        for(ArrayList<PurchasedBundleCid> list : bundles.values()) {
            for(PurchasedBundleCid item : list) {
                if(cid.equals(item.getCid())) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * Returns the first record whose identifier matches, or null. Each record's identifier must be
     * non-null, because equals is called on it.
     */
    public static PurchasedBundleCid find(List<PurchasedBundleCid> list, String cid) {
        for (PurchasedBundleCid item : list) {
            if (item.getCid().equals(cid)) {
                return item;
            }
        }
        return null;
    }

    public static boolean contains(List<PurchasedBundleCid> list, String cid) {
        return find(list, cid) != null;
    }

    /**
     * The same lookup for pairs whose first element holds the identifier. The static type of the
     * list argument picks which overload runs.
     */
    public static Pair<String, Date> find(ArrayList<Pair<String, Date>> list, String cid) {
        for (Pair<String, Date> item : list) {
            if (item.first.equals(cid)) {
                return item;
            }
        }
        return null;
    }

    public static boolean contains(ArrayList<Pair<String, Date>> list, String cid) {
        return find(list, cid) != null;
    }
}
