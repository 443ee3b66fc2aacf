/*
 * Holds screen facts computed once, in a static initializer, from the application instance:
 * density, screen size class, a preview width and whether telephony exists. The other static
 * helpers query the display and system dimension resources on each call. The class must not be
 * loaded before GApp.sInstance is set, and the static values do not follow later configuration
 * changes.
 */
package com.evsanor.pressreader.android.core.configuration;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;

import java.lang.reflect.Method;

public class GlobalConfiguration {

	public static final int SCREEN_SIZE;
	@Deprecated
	public static final int PAGE_PREVIEW_WIDTH;
	public static final float DPI;

	/**
	 * Stays false if the feature check throws.
	 */
	public static boolean HAS_FEATURE_TELEPHONY = false;

	static {
		Context context = GApp.sInstance;

		int screenLayout = context.getResources().getConfiguration().screenLayout;
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		final DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);

		DPI = displayMetrics.density;
		// Keeps only the size bits; the constants rise from small to xlarge, which isTablet relies
		// on.
		SCREEN_SIZE = (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
		// Uses the shorter side capped at 768: a 1080x1920 display passes 768, a 480x800 one
		// passes 480.
		PAGE_PREVIEW_WIDTH = ImageLoaderManager.ImageSizeResolver.findNearestByWidth(Math.min(768, Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels)));

		try {
			HAS_FEATURE_TELEPHONY = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
		} catch (Exception e) {
			// Ignore
		}
	}

    public static boolean isTablet() {
        return SCREEN_SIZE >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
    
    public static boolean isTabletSmall() {
        // True only for the large class, since xlarge is excluded.
        return isTablet() && SCREEN_SIZE < Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    public static int getDimensionSize(int value) {
        // Truncates: 3 at density 1.5 gives 4.
        return (int) (value * DPI);
    }

	public static int getNavBarHeight() {
		if (!hasNavBar()) {
			return 0;
		}

		Resources resources = GApp.sInstance.getResources();
		int orientation = resources.getConfiguration().orientation;

		int resourceId;
		// Large screens read a landscape height; smaller ones read the bar width in landscape, so
		// the value there is a width.
		if (GlobalConfiguration.SCREEN_SIZE >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
			resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_height_landscape", "dimen", "android");

		} else {
			resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_width", "dimen", "android");
		}

		if (resourceId > 0) {
			return resources.getDimensionPixelSize(resourceId);
		}

		return 0;
	}

	public static boolean isPortrait(Context context) {
		Point size = getAppUsableScreenSize(context);
		// A square usable area counts as landscape.
		return size.y > size.x;
	}

	private static boolean hasNavBar() {
		// Before API 14 a bar is assumed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return true;
		}

		Point app = getAppUsableScreenSize(GApp.sInstance);
		Point real = getRealScreenSize(GApp.sInstance);

		// For example, usable 1080x1794 against real 1080x1920 means a bar takes 126 pixels.
		return app.y < real.y || app.x < real.x;
	}

	public static Point getAppUsableScreenSize(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size;
	}

	public static Point getRealScreenSize(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		Point size = new Point();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			display.getRealSize(size);
		} else {
			// Before API 17 it reflects on the raw size methods; if that fails the point stays
			// 0x0, and hasNavBar then reports no bar.
			try {
				Method mGetRawW = Display.class.getMethod("getRawWidth");
				Method mGetRawH = Display.class.getMethod("getRawHeight");
				size.x = (Integer) mGetRawW.invoke(display);
				size.y = (Integer) mGetRawH.invoke(display);
			} catch (Throwable ignored) {
				ignored.printStackTrace();
			}
		}
		return size;
	}

	public static int getStatusBarHeight() {
		Resources resources = GApp.sInstance.getResources();

		int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");

		// 0 when the platform has no such resource.
		if (resourceId > 0) {
			return resources.getDimensionPixelSize(resourceId);
		}

		return 0;
	}
}
