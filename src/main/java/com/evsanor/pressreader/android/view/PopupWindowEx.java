/*
 * A PopupWindow that, on creation, swaps the framework's private scroll-change listener for a
 * wrapper that calls the original only while the popup's private anchor reference still holds a
 * view. Both private fields are looked up once by reflection in a static block. The static method
 * works on any PopupWindow, not just this subclass.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

public class PopupWindowEx extends PopupWindow {

	private static Field fieldAnchor;
	private static Field fieldListener;

	static {
		// A failed lookup is printed and leaves the field null, which makes
		// wrapOnScrollChangedListener return without doing anything.
		try {
			fieldAnchor = PopupWindow.class.getDeclaredField("mAnchor");
			if (fieldAnchor != null) {
				fieldAnchor.setAccessible(true);
			}
			fieldListener = PopupWindow.class.getDeclaredField("mOnScrollChangedListener");
			if (fieldListener != null) {
				fieldListener.setAccessible(true);
			}
		} catch (Throwable tr) {
			tr.printStackTrace();
		}
	}

	public PopupWindowEx(Context context) {
		super(context, null, R.attr.listPopupWindowStyle);
		wrapOnScrollChangedListener(this);
	}

	public PopupWindowEx(View contentView, int width, int height, boolean focusable) {
		this(contentView.getContext());
		setContentView(contentView);
		setWidth(width);
		setHeight(height);
		setFocusable(focusable);
		wrapOnScrollChangedListener(this);
	}

	/**
	 * Replaces the popup's scroll listener with one that only forwards the call
	 * while the anchor view is still referenced.
	 */
	public static void wrapOnScrollChangedListener(final PopupWindow popup) {
		try {
			if (fieldAnchor == null || fieldListener == null) {
				return;
			}

			// The current listener is captured once here, and the wrapper always delegates to this
			// captured instance.
			final ViewTreeObserver.OnScrollChangedListener originalListener = (ViewTreeObserver.OnScrollChangedListener) fieldListener.get(popup);
			ViewTreeObserver.OnScrollChangedListener newListener = new ViewTreeObserver.OnScrollChangedListener() {
				@Override
				public void onScrollChanged() {
					try {
						WeakReference<View> anchor = (WeakReference<View>) fieldAnchor.get(popup);
						// The anchor is held as a WeakReference, so it can be null or already
						// cleared; in either case the scroll event is dropped.
						if (anchor != null && anchor.get() != null) {
							originalListener.onScrollChanged();
						}
					} catch (Throwable e) {
						// Errors are printed only in debuggable builds; otherwise they are
						// swallowed.
						if ((GApp.sInstance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
							e.printStackTrace();
						}
					}
				}
			};
			fieldListener.set(popup, newListener);

		} catch (Throwable e) {
			Log.d("PopupWindowEx", "Exception while installing workaround OnScrollChangedListener", e);
		}
	}

}
