package com.evsanor.pressreader.android.core.analytics;

/**
 * The interface for services that provide crash report functionality.
 */
public interface CrashReportService {
    /**
     * Initialize crash report service.
     */
    void init();

    /**
     * Set opt out status for current crash report user.
     * @param optOut Set it to 'true' to set current crash report user to opt out.
     */
    void setOptOutStatus(boolean optOut);

    /**
     * Send a handled exception to crash report system.
     * @param throwable Handled exception object.
     */
    void sendHandledException(Throwable throwable);
}
