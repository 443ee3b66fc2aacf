package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

/**
 * Stand-in for the Google Analytics exception describer (see GoogleAnalytics). The description
 * names the root cause, the first stack frame that belongs to one of the given packages (or the
 * first frame when none is given or none matches) and the thread.
 */
public class StandardExceptionParser {

    private final Collection<String> mPackages;

    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
        mPackages = additionalPackages;
    }

    public String getDescription(String threadName, Throwable throwable) {
        Throwable cause = throwable;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }

        StringBuilder sb = new StringBuilder(cause.getClass().getSimpleName());
        StackTraceElement frame = findFrame(cause.getStackTrace());
        if (frame != null) {
            sb.append(" (@").append(frame.getClassName()).append(':').append(frame.getMethodName())
                    .append(':').append(frame.getLineNumber()).append(')');
        }
        if (threadName != null) {
            sb.append(" {").append(threadName).append('}');
        }
        return sb.toString();
    }

    private StackTraceElement findFrame(StackTraceElement[] frames) {
        if (frames.length == 0) {
            return null;
        }
        if (mPackages != null) {
            for (StackTraceElement frame : frames) {
                for (String pkg : mPackages) {
                    if (frame.getClassName().startsWith(pkg)) {
                        return frame;
                    }
                }
            }
        }
        return frames[0];
    }
}
