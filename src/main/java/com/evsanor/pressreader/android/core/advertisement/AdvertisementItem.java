package com.evsanor.pressreader.android.core.advertisement;

import com.evsanor.pressreader.android.core.utils.Extensions;

import org.xml.sax.Attributes;

/**
 * A full-screen advertisement (splash screen or order screen), built from the attributes of one
 * item element of the server's answer.
 */
public class AdvertisementItem {

	private final String mUrl;
	private final String mDuration;

	public AdvertisementItem(Attributes attributes) {
		mUrl = attributes.getValue("url");
		// Kept as given, in seconds; callers parse it.
		mDuration = attributes.getValue("duration");
	}

	/**
	 * An item without a page to show is not valid.
	 */
	public boolean isValid() {
		return !Extensions.isNullOrEmpty(mUrl);
	}

	public String getUrl() {
		return mUrl;
	}

	public String getDuration() {
		return mDuration;
	}
}
