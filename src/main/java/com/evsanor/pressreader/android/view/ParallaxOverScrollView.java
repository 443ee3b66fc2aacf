/*
 * A ScrollView with over-scroll behaviour from the overscroll decorator library. It forwards
 * scroll and over-scroll events to a single ParallaxListener. Each scroll change reports the delta
 * and the new position. A Handler debounces a "scroll stopped" report. Lifting the finger arms the
 * report for 300 ms later, and every over-scroll update while it is pending pushes it back another
 * 300 ms. Every constructor installs the decorator.
 */
package com.evsanor.pressreader.android.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ScrollView;

import me.everything.android.ui.overscroll.IOverScrollDecor;
import me.everything.android.ui.overscroll.IOverScrollStateListener;
import me.everything.android.ui.overscroll.IOverScrollUpdateListener;
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

public class ParallaxOverScrollView extends ScrollView {

	public interface ParallaxListener {
		void onInnerScrollStopped(int deltaY, int totalY);
		void onScrollChanged(int dy, int scrollY);


		void onOverScrollUpdate(int state, float offset);
		void overScrollUp();
		void overScrollDown();
	}
	private ParallaxListener mListener;

	public ParallaxOverScrollView(Context context) {
		super(context);
		initOverscrollListView();
	}

	public ParallaxOverScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initOverscrollListView();
	}

	public ParallaxOverScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initOverscrollListView();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ParallaxOverScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initOverscrollListView();
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);

		if (mListener != null) {
			// dy is y - oldy, so it is positive when scrolling down the content.
			mListener.onScrollChanged(y - oldy, y);
		}
	}

	public void setListener(ParallaxOverScrollView.ParallaxListener listener) {
		this.mListener = listener;
	}

	private void initOverscrollListView() {
		// Reports the scroll position once the over-scroll has settled
		Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Only message 1 is used. The report always passes 0 as deltaY.
				if (msg.what == 1 && mListener != null) {
					mListener.onInnerScrollStopped(0, getScrollY());
				}
			}
		};

		IOverScrollDecor decor = OverScrollDecoratorHelper.setUpOverScroll(this);
		decor.setOverScrollUpdateListener(new IOverScrollUpdateListener() {
			@Override
			public void onOverScrollUpdate(IOverScrollDecor decor, int state, float offset) {

				// An update reschedules only a report that is already pending, so reports start
				// only after a finger lift.
				if (mHandler.hasMessages(1)) {
					mHandler.removeMessages(1);
					mHandler.sendEmptyMessageDelayed(1, 300);
				}

				if (ParallaxOverScrollView.this.mListener != null)
					ParallaxOverScrollView.this.mListener.onOverScrollUpdate(state, offset);

			}

			@Override
			public void onUpOrCancelTouchEvent() {
				// Any earlier pending report is dropped, leaving exactly one queued.
				mHandler.removeMessages(1);
				mHandler.sendEmptyMessageDelayed(1,300);
			}
		});
		decor.setOverScrollStateListener(new IOverScrollStateListener() {
			@Override
			public void onOverScrollStateChange(IOverScrollDecor decor, int oldState, int newState) {
				// Only states 4 and 5 are forwarded, to overScrollUp and overScrollDown. Other
				// transitions are ignored.
				if (newState == 4) {
					if (mListener != null) mListener.overScrollUp();
				} else if (newState == 5) {
					if (mListener != null) mListener.overScrollDown();
				}
			}
		});
	}
}
