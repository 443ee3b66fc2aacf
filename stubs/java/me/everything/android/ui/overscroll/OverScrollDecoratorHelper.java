package me.everything.android.ui.overscroll;

import android.widget.ScrollView;

/**
 * Stand-in for the overscroll-decor library (me.everything:overscroll-decor-android), which no
 * registry serves: attaches the bounce over-scroll effect to a view.
 */
public class OverScrollDecoratorHelper {

    /**
     * Replaces the scroll view's edge glow with a bounce: pulled past its top or bottom, the
     * view follows the finger and springs back on release.
     */
    public static IOverScrollDecor setUpOverScroll(ScrollView scrollView) {
        return new ScrollViewOverScrollDecor(scrollView);
    }
}
