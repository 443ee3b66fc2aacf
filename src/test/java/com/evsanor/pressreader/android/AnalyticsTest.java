package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import com.evsanor.pressreader.android.core.analytics.CrashReportService;
import com.evsanor.pressreader.android.core.analytics.GoogleAnalyticsCrashReportService;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.host.Dialogs;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServer;

/**
 * The app's analytics hits (launch, screens) and crash reports: an uncaught exception is
 * reported as fatal, a handled one as not fatal; after a crash the library asks whether to send
 * reports, and nothing is sent once the user has opted out.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    @Test
    public void hitsAndCrashReportsFollowTheOptOut() throws Exception {
        try (StubServer server = AppHost.boot()) {
            AppHost.launch(Duration.ofSeconds(30));
            assertTrue(hits().stream().anyMatch(h -> h.contains("action=Launch Android") && h.contains("hitType=event")));
            AppHost.start(GApp.sInstance.getPageController().getHotSpotMap());
            assertTrue(hits().stream().anyMatch(h -> h.contains("screenName=/pressreader/HotSpotMap") && h.contains("hitType=screenview")));

            // a crash on a thread of the app: reported as fatal, then passed on
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("worker"), new IllegalStateException("broken"));
            assertTrue(hits().stream().anyMatch(h -> h.contains("hitType=exception") && h.contains("fatal=true")
                    && h.contains("IllegalStateException") && h.contains("{worker}")));

            CrashReportService crashReports = GApp.sInstance.getCrashReportService();
            int before = hits().size();
            crashReports.sendHandledException(new RuntimeException("handled"));
            assertEquals(before + 1, hits().size());
            assertTrue(hits().get(before).contains("fatal=false"));

            // the next start notes the crash; the library asks once, and No with "don't ask" opts out
            GApp.sInstance.getCrashReportService().init();
            assertTrue(GApp.sInstance.didCrashOnLastAppLoad);
            GApp.sInstance.getUserSettings().setDebugMode(false);
            AppHost.start(GApp.sInstance.getPageController().getMyLibrary());
            AlertDialog question = Dialogs.showing(AlertDialog.class);
            ((CheckBox) question.findViewById(R.id.dont_ask)).setChecked(true);
            question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            AppHost.run(Duration.ofSeconds(1));
            assertFalse(GApp.sInstance.didCrashOnLastAppLoad);

            // opted out: from the next start on, no reporter is installed and nothing is sent
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            CrashReportService nextStart = new GoogleAnalyticsCrashReportService();
            nextStart.init();
            assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());
            int sent = hits().size();
            nextStart.sendHandledException(new RuntimeException("handled"));
            assertEquals(sent, hits().size());
        }
    }

    private static List<String> hits() {
        List<String> hits = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            hits.add(item.msg);
        }
        return hits;
    }
}
