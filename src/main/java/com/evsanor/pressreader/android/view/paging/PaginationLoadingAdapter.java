package com.evsanor.pressreader.android.view.paging;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Adapter of a list that is loaded page by page. PaginationOnScrollListener asks it for the next
 * page when the list is scrolled near the end of the loaded items.
 */
public abstract class PaginationLoadingAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private boolean mIsLoading;

    /**
     * Items that exist in all, loaded or not.
     */
    public abstract int getTotalItemCount();

    public abstract int getLoadedItemCount();

    /**
     * Starts loading the next page.
     */
    public abstract void loadMore();

    public boolean isLoading() {
        return mIsLoading;
    }

    public void setIsLoading(boolean isLoading) {
        mIsLoading = isLoading;
    }
}
