package com.evsanor.pressreader.android.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store details of one in-app product, read from the JSON the billing service returns in its
 * details list.
 */
public class SkuDetails {

    private String mSku;
    private String mPrice;

    /**
     * Throws only when the text is not a JSON object; absent fields read as empty strings.
     */
    public SkuDetails(String json) throws JSONException {
        JSONObject object = new JSONObject(json);

        mSku = object.optString("productId");
        mPrice = object.optString("price");
    }

    public String getSku() {
        return mSku;
    }

    /**
     * The formatted price with its currency, as the store shows it.
     */
    public String getPrice() {
        return mPrice;
    }
}
