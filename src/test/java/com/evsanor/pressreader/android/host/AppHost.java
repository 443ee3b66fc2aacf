package com.evsanor.pressreader.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.configuration.UserSettings;
import com.evsanor.pressreader.android.core.net.HttpRequestHelper;
import com.evsanor.pressreader.android.localstore.LocalStoreNewspapersListAdapter;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import stubserver.StubServer;

/**
 * What the host does around the app under Robolectric: the stub server in place of the app's
 * servers, reached through the app's own debug server choice, and a main looper that runs as time
 * goes by while the app's own threads work.
 */
public final class AppHost {
    /** The plain-http entry of HttpRequestHelper's server list that the JVM proxy sends to the stub server. */
    public static final String DEBUG_SERVER = "test/dev2";

    private AppHost() {
    }

    /** Starts the stub server on a free port and routes the JVM's plain-http traffic through it. */
    public static StubServer startServer() throws IOException {
        StubServer server = StubServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        return server;
    }

    /** What the app's debug settings screen (DebugInfoFragment) does when the test server is picked. */
    public static void useDebugServer() {
        UserSettings settings = GApp.sInstance.getUserSettings();
        settings.setDebugMode(true);
        settings.setDebugServerName(DEBUG_SERVER);
        HttpRequestHelper.setCurrentServer(DEBUG_SERVER);
    }

    /**
     * A device as the app meets it on Android: shared storage mounted, with free space (Robolectric
     * starts with none mounted and 0 bytes free), announced as Android does when it mounts.
     */
    public static void mountStorage() {
        ShadowStatFs.registerStats("/", 4 * 1024 * 1024, 2 * 1024 * 1024, 2 * 1024 * 1024);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        GApp.sInstance.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                Uri.fromFile(Environment.getExternalStorageDirectory())));
    }

    /** The stub server started, the app pointed at it and the storage mounted: a device ready for the app. */
    public static StubServer boot() throws IOException {
        StubServer server = startServer();
        useDebugServer();
        mountStorage();
        return server;
    }

    /**
     * Starts the launcher activity (Main) as the launcher does and runs the app until Main hands over
     * to the next screen (device activated, resources extracted); that screen is created and resumed.
     */
    public static ActivityController<? extends Activity> launch(Duration timeout) throws ClassNotFoundException {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(GApp.sInstance.getPackageName()), timeout);
    }

    /**
     * As {@link #launch(Duration)}, with the activity that the intent resolves to (a deep link opens
     * Main, say), as Android resolves it from the manifest.
     */
    public static ActivityController<? extends Activity> launch(Intent intent, Duration timeout) throws ClassNotFoundException {
        return start(handOver(intent, timeout));
    }

    /** Starts the activity the intent resolves to and runs the app until it starts another; returns that one's intent. */
    public static Intent handOver(Intent intent, Duration timeout) throws ClassNotFoundException {
        ResolveInfo target = GApp.sInstance.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        while (shadowOf(GApp.sInstance).getNextStartedActivity() != null) {
            // screens started before this launch are not its hand-over
        }
        start(intent);
        NDWrapper<Intent> next = new NDWrapper<>();
        if (!runUntil(() -> (next.value = shadowOf(GApp.sInstance).getNextStartedActivity()) != null, timeout)) {
            throw new AssertionError(target.activityInfo.name + " started no screen in " + timeout);
        }
        return next.value;
    }

    /** Creates and resumes the activity that an intent of the app names, as Android does on startActivity. */
    public static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
    }

    /** Runs the main looper with the clock following real time, for the given time. */
    public static void run(Duration duration) {
        long end = System.currentTimeMillis() + duration.toMillis();
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    /** Runs the main looper as {@link #run} does until the condition holds; false on timeout (tripled). */
    public static boolean runUntil(BooleanSupplier condition, Duration timeout) {
        // three times the given time: CI runs two test JVMs on its two cores
        long end = System.currentTimeMillis() + 3 * timeout.toMillis();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            step();
        }
        return true;
    }

    private static void step() {
        long before = System.currentTimeMillis();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        long elapsed = System.currentTimeMillis() - before;
        // messages due now run; delayed ones run once the clock reaches them
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed));
    }

    /** The view and all views under it, depth first. */
    public static List<View> views(View view) {
        List<View> views = new ArrayList<>();
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views.addAll(views(((ViewGroup) view).getChildAt(i)));
            }
        }
        return views;
    }

    /** The first view of the type in the tree, depth first; null if none. */
    public static <T extends View> T find(View view, Class<T> type) {
        return views(view).stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
    }

    /** What is on screen: the texts, and the titles of the store's lists. */
    public static Set<String> shown(View view) {
        Set<String> texts = new HashSet<>(listed(view));
        for (View v : views(view)) {
            if (v.isShown() && v instanceof TextView) {
                texts.add(((TextView) v).getText().toString());
            }
        }
        return texts;
    }

    /** The titles the store lists under this view show, in their order. */
    public static List<String> listed(View view) {
        List<String> titles = new ArrayList<>();
        for (View v : views(view)) {
            if (v.isShown() && v instanceof RecyclerView && ((RecyclerView) v).getAdapter() instanceof LocalStoreNewspapersListAdapter) {
                for (Newspaper n : ((LocalStoreNewspapersListAdapter) ((RecyclerView) v).getAdapter()).getItems()) {
                    titles.add(n.getTitle());
                }
            }
        }
        return titles;
    }
}
