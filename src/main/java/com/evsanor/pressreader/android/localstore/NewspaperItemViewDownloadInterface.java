package com.evsanor.pressreader.android.localstore;

import com.evsanor.pressreader.android.mylibrary.MyLibraryGroup;

/**
 * A view that shows the download progress of a library item. Download progress listeners match
 * the item the view shows now and then ask it to redraw its progress.
 */
public interface NewspaperItemViewDownloadInterface {
    /**
     * The library row the view shows now, or null if it shows none.
     */
    MyLibraryGroup getMyLibraryGroupItem();

    void invalidateProgress();
}
