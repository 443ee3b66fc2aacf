package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for the Google Analytics crash reporter (see GoogleAnalytics): an uncaught-exception
 * handler that sends a fatal exception hit through the tracker, then passes the exception on to the
 * handler it replaced.
 */
public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

    private final Tracker mTracker;
    private final Thread.UncaughtExceptionHandler mOriginalHandler;
    private final Context mContext;

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler originalHandler, Context context) {
        mTracker = tracker;
        mOriginalHandler = originalHandler;
        mContext = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        mTracker.send(new HitBuilders.ExceptionBuilder()
                .setDescription(new StandardExceptionParser(mContext, null)
                        .getDescription(thread != null ? thread.getName() : null, throwable))
                .setFatal(true)
                .build());
        if (mOriginalHandler != null) {
            mOriginalHandler.uncaughtException(thread, throwable);
        }
    }
}
