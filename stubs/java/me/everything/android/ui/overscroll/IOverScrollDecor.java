package me.everything.android.ui.overscroll;

/**
 * Stand-in for the overscroll-decor library (me.everything:overscroll-decor-android), which no
 * registry serves: the over-scroll effect attached to a view, with its two listeners.
 */
public interface IOverScrollDecor {
    void setOverScrollUpdateListener(IOverScrollUpdateListener listener);

    void setOverScrollStateListener(IOverScrollStateListener listener);
}
