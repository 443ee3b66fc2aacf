/*
 * Builds SponsorshipManager requests for hot-zone clusters and locations against the primary
 * service and turns the JSON replies into map bounds and hot-spot objects. Each method starts a
 * JsonRequestHelper and adds query parameters. The user's position is added as myLat/myLng only
 * when a Location is given. The two cluster searches send synchronously on the calling thread,
 * while the location searches return Observables that map the reply when it arrives. No state is
 * kept between calls.
 */
package com.evsanor.pressreader.android.core.net;

import android.location.Location;
import android.text.TextUtils;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.hotzone.HotSpotInfo;
import com.evsanor.pressreader.android.hotspot.HotSpotInfoMarker;
import com.evsanor.pressreader.android.hotspot.HotSpotInfoMarkerList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class SponsorshipManagerService {

	/**
	 * Returns the reported bounding box paired with the nearest hot spot from its Locations array.
	 * It returns null when there is no reply, when any of the four corner values is zero, or when
	 * reading the reply throws. The pair's second value is null if Locations is missing or empty.
	 */
	public static Pair<LatLngBounds, HotSpotInfo> searchHotZoneClustersWithBounds(
			Location location, int zoomLevel, String pattern) {
		JsonRequestHelper request = new JsonRequestHelper(
				ServiceManager.getPrimaryService(),
				"SponsorshipManager/SearchHotZoneClustersWithBounds")
				.appendQueryParameter("zoomLevel", String.valueOf(zoomLevel))
				.appendQueryParameter("pattern", pattern);
		if (location != null) {
			request.appendQueryParameter("myLat",
					String.valueOf(location.getLatitude()))
					.appendQueryParameter("myLng",
							String.valueOf(location.getLongitude()));
		}

		JsonElement response = request.sendRequest();
		JsonObject result = response != null ? response.getAsJsonObject()
				: null;
		try {
			// A missing corner makes getAsJsonPrimitive return null and getAsDouble throw, which
			// lands in the catch below and yields null, the same as a zero corner.
			if (result != null
					&& result.getAsJsonPrimitive("NELat").getAsDouble() != 0
					&& result.getAsJsonPrimitive("NELng").getAsDouble() != 0
					&& result.getAsJsonPrimitive("SWLat").getAsDouble() != 0
					&& result.getAsJsonPrimitive("SWLng").getAsDouble() != 0) {
				JsonArray locations = result.getAsJsonArray("Locations");
				HotSpotInfo hotSpot = null;
				if (locations != null && locations.size() > 0) {
					for (int i = 0; i < locations.size(); i++) {
						HotSpotInfo hsi = new HotSpotInfo(locations.get(i)
								.getAsJsonObject());
						// Keeps the smallest distance and, on a tie, the earlier entry: distances
						// 5, 2, 2 pick the second location.
						if (hotSpot == null || hsi.distance < hotSpot.distance) {
							hotSpot = hsi;
						}
					}
				}

				// LatLngBounds takes southwest then northeast; a southwest latitude above the
				// northeast one makes it throw, again ending in null.
				return new Pair<>(new LatLngBounds(new LatLng(result
						.getAsJsonPrimitive("SWLat").getAsDouble(), result
						.getAsJsonPrimitive("SWLng").getAsDouble()), new LatLng(
						result.getAsJsonPrimitive("NELat").getAsDouble(),
						result.getAsJsonPrimitive("NELng").getAsDouble())), hotSpot);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Sends synchronously and returns the raw reply unparsed; here pattern is sent only when
	 * non-empty, and the area is passed explicitly as two corners.
	 */
	public static JsonElement searchHotZoneClusters(Location location,
			int zoomLevel, double northEastLat, double northEastLng,
			double southWestLat, double southWestLng, String pattern) {
		JsonRequestHelper request = new JsonRequestHelper(
				ServiceManager.getPrimaryService(),
				"SponsorshipManager/SearchHotZoneClusters")
				.appendQueryParameter("zoomLevel", String.valueOf(zoomLevel))
				.appendQueryParameter("northEastLat",
						String.valueOf(northEastLat))
				.appendQueryParameter("northEastLng",
						String.valueOf(northEastLng))
				.appendQueryParameter("southWestLat",
						String.valueOf(southWestLat))
				.appendQueryParameter("southWestLng",
						String.valueOf(southWestLng));
		if (location != null) {
			request.appendQueryParameter("myLat",
					String.valueOf(location.getLatitude()));
			request.appendQueryParameter("myLng",
					String.valueOf(location.getLongitude()));
		}

		if (!TextUtils.isEmpty(pattern)) {
			request.appendQueryParameter("pattern", pattern);
		}

		return request.sendRequest();
	}

	public static Observable<List<HotSpotInfo>> GetGeoFencingHotZoneLocations(
			double northEastLat, double northEastLng, double southWestLat,
			double southWestLng) {
		JsonRequestHelper request = new JsonRequestHelper(
				ServiceManager.getPrimaryService(),
				"SponsorshipManager/GetGeoFencingHotZoneLocations")
				.appendQueryParameter("northEastLat",
						String.valueOf(northEastLat))
				.appendQueryParameter("northEastLng",
						String.valueOf(northEastLng))
				.appendQueryParameter("southWestLat",
						String.valueOf(southWestLat))
				.appendQueryParameter("southWestLng",
						String.valueOf(southWestLng));

		// The mapping runs on the computation scheduler and gives null for a missing or non-array
		// reply. An element that is not an object makes getAsJsonObject throw, which Rx delivers
		// as onError.
		return request.sendRequestAsync().observeOn(Schedulers.computation())
				.map(new Func1<JsonElement, List<HotSpotInfo>>() {
					@Override
					public List<HotSpotInfo> call(JsonElement jsonElement) {
						if (jsonElement != null && jsonElement.isJsonArray()) {
							JsonArray array = jsonElement.getAsJsonArray();
							List<HotSpotInfo> items = new ArrayList<>(array.size());
							for (JsonElement e : array) {
								items.add(new HotSpotInfo(e.getAsJsonObject()));
							}
							return items;
						}
						return null;
					}
				});
	}

	public static Observable<HotSpotInfoMarkerList> searchHotZoneLocations(
			Location location, int zoomLevel, String pattern) {

		JsonRequestHelper request = new JsonRequestHelper(
				ServiceManager.getPrimaryService(),
				"SponsorshipManager/SearchHotZoneLocations").appendQueryParameter("zoomLevel", String.valueOf(zoomLevel))
				.appendQueryParameter("pattern", pattern).appendQueryParameter("rowCount", "5");
		if (location != null) {
			request.appendQueryParameter("myLat",
					String.valueOf(location.getLatitude()));
			request.appendQueryParameter("myLng",
					String.valueOf(location.getLongitude()));
		}

		// Without observeOn, this mapping runs on whichever thread sendRequestAsync emits on.
		return request.sendRequestAsync()
				.map(new Func1<JsonElement, HotSpotInfoMarkerList>() {
					@Override
					public HotSpotInfoMarkerList call(JsonElement response) {

						// A list object is always returned, but its items are filled only for a
						// non-null reply; a reply that is not an array makes getAsJsonArray throw.
						HotSpotInfoMarkerList list = new HotSpotInfoMarkerList();
						if (response != null) {
							JsonArray items = response.getAsJsonArray();
							if (items != null) {
								int count = items.size();
								list.items = new ArrayList<>(count);
								for (int i = 0; i < items.size(); i++) {
									list.items.add(new HotSpotInfoMarker(items.get(i).getAsJsonObject()));
								}

								// Sorts nearest first: for distances 3 and 1, compare returns 1,
								// so the entry at distance 1 moves ahead.
								Collections.sort(list.items, new Comparator<HotSpotInfo>() {
									@Override
									public int compare(HotSpotInfo lhs,
													   HotSpotInfo rhs) {
										return (lhs.distance < rhs.distance ? -1
												: (lhs.distance == rhs.distance ? 0
														: 1));
									}
								});
							}
						}

						return list;
					}
				});
	}
}
