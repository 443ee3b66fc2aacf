/*
 * Callbacks for a changed newspaper filter, showing a previous group, and a finished push refresh.
 */
package com.evsanor.pressreader.android.localstore;

import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;

public interface LocalStoreListener {
    void onFilterChanged(NewspaperFilter filter);
    
    void showPrevious(int selectedGroup);

    void onPushRefreshDone();
}
