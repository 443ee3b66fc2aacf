package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for com.daimajia.swipe.SwipeLayout (the daimajia AndroidSwipeLayout library, not served
 * by any registry): only the members the project calls. The last child that is not an action view
 * is the surface; dragging it sideways pulls the action view of that edge out beside it. A release
 * past half the action view's width (or a fling) opens it, anything else closes it again.
 */
public class SwipeLayout extends FrameLayout {

    public enum ShowMode {
        /**
         * The action view sits next to the surface and moves with it.
         */
        PullOut
    }

    public enum DragEdge {
        Left,
        Right
    }

    private final Map<DragEdge, View> mDragViews = new EnumMap<>(DragEdge.class);
    private final ViewDragHelper mDragHelper;
    private ShowMode mShowMode = ShowMode.PullOut;
    /**
     * Horizontal offset of the surface: negative while the right action view shows, positive while
     * the left one does. Kept across layouts so an open row stays open.
     */
    private int mSurfaceOffset;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mDragHelper = ViewDragHelper.create(this, new DragCallback());
    }

    public void setShowMode(ShowMode mode) {
        mShowMode = mode;
        requestLayout();
    }

    /**
     * Attaches the action view shown when the surface is dragged away from that edge. A null view
     * turns dragging toward that edge off. A rebinding closes the row.
     */
    public void addDrag(DragEdge edge, View child) {
        if (child == null) {
            mDragViews.remove(edge);
        } else {
            mDragViews.put(edge, child);
        }
        mSurfaceOffset = 0;
        requestLayout();
    }

    private View getSurfaceView() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (!mDragViews.containsValue(child)) {
                return child;
            }
        }
        return null;
    }

    private int getOpenOffset(DragEdge edge) {
        View view = mDragViews.get(edge);
        if (view == null) {
            return 0;
        }
        return edge == DragEdge.Right ? -view.getMeasuredWidth() : view.getMeasuredWidth();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View surface = getSurfaceView();
        if (surface == null) {
            return;
        }
        mSurfaceOffset = Math.max(getOpenOffset(DragEdge.Right), Math.min(getOpenOffset(DragEdge.Left), mSurfaceOffset));
        surface.layout(getPaddingLeft() + mSurfaceOffset, surface.getTop(), getPaddingLeft() + mSurfaceOffset + surface.getMeasuredWidth(), surface.getBottom());
        layoutDragViews(surface);
    }

    /**
     * PullOut: each action view sits right outside the surface's edge and follows it.
     */
    private void layoutDragViews(View surface) {
        for (Map.Entry<DragEdge, View> entry : mDragViews.entrySet()) {
            View view = entry.getValue();
            if (view.getParent() != this) {
                continue;
            }
            int width = view.getMeasuredWidth();
            int viewLeft = entry.getKey() == DragEdge.Right ? surface.getRight() : surface.getLeft() - width;
            view.layout(viewLeft, view.getTop(), viewLeft + width, view.getTop() + view.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mDragViews.isEmpty()) {
            return super.onInterceptTouchEvent(ev);
        }
        return mDragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDragViews.isEmpty()) {
            return super.onTouchEvent(event);
        }
        mDragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return child == getSurfaceView();
        }

        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return Math.max(-getOpenOffset(DragEdge.Right), getOpenOffset(DragEdge.Left));
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            int min = getPaddingLeft() + getOpenOffset(DragEdge.Right);
            int max = getPaddingLeft() + getOpenOffset(DragEdge.Left);
            return Math.max(min, Math.min(max, left));
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return child.getTop();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            mSurfaceOffset = left - getPaddingLeft();
            if (mShowMode == ShowMode.PullOut) {
                layoutDragViews(changedView);
            }
            invalidate();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            int target = 0;
            float minVelocity = mDragHelper.getMinVelocity();
            if (mSurfaceOffset < 0) {
                int open = getOpenOffset(DragEdge.Right);
                if (xvel < -minVelocity || (xvel <= minVelocity && mSurfaceOffset < open / 2)) {
                    target = open;
                }
            } else if (mSurfaceOffset > 0) {
                int open = getOpenOffset(DragEdge.Left);
                if (xvel > minVelocity || (xvel >= -minVelocity && mSurfaceOffset > open / 2)) {
                    target = open;
                }
            }
            if (mDragHelper.settleCapturedViewAt(getPaddingLeft() + target, releasedChild.getTop())) {
                ViewCompat.postInvalidateOnAnimation(SwipeLayout.this);
            }
        }
    }
}
