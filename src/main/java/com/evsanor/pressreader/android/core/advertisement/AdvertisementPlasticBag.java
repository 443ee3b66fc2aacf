/*
 * Models one advertisement bag read from an XML element's attributes and decides which library
 * items it attaches to. The constructor reads the cid, an optional issue date and two sets of
 * URLs, one plain and one for the newsstand, plus the newsstand stretching mode and position.
 * canBeApplied matches a bag to a MyLibraryItem by cid and, unless the bag covers all dates, by an
 * issue id prefix. setAdvertisementPlasticBag runs that test over a whole list.
 */
package com.evsanor.pressreader.android.core.advertisement;

import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.utils.Extensions;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;

public class AdvertisementPlasticBag {
	private String mCid;
	private Date mIssueDate;
	private String mUrl;
	private String mUnreadUrl;
	private String mAdviceUrl;
	private StretchingEnum mNewstandStretching;
	private int mNewstandBagPosition;
	private String mNewstandUrl;
	private String mNewstandUnreadUrl;
	private String mNewstandAdviceUrl;
	private boolean mApplyToAllDates = false;
	
	/**
	 * Both formats are static and shared by every instance: sDateFormat reads the attribute as
	 * month/day/year in the default locale, and sDateFormatIssue writes yyyyMMdd in the US locale
	 * to build the issue id prefix.
	 */
	static public DateFormat sDateFormat = new SimpleDateFormat("MM/dd/yyyy");
	static public DateFormat sDateFormatIssue = new SimpleDateFormat("yyyyMMdd", Locale.US);

	public AdvertisementPlasticBag(Attributes attributes) {
		mCid = attributes.getValue("cid");
		
		try {
			// When the bag applies to all dates, mIssueDate stays null, so getIssueDate can return
			// null.
			String dateStr = attributes.getValue("date");
			// A missing or default date means the bag applies to every issue
			if (dateStr == null || dateStr.startsWith("1/1/0001"))
				mApplyToAllDates = true;
			else
				mIssueDate = sDateFormat.parse(dateStr);
		} catch (ParseException e) {
			// A date that fails to parse falls back to the moment of construction, so the bag then
			// matches only issue ids carrying that day's yyyyMMdd.
			mIssueDate = new Date();
		}
				
		mUrl = attributes.getValue("url");
		mUnreadUrl = attributes.getValue("unreadUrl");
		mAdviceUrl = attributes.getValue("adviseUrl");
		
		mNewstandStretching = StretchingEnum.parse(attributes.getValue("stretchingNewstand"));
		// -1 is the fallback passed to tryParse for a missing or non-numeric position.
		mNewstandBagPosition = Extensions.tryParse(attributes.getValue("positionNewstand"), -1);
		
		mNewstandUrl = attributes.getValue("urlNewstand");
		mNewstandUnreadUrl = attributes.getValue("unreadUrlNewstand");
		mNewstandAdviceUrl = attributes.getValue("adviceUrlNewstand");		
	}

	public String getCid() {
		return mCid;
	}
	
	public Date getIssueDate() {
		return mIssueDate;
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	public String getUnreadUrl() {
		return mUnreadUrl;
	}
	
	public String getAdviceUrl() {
		return mAdviceUrl;
	}
	
	public String getNewstandUrl() {
		return mNewstandUrl;
	}
	
	public String getNewstandUnreadUrl() {
		return mNewstandUnreadUrl;
	}
	
	public String getNewstandAdviceUrl() {
		return mNewstandAdviceUrl;
	}

	/**
	 * Each isCustom check is true only when its URL is neither null nor empty.
	 */
	public boolean isCustomBag() {
		return !Extensions.isNullOrEmpty(mUrl);
	}

	public boolean isCustomAdviceBag() {
		return !Extensions.isNullOrEmpty(mAdviceUrl);
	}

	public boolean isCustomUnreadBag() {
		return !Extensions.isNullOrEmpty(mUnreadUrl);
	}

	public boolean isCustomNewstandBag() {
		return !Extensions.isNullOrEmpty(mNewstandUrl);
	}

	public boolean isCustomNewstandAdviceBag() {
		return !Extensions.isNullOrEmpty(mNewstandAdviceUrl);
	}

	public boolean isCustomNewstandUnreadBag() {
		return !Extensions.isNullOrEmpty(mNewstandUnreadUrl);
	}
	
	public boolean isApplyToAllDates() {
		return mApplyToAllDates;
	}
	
	public StretchingEnum getNewstandStretching() {
		return mNewstandStretching;
	}
	
	public int getNewstandBagPosition() {
		return mNewstandBagPosition;
	}

	public static boolean canBeApplied(AdvertisementPlasticBag pb, MyLibraryItem item) {
		// The cid must match exactly. Then, unless the bag covers all dates, the item's issue id
		// must begin with the cid followed by the bag's date as eight yyyyMMdd digits: cid X with
		// a date formatted as D needs an issue id starting with XD. The all-dates test comes
		// first, so such a bag's null date is never formatted.
		return pb.getCid().equals(item.getCid())
				&& (pb.isApplyToAllDates() || item.getIssueId().startsWith(pb.getCid() + sDateFormatIssue.format(pb.getIssueDate())));
	}
	
	/**
	 * Every bag in the list that passes canBeApplied is handed to the item in list order; the loop
	 * does not stop at the first match.
	 */
	public static void setAdvertisementPlasticBag(List<AdvertisementPlasticBag> plasticBags, MyLibraryItem item) {
		for (AdvertisementPlasticBag pb : plasticBags) {
			if (canBeApplied(pb, item)) {
				item.attachAdvertisementPlasticBag(pb);
			}
		}
	}
	
	public enum StretchingEnum { 
		WIDTH, 
		HEIGHT,
		FULL_SIZE,
		NONE;

		/**
		 * Matching is case-insensitive through toLowerCase; null and any unlisted value map to
		 * NONE, and full size must be spelled fullsize with no separator.
		 */
		public static StretchingEnum parse(String stretchingNewstand) {
			if (stretchingNewstand == null)
				return NONE;
			
			switch (stretchingNewstand.toLowerCase()) {
				case "width": return WIDTH;
				case "height": return HEIGHT; 
				case "fullsize": return FULL_SIZE; 
				default: return NONE;
			}
		}
		
	}
}
