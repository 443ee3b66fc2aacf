package com.evsanor.pressreader.android.search;

import android.widget.BaseAdapter;
import android.widget.Filterable;

/**
 * Base of the suggestion adapters a SearchView shows in its drop-down. The SearchView calls
 * onDestroy when the adapter is replaced or the view is detached.
 */
public abstract class SearchAdapter extends BaseAdapter implements Filterable {

    /**
     * Releases the subscriptions and pending requests the adapter holds.
     */
    public abstract void onDestroy();
}
