/*
 * Unchecked exception that carries a list of in-app products and a map of response codes from the
 * throw site to whoever catches it; both are stored as given and handed back by the getters.
 */
package com.evsanor.pressreader.android.iap;

import java.util.HashMap;
import java.util.List;

public class IAPRequestedException extends RuntimeException {

    private List<IapProduct> mProductList;
    private HashMap<String, String> mResponseCodes;

    public IAPRequestedException(List<IapProduct> productList, HashMap<String, String> responseCodeList) {
        mProductList = productList;
        mResponseCodes = responseCodeList;
    }

    public List<IapProduct> getProductList() {
        return mProductList;
    }

    public HashMap<String, String> getResponseCodes() {
        return mResponseCodes;
    }
}
