package com.evsanor.pressreader.android.host;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/** The dialogs the app shows, as the user reads them (framework and AppCompat alike). */
public final class Dialogs {
    private Dialogs() {
    }

    /** The newest dialog still showing that carries a message (progress dialogs left out), or null. */
    public static Dialog showing() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && !(d instanceof android.app.ProgressDialog) && message(d) != null) {
                return d;
            }
        }
        return null;
    }

    /** The message text of a dialog, or null when it shows none. */
    public static String message(Dialog dialog) {
        TextView view = dialog.findViewById(android.R.id.message);
        return view == null || view.getText().length() == 0 ? null : view.getText().toString();
    }

    /** The newest dialog still showing of the given class, or null. */
    public static <T extends Dialog> T showing(Class<T> type) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && type.isInstance(shown.get(i))) {
                return type.cast(shown.get(i));
            }
        }
        return null;
    }

    /** The web view a dialog shows its page in, or null. */
    public static WebView webView(Dialog dialog) {
        return AppHost.find(dialog.getWindow().getDecorView(), WebView.class);
    }

    /** Runs the app until a dialog with a message shows; returns its message. */
    public static String await(java.time.Duration timeout) {
        if (!AppHost.runUntil(() -> showing() != null, timeout)) {
            throw new AssertionError("no dialog in " + timeout);
        }
        return message(showing());
    }
}
