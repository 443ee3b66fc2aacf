/*
 * Shows promo-code bundle products in a list. Each row inflates promo_code_bundle_item, or reuses
 * the row passed back in, then fills its title, full price, discount and adjusted price from the
 * product at that position.
 */
package com.evsanor.pressreader.android.registration;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;

import java.util.ArrayList;

public class PromoCodeBundleAdapter extends ArrayAdapter {
    private LayoutInflater mInflater;
    private ArrayList<RegistrationPromoCodeProduct> mProducts;

    public PromoCodeBundleAdapter(ArrayList<RegistrationPromoCodeProduct> products) {
        // Uses the application context from GApp's static instance, so the adapter needs no caller
        // context, but that instance must already be set.
        super(GApp.sInstance.getApplicationContext(), R.layout.promo_code_bundle_item, products);
        mProducts = products;

        mInflater = LayoutInflater.from(GApp.sInstance.getApplicationContext());
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if ( view == null ){
            view = mInflater.inflate(R.layout.promo_code_bundle_item, parent, false);
        }

        TextView titleTV = (TextView) view.findViewById(R.id.bundle_title);
        TextView fullPriceTV = (TextView) view.findViewById(R.id.bundle_total_price);
        TextView disscountTV = (TextView) view.findViewById(R.id.bundle_discount);
        TextView adjustedPriceTV = (TextView) view.findViewById(R.id.bundle_adjusted_price);

        // Rows are read from mProducts, the same list handed to the superclass; a null entry
        // leaves the row's text views untouched.
        RegistrationPromoCodeProduct product = mProducts.get(position);
        if (product != null){
            titleTV.setText(product.getTitle());
            fullPriceTV.setText(product.getFullPrice());
            disscountTV.setText(product.getDiscount());
            adjustedPriceTV.setText(product.getAdjustedPrice());
        }

        return view;
    }
}
