/*
 * Draws the theme's list divider after each child of a list and reserves room for it there.
 * getItemOffsets adds the divider's intrinsic height below each item (VERTICAL) or its intrinsic
 * width to the right (any other orientation), and onDraw paints the drawable inside that reserved
 * strip, so both methods must use the same orientation and size. The orientation is fixed in the
 * constructor.
 */
package com.evsanor.pressreader.android.view.decoration;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the theme's list divider (android:listDivider) after every item of a list: a line below
 * each item of a VERTICAL list, or to the right of each item of a HORIZONTAL one.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Null when the theme has no listDivider; then no space is reserved and nothing is drawn.
     */
    private final Drawable mDivider;
    private final int mOrientation;
    /**
     * Reused for every child on every draw, so onDraw allocates no Rect per frame.
     */
    private final Rect mBounds = new Rect();

    public DividerItemDecoration(Context context, int orientation) {
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.listDivider });
        mDivider = a.getDrawable(0);
        // The TypedArray is recycled only after the drawable has been read from it.
        a.recycle();
        mOrientation = orientation;
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (mDivider == null) {
            return;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // These bounds include the item decoration offsets and margins, so their bottom or
            // right edge is the far edge of the strip that getItemOffsets reserved.
            parent.getDecoratedBoundsWithMargins(child, mBounds);
            if (mOrientation == RecyclerView.VERTICAL) {
                // Adding the translation keeps the divider on the item while it animates, e.g.
                // bounds bottom 200, translationY 10.4 and divider height 2 give a divider from
                // 208 to 210.
                int bottom = mBounds.bottom + Math.round(child.getTranslationY());
                mDivider.setBounds(parent.getPaddingLeft(), bottom - mDivider.getIntrinsicHeight(),
                        parent.getWidth() - parent.getPaddingRight(), bottom);
            } else {
                int right = mBounds.right + Math.round(child.getTranslationX());
                mDivider.setBounds(right - mDivider.getIntrinsicWidth(), parent.getPaddingTop(),
                        right, parent.getHeight() - parent.getPaddingBottom());
            }
            mDivider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // With no divider, every item gets zero offsets.
        if (mDivider == null) {
            outRect.setEmpty();
        } else if (mOrientation == RecyclerView.VERTICAL) {
            outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, mDivider.getIntrinsicWidth(), 0);
        }
    }
}
