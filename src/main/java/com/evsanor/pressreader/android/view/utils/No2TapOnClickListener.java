package com.evsanor.pressreader.android.view.utils;

import android.os.SystemClock;
import android.view.View;

/**
 * An extended {@link android.view.View.OnClickListener} which prevents double taps.
 */
public abstract class No2TapOnClickListener implements View.OnClickListener {

    /** The time limit (ms) below which consecutive clicks are treated as a double tap. */
    private static final long MIN_CLICK_INTERVAL = 1000;
    private long lastClickTime = 0;

    /**
     * Called when a view has been clicked and the click is not debounced.
     *
     * @param v The view that was clicked.
     */
    public abstract void onSingleClick(View v);

    @Override
    public void onClick(View v) {
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // Clicks within 1000 ms of the last accepted click are dropped and do not restart the
        // window; only accepted clicks update lastClickTime.
        if ((elapsedRealtime - lastClickTime) < MIN_CLICK_INTERVAL) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        onSingleClick(v);
    }
}
