/*
 * Abstract LinearLayout base for video views: subclasses play a path, place themselves within
 * given bounds, stop against a parent group and report full-screen state, while reading and
 * setting the shared full-screen, forced full-screen, attachment and cancel-listener fields kept
 * here.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public abstract class BaseVideoView extends LinearLayout {
	public interface OnCancelListener{
		public void onCancel();
	}
	
	protected boolean mFullScreen = false;
	protected boolean mForceFullScreen = false;
	protected OnCancelListener mOnCancelListener = null;
	protected boolean mIsAttached = false;

	public BaseVideoView(Context context) {
		super(context);
	}

	public BaseVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaseVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Only returns mIsAttached, which nothing in this class sets, so subclasses keep it current.
	 */
	public boolean isAttached() {
		return mIsAttached;
	}
	
	public abstract void playVideo(String path);
	
	public abstract void adjustPosition(RectF bounds);

	public abstract void stopVideo(ViewGroup usedGroup);
	
	public abstract boolean isFullScreen();
}
