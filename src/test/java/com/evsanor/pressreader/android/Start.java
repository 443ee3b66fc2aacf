/*
 * Runs the app as an exploring driver that checks no results. It resolves the launcher intent to
 * an activity and sets it up. Then, every half second, it lets the app run and takes the next
 * activity the app started. A new activity replaces the current one, which is paused and stopped
 * unless already finishing. A finishing current activity is dropped, and otherwise the current
 * screen is reported. The loop ends after start.seconds seconds of wall-clock time.
 */
package com.evsanor.pressreader.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsanor.pressreader.android.host.AppHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * Starts the app in its host as Android would: Robolectric creates GAppEx from the manifest, the
 * launcher activity (Main) is started, and each activity that the app starts in turn is created and
 * resumed. Each screen reached is printed (activity, visible texts) and saved to target/screens/.
 * Run it with `mvn -q test -Dtest=Start` (README); -Dstart.seconds sets how long it runs (default 60).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    /**
     * The path is relative to the working directory the test runs in.
     */
    private final File mScreens = new File("target/screens");
    /**
     * The counter is increased before use, so the first screenshot is numbered 01.
     */
    private int mScreenCount;

    @Test
    public void run() throws Exception {
        // mkdirs returns false when the folder already exists, and that result is ignored.
        mScreens.mkdirs();
        try (StubServer server = AppHost.boot()) {
            System.out.println("Stub server: " + server.getBaseUrl());

            // Setting the package keeps resolution to the app's own activities.
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(GApp.sInstance.getPackageName());
            ActivityController<? extends Activity> current = start(launcher);
            // Long.getLong reads the system property, defaulting to 60; for example
            // -Dstart.seconds=120 puts the end 120000 ms from now.
            long end = System.currentTimeMillis() + Long.getLong("start.seconds", 60) * 1000;
            while (System.currentTimeMillis() < end) {
                AppHost.run(Duration.ofMillis(500));
                Intent next = shadowOf(GApp.sInstance).getNextStartedActivity();
                if (next != null) {
                    // current is null when start found no activity or the previous one finished.
                    if (current != null && !current.get().isFinishing()) {
                        current.pause().stop();
                    }
                    // start returns null for an intent no activity takes, leaving nothing to
                    // report until the app starts another activity.
                    current = start(next);
                } else if (current != null && current.get().isFinishing()) {
                    System.out.println(current.get().getClass().getSimpleName() + " finished");
                    current = null;
                } else if (current != null) {
                    report(current.get());
                }
            }
        }
    }

    /**
     * Uses the intent's explicit component when it has one, and otherwise asks the package manager
     * to resolve it. It then loads the class by name and builds it with Robolectric's setup, which
     * takes the activity through creation to resume.
     */
    private ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        String name;
        if (intent.getComponent() != null) {
            name = intent.getComponent().getClassName();
        } else {
            ResolveInfo info = GApp.sInstance.getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                System.out.println("No activity of the app takes " + intent);
                return null;
            }
            name = info.activityInfo.name;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        System.out.println("Starting " + type.getSimpleName() + " " + intent);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * Holds the last printed report; a screen is written only when the report text changes, so an
     * unchanged screen over many loop turns gives one file.
     */
    private String mLastReport;

    /** Prints the activity and its visible texts, and writes a screenshot, when what it shows has changed. */
    private void report(Activity activity) throws IOException {
        List<String> texts = new ArrayList<>();
        View root = activity.getWindow().getDecorView();
        collectTexts(root, texts);
        // The latest dialog may already be dismissed, hence the isShowing check before its texts
        // are added.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.add("[dialog]");
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        String report = activity.getClass().getSimpleName() + ": " + String.join(" | ", texts);
        if (report.equals(mLastReport)) {
            return;
        }
        mLastReport = report;
        System.out.println(report);
        // For example, the third new screen while Main is current gives 03-Main.png.
        File file = new File(mScreens, String.format("%02d-%s.png", ++mScreenCount, activity.getClass().getSimpleName()));
        Bitmap bitmap = draw(root);
        if (dialog != null && dialog.isShowing()) {
            View dialogRoot = dialog.getWindow().getDecorView();
            Canvas canvas = new Canvas(bitmap);
            // Dims the screenshot at alpha 0x80 and then draws the dialog centred on it; for
            // example, a 720-pixel-wide bitmap and a 600-pixel-wide dialog shift it 60 pixels
            // right.
            canvas.drawARGB(0x80, 0, 0, 0);
            canvas.translate((bitmap.getWidth() - dialogRoot.getWidth()) / 2f, (bitmap.getHeight() - dialogRoot.getHeight()) / 2f);
            dialogRoot.draw(canvas);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot " + file);
    }

    /**
     * A root not yet laid out, with width 0, is first measured and laid out at the display size,
     * since Bitmap.createBitmap refuses a zero width or height.
     */
    private static Bitmap draw(View root) {
        DisplayMetrics metrics = root.getResources().getDisplayMetrics();
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void collectTexts(View view, List<String> texts) {
        // Hidden views are skipped with their whole subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Blank texts are dropped and newlines become spaces, so each text stays one entry of
            // the single-line report.
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
