/*
 * Hotspot parsed from JSON that builds the Google Maps MarkerOptions for its pin once, at
 * construction, from the title, coordinates and status fields the superclass fills in. The Marker
 * actually placed on the map is stored later through setMarker, and HotSpotController matches on
 * it.
 */
package com.evsanor.pressreader.android.hotspot;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.hotzone.HotSpotInfo;

public class HotSpotInfoMarker extends HotSpotInfo {
	private MarkerOptions mMarkerOptions;
	private Marker mMarker;

	public HotSpotInfoMarker(JsonObject json) {
		super(json);
		mMarkerOptions = new MarkerOptions()
			.title(title)
			.icon(BitmapDescriptorFactory.fromResource(getHotSpotPinResource()))
			.position(new LatLng(lat, lng));
	}

	@Override
	public HotSpotInfo createInstance(JsonObject json) {
		return new HotSpotInfoMarker(json);
	}

	public MarkerOptions getMarkerOptions() {
		return mMarkerOptions;
	}

	public Marker getMarker() {
		return mMarker;
	}

	public void setMarker(Marker mMarker) {
		this.mMarker = mMarker;
	}

	/**
	 * A totalLocations above 1 picks the plural "hotspots" pin, and restricted matters only when
	 * the hotspot is enabled; for example, enabled, unrestricted and 3 locations gives
	 * mm_hotspots_on.
	 */
	private int getHotSpotPinResource() {
		int resource;
		if (enabled) {
			if (restricted) {
				resource = totalLocations > 1 ? R.drawable.mm_hotspots_restricted : R.drawable.mm_hotspot_restricted;
			} else {
				resource = totalLocations > 1 ? R.drawable.mm_hotspots_on : R.drawable.mm_hotspot_on;
			}
		} else {
			resource = totalLocations > 1? R.drawable.mm_hotspots_off : R.drawable.mm_hotspot_off;
		}
		return resource;
	}
}
