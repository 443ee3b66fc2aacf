package com.evsanor.pressreader.android.catalog;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.localstore.LocalStoreNewspapersListAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** What a user sees and taps, across the app's windows (activities, dialogs, popups). */
final class Views {
    private Views() {
    }

    /** The root views of the windows on screen, the newest last. */
    static List<View> windows() {
        List<View> roots = new ArrayList<>();
        WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
        for (String name : wm.getViewRootNames()) {
            roots.add(wm.getRootView(name));
        }
        return roots;
    }

    /** The next activity the app starts of this class (others started meanwhile are passed over). */
    static Intent nextStarted(Class<? extends android.app.Activity> type, Duration timeout) {
        NDWrapper<Intent> next = new NDWrapper<>();
        if (!AppHost.runUntil(() -> (next.value = shadowOf(GApp.sInstance).getNextStartedActivity()) != null
                && next.value.getComponent() != null && next.value.getComponent().getClassName().equals(type.getName()), timeout)) {
            throw new AssertionError(type.getSimpleName() + " not started");
        }
        return next.value;
    }

    /** The shown view with this text, in the newest window that has one; null if none. */
    static View find(String text) {
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = find(roots.get(i), text);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    static View find(View view, String text) {
        return AppHost.views(view).stream().filter(v -> v.isShown() && v instanceof TextView && text.equals(((TextView) v).getText().toString()))
                .findFirst().orElse(null);
    }

    /** Taps the view: the nearest clickable view or list item that holds it takes the tap. */
    static void tap(View view) {
        if (!tapped(view)) {
            throw new AssertionError("Nothing takes a tap on " + view);
        }
    }

    private static boolean tapped(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable() || v.hasOnClickListeners()) {
                v.performClick();
                return true;
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return true;
            }
        }
        return false;
    }

    /** Taps the view with this text once it is on screen and takes taps (within 10 s). */
    static void tap(String text) {
        if (!AppHost.runUntil(() -> find(text) != null && tapped(find(text)), Duration.ofSeconds(10))) {
            throw new AssertionError("Not on screen: " + text + " " + shown());
        }
    }

    /** Taps a title's cover in the first shown store list under the view that lists it. */
    static void tapTitle(View view, String title) {
        RecyclerView list = listOf(view, title);
        if (list == null) {
            throw new AssertionError("No list shows " + title);
        }
        List<Newspaper> items = ((LocalStoreNewspapersListAdapter) list.getAdapter()).getItems();
        int position = 0;
        while (!items.get(position).getTitle().equals(title)) {
            position++;
        }
        list.scrollToPosition(position);
        AppHost.run(Duration.ofMillis(200));
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static RecyclerView listOf(View view, String title) {
        return (RecyclerView) AppHost.views(view).stream().filter(v -> v instanceof RecyclerView
                && AppHost.listed(v).contains(title)).findFirst().orElse(null);
    }

    /** What is on screen: the texts, and the titles of the store's lists, window by window. */
    static Set<String> shown() {
        Set<String> texts = new LinkedHashSet<>();
        for (View root : windows()) {
            texts.addAll(AppHost.shown(root));
        }
        return texts;
    }

    /** What the activity's window and the windows opened over it (dialogs, popups) show. */
    static Set<String> shownOver(android.app.Activity activity) {
        Set<String> texts = new LinkedHashSet<>();
        List<View> roots = windows();
        for (int i = roots.indexOf(activity.getWindow().getDecorView()); i >= 0 && i < roots.size(); i++) {
            texts.addAll(AppHost.shown(roots.get(i)));
        }
        return texts;
    }
}
