/*
 * Holds status details for one bundle, filled by one of two constructors: one for the product name
 * and free-trial flag, the other for the bundle ids and issue date range. The end date is set
 * separately, and find selects the entries that match both a bundle id and a user bundle id.
 */
package com.evsanor.pressreader.android.core.catalog;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains the detail for one specific bundle.
 */
public class BundleStatus {
	private boolean mIsFreeTrialBundle;
	private String mBundleId;
	private String mUserBundleId;
	private String mIssueStarDate;
	private String mIssueEndDate;
	private String mProductName;
	/**
	 * Stays 0 until setEndDate is called, since neither constructor sets it.
	 */
	private long mEndDate;
	
	public BundleStatus(String productName, boolean isFreeTrial){
		mProductName = productName;
		mIsFreeTrialBundle = isFreeTrial;
	}
	
	public BundleStatus(String bundleId, String userBundleId, String issueStartDate, String issueEndDate){
		mBundleId = bundleId;
		mUserBundleId = userBundleId;
		mIssueStarDate = issueStartDate;
		mIssueEndDate = issueEndDate;
	}
	
	public String getProductName(){
		return mProductName;
	}

	public boolean isFreeTrialBundle() {
		return mIsFreeTrialBundle;
	}
	
	public void setEndDate(long endDate){
		mEndDate = endDate;
	}
	
	public long getEndDate(){
		return mEndDate;
	}
	public String getBundleId() {
		return mBundleId;
	}

	public String getUserBundleId() {
		return mUserBundleId;
	}

	public String getIssueStarDate() {
		return mIssueStarDate;
	}

	public String getIssueEndDate() {
		return mIssueEndDate;
	}
	
	/**
	 * Returns a new list, possibly empty, in the input order; every element needs a non-null
	 * bundle id and user bundle id, since equals is called on them, which rules out entries made
	 * with the product-name constructor.
	 */
	public static List<BundleStatus> find(List<BundleStatus> list, String pSubscriptionId, String pUserBundleId){
		List<BundleStatus> result = new ArrayList<BundleStatus>();
		
		for(BundleStatus status : list){
			if(status.getBundleId().equals(pSubscriptionId) && status.getUserBundleId().equals(pUserBundleId)){
				result.add(status);
			}
		}
		
		return result;
	}
	
}
