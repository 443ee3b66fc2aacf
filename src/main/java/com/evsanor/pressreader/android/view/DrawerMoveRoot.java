package com.evsanor.pressreader.android.view;

/**
 * A screen that the navigation drawer asks to go back to its own root view instead of starting a
 * second copy of itself.
 */
public interface DrawerMoveRoot {
    void moveRoot();
}
