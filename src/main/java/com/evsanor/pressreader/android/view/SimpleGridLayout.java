/*
 * Lays out its children in a grid of equal square cells. Either the cell size is fixed by the
 * columnSize attribute and the number of rows or columns is derived from the measured size, or a
 * count is fixed and the cell size is derived. In vertical orientation children fill rows from
 * left to right, and in horizontal orientation they fill columns from top to bottom. onMeasure
 * computes the counts and cell size that onLayout then reads, so layout depends on a prior
 * measure.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.evsanor.pressreader.android.R;

public class SimpleGridLayout extends ViewGroup {

    private static final int VERTICAL = 0;
    private static final int HORIZONTAL = 1;

    private int mColumnCount = 1;
    private int mRowCount = 1;
    private int mCellSize;
    private int mOrientation;
    private boolean mFixedCellSize;

    /**
     * Reads no attributes: the cell size is not fixed, the grid starts at 1 by 1, and the
     * orientation is vertical.
     */
    public SimpleGridLayout(Context context) {
        super(context);
    }

    public SimpleGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SimpleGridLayout, 0, 0);
        mOrientation = a.getInt(R.styleable.SimpleGridLayout_orientation, VERTICAL);
        // columnSize takes priority over columnCount; in horizontal orientation, columnCount sets
        // the number of rows instead.
        if (a.hasValue(R.styleable.SimpleGridLayout_columnSize)) {
            mCellSize = a.getDimensionPixelOffset(R.styleable.SimpleGridLayout_columnSize, 0);
            mFixedCellSize = true;
        } else if (a.hasValue(R.styleable.SimpleGridLayout_columnCount)) {
            if (mOrientation == HORIZONTAL) {
                mRowCount = a.getInt(R.styleable.SimpleGridLayout_columnCount, 1);
            } else {
                mColumnCount = a.getInt(R.styleable.SimpleGridLayout_columnCount, 1);
            }
            mFixedCellSize = false;
        }
        a.recycle();
    }

    public SimpleGridLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Lets the base class set a measured size from the specs, which then serves as the space
        // available to the grid.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int childCount = getChildCount();

        if (mFixedCellSize) {
            if (mOrientation == HORIZONTAL) {
                mRowCount = getMeasuredHeight() / mCellSize;
                // Keeps the divisor below at least 1 when the height is smaller than one cell.
                // Example: height 500 and cell 120 give 4 rows, and 10 children give ceil(10/4) =
                // 3 columns.
                mRowCount = Math.max(1, mRowCount);
                mColumnCount = (int)Math.ceil((float)childCount / mRowCount);
            } else {
                mColumnCount = getMeasuredWidth() / mCellSize;
                mColumnCount = Math.max(1, mColumnCount);
                mRowCount = (int)Math.ceil((float)childCount / mColumnCount);
            }
        } else {
            if (mOrientation == HORIZONTAL) {
                mCellSize = getMeasuredHeight() / mRowCount;
                mColumnCount = (int)Math.ceil((float)childCount / mRowCount);
            } else {
                // Example: width 400 and 3 columns give 133 pixel cells; 7 children then need
                // ceil(7/3) = 3 rows.
                mCellSize = getMeasuredWidth() / mColumnCount;
                mRowCount = (int)Math.ceil((float)childCount / mColumnCount);
            }
        }

        // Replaces the measured size with the exact grid extent, e.g. 3 × 133 = 399, which can
        // differ from what the specs allowed.
        final int heightSize = mCellSize * mRowCount;
        final int widthSize = mCellSize * mColumnCount;

        setMeasuredDimension(widthSize, heightSize);

        // Forces every child to exactly one cell square.
        final int childWidthSpec = MeasureSpec.makeMeasureSpec(mCellSize, MeasureSpec.EXACTLY);
        final int childHeightSpec = MeasureSpec.makeMeasureSpec(mCellSize, MeasureSpec.EXACTLY);
        for (int i = 0; i < childCount; ++i) {
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; ++i) {
            final View child = getChildAt(i);
            if (mOrientation == HORIZONTAL) {
                // Moves down a column of mRowCount cells before moving right; e.g. with 4 rows,
                // child 6 is placed one cell from the left and two cells from the top.
                int row = i / mRowCount;
                int column = i % mRowCount;
                int startL = row * mCellSize;
                int startT = column * mCellSize;
                // Positions are relative to this view's own top-left corner; l, t and padding are
                // not used.
                child.layout(startL, startT, startL + mCellSize, startT + mCellSize);
            } else {
                int column = i % mColumnCount;
                int row = i / mColumnCount;
                int startL = column * mCellSize;
                int startT = row * mCellSize;
                child.layout(startL, startT, startL + mCellSize, startT + mCellSize);
            }
        }
    }

    public int getColumnCount() {
        return mColumnCount;
    }

    /**
     * Only stores the value, without requesting a layout. onMeasure uses it only in vertical
     * orientation when the cell size is not fixed, and recomputes it in every other mode.
     */
    public void setColumnCount(int columnCount) {
        mColumnCount = columnCount;
    }

    public int getRowCount() {
        return mRowCount;
    }

    public int getCellSize() {
        return mCellSize;
    }

    public int getOrientation() {
        return mOrientation;
    }

}
