/*
 * Draws a tooltip bubble with a text and one arrow, and places it beside a target rectangle
 * without leaving the given bounds or overlapping rectangles already taken. A caller passes locate
 * a shared list of occupied rectangles, and each successful placement is appended to it, so
 * several tips placed one after another avoid each other. For each candidate spot,
 * setArrowVisibility first shows the arrow for that side and re-measures the view, and
 * locateInternal then builds the candidate rectangle from the fresh measured size. The chosen
 * rectangle becomes the view's left and top margins, and the view is hidden when no spot fits.
 */
package com.evsanor.pressreader.android.tooltips;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ToolTipView extends RelativeLayout {
    /**
     * Start and End align the tip's left edge with the target's left edge or its right edge with
     * the target's right edge; Left and Right put the tip beside the target with their tops
     * aligned.
     */
    public enum LocationEnum {
        TopStart, TopEnd, BottomStart, BottomEnd, Left, Right
    }

    public ImageView toolTipArrowUp;

    public ImageView toolTipArrowDown;

    public ImageView toolTipArrowLeft;

    public ImageView toolTipArrowRight;

    /**
     * Kept in the order up, down, left, right so the reset and gravity loops in setArrowVisibility
     * touch every arrow.
     */
    private final ImageView[] tipArrowList;
    private TextView txtTip;


    public ToolTipView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflates the layout as children of this view; every findViewById below depends on it.
        LayoutInflater.from(context).inflate(R.layout.tool_tip_view, this);

        toolTipArrowUp = (ImageView) findViewById(R.id.toolTipArrowUp);
        toolTipArrowDown = (ImageView) findViewById(R.id.toolTipArrowDown);
        toolTipArrowLeft = (ImageView) findViewById(R.id.toolTipArrowLeft);
        toolTipArrowRight = (ImageView) findViewById(R.id.toolTipArrowRight);
        txtTip = (TextView) findViewById(R.id.txtTip);

        tipArrowList = new ImageView[]{toolTipArrowUp, toolTipArrowDown, toolTipArrowLeft, toolTipArrowRight};

        int cFilter = getContext().getResources().getColor(R.color.white);
        // All arrows start hidden with a white multiply tint, until setArrowVisibility picks one.
        for (ImageView tipArrow : tipArrowList) {
            tipArrow.setColorFilter(cFilter, PorterDuff.Mode.MULTIPLY);
            tipArrow.setVisibility(GONE);
        }
    }

    public TextView getTextView() {
        return txtTip;
    }

    /**
     * Gravity 0 means no gravity, so the arrow keeps its default spot along its edge.
     */
    public void setArrowVisibility(boolean left, boolean top, boolean right, boolean bottom){
        setArrowVisibility(left, top, right, bottom, 0);
    }

    /**
     * At most one arrow is shown, with priority top, bottom, left, right; for example top and left
     * both true shows only the up arrow. All gravities are reset first because the layout params
     * keep the previous call's value, and the cast requires each arrow's parent in the inflated
     * layout to be a LinearLayout.
     */
    public void setArrowVisibility(boolean left, boolean top, boolean right, boolean bottom, int gravity) {
        for (ImageView img : tipArrowList) {
            img.setVisibility(GONE);
            ((LinearLayout.LayoutParams) img.getLayoutParams()).gravity = 0;
        }

        if (top) {
            toolTipArrowUp.setVisibility(VISIBLE);
        } else if (bottom) {
            toolTipArrowDown.setVisibility(VISIBLE);
        } else if (left) {
            toolTipArrowLeft.setVisibility(VISIBLE);
        } else if (right) {
            toolTipArrowRight.setVisibility(VISIBLE);
        }

        for (ImageView img : tipArrowList) {
            if (img.getVisibility() == VISIBLE) {
                ((LinearLayout.LayoutParams) img.getLayoutParams()).gravity = gravity;
            }
        }

        // Measuring right away makes getMeasuredWidth and getMeasuredHeight reflect the arrow just
        // chosen, which locateInternal reads on the next line.
        measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
    }

    public void locate(List<Rect> rectList, Rect targetRect, Rect bounds) {
        // Tries every placement in enum declaration order.
        locate(rectList, targetRect, bounds, LocationEnum.values());
    }

    public void locate(List<Rect> rectList, Rect targetRect, Rect bounds, LocationEnum[] locations) {
        // A hidden tip or a null target changes nothing and adds nothing to rectList.
        if (getVisibility() != VISIBLE || targetRect == null) {
            return;
        }

        // Builds the try order: the given locations first, then any remaining enum values in
        // declaration order, so every placement is tried. For example {Right} gives Right,
        // TopStart, TopEnd, BottomStart, BottomEnd, Left.
        List<LocationEnum> locationList = new ArrayList<LocationEnum>();
        Collections.addAll(locationList, locations);
        for (LocationEnum e : LocationEnum.values()) {
            if (!locationList.contains(e)) {
                locationList.add(e);
            }
        }

        Rect tipRect = locateInternal(rectList, targetRect, bounds, locationList.toArray(new LocationEnum[locationList.size()]));
        // The margins need RelativeLayout params and assume targetRect, bounds and rectList share
        // this view's parent coordinates.
        if (tipRect != null) {
            rectList.add(tipRect);
            ((LayoutParams) getLayoutParams()).leftMargin = tipRect.left;
            ((LayoutParams) getLayoutParams()).topMargin = tipRect.top;

        } else {
        	// Once hidden, later locate calls return at the visibility check.
        	setVisibility(View.GONE);
        }
    }

    /**
     * Returns the first candidate that fits; the arrow state is left matching the returned
     * rectangle, because setArrowVisibility runs just before each one is built.
     */
    private Rect locateInternal(List<Rect> rectList, Rect targetRect, Rect bounds, LocationEnum[] locations) {
        for (LocationEnum loc : locations) {
            Rect tipRect = null;

            if (LocationEnum.TopStart.equals(loc)) {
                setArrowVisibility(false, false, false, true);
                // Tip sits above the target with its arrow on the bottom edge. For example target
                // left 100, top 200 and a 80x40 tip give (100, 160, 180, 200).
                tipRect = new Rect(targetRect.left, targetRect.top - getMeasuredHeight(),
                        targetRect.left + getMeasuredWidth(), targetRect.top);
            } else if (LocationEnum.TopEnd.equals(loc)) {
                // Same as TopStart but right-aligned, with the arrow pushed to the right end.
                setArrowVisibility(false, false, false, true, Gravity.RIGHT);
                tipRect = new Rect(targetRect.right - getMeasuredWidth(), targetRect.top - getMeasuredHeight(),
                        targetRect.right, targetRect.top);
            } else if (LocationEnum.BottomStart.equals(loc)) {
                setArrowVisibility(false, true, false, false);
                tipRect = new Rect(targetRect.left, targetRect.bottom,
                        targetRect.left + getMeasuredWidth(), targetRect.bottom + getMeasuredHeight());
            } else if (LocationEnum.BottomEnd.equals(loc)) {
                setArrowVisibility(false, true, false, false, Gravity.RIGHT);
                tipRect = new Rect(targetRect.right - getMeasuredWidth(), targetRect.bottom,
                        targetRect.right, targetRect.bottom + getMeasuredHeight());
            } else if (LocationEnum.Left.equals(loc)) {
                // The tip lies left of the target, so its arrow is on the tip's right side; Right
                // mirrors this.
                setArrowVisibility(false, false, true, false);
                tipRect = new Rect(targetRect.left - getMeasuredWidth(), targetRect.top,
                        targetRect.left, targetRect.top + getMeasuredHeight());
            } else if (LocationEnum.Right.equals(loc)) {
                setArrowVisibility(true, false, false, false);
                tipRect = new Rect(targetRect.right, targetRect.top, targetRect.right + getMeasuredWidth(),
                        targetRect.top + getMeasuredHeight());
            }

            // tipRect is never null here, because every enum constant has a branch above.
            if (!intersects(rectList, tipRect, bounds)) {
                return tipRect;
            }
        }
        
        // Fallback when no placement fits: starts from the BottomEnd spot and slides down one
        // pixel at a time. For example target bottom 300 and tip height 40 test tops 301, 302 and
        // so on, and the loop ends with null once the rectangle leaves bounds.
        setArrowVisibility(false, true, false, false, Gravity.RIGHT);
        Rect tipRect = new Rect(targetRect.right - getMeasuredWidth(), targetRect.bottom,
                targetRect.right, targetRect.bottom + getMeasuredHeight());
        while (bounds.contains(tipRect)) {
        	tipRect.top++;
        	tipRect.bottom++;
        	
        	if (!intersects(rectList, tipRect, bounds)) {
                return tipRect;
            }
        }
        return null;
    }

    /**
     * True means the spot cannot be used: it is not wholly inside bounds or it overlaps an
     * occupied rectangle. Rect.intersects ignores rectangles that only share an edge, so tips may
     * touch.
     */
    private boolean intersects(List<Rect> rectList, Rect tipRect, Rect bounds) {
        if (!bounds.contains(tipRect)) {
            return true;
        }

        for (Rect r : rectList) {
            if (Rect.intersects(r, tipRect)) {
                return true;
            }
        }

        return false;
    }
}
