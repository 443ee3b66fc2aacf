/*
 * Holds a local-store list's restorable state: its filter, whether it is the root list, and the
 * cid to scroll back to. Both the constructor and clone copy the filter rather than share it.
 */
package com.evsanor.pressreader.android.localstore;

import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;

public class LocalStoreDetailedListState implements Cloneable {
    public String firstVisibleCid;
    public boolean isRoot;
    public NewspaperFilter filter;

    public LocalStoreDetailedListState(NewspaperFilter filter) {
        this.filter = (NewspaperFilter) filter.clone();
    }

    private LocalStoreDetailedListState() {
    }

    @Override
    protected Object clone() {
        LocalStoreDetailedListState result = new LocalStoreDetailedListState();
        result.firstVisibleCid = firstVisibleCid;
        result.isRoot = isRoot;
        // A null filter stays null in the copy.
        if (filter != null) {
            result.filter = (NewspaperFilter) filter.clone();
        }
        return result;
    }
}
