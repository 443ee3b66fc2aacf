package com.evsanor.pressreader.android.newspaperview;

import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * A region of a page display that is drawn over the page and can be tapped or selected with the
 * keys, e.g. an article highlight or a comments bubble. Rects are in unscaled page coordinates.
 */
public interface PageDisplayActiveRegion {

    RectF getRect();

    /**
     * Draws the region at the given scale, offset by dx and dy; isSelected marks the region that
     * has the key selection. Returns the rect drawn in canvas coordinates, or null.
     */
    RectF draw(Canvas canvas, float dx, float dy, float scale, boolean isSelected);

    /**
     * Whether the region, scaled, meets the rect (scaled page coordinates).
     */
    boolean intersects(RectF rect, float scale);

    /**
     * Whether a tap at the given scaled page coordinates hits the region.
     */
    boolean intersects(float tapX, float tapY, float scale);

    /**
     * The object the region stands for, e.g. an Article.
     */
    Object getActiveObject();
}
