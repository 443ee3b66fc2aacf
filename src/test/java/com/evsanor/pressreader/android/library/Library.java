package com.evsanor.pressreader.android.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryCatalog;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.net.PRRequests;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.mylibrary.MyLibraryView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.State;
import stubserver.StubServer;

/** Steps the library tests share: a device on Wi-Fi, an ordered issue, the library's rows. */
final class Library {
    /** The free title of the stub server's data. */
    static final String FREE_CID = "2001";

    private Library() {
    }

    /** AppHost.boot() on a device whose active network is Wi-Fi (the app downloads on Wi-Fi only by default). */
    static StubServer bootOnWifi() throws Exception {
        StubServer server = AppHost.boot();
        ConnectivityManager cm = (ConnectivityManager) GApp.sInstance.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        return server;
    }

    /** Orders the title's issue through the app's get-issues request; returns the server's issue. */
    static State.Issue order(StubServer server, String cid, int back) throws Exception {
        // the start's library sync ends first: while one runs, the library's own sync is skipped
        Field syncing = MyLibraryCatalog.class.getDeclaredField("sIsUpdatingItemsList");
        syncing.setAccessible(true);
        if (!AppHost.runUntil(() -> {
            try {
                return !syncing.getBoolean(null);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }, Duration.ofSeconds(20))) {
            throw new AssertionError("the library sync of the start went on");
        }
        State.Issue issue = server.getState().issues(cid).get(back);
        Date date = Date.from(issue.date.atStartOfDay(ZoneId.systemDefault()).toInstant());
        String result = PRRequests.requestIssue(cid, date, false, ServiceManager.getPrimaryService(), null, false)
                .getResponseInfo().get("result");
        if (!"0".equals(result)) {
            throw new AssertionError("get-issues " + cid + " answered " + result);
        }
        return issue;
    }

    static MyLibraryItem item(String issueId) {
        return GApp.sInstance.getMyLibraryCatalog().findItem(issueId);
    }

    /** Waits until every issue of the library is downloaded (so that no download outlives the server). */
    static boolean awaitDownloads() {
        return AppHost.runUntil(() -> {
            for (MyLibraryItem item : GApp.sInstance.getMyLibraryCatalog().getItems()) {
                if (!item.isReady()) {
                    return false;
                }
            }
            return true;
        }, Duration.ofSeconds(30));
    }

    /**
     * Runs the services of the given class that the app has started since the last call, as
     * Android does on startService (created, then given the intent); false when none was started.
     */
    static boolean runStartedServices(Class<? extends Service> type) {
        boolean found = false;
        for (Intent intent; (intent = shadowOf(GApp.sInstance).getNextStartedService()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
                found = true;
            }
        }
        return found;
    }

    /** Forgets the activities started so far, so that the next one looked at is the next one started. */
    static void forgetStartedActivities() {
        while (shadowOf(GApp.sInstance).getNextStartedActivity() != null) {
            // drained
        }
    }

    /** The library rows the activity shows, in order. */
    static List<MyLibraryView> rows(Activity activity) {
        List<MyLibraryView> rows = new ArrayList<>();
        for (View view : AppHost.views(activity.getWindow().getDecorView())) {
            if (view instanceof MyLibraryView && view.isShown() && ((MyLibraryView) view).getMyLibraryGroupItem() != null) {
                rows.add((MyLibraryView) view);
            }
        }
        return rows;
    }

    /** The library row of the issue. */
    static MyLibraryView row(Activity activity, String issueId) {
        for (MyLibraryView row : rows(activity)) {
            if (row.getMyLibraryGroupItem().item.getIssueId().equals(issueId)) {
                return row;
            }
        }
        throw new AssertionError("no row for " + issueId);
    }
}
