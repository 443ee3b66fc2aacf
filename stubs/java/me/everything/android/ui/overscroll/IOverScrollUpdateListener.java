package me.everything.android.ui.overscroll;

/**
 * Stand-in for the overscroll-decor library (me.everything:overscroll-decor-android), which no
 * registry serves: told of every change of the over-scroll offset, and of each touch release.
 */
public interface IOverScrollUpdateListener {
    /**
     * offset is the view's current translation in pixels: positive when pulled at the start
     * (top), negative when pulled at the end (bottom).
     */
    void onOverScrollUpdate(IOverScrollDecor decor, int state, float offset);

    /**
     * The touch went up or was cancelled, over-scrolled or not.
     */
    void onUpOrCancelTouchEvent();
}
