/*
 * Represents a language by its lowercased ISO code and a display name. When the code is a known
 * ISO language, the given name is replaced by that language's name in the default locale.
 * Instances compare by code alone.
 */
package com.evsanor.pressreader.android.core.catalog;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.Locale;

public class Language implements Cloneable {

    /**
     * Filled once at class load with lowercased codes from Locale.getISOLanguages; the constructor
     * checks this set to decide whether to localize the name.
     */
    private static final HashSet<String> sHashISOLanguages = new HashSet<String>();
    static {
        for (String iso : Locale.getISOLanguages()) {
            if (!TextUtils.isEmpty(iso)) {
                sHashISOLanguages.add(iso.toLowerCase());
            }
        }
    }

    private final String mIso;
    private String mName;
    private int mNewspaperCount;

    public Language(String name, String iso) {
        mName = name;
        mIso = iso.toLowerCase();
        // Example: iso "DE" becomes "de", and with an English default locale the name becomes
        // "German"; codes not in the set keep the given name.
        if (!TextUtils.isEmpty(mIso) && Language.sHashISOLanguages.contains(mIso)) {
            try {
                mName = new Locale(iso).getDisplayLanguage(Locale.getDefault());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public Language(String name, String iso, int newspaperCount) {
        this(name, iso);
        mNewspaperCount = newspaperCount;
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

    public String getName() {
        return mName;
    }

    public String getIsoName() {
        return mIso;
    }

    public int getNewspaperCount() {
        return mNewspaperCount;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof Language)) return false;

        return mIso.equals(((Language)obj).mIso);
    }

    public static void init() {
    }

    /**
     * Maps "iw" to "he" and returns any other value, including null, unchanged.
     */
    public static String convertIsoJava2Net(String iso) {
        if ( "iw".equals(iso)) return "he";
        return iso;
    }
}
