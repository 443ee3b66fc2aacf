/*
 * Holds the state shared by the hotspot list and the map info windows: the hotspot list, the last
 * device location and the last selected hotspot. findHotSpotByMarker maps a map Marker back to its
 * hotspot by scanning that list. Three public click listeners turn a tapped view into an outside
 * intent for dialing, directions or a web page, and each expects the view's tag to already hold
 * the hotspot. Failures to start an activity are caught and printed, so a tap with no app to
 * handle it does nothing visible.
 */
package com.evsanor.pressreader.android.hotspot;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.google.android.gms.maps.model.Marker;
import com.evsanor.pressreader.android.core.hotzone.HotSpotInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HotSpotController {

    private final Context mContext;
    private Location mLastMyLocation;
    private HotSpotInfoMarker mLastHotSpot;
    private List<HotSpotInfoMarker> mHotSpots = new ArrayList<HotSpotInfoMarker>();

    public HotSpotController(Context context) {
        mContext = context;
    }

    /**
     * Linear scan using Marker.equals that returns the first match; it returns null when the list
     * or marker is null, or when no hotspot was given that marker through setMarker.
     */
    public HotSpotInfoMarker findHotSpotByMarker(Marker marker) {
        if (mHotSpots != null && marker != null) {

            for (HotSpotInfoMarker hotSpot : mHotSpots) {
                if (marker.equals(hotSpot.getMarker())) {
                    return hotSpot;
                }
            }
        }
        return null;
    }

    public void showHotSpotMarker(HotSpotInfoMarker hs) {

    }

    public void setLastMyLocation(Location lastMyLocation) {
        this.mLastMyLocation = lastMyLocation;
    }

    public Location getLastMyLocation() {
        return mLastMyLocation;
    }

    public HotSpotInfoMarker getLastHotSpot() {
        return mLastHotSpot;
    }

    public void setLastHotSpot(HotSpotInfoMarker hotSpot) {
        this.mLastHotSpot = hotSpot;
    }

    public void onDestroy() {
        // Swaps in a new empty list instead of clearing the old one, so a list passed to
        // setHotSpots is left untouched while later lookups find nothing.
        mHotSpots = new ArrayList<HotSpotInfoMarker>();
    }

    /**
     * Stores the reference as passed; a null list is tolerated and makes findHotSpotByMarker
     * return null.
     */
    public void setHotSpots(List<HotSpotInfoMarker> mHotSpots) {
        this.mHotSpots = mHotSpots;
    }

    public List<HotSpotInfoMarker> getHotSpots() {
        return mHotSpots;
    }

    public final View.OnClickListener phoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HotSpotInfo hs = (HotSpotInfo) v.getTag();
            // Only acts when a phone number is present; ACTION_DIAL opens the dialer with the
            // number filled in and does not place the call.
            if (!TextUtils.isEmpty(hs.phone)) {
                try {
                    mContext.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", hs.phone, null)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    public final View.OnClickListener directionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HotSpotInfoMarker hs = (HotSpotInfoMarker) v.getTag();

            // Nothing happens until setLastMyLocation has supplied a location. Locale.US keeps a
            // decimal point in the coordinates, so the query holds 49.28 rather than 49,28 under a
            // comma locale.
            if (mLastMyLocation != null) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(String.format(Locale.US, "http://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s",
                            mLastMyLocation.getLatitude(), mLastMyLocation.getLongitude(),
                            hs.lat, hs.lng)));

                    mContext.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    public final View.OnClickListener urlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HotSpotInfo hs = (HotSpotInfo) v.getTag();

            String url = hs.url;
            if (!TextUtils.isEmpty(url)) {
                if (!url.startsWith("http")) {
                    url = String.format("http://%s", url);
                }

                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));

                    mContext.startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
}
