/*
 * getTotalCount sums each item's totalLocations, so items with 3 and 1 locations give 4, not 2.
 */
package com.evsanor.pressreader.android.hotspot;

import java.util.ArrayList;
import java.util.List;

public class HotSpotInfoMarkerList {
    public List<HotSpotInfoMarker> items = new ArrayList<HotSpotInfoMarker>();

    public int getTotalCount() {
        int count = 0;
        for (HotSpotInfoMarker hs : items) {
            count += hs.totalLocations;
        }
        return count;
    }
}
