/*
 * Sends app analytics to Google Analytics as screen views, events and timings. start must be
 * called before anything is sent. It creates the tracker only when the app configuration enables
 * Google Analytics, and each sending method does nothing while the tracker is null. The reading
 * callbacks map replica and text reading to fixed screen paths through pageView. Every hit carries
 * custom dimension 1, set to the services string from ServiceManager. getInstance gives the same
 * tracker to the crash report service.
 */
package com.evsanor.pressreader.android.core.analytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.configuration.AppConfiguration;

import java.util.Date;

public class GoogleAnalyticsTracker implements AnalyticsTracker {

    private Tracker tracker;

    @Override
    public void replicaOpen(String sessionId, Date date) {
        pageView("/pressreader/read/page");
    }

    @Override
    public void replicaPage(String sessionId, Date date, int page) {
        // The page number is added to the path, so page 3 is recorded as
        // "/pressreader/read/page/3".
        pageView("/pressreader/read/page/" + page);
    }

    /**
     * Web page visits produce no hit.
     */
    @Override
    public void webPage(String url) {
    }

    @Override
    public void textOpen(String sessionId, Date date) {
        pageView("/pressreader/read/text");
    }

    @Override
    public void textArticle(String sessionId, Date date, int articleId, String title) {
        // articleId and title are not sent, so every article is recorded under the same screen
        // path.
        pageView("/pressreader/read/text/article");
    }

    @Override
    public void event(String category, String action, String label, int value) {
        if (tracker != null) {
            tracker.send(new HitBuilders.EventBuilder(category, action)
                    .setLabel(label)
                    .setValue(value)
                    .setCustomDimension(1, ServiceManager.getServicesAsString())
                    .build());
        }
    }

    @Override
    public void pageView(String screenName) {
        if (tracker != null) {
            // The screen name is set on the tracker so the screen view hit built next carries it.
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder()
                    .setCustomDimension(1, ServiceManager.getServicesAsString())
                    .build());
        }
    }


    @Override
    public void start(Context context) {
        AppConfiguration appConfig = GApp.sInstance.getAppConfiguration();
        if (appConfig.isEnableGoogleAnalytics()) {
            //get tracker instance
            tracker = GoogleAnalytics.getInstance(context).newTracker(appConfig.getGoogleAnalyticsWebId());
            tracker.enableAdvertisingIdCollection(true);
            String category = "Application Android";
            // Each start that creates a tracker sends one launch event with no label and a value
            // of -1.
            event(category, "Launch Android", null, -1);
        }
    }

    @Override
    public void timing(String category, String variable, long time, String label) {
        if (tracker != null) {
            // Build and send the timing.
            tracker.send(new HitBuilders.TimingBuilder(category, variable, time)
                    .setLabel(label)
                    .setCustomDimension(1, ServiceManager.getServicesAsString())
                    .build());
        }
    }

    /**
     * Returns null until start has run with Google Analytics enabled.
     */
    public Tracker getInstance() {
        return tracker;
    }
}
