package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Analytics tracker (see GoogleAnalytics). A hit is the map a HitBuilders
 * builder made, completed with the tracker's id and current screen name, and written to logcat.
 */
public class Tracker {

    private static final String TAG = "Analytics";

    private final String mTrackingId;
    private String mScreenName;
    private boolean mAdvertisingIdCollection;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        mAdvertisingIdCollection = enabled;
    }

    /**
     * Applies to every later hit sent through this tracker.
     */
    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("trackingId", mTrackingId);
        hit.put("advertisingIdCollection", String.valueOf(mAdvertisingIdCollection));
        if (mScreenName != null) {
            hit.put("screenName", mScreenName);
        }
        Log.d(TAG, "hit " + hit);
    }
}
