/*
 * Bus event for a navigation panel action, carrying the action and optionally the view involved.
 */
package com.evsanor.pressreader.android.newspaperview;

import android.view.View;

public class PageViewEvent {

    public final Actions actions;
    public View view;

    public enum Actions {
        Title, PageSlider, PageMode, PageView, TextView, Radio, Font, FontIncrease, FontDecrease, More, Favorites
    }

    public PageViewEvent(Actions actions) {
        this.actions = actions;
    }

    public PageViewEvent(Actions actions, View view) {
        this(actions);
        this.view = view;
    }
}
