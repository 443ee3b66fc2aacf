/*
 * A ScrollView that reports each change of its vertical scroll offset to one optional listener, so
 * another component can move content in step with scrolling; the listener is set after
 * construction and may be null.
 */
package com.evsanor.pressreader.android.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ParallaxScrollView extends ScrollView {

	private ParallaxListener mListener;
	
	public ParallaxScrollView(Context context) {
		super(context);
	}

	public ParallaxScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ParallaxScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ParallaxScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The base handling runs before the listener is told; only the new vertical offset t is
        // passed on, and the horizontal and old values are dropped.
        super.onScrollChanged(l, t, oldl, oldt);
        if (mListener != null) {
        	mListener.onScrollChanged(t);
        }
    }
	
	/**
	 * Replaces any earlier listener; passing null stops notifications.
	 */
	public void setListener(ParallaxListener listener) {
		mListener = listener;
	}

	public interface ParallaxListener {
		void onScrollChanged(int scrollY);
	}

}
