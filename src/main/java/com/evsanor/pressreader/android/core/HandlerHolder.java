package com.evsanor.pressreader.android.core;

import android.os.Handler;
import android.os.Looper;

/**
 * Application-wide Handler of the main thread, created once by GApp at start.
 */
public class HandlerHolder {

    private static Handler sHandler;

    private HandlerHolder() {
    }

    public static synchronized void init() {
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }
    }

    /**
     * Null until init() has run.
     */
    public static synchronized Handler getHandler() {
        return sHandler;
    }
}
