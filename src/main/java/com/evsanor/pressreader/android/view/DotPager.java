/*
 * Page indicator row of small colored views, one per page, with the selected page in its own
 * color. initView rebuilds the dots; setCurrentItem recolors the existing ones and does nothing
 * until initView has created at least one.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.evsanor.pressreader.android.R;

import java.util.ArrayList;

public class DotPager extends LinearLayout{
    
    private ArrayList<View> mDots;
    
    public DotPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DotPager(Context context) {
        super(context);
    }

    public void initView(int size, int position) {
        removeAllViews();
        mDots = new ArrayList<View>();
        // Leaves an empty list, so later setCurrentItem calls return early.
        if (size == 0)
            return;
        // One LayoutParams instance is shared by every dot, with 2 px margins on each side.
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.width = getResources().getDimensionPixelOffset(R.dimen.pager_width);
        params.height = getResources().getDimensionPixelOffset(R.dimen.pager_height);
        params.leftMargin = 2;
        params.rightMargin = 2;
        for (int i = 0; i < size; i++) {
            View dot = new View(getContext());
            // A position outside 0 to size-1 highlights no dot.
            dot.setBackgroundResource(i == position ? R.color.pager_selected : R.color.pager_other);
            dot.setLayoutParams(params);
            mDots.add(dot);
            addView(dot);
        }
        setGravity(Gravity.CENTER);
        setOrientation(HORIZONTAL);
        requestLayout();
    }
    
    public void setCurrentItem(int position) {
        // Example: with 5 dots, position 5 is ignored, while -1 passes these checks but matches no
        // dot, so all five take the other color.
        if (mDots == null || mDots.size() == 0 || position >= mDots.size())
            return;
        int size = mDots.size();
        int childCount = getChildCount();
        if (childCount == 0 || childCount < position)
            return;
        for (int i = 0; i < size; i++) {
            View dot = mDots.get(i);
            dot.setBackgroundResource(i == position ? R.color.pager_selected : R.color.pager_other);
        }
    }
}
