package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * Stand-in for the app store's in-app billing service interface (version 3), which no package
 * registry serves. Only the members the app calls are here. Stub answers as a store that offers
 * this app no products, for a user who has bought nothing: empty detail and purchase lists, a buy
 * request for an unknown item, nothing to consume.
 */
public interface IInAppBillingService extends IInterface {

    int RESULT_OK = 0;
    int RESULT_ITEM_UNAVAILABLE = 4;
    int RESULT_ITEM_NOT_OWNED = 8;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service's own interface when the binder is local, otherwise this stand-in's answers;
         * null for a null binder.
         */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            return new Stub();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * No product of the request is known: response 0 with an empty DETAILS_LIST.
         */
        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
            return result;
        }

        /**
         * Nothing can be bought: the item is unavailable and no BUY_INTENT is given.
         */
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
            return result;
        }

        /**
         * The user owns nothing: response 0 with an empty INAPP_PURCHASE_DATA_LIST.
         */
        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return RESULT_ITEM_NOT_OWNED;
        }
    }
}
