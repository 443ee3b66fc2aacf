package com.evsanor.pressreader.android.core.logger;

import android.util.Log;

/**
 * Writes every message to logcat. Planted in debuggable builds.
 */
public class AndroidLogcatTree extends Timber.Tree {

    @Override
    protected void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }
}
