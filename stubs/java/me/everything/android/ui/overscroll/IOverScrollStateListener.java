package me.everything.android.ui.overscroll;

/**
 * Stand-in for the overscroll-decor library (me.everything:overscroll-decor-android), which no
 * registry serves: told of each change of the over-scroll state. The states are the STATE_*
 * constants of ScrollViewOverScrollDecor.
 */
public interface IOverScrollStateListener {
    void onOverScrollStateChange(IOverScrollDecor decor, int oldState, int newState);
}
