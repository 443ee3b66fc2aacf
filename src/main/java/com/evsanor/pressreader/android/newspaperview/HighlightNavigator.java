/*
 * Moves a selection between highlight regions in a direction, as with arrow keys, and picks a
 * starting region. filterData keeps the regions that lie beyond the current one in any requested
 * direction. searchNext then folds them pairwise through getItemMinDistance. That method prefers a
 * region overlapping the current one across the axis of movement, then the nearest by rectangle
 * gap, with gaps within one unit broken by edge alignment. The list is kept by reference, so later
 * changes to it are seen by the navigator.
 */
package com.evsanor.pressreader.android.newspaperview;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class HighlightNavigator {

    private final List<HighlightItem> mHighlightItems;

    public HighlightNavigator(List<HighlightItem> highlightItems) {
        mHighlightItems = highlightItems;
    }

    /**
     * current must be non-null, because filterData reads its rect. Returns null when no region
     * qualifies. Several direction flags combine as alternatives.
     */
    public PageDisplayActiveRegion searchNext(PageDisplayActiveRegion current, boolean left, boolean right, boolean up, boolean down) {
        List<PageDisplayActiveRegion> filteredItems = filterData(current, left, right, up, down);

        PageDisplayActiveRegion minDistItem = null;
        for (PageDisplayActiveRegion item : filteredItems) {
            // Up or down selects vertical mode, which judges overlap on the horizontal axis.
            minDistItem = getItemMinDistance(minDistItem, item, current, up || down);
        }

        return minDistItem;
    }

    /**
     * Picks the region closest to a unit square at the page origin, i.e. the one nearest the
     * top-left. On equal distance the earlier list item wins.
     */
    public PageDisplayActiveRegion getFirstHighlight() {
        if (mHighlightItems == null || mHighlightItems.isEmpty()) {
            return null;
        }

        PageDisplayActiveRegion r = null;
        double minDist = 0;
        for (PageDisplayActiveRegion item : mHighlightItems) {
            double newDist = getDistance(item.getRect(), new RectF(0, 0, 1, 1));
            if (r == null || minDist > newDist) {
                minDist = newDist;
                r = item;
            }
        }
        return r;
    }

    private List<PageDisplayActiveRegion> filterData(PageDisplayActiveRegion current, boolean left, boolean right, boolean up, boolean down) {
        List<PageDisplayActiveRegion> result = new ArrayList<>();

        for (PageDisplayActiveRegion item : mHighlightItems) {

            if (item == current) {
                continue;
            }

            boolean valid = false;

            if (right) {
                // For right: the item's right edge must be at or past the current one's, and its
                // left edge strictly past it. With current [10,50], item [20,60] qualifies but
                // item [5,60] does not.
                if (item.getRect().right >= current.getRect().right && item.getRect().left > current.getRect().left) {
                    valid = true;
                }
            }
            if (left) {
                if (item.getRect().right < current.getRect().right && item.getRect().left <= current.getRect().left) {
                    valid = true;
                }
            }
            if (up) {
                if (current.getRect().bottom >= item.getRect().bottom && current.getRect().top > item.getRect().top) {
                    valid = true;
                }
            }
            if (down) {
                if (current.getRect().bottom <= item.getRect().bottom && current.getRect().top < item.getRect().top) {
                    valid = true;
                }
            }

            if (valid) {
                result.add(item);
            }
        }

        return result;
    }

    /**
     * item1 is the best found so far and item2 is the new candidate. The first candidate wins by
     * default.
     */
    private PageDisplayActiveRegion getItemMinDistance(PageDisplayActiveRegion item1, PageDisplayActiveRegion item2, PageDisplayActiveRegion current, boolean verticaly) {
        if (item1 == null) {
            return item2;
        }

        // check intersection
        boolean isCurrentItemIntersected = intersects(verticaly, item1.getRect(), current.getRect());
        boolean isSecondItemIntersect = intersects(verticaly, item2.getRect(), current.getRect());
        // When exactly one of the two overlaps the current region across the movement axis, that
        // one wins, whatever the distances.
        if (isCurrentItemIntersected != isSecondItemIntersect) {
            return isCurrentItemIntersected ?
                    item1
                    : item2;
        }

        // select by distance
        double d1 = getDistance(item2.getRect(), current.getRect());
        double d0 = getDistance(item1.getRect(), current.getRect());
        // Distances within one unit count as a tie. A candidate whose perpendicular start edge
        // lines up with current's within one unit wins; otherwise the smaller edge offset wins,
        // with item1 keeping ties.
        if (Math.abs(d1 - d0) <= 1) {
            if (verticaly && Math.abs(current.getRect().left - item2.getRect().left) <= 1 ||
                    !verticaly && Math.abs(current.getRect().top - item2.getRect().top) <= 1) {
                return item2;
            }

            if (verticaly && Math.abs(current.getRect().left - item2.getRect().left) <= 1 ||
                    !verticaly && Math.abs(current.getRect().top - item2.getRect().top) <= 1) {
                return item1;
            }

            if (verticaly) {
                return Math.abs(item1.getRect().left - current.getRect().left) <= Math.abs(item2.getRect().left - current.getRect().left) ? item1 : item2;
            } else {
                return Math.abs(item1.getRect().top - current.getRect().top) <= Math.abs(item2.getRect().top - current.getRect().top) ? item1 : item2;
            }
        }

        // A zero distance, meaning touching or overlapping rectangles, wins outright once the
        // distances differ by more than one.
        if (d1 == 0) {
            return item2;
        }

        if (d0 == 0) {
            return item1;
        }

        return d1 > d0 ?
                item1 :
                item2;
    }

    /**
     * Checks overlap of the horizontal spans when verticaly is true, and of the vertical spans
     * otherwise. Example: [0,10] and [5,20] give dl 5 and dr 20, both above 1, so they overlap.
     * [0,10] and [10,20] give dl 0 and dr 20, so merely touching ends do not count.
     */
    private boolean intersects(boolean verticaly, RectF r1, RectF r2) {
        float dl = verticaly ? r1.right - r2.left : r1.bottom - r2.top;
        float dr = verticaly ? r2.right - r1.left : r2.bottom - r1.top;

        if (dl < 0 || dr < 0) {
            return false;
        }

        return Math.abs(dl - dr) <= 1 ? true : dl <= 1 == dr <= 1;
    }

    /**
     * RectF.intersects uses strict comparisons. The corner check lets some pairs that only share
     * an edge, such as r2's corner on r1's left or top edge, still count as intersecting.
     */
    private boolean intersects(RectF r1, RectF r2) {
        if (RectF.intersects(r1, r2))
            return true;

		for (PointF point : getPoints(r2)) {
			if (r1.contains(point.x, point.y))
				return true;
		}
		return false;
    }

    /**
     * Returns 0 for intersecting rects, the straight gap when the spans overlap on one axis, and
     * otherwise the shortest corner-to-corner distance. For example, (0,0,10,10) and (13,14,20,20)
     * give the corner gap from (10,10) to (13,14), which is 5.
     */
    private double getDistance(RectF r1, RectF r2) {
        if (intersects(r1, r2)) {
            return 0;
        }

        // horizontal intersection
        if (intersects(true, r1, r2)) {
            if (r1.top > r2.bottom) {
                return r1.top - r2.bottom;
            }
            if (r2.top > r1.bottom) {
                return r2.top - r1.bottom;
            }
        }
        if (intersects(false, r1, r2)) {
            if (r1.left > r2.right) {
                return r1.left - r2.right;
            }
            if (r2.left > r1.right) {
                return r2.left - r1.right;
            }
        }

        PointF[] p2r = getPoints(r2);
        PointF[] p1r = getPoints(r1);

        double minimumDistance = 0;
        for (PointF p1 : p1r) {
            for (PointF p2 : p2r) {
                double d = Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));

                // intersection points
                if (d <= 0) {
                    return 0;
                }

                // Zero marks "not yet set" here. A real zero distance has already returned above.
                if (minimumDistance == 0) {
                    minimumDistance = d;
                } else {
                    minimumDistance = Math.min(d, minimumDistance);
                }
            }
        }

        return minimumDistance;
    }

    private PointF[] getPoints(RectF r) {
        return new PointF[]{
                new PointF(r.left, r.top),
                new PointF(r.right, r.top),
                new PointF(r.left, r.bottom),
                new PointF(r.right, r.bottom)
        };
    }
}
