/*
 * Static helpers for lenient number and boolean parsing, null-tolerant string checks, resource id
 * lookup by name through GApp.sInstance, membership tests, and moving Observable work onto the io
 * scheduler.
 */
package com.evsanor.pressreader.android.core.utils;

import android.text.TextUtils;

import com.evsanor.pressreader.android.GApp;

import rx.Observable;
import rx.schedulers.Schedulers;

public class Extensions {
    public static final int MILLISECONDS_IN_SECOND = 1000;

    /**
     * Integer.parseInt also reports null as NumberFormatException, so null and malformed text both
     * give defaultValue.
     */
    public static int tryParse(String text, int defaultValue) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long tryParse(String text, long defaultValue) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static double tryParse(String text, double defaultValue) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException | NullPointerException e) {
            return defaultValue;
        }
    }

    /**
     * Only empty or null text gives the default; other text is false unless it equals true
     * ignoring case, e.g. "yes" gives false.
     */
    public static boolean tryParse(String text, boolean defaultValue) {
        return TextUtils.isEmpty(text) ? defaultValue : Boolean.parseBoolean(text);
    }

    public static boolean containsIgnoreCase(String source, String query) {
        return source.toLowerCase().contains(query.toLowerCase());
    }

    /**
     * Null and empty count as equal, e.g. areEqual(null, "") is true.
     */
    public static boolean areEqual(String str1, String str2) {
        if (TextUtils.isEmpty(str1) && TextUtils.isEmpty(str2)) {
            return true;
        }

        return !TextUtils.isEmpty(str1) && str1.equals(str2);
    }

    public static boolean isNullOrEmpty(String text) {
        // Whitespace-only text counts as empty, unlike TextUtils.isEmpty, e.g. "  " gives true.
        return text == null || text.trim().equals("");
    }

    public static int getResourcesId(String type, String name) {
        return GApp.sInstance.getResources().getIdentifier(name, type, GApp.sInstance.getPackageName());
    }

    public static boolean oneOf(int argument, int... arguments) {
        if (arguments == null) {
            return false;
        }

        for (int a : arguments) {
            if (a == argument) {
                return true;
            }
        }

        return false;
    }

    /**
     * Calls equals on each listed value, so every listed value must be non-null.
     */
    public static <T> boolean objOneOf(T argument, T... arguments) {
        if (arguments == null) {
            return false;
        }

        for (T a : arguments) {
            if (a.equals(argument)) {
                return true;
            }
        }

        return false;
    }

    /**
     * subscribeOn moves subscription and upstream work to the io scheduler; the thread that
     * observes the results is left to the caller.
     */
    public static <T> Observable<T> asyncIo(Observable<T> source) {
        return source.subscribeOn(Schedulers.io());
    }

    public static int getResourceId(String type, String name) {
        return GApp.sInstance.getResources().getIdentifier(name, type, GApp.sInstance.getPackageName());
    }
}
