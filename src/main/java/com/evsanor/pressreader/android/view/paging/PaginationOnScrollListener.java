package com.evsanor.pressreader.android.view.paging;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Loads the next page of a PaginationLoadingAdapter once the last visible item comes within
 * LOAD_AHEAD items of the end of the loaded ones, unless a page is already loading or all items
 * are loaded. Lists with another adapter or a layout manager that is not linear are left alone.
 */
public class PaginationOnScrollListener extends RecyclerView.OnScrollListener {
    private static final int LOAD_AHEAD = 5;

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        super.onScrolled(view, dx, dy);
        if (!(view.getAdapter() instanceof PaginationLoadingAdapter) || !(view.getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        PaginationLoadingAdapter<?> adapter = (PaginationLoadingAdapter<?>) view.getAdapter();
        if (adapter.isLoading() || adapter.getLoadedItemCount() >= adapter.getTotalItemCount()) {
            return;
        }
        int lastVisible = ((LinearLayoutManager) view.getLayoutManager()).findLastVisibleItemPosition();
        if (lastVisible != RecyclerView.NO_POSITION && lastVisible >= adapter.getLoadedItemCount() - LOAD_AHEAD) {
            adapter.loadMore();
        }
    }
}
