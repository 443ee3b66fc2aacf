package com.evsanor.pressreader.android.core.catalog;

import android.text.TextUtils;

/**
 * Contains information about the status of Bundle.
 */
public abstract class BundlePurchaseStatus {
	public static final String STATUS = "status";
	
	protected String mStatus;
	
	protected String getValue(String content, String parameter) {
		// Uses the last occurrence of each tag. Throws if either tag is absent or the closing tag
		// comes before the opening one.
		return content.substring(content.lastIndexOf("<" + parameter + ">"), content.lastIndexOf("<" + parameter + "/>"));
	}
	
	/**
	 * Returns status title.
	 */
	public abstract String getStatus();
	
	/**
	 * Returns bundle price.
	 */
	public abstract float getPrice();
	
	/**
	 * Sets status title
	 */
	public void setStatus(String pStatus) {
		mStatus = pStatus;
	}
	
	/**
	 * Converts command string to float
	 */
	protected float parseFloat(String pPrice) {
		// Null, empty and unparsable text all give 0, so a zero price can't be told apart from bad
		// input.
		if (TextUtils.isEmpty(pPrice)) {
			return 0.0f;
		}

		try {
			// A comma decimal separator is accepted: "12,99" gives 12.99f.
			Float result = Float.valueOf(pPrice.replace(',', '.'));
			return result;
		} catch (NumberFormatException ex) {
			return 0.0f;
		}
	}
}
