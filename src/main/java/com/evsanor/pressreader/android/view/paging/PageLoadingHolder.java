package com.evsanor.pressreader.android.view.paging;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;

/**
 * List row with a centred spinner, shown while a page loads. While the list has no items yet the
 * row fills the list, so the spinner sits in its middle; otherwise it is a row at the end.
 */
public class PageLoadingHolder extends RecyclerView.ViewHolder {

    public PageLoadingHolder(ViewGroup parent, boolean isEmpty) {
        super(new FrameLayout(parent.getContext()));
        FrameLayout frame = (FrameLayout) itemView;
        frame.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                isEmpty ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT));
        int padding = GlobalConfiguration.getDimensionSize(12);
        frame.setPadding(0, padding, 0, padding);
        frame.addView(new ProgressBar(parent.getContext()), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
