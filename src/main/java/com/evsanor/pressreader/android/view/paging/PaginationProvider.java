package com.evsanor.pressreader.android.view.paging;

import java.util.List;

import rx.Observable;

/**
 * Source of a paged list: the items loaded so far, the total the server reported, and the request
 * path. loadMore fetches the next page, appends it to mItems, updates totalItemCount and emits
 * true.
 */
public abstract class PaginationProvider<T> {
    public static final int PAGE_SIZE = 20;

    protected final String mRequest;
    protected int totalItemCount;
    protected final List<T> mItems;

    public PaginationProvider(String request, int totalItemCount, List<T> items) {
        mRequest = request;
        this.totalItemCount = totalItemCount;
        mItems = items;
    }

    public abstract Observable<Boolean> loadMore();
}
