/*
 * Tracks whether the device sits in a sponsored hotzone. It sends the current router MAC, the
 * nearby Wi-Fi MACs that pass the WifiScanner filter and the last geofence id in a
 * "get-hotspot-status" request, then maps the reply's sponsorship code to a Status. Refreshes run
 * on the thread pool and are scheduled through a RELOAD message on the main-thread handler.
 * Reachability changes, network changes, observer registration and the server's call-interval all
 * trigger them. On a status change, registered observers are told; with none registered, a system
 * notification is shown or removed instead. The controller also starts and stops the geofence
 * scanner and drives the permission and location dialogs that enable it.
 */
package com.evsanor.pressreader.android.core.hotzone;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Observable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.DrawableCompat;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.PermissionActivity;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceReachability;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.logger.Timber;
import com.evsanor.pressreader.android.core.net.HttpRequestHelper;
import com.evsanor.pressreader.android.core.net.PRRequests;
import com.evsanor.pressreader.android.core.utils.Extensions;

import java.math.BigInteger;

import org.xml.sax.Attributes;

/**
 * Acts as the geofence scanner's listener: onHotspotApproached feeds a geofence id into the next
 * status request.
 */
public class HotzoneController implements GeofenceScanner.GeofenceScannerListener {

    /**
     * Observers receive the current status plus a flag that is true when the status just changed,
     * or when a change happened while nobody was registered.
     */
    public static interface HotzoneObserver {
        /** Will be called at any time data about hotzone changed */
        public void onChanged(Status status, boolean active);
    }

    /**
     * Filled from the reply's sponsorship code in getStateSync: 0 is NotAvailable, 1 is Active, 2
     * and 3 are Busy, 4 is Disabled.
     */
    public enum Status {
        NotAvailable, Active, Disabled, Busy
    }

    /**
     * One notification id is used for every create and remove call, so a later status change
     * replaces or clears the same notification.
     */
    public static final int START_SCREEN_NOTIFICATION = 11044;
    /**
     * Passed to startActivityForResult by the fencing dialogs and matched again in
     * onActivityResult.
     */
    public static final int REQUEST_CODE_ENABLE_LOCATION = 22001;
    public static final int REQUEST_CODE_ENABLE_BLUETOOTH = 22002;

    /**
     * Broadcasts while holding the observer list lock and catches each observer's exception, so
     * one failing observer does not stop the rest from being told.
     */
    private class HotzoneObservable extends Observable<HotzoneObserver>
    {
        public void onChangedAll(Status status, boolean active) {
            synchronized(mObservers) {
                for(HotzoneObserver leaf : mObservers) {
                    try {
                        leaf.onChanged(status, active);
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        /**
         * Used throughout to decide whether any UI is listening, which picks between observer
         * callbacks and system notifications and decides whether RELOAD messages do anything.
         */
        public boolean isEmpty() {
            return mObservers.isEmpty();
        }
    };

    /**
     * Every send of this message is preceded by removeMessages, so at most one refresh is ever
     * pending.
     */
    private static final int RELOAD = 1;
    private final HotzoneObservable mObservable = new HotzoneObservable();
    /**
     * Change detection compares each new reply against this value.
     */
    private volatile Status mLastStatus = Status.NotAvailable;
    /**
     * mLastCall, mLastNetwork and mLastDelay together let registerDataSetObserver reuse
     * mLastStatus without a new request while the network is unchanged and the server's interval
     * has not passed.
     */
    private volatile long mLastCall;
    private volatile String mLastNetwork;
    private volatile String mCurrentCountry;
    /**
     * Starts true so the constructor always builds the Wi-Fi scanner; afterwards it is overwritten
     * by each reply's hotzone-enabled attribute.
     */
    private volatile boolean mIsEnabled = true;
    private volatile String mTitle;
    private volatile String mWelcomeMessage;
    private volatile String mHotzoneId;
    /**
     * Keeps its previous value when the reply's attribute is missing or not a number.
     */
    private volatile long mRadiantExpiration;
    /**
     * Milliseconds from the server's call-interval; it stays 0 until one arrives, so before that
     * the cache in registerDataSetObserver almost never applies.
     */
    private volatile int mLastDelay;
    private volatile boolean mRunning;
    /**
     * Set when a change occurred with no observers, so the next observer to register gets
     * active=true once through the cached path.
     */
    private volatile boolean mNotifyAsChanged;
    private WifiScanner mWifiScanner;
    private GeofenceScanner mGeofencingScanner;
    /**
     * Sent as geo-fence-id in every status request; the proximity receiver resets it to null on
     * exit.
     */
    private String mLastGeoFenceId;
    /**
     * Completion callback stored by requestFencing and run at most once by
     * requestLocationFencingDone.
     */
    private Runnable mDone;

    /**
     * RELOAD refreshes only while an observer is registered; otherwise the message is dropped,
     * which stops the polling chain until something schedules it again.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == RELOAD) {
                if(!mObservable.isEmpty()) {
                    getState();
                }
            }
            super.handleMessage(msg);
        };

    };

    /**
     * Debounces reachability changes by 250 ms, restarting the delay on each change.
     */
    private final ServiceReachability.Listener mReachabilityListener = new ServiceReachability.Listener() {

        @Override
        public void onReachableChanged() {
            if (!mObservable.isEmpty()) {
                mHandler.removeMessages(RELOAD);
                mHandler.sendEmptyMessageDelayed(RELOAD, 250);
            }
        }
    };

    /**
     * The reachability listener is added here and again by registerDataSetObserver when the first
     * observer arrives.
     */
    public HotzoneController() {
        GApp.sInstance.getServiceReachability().addListener(mReachabilityListener);

        NetworkConnectionManager.addListener(new NetworkConnectionManager.NetworkConnectionListener() {
            @Override
            public void onChanged(boolean disconnectCached) {
                if(!mObservable.isEmpty()) {
                    mHandler.removeMessages(RELOAD);
                    mHandler.sendEmptyMessageDelayed(RELOAD, 250);
                }
            }
        });

        // mIsEnabled still holds its initial true here, so the Wi-Fi scanner and its filter
        // download are always created.
        if (mIsEnabled) {
            mWifiScanner = new WifiScanner();
        }
        initFencingScanners();
    }

    /**
     * Creates the geofence scanner only when none exists, the server enabled the feature, the user
     * has not opted out and GeofenceScanner reports itself enabled. It locks this, as getStateSync
     * and setLocationFencingOptout do.
     */
    private void initFencingScanners() {
        synchronized (this) {
            if(mIsEnabled && !isLocationFencingOptout() && GeofenceScanner.isEnabled() && mGeofencingScanner == null) {
                mGeofencingScanner = new GeofenceScanner(GApp.sInstance);
            }
        }
    }

    /**
     * When offline, a null or empty id does nothing; a real id shows an "offline nearby"
     * notification, at most once per day per id. When online, this starts an asynchronous refresh.
     */
    public void getState(final String geoFenceId) {
        if (!NetworkConnectionManager.isNetworkAvailable()) {
            if (!TextUtils.isEmpty(geoFenceId) && shouldShowMessage(geoFenceId)) {
                GApp.sInstance.getUserNotification().createNotification(GApp.sInstance, null, GApp.sInstance.getString(R.string.app_label), GApp.sInstance.getString(R.string.hotspot_nearby_offline), START_SCREEN_NOTIFICATION);
                welcomeMessageShown(geoFenceId);
            }

        } else {
            getState();
        }
    }

    /**
     * Returns immediately while a refresh started here is still running. The flag is cleared in
     * finally, so a failed refresh does not block later ones.
     */
    public void getState() {
        if (mRunning) {
            return;
        }
        mRunning = true;
        GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("HotzoneController RELOAD") {

            @Override
            public void run() {
                try {
                    getStateSync();
                } finally {
                    mRunning = false;
                }
            }
        });
    }

    /**
     * Runs one blocking request and applies its result. The status defaults to NotAvailable, so a
     * reply without account-status, or a failed send, reads as NotAvailable. That counts as a
     * change if the previous status was different.
     */
    public void getStateSync() {
        // A mutable holder lets the anonymous parse listener hand its result back to this method.
        final NDWrapper<Status> status = new NDWrapper<HotzoneController.Status>(Status.NotAvailable);
        Service service = GApp.sInstance.getServiceReachability().getPreferredOnlineService(null);

        mLastNetwork = NetworkConnectionManager.getNetworkId();
        mLastCall = System.currentTimeMillis();

        StringBuilder sb = new StringBuilder();
        String currentMac = NetworkConnectionManager.getWifiMacRouterAddress();
        sb.append("<CurrentMACAddress>");
        // The MAC is written as the decimal form of the BigInteger, the same form WifiScanner
        // tests against its filter.
        sb.append(NetworkConnectionManager.convertMacToBigInteger(currentMac));
        sb.append("</CurrentMACAddress>");
        sb.toString();

        // Builds a comma-separated list such as "m1,m2"; the HotSpotMACAddresses element is left
        // out when no scanned MAC passed the filter.
        StringBuilder macs = new StringBuilder();
        for (BigInteger mac : mWifiScanner.getWifiAvailableFiltered()) {
            if (macs.length() != 0) {
                macs.append(",");
            }
            macs.append(mac);
        }
        if (macs.length() != 0) {
            sb.append("<HotSpotMACAddresses>");
            sb.append(macs);
            sb.append("</HotSpotMACAddresses>");
        }

        if(mLastGeoFenceId != null) {
            sb.append("<geo-fence-id>");
            sb.append(mLastGeoFenceId);
            sb.append("</geo-fence-id>");
        }

        HttpRequestHelper http = new HttpRequestHelper("get-hotspot-status").setRequestBody(sb.toString());
        http.getResponseElement().getChild("account-status").setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                // A code outside 0 to 4 leaves the default NotAvailable in place.
                switch (Integer.parseInt(attributes.getValue("sponsorship"))) {
                case 0:
                    status.value = Status.NotAvailable;
                    break;

                case 1:
                    status.value = Status.Active;
                    break;

                case 2:
                case 3:
                    status.value = Status.Busy;
                    break;

                case 4:
                    status.value = Status.Disabled;
                    break;
                }

                mCurrentCountry = attributes.getValue("current-country");
                // Only the exact text "1" enables the feature; a missing attribute disables it and
                // removes the geofence scanner further down.
                mIsEnabled = "1".equals(attributes.getValue("hotzone-enabled"));
                mTitle = attributes.getValue("hotzone-name");
                mWelcomeMessage = attributes.getValue("hotzone-message");
                mHotzoneId = attributes.getValue("hotzone-id");
                try {
                    mRadiantExpiration = Long.parseLong(attributes.getValue("radiant-expiration"));
                } catch(Exception ex) {

                }
            }
        });

        http.getResponseElement().getChild("call-interval").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // The interval arrives in seconds; for example "300" gives 300000 ms and
                // reschedules the next refresh that far ahead. Without this element, no new RELOAD
                // is scheduled here.
                mLastDelay = Integer.valueOf(body).intValue() * 1000;
                mHandler.removeMessages(RELOAD);
                mHandler.sendEmptyMessageDelayed(RELOAD, mLastDelay);
            }
        });

        try {
            http.sendRequest(service);
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        // Despite its name, this flag means the status differs from the previous one.
        boolean active = mLastStatus != status.value;

        // Brings the geofence scanner in line with the freshly received enabled flag: creates it
        // when allowed and missing, or stops and drops it when no longer allowed.
        synchronized (this) {
            if(mIsEnabled && !isLocationFencingOptout() && GeofenceScanner.isEnabled() && mGeofencingScanner == null) {
                mGeofencingScanner = new GeofenceScanner(GApp.sInstance);
            } else if(mGeofencingScanner != null && (!mIsEnabled || isLocationFencingOptout() || !GeofenceScanner.isEnabled())) {
                mGeofencingScanner.stop();
                mGeofencingScanner = null;
            }
        }

        if (active) {
            // Cached requests are cleared because their responses may depend on hotzone status.
            PRRequests.clearCache();
            mLastStatus = status.value;
            // Records whether this change went unseen by observers so a later registrant still
            // learns of it.
            mNotifyAsChanged = mObservable.isEmpty();
            mObservable.onChangedAll(mLastStatus, active);

            if (mLastStatus == Status.Active) {
                Timber.d("HOTZONECONTOLER", "mObservable.isEmpty()= " + mObservable.isEmpty() + ", shouldShowMessage=" + shouldShowMessage(mHotzoneId));
            }
            // With no observers, Active posts the welcome message, or the title when the message
            // is empty, throttled per hotzone id; any other status removes the notification. With
            // observers present, the hotzone is marked as shown so no notification follows soon
            // after, and any old one is removed.
            if (mObservable.isEmpty()) {
                if (mLastStatus == Status.Active) {
                    if (shouldShowMessage(mHotzoneId)) {
                        GApp.sInstance.getUserNotification().createNotification(GApp.sInstance, null, GApp.sInstance.getString(R.string.app_label), TextUtils.isEmpty(mWelcomeMessage) ? mTitle : mWelcomeMessage, START_SCREEN_NOTIFICATION);
                        welcomeMessageShown(mHotzoneId);
                    }
                } else {
                    GApp.sInstance.getUserNotification().removeNotification(START_SCREEN_NOTIFICATION);
                }

            } else {
                welcomeMessageShown(mHotzoneId);
                GApp.sInstance.getUserNotification().removeNotification(START_SCREEN_NOTIFICATION);
            }
        }
    }

    /**
     * If the network id matches the last call and less than mLastDelay ms have passed, the cached
     * status is delivered at once. For example, with a 300000 ms interval, a registration 60 s
     * after the last call on the same network reuses it. Otherwise a refresh is scheduled 250 ms
     * later. Registering the same observer twice throws IllegalStateException, which is ignored
     * before any delivery.
     */
    public void registerDataSetObserver(final HotzoneObserver observer) {
        try {
            if(mObservable.isEmpty()) {
                GApp.sInstance.getServiceReachability().addListener(mReachabilityListener);
            }

            mObservable.registerObserver(observer);

            if(Extensions.areEqual(mLastNetwork, NetworkConnectionManager.getNetworkId()) && System.currentTimeMillis() - mLastCall <= mLastDelay) {
                observer.onChanged(mLastStatus, mNotifyAsChanged);
                mNotifyAsChanged = false;
            } else {
                mHandler.removeMessages(RELOAD);
                mHandler.sendEmptyMessageDelayed(RELOAD, 250);
            }
        } catch(IllegalStateException ex) {
            // Ignore
        }
    }

    /**
     * Removing an observer that is not registered throws IllegalStateException, which is ignored.
     * The reachability listener is dropped once the last observer leaves.
     */
    public void unregisterDataSetObserver(HotzoneObserver observer) {
        try {
            mObservable.unregisterObserver(observer);
            if(mObservable.isEmpty()) {
                GApp.sInstance.getServiceReachability().removeListener(mReachabilityListener);
            }
        } catch(IllegalStateException ex) {
            // Ignore
        }
    }

    /**
     * Blocking request that fills the sponsorship and logo fields from their elements, leaving a
     * field unset when its element is absent; returns null if sending throws.
     */
    public HotzoneInfo getHotZoneInfo(Service service) {

        final HotzoneInfo info = new HotzoneInfo();
        HttpRequestHelper request = new HttpRequestHelper("get-hotzone-logo");
        request.getResponseElement().getChild("sponsorship").
                setEndTextElementListener(new EndTextElementListener() {

                    @Override
                    public void end(String body) {
                        info.shonsopShip = Integer.valueOf(body);

                    }
                });
        request.getResponseElement().getChild("hotzone-logo").
                setEndTextElementListener(new EndTextElementListener() {

                    @Override
                    public void end(String body) {
                        info.logo = body;

                    }
                });

        try {
            request.sendRequest(service);
            return info;
        } catch (Exception e) {
            return null;
        }
    }

    public Status getLastStatus() {
        return mLastStatus;
    }

    public String getCurrentCountry() {
        return mCurrentCountry;
    }

    public boolean isEnabled() {
        return mIsEnabled;
    }

    public long getRadiantExpiration() {
        return mRadiantExpiration;
    }

    /**
     * Keys are per hotzone id under the "Hotspot" settings; the default 0 means never shown, so
     * the first check passes. If a message was shown at time T, the check fails at T+23h and
     * passes at T+25h.
     */
    private boolean shouldShowMessage(String hotzoneId) {
        long lastShow = GApp.sInstance.getUserSettings().getCustom("Hotspot").getLong("HS.NOTIF." + hotzoneId, 0);

        return System.currentTimeMillis() - lastShow > DateUtils.DAY_IN_MILLIS;
    }

    /**
     * Stores the current time under the same key that shouldShowMessage reads.
     */
    private void welcomeMessageShown(String hotzoneId) {
        GApp.sInstance.getUserSettings().getCustom("Hotspot").edit().putLong(
            "HS.NOTIF." + hotzoneId, System.currentTimeMillis()).apply();
    }

    /**
     * With both a geofence id and a live scanner, the scanner checks the hotspot; otherwise the
     * status is refreshed without a geofence id, which does nothing while offline.
     */
    public void onHotspotApproachedWithCheck(final String geoFenceId, double lat, double lng, long rad) {
        GeofenceScanner scanner = mGeofencingScanner;
        if(geoFenceId != null && scanner != null) {
            scanner.checkHotspot(geoFenceId, lat, lng, rad);
        } else {
            getState(null);
        }
    }

    /**
     * Stores the id, null on exit, so the next status request carries it, then refreshes or shows
     * the offline notice.
     */
    @Override
    public void onHotspotApproached(final String geoFenceId) {
        Timber.d("HOTZONECONTOLER", "onHotspotApproached hotspotId=" + geoFenceId + " mObservable.isEmpty()= " + mObservable.isEmpty() + ", shouldShowMessage=" + shouldShowMessage(geoFenceId));
        mLastGeoFenceId = geoFenceId;
        getState(geoFenceId);
    }

    /**
     * Both opt-out flags default to false, so fencing is on until the user opts out.
     */
    public boolean isLocationFencingOptout() {
        return GApp.sInstance.getUserSettings().getCustom().getBoolean("HS.LOCFENC.OPTOUT", false);
    }

    public boolean isBeaconFencingOptout() {
        return GApp.sInstance.getUserSettings().getCustom().getBoolean("HS.BEACONFENC.OPTOUT", false);
    }

    /**
     * The setting is saved first, then the scanner is started or stopped at once, under the same
     * lock used by initFencingScanners.
     */
    public void setLocationFencingOptout(boolean optout) {
        GApp.sInstance.getUserSettings().getCustom().edit().putBoolean("HS.LOCFENC.OPTOUT", optout).apply();
        synchronized (this) {
            if(!optout) {
                if(mIsEnabled && mGeofencingScanner == null && GeofenceScanner.isEnabled()) {
                    mGeofencingScanner = new GeofenceScanner(GApp.sInstance);
                }
            } else if(mGeofencingScanner != null) {
                mGeofencingScanner.stop();
                mGeofencingScanner = null;
            }
        }
    }

    /**
     * Returns false only when the device supports geofencing but it is not enabled; unsupported
     * devices count as satisfied.
     */
    public boolean checkLocationFencing() {
        if(GeofenceScanner.isDeviceSupported()) {
            if(GeofenceScanner.isEnabled()) {
                return true;
            }
            return false;
        }
        return true;
    }

    public boolean checkBeaconFencing() {
        return true;
    }

    /**
     * Returns true when it showed a dialog or asked for the permission, so the caller should wait
     * for the outcome; false means nothing is pending. A null done keeps any callback stored
     * earlier. If the permission is missing and askPermission returns false, the code falls
     * through to the location check.
     */
    public boolean requestFencing(final PermissionActivity activity, int request, Runnable done) {
        if(done != null) {
            mDone = done;
        }
        if(!PermissionActivity.hasPermission("android.permission.ACCESS_FINE_LOCATION")) {
            // A permission already asked for can only be granted from the app's system settings
            // page, so the dialog opens that page.
            if(PermissionActivity.isPermissionAsked("android.permission.ACCESS_FINE_LOCATION")) {
                new AlertDialog.Builder(activity).setTitle(R.string.hotspot_enable_gifts).setMessage(R.string.hotspot_enable_location_application).setPositiveButton(R.string.btn_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                        intent.setData(uri);
                        activity.startActivityForResult(intent, HotzoneController.REQUEST_CODE_ENABLE_LOCATION);
                    }
                }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestLocationFencingDone();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        requestLocationFencingDone();
                    }
                }).setCancelable(true).show();

                return true;
            } else if(activity.askPermission("android.permission.ACCESS_FINE_LOCATION")) {
                return true;
            }
        }

        // Only the location request code reaches this check; with permission granted and location
        // on, fencing finishes at once.
        if (request == HotzoneController.REQUEST_CODE_ENABLE_LOCATION) {

            if(GeofenceScanner.isPermissionGranted()) {
                if(!GeofenceScanner.isLocationOn()) {
                    new AlertDialog.Builder(activity).setTitle(R.string.hotspot_enable_gifts).setMessage(R.string.hotspot_enable_location).setPositiveButton(R.string.btn_allow, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), HotzoneController.REQUEST_CODE_ENABLE_LOCATION);
                        }
                    }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestLocationFencingDone();
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            requestLocationFencingDone();
                        }
                    }).setCancelable(true).show();
                    return true;
                } else {
                    requestLocationFencingDone();
                }
            }
        }
        return false;
    }

    /**
     * mDone is cleared before running it, so a callback that calls requestFencing again can store
     * a new one.
     */
    private void requestLocationFencingDone() {
        initFencingScanners();
        if(mDone != null) {
            Runnable done = mDone;
            mDone = null;
            done.run();
        }
    }

    /**
     * Returning from either settings screen finishes the flow whatever the result was; the method
     * always returns false.
     */
    public boolean onActivityResult(PermissionActivity activity, int request, Intent data) {
        if(request == HotzoneController.REQUEST_CODE_ENABLE_LOCATION || request == HotzoneController.REQUEST_CODE_ENABLE_BLUETOOTH) {
            requestLocationFencingDone();
        }
        return false;
    }

    /**
     * Busy gets the restricted color, Active the active color, and every other status, including
     * null, the inactive color. mutate keeps the tint from spreading to other users of the same
     * drawable.
     */
    public Drawable getHotzoneResource(Status status) {

        @ColorInt int color = GApp.sInstance.getResources().getColor(R.color.hotspot_inactive);

        if (status == HotzoneController.Status.Busy) {
            color = GApp.sInstance.getResources().getColor(R.color.hotspot_restricted);
        } else if (status == HotzoneController.Status.Active) {
            color = GApp.sInstance.getResources().getColor(R.color.hotspot_active);
        }

        Drawable icon = DrawableCompat.wrap(GApp.sInstance.getResources().getDrawable(R.drawable.i_hotspot).mutate());
        DrawableCompat.setTint(icon, color);

        return icon;
    }
}
