package com.evsanor.pressreader.android.localstore;

/**
 * A screen of the local store view flipper. LocalStore and the list views drive every child
 * through these calls.
 */
public interface LocalStoreListBase {
    /**
     * Snapshot of the list's filter and position, or null for a screen that keeps none.
     */
    LocalStoreDetailedListState getState();

    /**
     * False when a service the screen's filter uses is no longer registered.
     */
    boolean isValidService();

    String getTitle();

    void refreshData();

    void onPause();
}
