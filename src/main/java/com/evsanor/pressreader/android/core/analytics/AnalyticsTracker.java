package com.evsanor.pressreader.android.core.analytics;

import android.content.Context;

import java.util.Date;

/**
 * The interface for services that track screens, events and timings of the app.
 */
public interface AnalyticsTracker {
    /**
     * Start tracking; called once when the tracker is created.
     */
    void start(Context context);

    /**
     * An issue was opened in page (replica) view.
     */
    void replicaOpen(String sessionId, Date date);

    /**
     * A page of the issue was shown in page view.
     */
    void replicaPage(String sessionId, Date date, int page);

    void webPage(String url);

    /**
     * An issue was opened in text view.
     */
    void textOpen(String sessionId, Date date);

    /**
     * An article was shown in text view.
     */
    void textArticle(String sessionId, Date date, int articleId, String title);

    void event(String category, String action, String label, int value);

    void pageView(String screenName);

    /**
     * @param time duration in milliseconds
     */
    void timing(String category, String variable, long time, String label);
}
