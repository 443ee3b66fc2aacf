package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.PagerSnapHelper;

/**
 * Horizontal list that behaves like a gallery: a swipe or fling settles on one item, which snaps
 * to the centre of the list.
 */
public class RecyclerViewGallery extends RecyclerViewEx {

    public RecyclerViewGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        new PagerSnapHelper().attachToRecyclerView(this);
    }
}
