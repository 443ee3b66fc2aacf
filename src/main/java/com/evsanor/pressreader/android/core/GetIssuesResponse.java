/*
 * Carries the result of an issue request between Android components as a Parcelable: a string map
 * of issue fields, a list of in-app products, a Service and several flags. Issue title, cid, date
 * and price are read from the map by fixed keys. Callers take the product SKUs from
 * getIapProductSkus, then pass store details to setIapData, which prices matching products and
 * drops the others. The parcel stores no field names, so writeToParcel and readFromParcel must
 * keep the same order.
 */
package com.evsanor.pressreader.android.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.evsanor.pressreader.android.iap.IapProduct;
import com.evsanor.pressreader.android.iap.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GetIssuesResponse implements Parcelable
{
	private boolean mIsSkipDownload;
	private HashMap<String, String> mResponseInfo;
	private List<IapProduct> mIapProducts;
	private Service mService;
	private boolean mIncludeSupplements;
	private boolean mOpenOnReady;
	private String mSubscriptionPlanId;

	/**
	 * openOnReady defaults to false and the subscription plan id stays null.
	 */
	public GetIssuesResponse(HashMap<String, String> info, List<IapProduct> iapProducts, Service service, boolean includeSupplements, boolean isSkipDownload)
	{
		this(info, iapProducts, service, includeSupplements, isSkipDownload, false);
	}

    /**
     * Only this constructor sets the plan id, after delegating the other fields.
     */
    public GetIssuesResponse(HashMap<String, String> info, List<IapProduct> iapProducts, Service service, boolean includeSupplements,
							 boolean isSkipDownload, String subscriptionPlanId, boolean openOnReady)
    {
        this(info, iapProducts, service, includeSupplements, isSkipDownload, openOnReady);
        mSubscriptionPlanId = subscriptionPlanId;
	}

	public GetIssuesResponse(HashMap<String, String> info, List<IapProduct> iapProducts, Service service, boolean includeSupplements,
							 boolean isSkipDownload, boolean openOnReady)
	{
		mResponseInfo = info;
		mIapProducts = iapProducts;
		mService = service;
		mIncludeSupplements = includeSupplements;
		mOpenOnReady = openOnReady;
		mIsSkipDownload = isSkipDownload;
	}
	
	public String getIssueTitle()
	{
		return mResponseInfo.get("issue-title");
	}
	
	public String getIssueCid()
	{
		return mResponseInfo.get("cid");
	}
	
	public String getIssueDate()
	{
		return mResponseInfo.get("date");
	}
	
	public boolean isIncludeSupplements()
	{
		return mIncludeSupplements;
	}

	public boolean isOpenOnReady()
	{
		return mOpenOnReady;
	}

	public void setOpenOnReady(boolean openOnReady)
	{
		mOpenOnReady = openOnReady;
	}
	
	/**
	 * Uses the preformatted price when present; otherwise the raw price is formatted with two
	 * decimals in the default locale, so "4.5" becomes "4.50" in an English locale. A missing or
	 * non-numeric price throws inside the try and yields "".
	 */
	public String getIssuePrice()
	{
		try
		{
			String formattedPrice = mResponseInfo.get("price-formatted");
			if(formattedPrice != null)
			{
				return formattedPrice;
			}
			else
			{
				return String.format("%.2f", Float.parseFloat(mResponseInfo.get("price")));
			}
		}
		catch (Exception e)
		{
			return "";
		}
	}
	
	public List<IapProduct> getIapProducts()
	{
		return mIapProducts;
	}
	
	public HashMap<String, String> getResponseInfo()
	{
		return mResponseInfo;
	}
	
	/**
	 * Index i of the array matches product i; after setIapData only products that kept store
	 * details are listed.
	 */
	public String[] getIapProductSkus()
	{
		String[] skus = new String[mIapProducts.size()];
		for (int i = 0; i < mIapProducts.size(); i++)
		{
			skus[i] = mIapProducts.get(i).getSku();
		}
		return skus;
	}

	public boolean isSkipDownload()
	{
		return mIsSkipDownload;
	}
	
	/**
	 * Removes through the iterator to avoid ConcurrentModificationException, mutating the shared
	 * list in place; an empty map empties it.
	 */
	public void setIapData(Map<String, SkuDetails> iapDetails)
	{
		Iterator<IapProduct> it = mIapProducts.iterator();
		while(it.hasNext())
		{
			IapProduct iap = it.next();
			SkuDetails details = iapDetails.get(iap.getSku());
			if(details != null)
			{
				iap.setProductPrice(details.getPrice());
			}
			else
			{
				it.remove();
			}
		}
	}

	public String getSubscriptionPlanId()
	{
		return mSubscriptionPlanId;
	}

	public void setSubscriptionPlanId(String subscriptionPlanId)
	{
		mSubscriptionPlanId = subscriptionPlanId;
	}

	public void setService(Service service)
	{
		mService = service;
	}

	public Service getService()
	{
		return mService;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Booleans travel as 1 or 0 ints.
		dest.writeMap(mResponseInfo);
		dest.writeTypedList(mIapProducts);
		dest.writeParcelable(mService, flags);
		dest.writeInt(mIncludeSupplements ? 1 : 0);
		dest.writeInt(mIsSkipDownload ? 1 : 0);
		dest.writeString(mSubscriptionPlanId);
		dest.writeInt(mOpenOnReady ? 1 : 0);
	}
	
	public static final Parcelable.Creator<GetIssuesResponse> CREATOR = new Parcelable.Creator<GetIssuesResponse>() {
		@Override
		public GetIssuesResponse createFromParcel(Parcel in) {
			return readFromParcel(in);
		}

		@Override
		public GetIssuesResponse[] newArray(int size) {
			return new GetIssuesResponse[size];
		}
	};

	public static GetIssuesResponse readFromParcel(Parcel in)
	{
		HashMap<String, String> info = new HashMap<String, String>();
		List<IapProduct> iapProducts = new ArrayList<IapProduct>();
		
		in.readMap(info, HashMap.class.getClassLoader());
		in.readTypedList(iapProducts, IapProduct.CREATOR);
		
		// Arguments are evaluated left to right, so these inline reads consume the parcel in write
		// order; reordering them would misread the data.
		return new GetIssuesResponse(
				info, 
				iapProducts, 
				(Service)in.readParcelable(Service.class.getClassLoader()),
				in.readInt() == 1, 
				in.readInt() == 1,
				in.readString(),
				in.readInt() == 1);
	}
}
