/*
 * A ScrollView that never intercepts multi-touch gestures, treats any exception from the
 * superclass's interception as "don't intercept", reports scroll changes to an optional listener
 * only when the position actually moves, and can replay the last known position on request.
 */
package com.evsanor.pressreader.android.localstore;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.evsanor.pressreader.android.view.ViewUtils;

public class LocalStoreScrollView extends ScrollView {

	private ViewUtils.ScrollListener listener;
	private int mOldX;
	private int mOldY;

	public LocalStoreScrollView(Context context) {
		super(context);
	}

	public LocalStoreScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LocalStoreScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Two or more pointers go straight to the children, so pinch gestures reach them.
		if (ev.getPointerCount() > 1)
			return false;
		
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (Throwable ex) {
			ex.printStackTrace();
			return false;
		}
	}
	
	public void setScrollListener(ViewUtils.ScrollListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		
		if (this.listener != null) {
			// The stored position starts at (0,0), so a first event at (0,0) is not reported.
			if (mOldX != l || mOldY != t) {
				this.listener.onScrollChanged(this, l, t);
			}
		}
		
		// Updated even without a listener, so invokeOnScrollChanged later reports the real
		// position.
		mOldX = l;
		mOldY = t;
	}

	public void invokeOnScrollChanged() {
		if (this.listener != null)
			this.listener.onScrollChanged(this, mOldX, mOldY);
	}
}
