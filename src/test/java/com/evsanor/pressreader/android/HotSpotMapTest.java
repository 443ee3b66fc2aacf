package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.location.Location;
import android.util.Pair;

import com.evsanor.pressreader.android.core.hotzone.HotSpotInfo;
import com.evsanor.pressreader.android.core.net.FTSHistoryService;
import com.evsanor.pressreader.android.core.net.SponsorshipManagerService;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.search.SearchHistory;
import com.evsanor.pressreader.android.search.SearchView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * The hot spot map screen opens with its search box (the map itself needs Google Play
 * services, which the host lacks), and the hot spot searches it makes are answered from the sponsors' zones.
 */
@RunWith(RobolectricTestRunner.class)
public class HotSpotMapTest {
    @Test
    public void theMapScreenOpensAndItsSearchesFindTheZones() throws Exception {
        try (StubServer server = AppHost.boot()) {
            AppHost.launch(Duration.ofSeconds(30));
            Activity map = AppHost.start(GApp.sInstance.getPageController().getHotSpotMap()).get();
            SearchView search = map.findViewById(R.id.search);
            assertEquals(map.getString(R.string.search_hotspots), search.getTextView().getHint().toString());

            // a search for "harbour" from near the cafe: bounds over both harbour zones, the cafe nearest
            Location cafe = new Location("test");
            cafe.setLatitude(43.6410);
            cafe.setLongitude(-79.3760);
            Pair<LatLngBounds, HotSpotInfo> found = SponsorshipManagerService.searchHotZoneClustersWithBounds(cafe, 21, "harbour");
            assertEquals("hz-cafe", found.second.id);
            assertTrue(found.first.contains(new LatLng(43.6408, -79.3762)));
            assertTrue(found.first.contains(new LatLng(51.5033, -0.1196)));
            assertNull(SponsorshipManagerService.searchHotZoneClustersWithBounds(cafe, 21, "nowhere"));
            // both searches are the hot spot search history, newest first
            List<String> history = new ArrayList<>();
            for (SearchHistory h : FTSHistoryService.search("", FTSHistoryService.AREA_HOTSPOT, 5).toBlocking().first()) {
                history.add(h.value);
            }
            assertEquals(List.of("nowhere", "harbour"), history);

            // the visible region over Toronto at a city zoom: one cluster of the three zones there
            JsonArray clusters = SponsorshipManagerService.searchHotZoneClusters(cafe, 8, 44, -79, 43, -80, null).getAsJsonArray();
            assertEquals(1, clusters.size());
            JsonObject cluster = clusters.get(0).getAsJsonObject();
            assertEquals(3, cluster.get("LocationsTotal").getAsInt());
            assertEquals(2, cluster.getAsJsonArray("MoreLocations").size());

            // the geofences around the device: the zones with a radius in the area
            List<HotSpotInfo> fences = SponsorshipManagerService.GetGeoFencingHotZoneLocations(44, -79, 43, -80).toBlocking().first();
            List<String> ids = new ArrayList<>();
            for (HotSpotInfo f : fences) {
                ids.add(f.id);
                assertTrue(f.radius > 0);
            }
            assertEquals(List.of("hz-library", "hz-cafe", "hz-hotel"), ids);
            assertNotNull(fences.get(0).title);
        }
    }
}
