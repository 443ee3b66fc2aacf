package com.evsanor.pressreader.android.reading;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.host.SignIn;
import com.evsanor.pressreader.android.reading.nativeflow.NativeSmartFlow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.shadows.ShadowDialog;

/**
 * What the reading tests do as a reader: sign in on the app's sign-in screen, open a member's
 * page in the news feed (the native text flow) and find, tap and read the views it shows.
 */
final class Reader {

    private Reader() {
    }

    /** Starts the app (new install) and signs in on the Authorization screen. */
    static void startSignedIn(String userName, String password) throws Exception {
        AppHost.launch(Duration.ofSeconds(30));
        SignIn.as(userName, password);
        shadowOf(GApp.sInstance).clearNextStartedActivities();
    }

    /** The flow of the news feed screen. */
    static NativeSmartFlow flow(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    /** The screen in front in the flow (its last child). */
    static View top(NativeSmartFlow flow) {
        return flow.getChildAt(flow.getChildCount() - 1);
    }

    static void await(BooleanSupplier condition, String what) {
        assertTrue("timed out waiting: " + what, AppHost.runUntil(condition, Duration.ofSeconds(30)));
    }

    /** Waits until a shown view under root matches, and returns it. */
    static <T extends View> T await(View root, Class<T> type, Predicate<T> match, String what) {
        List<T> found = new ArrayList<>();
        await(() -> {
            found.clear();
            collect(root, type, match, found);
            return !found.isEmpty();
        }, what);
        return found.get(0);
    }

    /** Waits for the shown text view under root whose text contains the given text. */
    static TextView awaitText(View root, String text) {
        return await(root, TextView.class, v -> v.getText().toString().contains(text), "'" + text + "'");
    }

    /** The shown views of a type under root that match, depth first. */
    static <T extends View> void collect(View root, Class<T> type, Predicate<T> match, List<T> out) {
        if (root.getVisibility() != View.VISIBLE) {
            return;
        }
        if (type.isInstance(root) && match.test(type.cast(root))) {
            out.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), type, match, out);
            }
        }
    }

    /** The texts shown under root, in order. */
    static List<String> texts(View root) {
        List<TextView> views = new ArrayList<>();
        collect(root, TextView.class, v -> v.getText().length() > 0, views);
        List<String> texts = new ArrayList<>();
        for (TextView v : views) {
            texts.add(v.getText().toString());
        }
        return texts;
    }

    /** Taps the view whose ancestor-or-self is clickable, as a finger on that text would. */
    static void tap(View view) {
        View v = view;
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        assertTrue(v.performClick());
    }

    /** Taps the row of a list (the child of its RecyclerView) that holds the view. */
    static void tapRow(View view) {
        View v = view;
        while (!(v.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            v = (View) v.getParent();
        }
        assertTrue(v.performClick());
    }

    /** The list of the popup window shown last (a menu of the app: PopupWindow or ListPopupWindow). */
    static android.widget.ListView popupList() {
        await(() -> shadowOf(GApp.sInstance).getLatestPopupWindow() != null
                && shadowOf(GApp.sInstance).getLatestPopupWindow().isShowing(), "a popup");
        android.widget.PopupWindow popup = shadowOf(GApp.sInstance).getLatestPopupWindow();
        List<android.widget.ListView> lists = new ArrayList<>();
        collect(popup.getContentView(), android.widget.ListView.class, v -> true, lists);
        return lists.get(0);
    }

    /** Taps the row of a popup list that shows the text; the row's view, bound by the list's adapter. */
    static View tapPopupItem(String text) {
        android.widget.ListView list = popupList();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) {
                assertTrue(row.performClick());
                return row;
            }
        }
        throw new AssertionError("no item '" + text + "' in " + list.getAdapter().getCount() + " items");
    }

    /** The dialog in front, once one shows. */
    static Dialog awaitDialog(String what) {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), what);
        return ShadowDialog.getLatestDialog();
    }

    /** Picks the language in the app's language list. */
    static void chooseLanguage(String language) {
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) awaitDialog("languages");
        android.widget.ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (language.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError(language + " not offered");
    }
}
