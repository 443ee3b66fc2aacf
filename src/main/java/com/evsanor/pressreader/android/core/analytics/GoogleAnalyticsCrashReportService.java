/*
 * Reports crashes and handled exceptions to Google Analytics through the tracker held by the app's
 * GoogleAnalyticsTracker. init must run first. It reads and clears a saved crash flag, then,
 * unless the user opted out or the string resource turns reporting off, installs a default
 * uncaught-exception handler. That handler sets the flag and then passes the crash to the
 * library's ExceptionReporter. The opt-out value lives in the same custom preferences and is read
 * only by init, so a change applies from the next init. sendHandledException does nothing until
 * init has found a tracker.
 */
package com.evsanor.pressreader.android.core.analytics;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;

public class GoogleAnalyticsCrashReportService implements CrashReportService {
    private static final String CRASHED = "GoogleAnalyticsCrashReportService.crashed";

    private Tracker tracker;

    @Override
    public void init() {
        // A crash noted by the handler below on the last run is told once, for the library's
        // question whether to send crash reports.
        GApp.sInstance.didCrashOnLastAppLoad = GApp.sInstance.getUserSettings().getCustom().getBoolean(CRASHED, false);
        // Clearing the flag right after reading it makes didCrashOnLastAppLoad true only for the
        // first load after a crash.
        GApp.sInstance.getUserSettings().getCustom().edit().remove(CRASHED).apply();

        boolean optout = GApp.sInstance.getUserSettings().getCustom().getBoolean("GoogleAnalyticsCrashReportService.optout", false);

        // Opting out returns before the tracker field is set here, so no handler is installed and
        // sendHandledException stays silent too.
        if (optout) {
            return;
        }

        String enableGoogleAnalyticCrashreport =
                GApp.sInstance.getString(R.string.enable_google_analytics_crashreports);

        // parseBoolean is true only for "true" in any letter case, so any other resource value
        // leaves crash reporting off.
        if (Boolean.parseBoolean(enableGoogleAnalyticCrashreport)) {
            AnalyticsTracker analyticsTracker = GApp.sInstance.getAnalyticsTracker();
            // A tracker is found only when the app's tracker is the Google one and its start has
            // created a tracker; otherwise getInstance returns null and nothing is installed.
            if (analyticsTracker instanceof GoogleAnalyticsTracker) {
                tracker = ((GoogleAnalyticsTracker) analyticsTracker).getInstance();
                if (tracker != null) {
                    // Chains to the previous default handler, so a crash is still passed on after
                    // it is noted and reported.
                    final Thread.UncaughtExceptionHandler reporter = new ExceptionReporter(
                            tracker,
                            Thread.getDefaultUncaughtExceptionHandler(),
                            GApp.sInstance);
                    Thread.UncaughtExceptionHandler myHandler = new Thread.UncaughtExceptionHandler() {
                        @Override
                        public void uncaughtException(Thread thread, Throwable throwable) {
                            // Written at once, since the process is ending.
                            GApp.sInstance.getUserSettings().getCustom().edit().putBoolean(CRASHED, true).commit();
                            // The flag is written before the crash is handed on, so it is saved
                            // even if the process ends inside the reporter.
                            reporter.uncaughtException(thread, throwable);
                        }
                    };
                    Thread.setDefaultUncaughtExceptionHandler(myHandler);
                }
            }
        }
    }

    @Override
    public void setOptOutStatus(boolean optOut) {
        // This only stores the choice, and init reads it, so it has no effect on a handler that is
        // already installed.
        GApp.sInstance.getUserSettings().getCustom().edit().putBoolean("GoogleAnalyticsCrashReportService.optout", optOut).apply();
    }

    @Override
    public void sendHandledException(Throwable throwable) {
        if (tracker != null) {
            // A non-fatal exception hit, whose description is built by StandardExceptionParser
            // from the current thread's name and the throwable.
            tracker.send(new HitBuilders.ExceptionBuilder()
                    .setDescription(new StandardExceptionParser(GApp.sInstance, null)
                            .getDescription(Thread.currentThread().getName(), throwable))
                    .setFatal(false)
                    .build());
        }
    }
}
