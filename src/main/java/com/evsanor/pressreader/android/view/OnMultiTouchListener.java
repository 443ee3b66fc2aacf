/*
 * Turns raw touch events into pinch, horizontal swipe and single-tap callbacks for subclasses to
 * override. Each event goes first to the inner pinch tracker. Only when that tracker does not
 * report a pinch does the event reach a GestureDetector, whose listener raises the swipe and tap
 * hooks. The pinch tracker keeps its state across events, so it must see a gesture's events in
 * order.
 */
package com.evsanor.pressreader.android.view;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnMultiTouchListener implements View.OnTouchListener {

	private final GestureDetector mGestureDetector;
	private final GestureScaleListener mGestureScaleDetector;
	
	public OnMultiTouchListener() {
		this.mGestureDetector = new GestureDetector(new GestureFlingListener());
		this.mGestureScaleDetector = new GestureScaleListener();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean scaled = this.mGestureScaleDetector.onTouch(event);
		if (!scaled) {
			mGestureDetector.onTouchEvent(event);
		}
		// Always false, so the touched view keeps its own handling of every event.
		return false;
	}

	/**
	 * Detects two-finger pinch gestures
	 *
	 */
	private final class GestureScaleListener {

		private static final int SCALE_THRESHOLD = 100;

		private boolean mIsFlingInProgress;
		private int mTouchPointerCount;
		private int mInitialDistance;


		public boolean onTouch(MotionEvent event) {
			mTouchPointerCount = event.getPointerCount();
			// A second finger going down stores the starting distance between pointers 0 and 1.
			// Lifting the last finger clears it.
			if (event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN) {
				// two fingers fling in progress
				if(mTouchPointerCount > 1) {
					mIsFlingInProgress = true;
					// distance of this pinch gesture
					mInitialDistance = getDistance(event);
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				resetScale();
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (!mIsFlingInProgress) {
					return false;
				}
				if (mTouchPointerCount <= 1) {
					return false;
				}
				// -1 means a pinch was already reported or reset, so later moves are ignored until
				// another second finger goes down.
				if (mInitialDistance == -1) {
					return false;
				}
				// get the distance while dragging, and compare with start distance
				int deltaDistance = mInitialDistance - getDistance(event);
				// Pinching in and pinching out both count. For example, starting 300 px apart and
				// moving to 180 gives a delta of 120, which is over 100, so onScale fires once and
				// the state resets.
				if (Math.abs(deltaDistance) > SCALE_THRESHOLD) {
					resetScale();
					onScale();
					return true;
				}

			}
			return false;
		}

		private void resetScale(){
			mIsFlingInProgress = false;
			mInitialDistance = -1;
		}

		private int getDistance(MotionEvent event) {
			float fX = event.getX(0);
			float sX = event.getX(1);
			float fY = event.getY(0);
			float sY = event.getY(1);
			return (int) Math.sqrt((fX-sX)*(fX-sX) + (fY-sY)*(fY-sY));
		}

	}

	/**
	 * Gesture listener for swipes with one finger
	 *
	 */
	private final class GestureFlingListener extends GestureDetector.SimpleOnGestureListener {

		private static final int SWIPE_THRESHOLD = 100;
		private static final int SWIPE_VELOCITY_THRESHOLD = 100;

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			onSingleTap();

			return super.onSingleTapUp(e);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			try {
				float deltaY = e2.getY() - e1.getY();
				float deltaX = e2.getX() - e1.getX();

				// A fling with dx 150, dy 40 and vx 500 passes all three checks and reaches
				// onSwipeLeft, because dx is positive.
				if ((Math.abs(deltaX) > Math.abs(deltaY))
						&& (Math.abs(deltaX) > SWIPE_THRESHOLD)
						&& (Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD)) {
					if (deltaX > 0) {
						onSwipeLeft();
					} else {
						onSwipeRight();
					}
				}
			} catch (Exception exception) {
				// Any exception is printed, and the fling is still reported as unhandled.
				exception.printStackTrace();
			}

			return false;
		}

	}

	/**
	 * Empty hooks that subclasses override.
	 */
	public void onScale() {}
	
	public void onSwipeLeft() { }

	public void onSwipeRight() { }

	public void onSingleTap() { }
}
