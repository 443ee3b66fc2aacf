/*
 * Simulates entering and leaving sponsor hot zones. Location permission, provider and feature are
 * set first. The store is launched once to see the hot spot button hidden and then torn down, so
 * no screen is open. Proximity-alert broadcasts carry a zone id, center and radius; together with
 * faked Wi-Fi scans and location fixes they drive the hotzone controller. The test then polls for
 * the welcome notification, the controller's status, the sponsor info and the button's visibility.
 * The steps depend on one another: the exit relies on the zone the first alert made active, and
 * the last alert runs with no active network.
 */
package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.View;

import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.hotzone.HotzoneController;
import com.evsanor.pressreader.android.core.hotzone.HotzoneInfo;
import com.evsanor.pressreader.android.host.AppHost;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/**
 * Entering a sponsor's hot zone. A proximity alert of the zone's geofence makes the app ask
 * get-hotspot-status with the Wi-Fi access points that pass get-bloom-filter; with no screen open
 * the welcome message is a notification, and the store's floating button shows the zone.
 */
@RunWith(RobolectricTestRunner.class)
public class HotZoneTest {
    @Test
    public void aProximityAlertInTheZoneGreetsAndTheStoreShowsIt() throws Exception {
        try (StubServer server = AppHost.boot()) {
            Context app = GApp.sInstance;
            // Permission, provider and location feature are all in place before launch, so the app
            // starts with location available.
            shadowOf(GApp.sInstance).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);

            ActivityController<? extends Activity> store = AppHost.launch(Duration.ofSeconds(30));
            View button = store.get().findViewById(R.id.hotSpot);
            // One second of running lets the store's startup work settle before the button is
            // checked as hidden.
            AppHost.run(Duration.ofSeconds(1));
            assertEquals(View.GONE, button.getVisibility());
            // Destroying the store leaves no screen open; in that case the welcome is expected as
            // a notification.
            store.pause().stop().destroy();

            // at the library: its access point is in range, and the system's proximity alert fires
            ScanResult ap = new ScanResult();
            // The scan result stands for the library's access point. Per the class comment, only
            // access points that pass the bloom filter are sent with the status request.
            ap.BSSID = "00:11:22:33:44:56";
            ap.SSID = "Library";
            ap.level = -50;
            WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            shadowOf(wifi).setScanResults(Collections.singletonList(ap));
            // The extras give the zone id, its center and a radius of 150 passed as a long,
            // matching the types the receiver reads.
            app.sendBroadcast(new Intent(app.getPackageName() + ".ProximityAlert")
                    .putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true).putExtra("_id", "hz-library")
                    .putExtra("_lat", 43.6535).putExtra("_lng", -79.3841).putExtra("_rad", 150L));
            // Eleven seconds are run before the fix is given, so any delayed work the alert
            // scheduled has come due.
            AppHost.run(Duration.ofSeconds(11));
            // The fix is about 14 metres from the alert's center: 0.0001 degrees of latitude and
            // longitude at this latitude.
            at(locations, 43.6536, -79.3840);

            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            assertTrue(AppHost.runUntil(() -> shadowOf(notifications).getNotification(HotzoneController.START_SCREEN_NOTIFICATION) != null,
                    Duration.ofSeconds(10)));
            Notification welcome = shadowOf(notifications).getNotification(HotzoneController.START_SCREEN_NOTIFICATION);
            assertEquals("Welcome to the Central Library hot zone", shadowOf(welcome).getContentText().toString());
            // The Active status confirms the server answered for this zone, not only that some
            // notification was posted.
            assertEquals(HotzoneController.Status.Active, GApp.sInstance.getHotzoneController().getLastStatus());
            // the sponsor's logo, as the order screen shows it
            HotzoneInfo sponsor = GApp.sInstance.getHotzoneController().getHotZoneInfo(ServiceManager.getPrimaryService());
            assertEquals(1, sponsor.shonsopShip);
            // The logo is an img tag whose source ends in the zone id and whose alt text is the
            // zone title. The host part depends on the stub server, hence the pattern; the logo is
            // passed as the failure message.
            assertTrue(sponsor.logo, sponsor.logo.matches("<img src=\"http://.*/hz-library.png\" alt=\"Central Library\"/>"));

            // the store opened again shows the zone at once
            Activity again = AppHost.start(GApp.sInstance.getPageController().getLocalStore()).get();
            // Checked at once, with no polling, because the controller's last status is already
            // Active when the store starts.
            assertEquals(View.VISIBLE, again.findViewById(R.id.hotSpot).getVisibility());

            // leaving the zone: the alert's exit and no access point in range
            shadowOf(wifi).setScanResults(Collections.emptyList());
            // The exit alert carries no zone extras. With the scan also empty, both the button and
            // the notification have to clear.
            app.sendBroadcast(new Intent(app.getPackageName() + ".ProximityAlert")
                    .putExtra(LocationManager.KEY_PROXIMITY_ENTERING, false));
            assertTrue(AppHost.runUntil(() -> again.findViewById(R.id.hotSpot).getVisibility() == View.GONE,
                    Duration.ofSeconds(10)));
            assertTrue(AppHost.runUntil(() -> shadowOf(notifications).getNotification(HotzoneController.START_SCREEN_NOTIFICATION) == null,
                    Duration.ofSeconds(10)));

            // near another zone with no connection: the app can only say that a hot spot is near
            ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network, the second zone's alert is expected to notify with the
            // offline nearby text instead of a welcome.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            app.sendBroadcast(new Intent(app.getPackageName() + ".ProximityAlert")
                    .putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true).putExtra("_id", "hz-cafe")
                    .putExtra("_lat", 43.6408).putExtra("_lng", -79.3762).putExtra("_rad", 80L));
            AppHost.run(Duration.ofSeconds(11));
            at(locations, 43.6409, -79.3762);
            assertTrue(AppHost.runUntil(() -> shadowOf(notifications).getNotification(HotzoneController.START_SCREEN_NOTIFICATION) != null,
                    Duration.ofSeconds(10)));
            assertEquals(app.getString(R.string.hotspot_nearby_offline), shadowOf(shadowOf(notifications)
                    .getNotification(HotzoneController.START_SCREEN_NOTIFICATION)).getContentText().toString());
        }
    }

    /** The device's position fix, from each of its location providers. */
    private static void at(LocationManager locations, double latitude, double longitude) {
        // Both GPS and network providers receive the same fix, each stamped with the current time.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location here = new Location(provider);
            here.setLatitude(latitude);
            here.setLongitude(longitude);
            here.setTime(System.currentTimeMillis());
            shadowOf(locations).simulateLocation(here);
        }
    }
}
