/*
 * Describes a timed popup advertisement read from XML attributes. It holds the side it opens from,
 * a duration and an opening time in milliseconds, a side length in pixels scaled by
 * GlobalConfiguration.DPI, and separate URLs for landscape and portrait.
 */
package com.evsanor.pressreader.android.core.advertisement;

import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.utils.Extensions;

import org.xml.sax.Attributes;

public class AdvertisementPopupItem {

	private AlignmentEnum mAlignment;
	private int mDuration;
	private int mTimeOpening;
	private int mSideLength;
	private String mLandscapeUrl;
	private String mPortraitUrl;

	/**
	 * Lets createTestItem fill the fields directly without any attributes.
	 */
	private AdvertisementPopupItem() {}
	
	public AdvertisementPopupItem(Attributes attributes) {
		mAlignment = AlignmentEnum.parse(attributes.getValue("openFrom"));
		// Durations are given in seconds and kept in milliseconds
		mDuration = Extensions.tryParse(attributes.getValue("duration"), 0) * 1000;
		// As with the duration, the seconds are multiplied by 1000 into an int, which wraps for
		// inputs above 2,147,483 seconds.
		mTimeOpening = Extensions.tryParse(attributes.getValue("timeOpening"), 0) * 1000;
		// The product is cast after multiplying, so any fractional part of DPI is kept. With DPI
		// 2.0 and sideLength 160 the result is 320.
		mSideLength = (int)(GlobalConfiguration.DPI * Extensions.tryParse(attributes.getValue("sideLength"), 0));
		mLandscapeUrl = attributes.getValue("landscapeUrl");
		mPortraitUrl = attributes.getValue("portraitUrl");
	}

	/**
	 * Builds an item from fixed values instead of parsed ones: bottom alignment, a 3000 ms
	 * duration, a 2000 ms opening time and a side length of 160 scaled by DPI, with the same URL
	 * for both orientations.
	 */
	static public AdvertisementPopupItem createTestItem() {
		AdvertisementPopupItem item = new AdvertisementPopupItem();
		item.mAlignment = AlignmentEnum.BOTTOM;
		item.mDuration = 3000;
		item.mTimeOpening = 2000;
		item.mSideLength = (int)(GlobalConfiguration.DPI * 160);
		item.mLandscapeUrl = "http://www.newsstand.example/";
		item.mPortraitUrl = "http://www.newsstand.example/";
		
		return item;
	}

	public AlignmentEnum getAlignment() {
		return mAlignment;
	}

	public int getDuration() {
		return mDuration;
	}

	public int getTimeOpening() {
		return mTimeOpening;
	}

	public int getSideLength() {
		return mSideLength;
	}

	public String getLandscapeUrl() {
		return mLandscapeUrl;
	}

	public String getPortraitUrl() {
		return mPortraitUrl;
	}
}
