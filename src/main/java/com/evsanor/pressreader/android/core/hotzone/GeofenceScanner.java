/*
 * Turns the device's coarse location into Android proximity alerts for nearby sponsor hotspots.
 * Each location fix from the listeners set up in the constructor goes to loadHotspots, which maps
 * it to a geohash cell, fetches hotspots around that cell once, sorts them by distance, and caches
 * them under the cell code. subscribeForProximityAlert then swaps the registered alerts for the
 * ones in the current cell, and checkHotspot confirms a single hotspot against a fresh fix.
 * mPendingIntents is the lock shared with stop: after stop, no new alerts are registered, even by
 * requests that finish later.
 */
package com.evsanor.pressreader.android.core.hotzone;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import ch.hsr.geohash.GeoHash;
import ch.hsr.geohash.WGS84Point;
import ch.hsr.geohash.util.VincentyGeodesy;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.Cache;
import com.evsanor.pressreader.android.core.logger.Timber;
import com.evsanor.pressreader.android.core.net.SponsorshipManagerService;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import rx.Observable;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class GeofenceScanner {

    /**
     * Minimum time between updates is 60 000 ms and minimum movement is 20 000 m, so a new hotspot
     * query is triggered at most about once a minute and only after a large move.
     */
    private static final int UPDATES_TIME = 60 * 1000;
    private static final int UPDATES_DISTANCE = 20 * 1000;

    private static final int CACHE_EXPIRES = 0;
    /**
     * Geohash length in characters: four characters give a coarse cell, so nearby fixes share one
     * cache key and one request.
     */
    private static final int PRECISION = 4;
    /**
     * Proximity alerts expire after 24 hours, given in milliseconds.
     */
    private static final int ALERT_EXPIRES = 1000 * 60 * 60 * 24;

    /**
     * Broadcast action for the proximity alert intents, built from the package name so that only
     * receivers for this app's action match.
     */
    private String ACTION_FILTER;

    private LocationManager mLocationManager;

    private Cache<List<HotSpotInfo>> mCache = new Cache<>(9);

    private String latestSubscribedRegion = null;

    private LocationListener mLocationUpdatelistener;
    private LocationListener mLocationUpdatSingle;

    /**
     * Alerts currently registered with the LocationManager, kept so they can be removed before
     * re-subscribing and on stop; also the lock for mStopped.
     */
    private final List<PendingIntent> mPendingIntents = new LinkedList<>();

    private boolean mStopped = false;

    public GeofenceScanner(Context context){
        init(context);
    }

    /**
     * Does nothing if there is no LocationManager or no enabled coarse provider. Otherwise it
     * registers periodic updates on the main looper, then uses the last known fix at once or asks
     * for one single update when there is none.
     */
    private void init(Context context) {
        this.ACTION_FILTER = GApp.sInstance.getGeneralInfo().getPackageName() + ".ProximityAlert";
        mLocationManager = (LocationManager) GApp.sInstance.getSystemService(Context.LOCATION_SERVICE);
        if(mLocationManager != null) {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            String provider = mLocationManager.getBestProvider(criteria, true);
            if (!TextUtils.isEmpty(provider)) {
                mLocationUpdatelistener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        Timber.d("HOTZONECONTOLER", "onLocationChanged " + location);
                        loadHotspots(location);
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }
                };

                // Failures such as a missing location permission are printed and swallowed, so
                // construction still completes.
                try {
                    mLocationManager.requestLocationUpdates(provider, UPDATES_TIME, UPDATES_DISTANCE, mLocationUpdatelistener, Looper.getMainLooper());
                } catch (Throwable e){
                    e.printStackTrace();
                }

                Location lastLocation = mLocationManager.getLastKnownLocation(provider);
                if(lastLocation == null) {
                    try {
                        mLocationManager.requestSingleUpdate(criteria, mLocationUpdatelistener, Looper.getMainLooper());
                    } catch (Throwable e){
                        e.printStackTrace();
                    }
                } else {
                    loadHotspots(lastLocation);
                }

                Timber.d("HOTZONECONTOLER", "GeofenceScanner inited");
            }
        }
    }

    private void loadHotspots(final Location location) {
        if(null == location){
            return;
        }

        // The cell code of the fix is the cache key, so every fix inside the same cell reuses one
        // hotspot list.
        final GeoHash geoHash = GeoHash.withCharacterPrecision(location.getLatitude(), location.getLongitude(), PRECISION);
        final String code = geoHash.toBase32();

        // On a cache miss the hotspots are fetched over the network and the alerts are subscribed
        // from the callback; on a hit the alerts are subscribed straight away.
        if (mCache.get(code) == null) {
            // Calculate the corner's positions of a rectangle
            GeoHash hash = geoHash.getNorthernNeighbour().getEasternNeighbour();
            GeoHash hash2 = geoHash.getSouthernNeighbour().getWesternNeighbour();
            // The query rectangle uses the upper-left corner of the north-eastern neighbour cell
            // and the lower-right corner of the south-western neighbour cell.
            WGS84Point topLeft = hash.getBoundingBox().getUpperLeft();
            WGS84Point bottomLeft = hash2.getBoundingBox().getLowerRight();

            Observable<List<HotSpotInfo>> observable = SponsorshipManagerService.GetGeoFencingHotZoneLocations(topLeft.getLatitude(), topLeft.getLongitude(), bottomLeft.getLatitude(), bottomLeft.getLongitude());

            // The result is handled on the computation scheduler, so subscribeForProximityAlert
            // can run off the main thread while location callbacks run on the main looper.
            observable.observeOn(Schedulers.computation()).subscribe(new Action1<List<HotSpotInfo>>() {
                @Override
                public void call(final List<HotSpotInfo> list) {

                    if (list != null) {

                        final WGS84Point start = new WGS84Point(location.getLatitude(), location.getLongitude());

                        for (final HotSpotInfo info : list) {
                            final WGS84Point end = new WGS84Point(info.lat, info.lng);
                            // Vincenty distance from the fix that triggered the load, truncated to
                            // whole metres; for example 152.9 m is stored as 152.
                            double distance = VincentyGeodesy.distanceInMeters(start, end);// in meters
                            info.distance = (long) distance;
                        }

                        // Ascending by distance, so the nearest hotspot gets index 0 and the
                        // lowest request code below.
                        Collections.sort(list, new Comparator<HotSpotInfo>() {
                            public int compare(final HotSpotInfo o1, final HotSpotInfo o2) {
                                return o1.distance < o2.distance ? -1 : (o1.distance == o2.distance ? 0 : 1);
                            }
                        });


                        Timber.d("HOTZONECONTOLER", "geoHash=" + code + ", found=" + list.size());

                        // A null list is neither cached nor subscribed, so the next fix in the
                        // same cell tries the request again.
                        mCache.add(code, CACHE_EXPIRES, list);
                        subscribeForProximityAlert(code);
                    }
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    throwable.printStackTrace();
                }
            });
        } else {
            subscribeForProximityAlert(code);
        }
    }

    /**
     * Ignores a cell equal to latestSubscribedRegion and does nothing once stop has run. Otherwise
     * it removes every previous alert and registers one per cached hotspot that has a positive
     * radius.
     */
    private void subscribeForProximityAlert(String geoHash) {
        if (mLocationManager != null && !geoHash.equals(latestSubscribedRegion)) {
            synchronized (mPendingIntents) {
                if (mStopped) {
                    return;
                }
                for(PendingIntent intent : mPendingIntents) {
                    mLocationManager.removeProximityAlert(intent);
                }
                mPendingIntents.clear();

                List<HotSpotInfo> list = mCache.get(geoHash);

                for (int i = 0; i < list.size(); i++) {
                    HotSpotInfo hotspot = list.get(i);

                    // ignore Hotspots with undefined (0) radius
                    if (hotspot.radius > 0) {

                        Intent intent = new Intent(ACTION_FILTER);
                        intent.putExtra("_id", hotspot.id);
                        intent.putExtra("_lat", hotspot.lat);
                        intent.putExtra("_lng", hotspot.lng);
                        intent.putExtra("_rad", hotspot.radius);

                        // The request code is the list index, so each position gets its own
                        // PendingIntent; FLAG_UPDATE_CURRENT replaces the extras of an existing
                        // one with the same index.
                        final PendingIntent pendingIntent = PendingIntent.getBroadcast(GApp.sInstance, i, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                        mPendingIntents.add(pendingIntent);

                        mLocationManager.addProximityAlert(hotspot.lat, hotspot.lng, hotspot.radius, ALERT_EXPIRES, pendingIntent);

                        // A hotspot whose stored distance is already inside its radius is reported
                        // at once, for example distance 80 with radius 100.
                        if(hotspot.distance < hotspot.radius){
                            GApp.sInstance.getHotzoneController().onHotspotApproached(hotspot.id);
                        }
                    }
                }
            }
        }
    }

    /**
     * True only when the app configuration turns geofencing on and the device reports the location
     * feature.
     */
    public static boolean isDeviceSupported() {
        if(!GApp.sInstance.getAppConfiguration().isGeofencingSupported()){
            return false;
        }

        if(!GApp.sInstance.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION)){
            return false;
        }

        return true;
    }

    public static boolean isEnabled(){
        // All three checks must pass: supported device, fine location permission, and location
        // services on.
        return isDeviceSupported() && isPermissionGranted() && isLocationOn();
    }

    public static boolean isPermissionGranted(){
        return GApp.sInstance.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean isLocationOn() {
        try {
            LocationManager locationManager = (LocationManager) GApp.sInstance.getSystemService(Context.LOCATION_SERVICE);
            // Either GPS or the network provider is enough; any exception, such as a missing
            // service, counts as off.
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Each block swallows its own exceptions, so a failure while removing alerts does not stop the
     * listeners from being removed or the controller from being told.
     */
    public void stop(){
        try {
            synchronized (mPendingIntents) {
                // Set under the same lock as subscribeForProximityAlert, so a fetch that completes
                // after this returns without registering alerts.
                mStopped = true;
                for(PendingIntent intent : mPendingIntents) {
                    mLocationManager.removeProximityAlert(intent);
                }
                mPendingIntents.clear();
            }
        } catch(Exception e){}

        try {

            if(mLocationManager!=null && mLocationUpdatelistener!=null) {
                this.mLocationManager.removeUpdates(mLocationUpdatelistener);
            }
            if(mLocationManager!=null && mLocationUpdatSingle!=null) {
                this.mLocationManager.removeUpdates(mLocationUpdatSingle);
            }

        } catch(Exception e){}

        // A null id tells the controller that no hotspot is approached any more.
        GApp.sInstance.getHotzoneController().onHotspotApproached(null);

    }

    /**
     * Asks for one fresh fix with default criteria and reports the hotspot only if that fix lies
     * inside the radius. For example, 99.7 m truncates to 99, which is under a radius of 100 and
     * confirms it. Does nothing without a LocationManager.
     */
    public void checkHotspot(final String id, final double lat, final double lng, final long radius){
        if (mLocationManager == null){
            return;
        }

        // Each call replaces this field, so stop can only remove the listener from the latest
        // call.
        mLocationUpdatSingle = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                final WGS84Point start = new WGS84Point(location.getLatitude(), location.getLongitude());
                final WGS84Point end = new WGS84Point(lat, lng);
                double distance = VincentyGeodesy.distanceInMeters(start, end);// in meters

                if((long)distance < radius){
                    Timber.d("HOTZONECONTOLER", "ProximityAlert confirmed for " + id);
                    GApp.sInstance.getHotzoneController().onHotspotApproached(id);
                } else {
                    Timber.w("HOTZONECONTOLER","Location is out of actual radius");
                }

            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        };

        try {
            this.mLocationManager.requestSingleUpdate(new Criteria(), mLocationUpdatSingle, Looper.getMainLooper());
        } catch (Throwable e){
            e.printStackTrace();
        }

    }

    /**
     * Callback contract for reporting an approached hotspot by id.
     */
    interface GeofenceScannerListener {
        void onHotspotApproached(String hotspotId);
    }
}
