/*
 * Horizontal scroll view that leaves multi-touch gestures to its children, catches anything thrown
 * while intercepting, reports only real scroll moves to a listener, and can replay the last offset
 * to that listener.
 */
package com.evsanor.pressreader.android.localstore;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.evsanor.pressreader.android.view.ViewUtils;

public class LocalStoreHorizontalScrollView extends HorizontalScrollView {
    
    private ViewUtils.ScrollListener listener;

    /**
     * Last scroll offset seen by onScrollChanged; starts at 0,0.
     */
    private int mOldX;
    private int mOldY;

    public LocalStoreHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSmoothScrollingEnabled(true);
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With two or more pointers the gesture is never taken as a scroll.
        if (ev.getPointerCount() > 1) {
            return false;
        }
        boolean result = false;
        try {
            result = super.onInterceptTouchEvent(ev);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return result;
    }
    
    public void setScrollListener(ViewUtils.ScrollListener listener) {
        this.listener = listener;
    }
    
    @Override
    public void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        // Calls where the offset did not move are not reported.
        if (listener != null && (mOldX != x || mOldY != y)) {
            listener.onScrollChanged(this, x, y);
        }
        mOldX = x;
        mOldY = y;
    }
    
    /**
     * Resends the last recorded offset even when it has not changed, which onScrollChanged never
     * does.
     */
    public void invokeOnScrollChanged() {
        if (listener != null) {
            listener.onScrollChanged(this, mOldX, mOldY); 
        }
    }
    
    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        return false; // descendants never take focus on request
    }
}
