/*
 * Represents a purchasable newspaper bundle, built either from rows of the local database or from
 * XML SAX attributes. The static lookups open a cursor through a DB adapter and hand it to the
 * private cursor reader, which fills each bundle's fields and then resolves its newspaper ids,
 * titles and Newspaper objects against the primary service. A static block loaded once per class
 * pairs currency codes with display labels from resources for getCurrency. Issue date bounds are
 * kept as relative offset strings and turned into real dates against the current time by getDate.
 */
package com.evsanor.pressreader.android.core.catalog;

import android.content.res.Resources;
import android.database.Cursor;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.catalog.trx.BundleDbAdapter;
import com.evsanor.pressreader.android.core.catalog.trx.NewspapersToBundlesDbAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

public class Bundle extends AbstractEntity {

	private String mId;
	private String mName;
	/**
	 * Relative offset string in the form getDate parses, such as a number of days or months before
	 * or after now.
	 */
	private String mIssueDateFrom;
	private String mIssueDateTo;
	/**
	 * Stored in the database as the enum ordinal, so reordering the constants would change how
	 * existing rows decode.
	 */
	private BundleTypeEnum mBundleType;
	private boolean mIsFlexible;
	private boolean mIsRenewable;
	private boolean mIsRenewableInAppstore;
	private boolean mIsSubscription;
	private Date mBundleStartDate;
	private int mIssuesLimit;
	private String mPrepaidIssuesExpiredAfter;
	private String mItunesProductId;
	private List<Newspaper> mNewspapers;
	private List<String> mNewspaperIds;
	private List<NewspaperBundleInfo> mNewspapersBundleInfo;
	/**
	 * Stays null until setIsPurchased is called, so isPurchased can return null and callers must
	 * not unbox it blindly.
	 */
	private Boolean mIsPurchased = null;
	private ArrayList<PurchasedBundleCid> mPurchasedFlexibleCids = null;
	private boolean mIsDisableForPurchase; 
	private LinkedHashMap<String, String> mNewspaperIdTitlePair;
	private String mCurrency;
	/**
	 * Not read from the cursor or from attributes; it only changes through setOrder.
	 */
	private long mOrder;
	private String mBundlePrice;
	
	public void setOrder(long order){
		mOrder = order;
	}
	
	public long getOrder(){
		return mOrder;
	}

	public enum BundleTypeEnum {
		Undefined,
		PrepaidIssueDates,
		PrepaidIssues,
		PrepaidIssueDateList
	}

	public enum BundleViewTypeEnum {
		Monthly,
		Flexible,
		SingleCopy
	}

	private static Map<String, String> sCurrency = new HashMap<>();

	static {
		Resources res = GApp.sInstance.getResources();
		String[] internationalNames = res.getStringArray(R.array.currency_international_name);
		String[] labels = res.getStringArray(R.array.currency_label);

		int j = 0;
		for (String internationalName : internationalNames) {
			sCurrency.put(internationalName, labels[j++]);
		}
	}

	/**
	 * Bundles linked to newspaper pCid; like the other lookups, this gives null rather than an
	 * empty list when there is no cursor or no row.
	 */
	public static ArrayList<Bundle> getNewspaperBundles(long pSericeId, String pCid) {
		Cursor c = NewspapersToBundlesDbAdapter.getBundles(pSericeId, pCid);
		return getBundles(c);

	}

	public static ArrayList<Bundle> getBundles(long pSericeId) {
		Cursor c = BundleDbAdapter.getBundles(pSericeId);
		return getBundles(c);
	}

	public static Bundle getBundle(long pSericeId, String pProductId) {
		Cursor c = BundleDbAdapter.getBundle(pSericeId, pProductId);
		ArrayList<Bundle> bundles = getBundles(c);
		// A null or empty result becomes null; otherwise the first row's bundle is returned.
		return (bundles == null) || (bundles.size() == 0) ? null : bundles.get(0);
	}

	/**
	 * Returns null when the cursor is null or has no rows, and the finally block closes the cursor
	 * even if reading a row throws.
	 */
	private static ArrayList<Bundle> getBundles(Cursor c) {
		if (c == null)
			return null;
		ArrayList<Bundle> retVal = null;
		// Newspaper lookups below use the primary service, not the service_id read from each row.
		final Service primaryService = ServiceManager.getPrimaryService();
		try {
			// Column indexes are resolved once, before the loop, rather than for every row.
			int serviceIdIndex = c.getColumnIndex("service_id");
			int idIndex = c.getColumnIndex("product_id");
			int nameIndex = c.getColumnIndex("product_name");
			int bundleTypeIndex = c.getColumnIndex("product_type");
			int issueDateFromIndex = c.getColumnIndex("issue_date_from");
			int issueDateToIndex = c.getColumnIndex("issue_date_to");
			int isFlexibleIndex = c.getColumnIndex("is_flexible");
			int isRenewableIndex = c.getColumnIndex("is_renewable");
			int isRenewableInAppstoreIndex = c.getColumnIndex("is_renewable_in_appstore");
			int isSubcsriptionIndex = c.getColumnIndex("is_subscription");
			int bundleSartDateIndex = c.getColumnIndex("bundle_start_date");
			int issuesLimitIndex = c.getColumnIndex("issues_limit");
			int prepaidIssuesExpiredAfterIndex = c.getColumnIndex("prepaid_issues_expired_after");
			int itunesProductIdIndex = c.getColumnIndex("itunes_product_id");
			int currencyIndex = c.getColumnIndex("currency");
			int bundlePriceIndex = c.getColumnIndex("bundle_price");
			while (c.moveToNext()) {
				if (retVal == null)
					retVal = new ArrayList<Bundle>();
				Bundle b = new Bundle();
				retVal.add(b);
				b.mServiceId = c.getLong(serviceIdIndex);
				b.mId = c.getString(idIndex);
				b.mName = c.getString(nameIndex);
				// The stored int is an ordinal: 2 decodes to PrepaidIssues, and a value outside 0
				// to 3 throws.
				b.mBundleType = BundleTypeEnum.values()[c.getInt(bundleTypeIndex)];
				b.mIssueDateFrom = c.getString(issueDateFromIndex);
				b.mIssueDateTo = c.getString(issueDateToIndex);
				// Flags are stored as ints, where any nonzero value counts as true.
				b.mIsFlexible = c.getInt(isFlexibleIndex) != 0;
				b.mIsRenewable = c.getInt(isRenewableIndex) != 0;
				b.mIsRenewableInAppstore = c.getInt(isRenewableInAppstoreIndex) != 0;
				b.mIsSubscription = c.getInt(isSubcsriptionIndex) != 0;
				b.mBundleStartDate = getDateAttrValue(c.getString(bundleSartDateIndex));
				b.mIssuesLimit = c.getInt(issuesLimitIndex);
				b.mPrepaidIssuesExpiredAfter = c.getString(prepaidIssuesExpiredAfterIndex);
				b.mItunesProductId = c.getString(itunesProductIdIndex);
				b.mCurrency = c.getString(currencyIndex);
				b.mBundlePrice = c.getString(bundlePriceIndex);
				// The id-to-title map comes first, and its keys become the bundle's cid list in
				// the map's iteration order.
				b.mNewspaperIdTitlePair = NewspapersToBundlesDbAdapter.getNewspaperIdTitlePair(
						ServiceManager.getPrimaryService().getId(), b.mId);
				// A separate list built from the keys, so later additions must go to both the list
				// and the map, as the loop below does.
				b.mNewspaperIds = new ArrayList<String>(b.mNewspaperIdTitlePair.keySet());

				NewspaperFilter filter = new NewspaperFilter();
				filter.setService(primaryService);
				filter.cidList = b.mNewspaperIds;
				// The bundle's Newspaper objects are fetched by filtering the provider on the cid
				// list for the primary service.
				b.mNewspapers = GApp.sInstance.getNewspaperProvider().filter(filter);

				// A bundle without explicit titles may cover every newspaper ("all")
				if (b.mNewspaperIdTitlePair.size() == 0) {
					// With no titled rows, the raw cid links are checked, and the special cid
					// "all" means the bundle spans every newspaper of the service.
					ArrayList<String> cids = NewspapersToBundlesDbAdapter.getNewspaperIds(primaryService.getId(),
							b.getId());
					if (cids != null && cids.size() > 0) {
						if (cids.contains("all")) {
							filter = new NewspaperFilter();
							filter.setService(primaryService);
							// Only cid and title are requested, since those are the only values
							// copied into the id list and the map.
							filter.columns = new String[] { "cid", "title" };
							for (Newspaper np : GApp.sInstance.getNewspaperProvider().filter(filter)) {
								b.mNewspaperIds.add(np.getCid());
								b.mNewspaperIdTitlePair.put(np.getCid(), np.getTitle());
							}
						}
					}
				}
			}
		} finally {
			c.close();
		}

		return retVal;
	}

	/**
	 * Builds a bundle from SAX attributes without touching the database; the newspaper lists and
	 * the title map are not filled here.
	 */
	public static Bundle create(long pSericeId, Attributes pAttributes) {
		Bundle b = new Bundle();
		b.mServiceId = pSericeId;
		b.mId = pAttributes.getValue("product-id");
		b.mName = pAttributes.getValue("product-name");
		try {
			// A missing or unknown type name makes valueOf throw, and the catch maps that to
			// Undefined.
			b.mBundleType = BundleTypeEnum.valueOf(pAttributes.getValue("product-type"));
		} catch (Exception e) {
			b.mBundleType = BundleTypeEnum.Undefined;
		}
		// Value and unit are joined into one offset, so "5" with "d" becomes "5d", which getDate
		// reads as five days ahead.
		b.mIssueDateFrom = pAttributes.getValue("issue-date-from") + pAttributes.getValue("issue-date-from-type");
		b.mIssueDateTo = pAttributes.getValue("issue-date-to") + pAttributes.getValue("issue-date-to-type");
		b.mIsFlexible = getBoolAttrValue(pAttributes.getValue("is-flexible"));
		b.mIsRenewable = getBoolAttrValue(pAttributes.getValue("is-renewable"));
		b.mIsRenewableInAppstore = getBoolAttrValue(pAttributes.getValue("is-renewable-in-appstore"));
		b.mIsSubscription = getBoolAttrValue(pAttributes.getValue("is-subscription"));
		b.mBundleStartDate = getDateAttrValue(pAttributes.getValue("bundle-start-date"));
		b.mIssuesLimit = getIntAttrValue(pAttributes.getValue("issues-limit"), 10, 0);
		b.mPrepaidIssuesExpiredAfter = pAttributes.getValue("prepaid-issues-expired-after");
		b.mItunesProductId = pAttributes.getValue("itunes-product-id");
		b.mCurrency = pAttributes.getValue("currency");
		b.mBundlePrice = pAttributes.getValue("bundle-price");
		return b;
	}

	// /////////////////////////////////////////////////////////////////////////////////
	// BEGIN: ACCESSORS
	//

	public String getId() {
		return mId;
	}

	public void setId(String pId) {
		mId = pId;
	}

	public String getName() {
		return mName;
	}

	public void setName(String pName) {
		mName = pName;
	}

	public BundleTypeEnum getBundleType() {
		return mBundleType;
	}

	/**
	 * Same ordinal that the cursor reader decodes from product_type.
	 */
	public int getBundleTypeInt() {
		return mBundleType.ordinal();
	}

	public void setBundleTypeEnum(BundleTypeEnum value) {
		mBundleType = value;
	}

	/**
	 * Only the lower bound is checked: with mIssueDateFrom "-3d" the bound is three days ago, so a
	 * timestamp from yesterday gives true; mIssueDateTo is not read.
	 */
	public boolean isDateInBundleLimits(long date){
		long issueDateFromInLong = getDate(mIssueDateFrom).getTime();
		boolean isInTimeLimits = issueDateFromInLong < date;
		return isInTimeLimits;
	}
	
	public String getIssueDateFrom() {
		return mIssueDateFrom;
	}

	public void setIssueDateFrom(String pIssueDateFrom) {
		mIssueDateFrom = pIssueDateFrom;
	}

	public String getIssueDateTo() {
		return mIssueDateTo;
	}

	public void setIssueDateTo(String pIssueDateTo) {
		mIssueDateTo = pIssueDateTo;
	}

	public boolean isFlexible() {
		return mIsFlexible;
	}

	public void setIsFlexible(boolean pIsFlexible) {
		mIsFlexible = pIsFlexible;
	}

	public boolean isRenewable() {
		return mIsRenewable;
	}

	public void setIsRenewable(boolean pIsRenewable) {
		mIsRenewable = pIsRenewable;
	}

	public boolean isRenewableInAppstore() {
		return mIsRenewableInAppstore;
	}

	public void setIsRenewableInAppstore(boolean pIsRenewableInAppstore) {
		mIsRenewableInAppstore = pIsRenewableInAppstore;
	}

	public boolean isSubscription() {
		return mIsSubscription;
	}

	public void setIsSubscription(boolean pIsSubscription) {
		mIsSubscription = pIsSubscription;
	}

	public Date getBundleStartDate() {
		return mBundleStartDate;
	}

	public void setBundleStartDate(Date pBundleStartDate) {
		mBundleStartDate = pBundleStartDate;
	}

	public int getIssuesLimit() {
		return mIssuesLimit;
	}

	public void setIssuesLimit(int pIssuesLimit) {
		mIssuesLimit = pIssuesLimit;
	}

	public String getPrepaidIssuesExpiredAfter() {
		return mPrepaidIssuesExpiredAfter;
	}

	public void setPrepaidIssuesExpiredAfter(String pPrepaidIssuesExpiredAfter) {
		mPrepaidIssuesExpiredAfter = pPrepaidIssuesExpiredAfter;
	}

	public String getItunesProductId() {
		return mItunesProductId;
	}

	public void setItunesProductId(String pItunesProductId) {
		mItunesProductId = pItunesProductId;
	}

	public List<Newspaper> getNewspapers() {
		return mNewspapers;
	}

	public void setNewspapers(ArrayList<Newspaper> newspapers) {
		this.mNewspapers = newspapers;
	}

	public List<String> getNewspaperIds() {
		return mNewspaperIds;
	}

	public void setNewspaperIds(List<String> newspaperIds) {
		this.mNewspaperIds = newspaperIds;
	}

	public List<NewspaperBundleInfo> getNewspapersBundleInfo() {
		return mNewspapersBundleInfo;
	}

	/**
	 * mNewspapersBundleInfo must be set through its setter first, because a null list throws here;
	 * gives null when no entry has cid "all".
	 */
	public NewspaperBundleInfo getAllCidMarket() {
		for (NewspaperBundleInfo info : mNewspapersBundleInfo) {
			if (info.getCid().equals("all")) {
				return info;
			}
		}
		return null;
	}

	public void setNewspapersBundleInfo(ArrayList<NewspaperBundleInfo> newspapersBundleInfo) {
		this.mNewspapersBundleInfo = newspapersBundleInfo;
	}

	/**
	 * Returns the bundle's own map, so changes made by a caller affect this bundle.
	 */
	public HashMap<String, String> getNewspaperIdTitlePair() {
		return mNewspaperIdTitlePair;
	}

	public void setIsPurchased(Boolean isPurchased) {
		mIsPurchased = isPurchased;
	}

	public Boolean isPurchased() {
		return mIsPurchased;
	}

	public boolean isDisableForPurchase() {
		return mIsDisableForPurchase;
	}

	public void setIsDisableForPurchase(boolean isDisableForPurchase) {
		this.mIsDisableForPurchase = isDisableForPurchase;
	}

	public void setPurchasedFlexibleCids(ArrayList<PurchasedBundleCid> purchasedFlexibleCids) {
		this.mPurchasedFlexibleCids = purchasedFlexibleCids;
	}

	public ArrayList<PurchasedBundleCid> getPurchasedFlexibleCids() {
		return mPurchasedFlexibleCids;
	}

	//
	// END: ACCESSORS
	// /////////////////////////////////////////////////////////////////////////////////

	public boolean isSingleCopy() {
		// A bundle counts as single copy only when its type is PrepaidIssueDateList.
		return mBundleType.equals(BundleTypeEnum.PrepaidIssueDateList);
	}

	public String getRawCurrency() {
		return mCurrency;
	}
	
	public String getCurrency() {
		// A code found in the resource table is shown as its label; an unknown or null code is
		// returned unchanged.
		return sCurrency.containsKey(mCurrency) ? sCurrency.get(mCurrency) : mCurrency;
	}

	public String getBundlePrice() {
		return mBundlePrice;
	}

	// Parses offsets like "5d", "-3d", "2m" or "-1" (months) relative to now
	public static Date getDate(String date) {
		// Sign comes from any "-" in the string; "-3d" gives direction -1, substring(1, 2) is "3"
		// and the date moves back three days, while "2m" takes substring(0, 1) and adds two
		// months.
		Calendar cal = Calendar.getInstance();
		int boundaryDirection = date.contains("-") ? -1 : 1;
		if (date.endsWith("d")) {
			cal.add(Calendar.DATE,
					boundaryDirection
							* Integer.valueOf(date.substring(boundaryDirection > 0 ? 0 : 1, date.indexOf("d"))));
		} else {
			// Without an "m" the count runs to the end, so "-1" takes substring(1, 2), which is
			// "1", and steps back one month.
			int mIndex = date.indexOf("m");
			cal.add(
					Calendar.MONTH,
					boundaryDirection
							* Integer.valueOf(date.substring(boundaryDirection > 0 ? 0 : 1, -1 == mIndex ? date
									.length() : mIndex)));
		}
		// The time of day is kept from the current moment; only the day or month field is shifted.
		return cal.getTime();
	}

	/**
	 * A non-flexible bundle is Monthly whatever its type; a flexible one is SingleCopy when its
	 * type is PrepaidIssueDateList and Flexible otherwise.
	 */
	public BundleViewTypeEnum getViewType() {
		if (!isFlexible())
			return BundleViewTypeEnum.Monthly;
		if (isSingleCopy())
			return BundleViewTypeEnum.SingleCopy;
		return BundleViewTypeEnum.Flexible;
	}
}
