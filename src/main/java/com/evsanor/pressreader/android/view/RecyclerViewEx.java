/*
 * Extends RecyclerView with a gallery mode that reverses the order children are drawn in and
 * narrows touch hit-testing so that neighbouring children can win a touch. setGalleryMode turns
 * both behaviours on or off and stores the horizontal padding that the hit test uses. Separately,
 * onLayout catches IndexOutOfBoundsException, sends a dump of the view state to the app's crash
 * report service, and then rethrows it.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.GApp;

public class RecyclerViewEx extends RecyclerView {

    /**
     * Reused by every findChildViewUnder call, so hit-testing does not allocate a new Rect each
     * time.
     */
    private final Rect mTouchFrame = new Rect();

    private boolean mGalleryMode;
    /**
     * Stored as given, possibly negative; the hit test uses only its absolute value.
     */
    private int mItemHorizontalPadding;

    public RecyclerViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGalleryMode(boolean enabled, int horizontalPadding) {
        mGalleryMode = enabled;
        mItemHorizontalPadding = horizontalPadding;
        // The framework consults getChildDrawingOrder only while this is enabled, so turning
        // gallery mode off restores the default order.
        setChildrenDrawingOrderEnabled(mGalleryMode);
    }

    // in gallery mode children are drawn in reverse order, so the first child ends up on top
    @Override
    protected int getChildDrawingOrder(int childCount, int position) {
        // Example: with childCount 3, drawing position 0 draws child 2 and position 2 draws child
        // 0, so lower indices end up on top.
        if (mGalleryMode && position >= 0) {
            return childCount - position - 1;
        }
        return super.getChildDrawingOrder(childCount, position);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        try {
            super.onLayout(changed, l, t, r, b);
        } catch (IndexOutOfBoundsException e) {
            // The nested try keeps a failure while building or sending the report from replacing
            // the original exception, which is rethrown below.
            try {
                printException(e, changed, l, t, r, b);
            } catch (Throwable e1) {
                e1.printStackTrace();
            }
            throw e;
        }

    }

    /**
     * Records the layout bounds, visibility, adapter and each child's edges with the exception
     * message, then prints the result and sends it as a handled exception.
     */
    private void printException(Throwable e, boolean changed, int l, int t, int r, int b) {
        StringBuilder sb = new StringBuilder();
        sb.append("Context " + getContext());
        sb.append(" Changed " + changed + " l=" + l + " t=" + t + " r=" + r + " b" + b);
        sb.append(" Visibility=" + getVisibility());
        sb.append(" Adapter=" + getAdapter());
        sb.append(" Child count = " + getChildCount());
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            sb.append(" Child " + i + " " + child + "Position: " + child.getLeft() + " " + child.getTop() + " " + child.getRight() + " " + child.getBottom());
        }
        sb.append(" Exception:  " + e.getMessage());
        RuntimeException e2 = new RuntimeException(sb.toString());
        e2.printStackTrace();
        GApp.sInstance.getCrashReportService().sendHandledException(e2);
    }

    @Override
    public View findChildViewUnder(float x, float y) {
    	View res = super.findChildViewUnder(x, y);
    	// With one child there is no neighbour to prefer, so the super result is kept.
    	if (mGalleryMode && res != null && getChildCount() > 1) {
    		int index = indexOfChild(res);
    		Rect frame = mTouchFrame;
    		final int count = getChildCount();
    		// Lower indices are drawn on top in gallery mode, so the previous child is tested
    		// first, then the next one, then the child super found.
    		int indexes[] = {index-1, index+1, index};
    		for (int i : indexes) {
    			if (i >= 0 && i < count) {
					final View child = getChildAt(i);
					if (child.getVisibility() == View.VISIBLE) {
						child.getHitRect(frame);
						// Example: a hit rect spanning 0 to 300 with padding 20 becomes 20 to 280,
						// so touches on an item's padded edges fall through to the next candidate.
						frame.left += Math.abs(mItemHorizontalPadding);
						frame.right -= Math.abs(mItemHorizontalPadding);
						if (frame.contains((int)x, (int)y)) {
							return child;
						}
					}
				}
    		}   		
    	}
    	// Also returned when no candidate's narrowed rect contains the point.
    	return res;
    }

    public int getItemHorizontalPadding() {
        return mItemHorizontalPadding;
    }

}
