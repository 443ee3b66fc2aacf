/*
 * Models a catalog country keyed by a lowercased ISO code, with a name the constructor localizes
 * when it can, a newspaper count and a flag bitmap. Lists come from CountryDbAdapter cursors
 * through getCountries, which builds instances, sorts them by name and closes the cursor. Single
 * instances come from the XML factories or from the device's network or locale country. Flag
 * bitmaps go into a static cache keyed by ISO code, so an instance can reuse a bitmap that another
 * instance with the same code has set.
 */
package com.evsanor.pressreader.android.core.catalog;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.trx.CountryDbAdapter;
import com.evsanor.pressreader.android.core.utils.XmlNode;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;

public class Country extends AbstractEntity implements Cloneable {

    /**
     * Any country with this code gets the localized R.string.international resource as its name,
     * whatever name was passed in.
     */
    public final static String INTERNATIONAL_ISO_CODE = "_i";

    /* Flag bitmaps shared by all instances, keyed by ISO code */
    private final static HashMap<String, Bitmap> sBitmapCache = new HashMap<String, Bitmap>();

    private String mName;
    private final String mISOCode;
    private int mNewspaperCount = 0;
    private transient Bitmap mBitmap;
    
    /**
     * iso must not be null because it is lowercased first. The given name is kept only when the
     * code is empty, when it is neither the international code nor accepted by
     * GApp.isValidIsoCode, or when building the Locale throws. Example: "FR" with an English
     * default language gives code "fr" and name "France".
     */
    public Country(String iso, String name, int newspapersCount) {
        mName = name;
        mISOCode = iso.toLowerCase();
        mNewspaperCount = newspapersCount;
        if (!TextUtils.isEmpty(mISOCode)){
            if (INTERNATIONAL_ISO_CODE.equalsIgnoreCase(mISOCode)){
                mName = GApp.sInstance.getResources().getString(R.string.international);
            } else if (GApp.sInstance.isValidIsoCode(iso)){
                try {
                    mName = new Locale(Locale.getDefault().getLanguage(), mISOCode).getDisplayCountry();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Create a country
     * @param serviceId The service identifier of the country
     * @param name The name of the country, replaced by a localized one for known ISO codes
     * @param isoCode The ISO code of the country
     */
    public Country(long serviceId, String name, String isoCode) {
        // Delegate
        this(isoCode, name, 0);
        // Set after delegating because the three-argument constructor takes no service id.
        mServiceId = serviceId;
    }
    
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Tries to guess the current country. Returns null if guess failed.
     * @return The country of the user.
     */
    public static Country getDeviceCountry() {
        // Prefers the mobile network's country and falls back to the configured locale's country;
        // the placeholder name "Unknown" survives only when the constructor cannot localize the
        // code.
        String iso = "";
        TelephonyManager telephonyManager = (TelephonyManager)GApp.sInstance.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            iso = telephonyManager.getNetworkCountryIso();
        }
        if (TextUtils.isEmpty(iso)){
            iso = GApp.sInstance.getResources().getConfiguration().locale.getCountry();
        }
        if (!TextUtils.isEmpty(iso)) {
            return new Country(0, "Unknown", iso.toLowerCase());
        } else {
            return null;
        }
    }

    @Override
    public long getServiceId() {
        return mServiceId;
    }

    public String getISOCode() {
        return mISOCode;
    }

    public String getName() {
        return mName;
    }

    public int getNewspapersCount() {
        return mNewspaperCount;
    }

    public static List<Country> getCountriesByServices(Long[] serviceIds) {
        // The service ids go straight to CountryDbAdapter; the content provider calls this with
        // null.
        return getCountries(CountryDbAdapter.getCountries(serviceIds));
    }

    public static Country getCountry(Long serviceId, String isoCode){
        List<Country> countries;
        // Returns the first country after sorting, or null when the cursor is null or has no rows.
        countries = getCountries(CountryDbAdapter.getCountry(serviceId, isoCode));
        if (countries != null && countries.size() > 0) {
            return countries.get(0);
        }
        return null;
    }
    
    /**
     * After the null check the cursor is consumed and closed in the finally block. Rows without a
     * service_id column get service id -1. SECONDARY strength makes accents count but not case, so
     * "Eire" and "Éire" sort apart while "france" and "France" compare equal.
     */
    public static List<Country> getCountries(Cursor c) {
        if (c == null) {
            return null;
        }
        try {
            List<Country> result = new ArrayList<Country>();
            Country country;
            int serviceIdCol = c.getColumnIndex("service_id");
            int isoCodeCol = c.getColumnIndex("iso_code");
            int nameCol = c.getColumnIndex("name");
            int newsCountCol = c.getColumnIndex("news_count");
            while (c.moveToNext()) {
                country = new Country(
                        (serviceIdCol >= 0) ? c.getLong(serviceIdCol) : -1,
                        c.getString(nameCol),
                        c.getString(isoCodeCol)
                        );
                if (newsCountCol > 0) {
                    country.mNewspaperCount = c.getInt(newsCountCol);
                }
                result.add(country);
            }
            final Collator collator = Collator.getInstance();
            collator.setStrength(Collator.SECONDARY);
            Collections.sort(result, new Comparator<Country>() {
                @Override
                public int compare(Country arg1, Country arg2) {
                    return collator.compare(arg1.getName(), arg2.getName());
                }
            });
            return result;
        } finally {
            c.close();
        }
    }

    public static Country create(long serviceId, Attributes attrs) {
        // The regex strips only one whitespace character at each end, so " Spain " becomes "Spain"
        // but "  Spain" keeps one leading space.
        return new Country(serviceId, attrs.getValue("name").replaceAll("(^\\s)|(\\s$)", ""), attrs.getValue("ISOCode"));
    }

    public static Country create(long serviceId, XmlNode xmlNode) {
            return new Country(serviceId, xmlNode.getAttribute("name").replaceAll("(^\\s)|(\\s$)", ""), xmlNode.getAttribute("ISOCode"));
    }

    /**
     * Also stores the bitmap in the shared cache so that other instances with the same ISO code
     * find it in getBitmap.
     */
    public void setBitmap(Bitmap bitmap){
        sBitmapCache.put(mISOCode, bitmap);
        mBitmap = bitmap;
    }
    
    public Bitmap getBitmap(){
        // Reads the shared cache lazily; a null result is not remembered, so later calls look
        // again.
        if (mBitmap == null){
            mBitmap = sBitmapCache.get(mISOCode);
        }
        return mBitmap;
    }
    
    public boolean isIgnoreLoadImage(){
        return "xx".equals(getISOCode());
    }
    
    @Override
    public String toString() {
        return mName;
    }
}
