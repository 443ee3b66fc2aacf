/*
 * Receives LocationManager proximity alerts. On entering, it waits 10 s on a shared handler, then
 * passes the geofence id and circle to the controller for a check. On leaving, it clears the
 * geofence id and refreshes the status.
 */
package com.evsanor.pressreader.android.core.hotzone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.google.android.gms.common.annotation.KeepName;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.logger.Timber;

@KeepName
public class ProximityAlertBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra reads as false, so such an intent is treated as an exit.
        Boolean entering = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false);

        final String id = intent.getStringExtra("_id");
        final double lng = intent.getDoubleExtra("_lng", 0);
        final double lat = intent.getDoubleExtra("_lat", 0);
        final long rad = intent.getLongExtra("_rad", 0);

        Timber.d("HOTZONECONTOLER", "ProximityAlertBroadcastReceiver  onReceive entering=" + entering + " to " + id);

        if (entering) {
            HandlerHolder.getHandler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    GApp.sInstance.getHotzoneController().onHotspotApproachedWithCheck(id, lat, lng, rad);
                }

            }, 10000);
        } else {
            GApp.sInstance.getHotzoneController().onHotspotApproached(null);
        }
    }
}
