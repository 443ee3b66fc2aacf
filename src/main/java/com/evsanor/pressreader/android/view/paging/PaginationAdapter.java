/*
 * Adapts a PaginationProvider's loaded items for a RecyclerView and appends one loading row while
 * more items exist than are loaded. Binding that row, or a call from PaginationOnScrollListener,
 * runs loadMore, which subscribes to the provider's next page and refreshes the whole list when it
 * completes. The inherited loading flag keeps at most one page request running; detaching cancels
 * it.
 */
package com.evsanor.pressreader.android.view.paging;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Adapter over a PaginationProvider's items. While the provider has fewer items than its total, a
 * loading row follows them, and binding that row loads the next page. Subclasses create and bind
 * the item rows.
 */
public abstract class PaginationAdapter<T, VH extends RecyclerView.ViewHolder> extends PaginationLoadingAdapter<RecyclerView.ViewHolder> {
    /**
     * Loading row types are negative, so subclasses can use zero and positive view types.
     * createViewHolderInstance and bindViewHolderInstance, however, always receive TYPE_ITEM.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_LOADING = -1;
    private static final int TYPE_LOADING_FULL = -2;

    private final PaginationProvider<T> mProvider;
    private Subscription mSubscription;

    public PaginationAdapter(PaginationProvider<T> provider) {
        mProvider = provider;
    }

    protected abstract VH createViewHolderInstance(ViewGroup parent, int viewType);

    protected abstract void bindViewHolderInstance(T item, VH holder, int viewType);

    @Override
    public int getItemCount() {
        // Example: 20 loaded of 45 gives 21 rows, where position 20 is the loading row; 20 of 20
        // gives 20 rows and no loading row; 0 of 0 gives an empty list.
        return getLoadedItemCount() < getTotalItemCount() ? getLoadedItemCount() + 1 : getLoadedItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (position < getLoadedItemCount()) {
            return TYPE_ITEM;
        }
        // With nothing loaded yet, the only row is the loading row, and it fills the list.
        return getLoadedItemCount() == 0 ? TYPE_LOADING_FULL : TYPE_LOADING;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_LOADING || viewType == TYPE_LOADING_FULL) {
            return new PageLoadingHolder(parent, viewType == TYPE_LOADING_FULL);
        }
        return createViewHolderInstance(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position < getLoadedItemCount()) {
            bindViewHolderInstance(mProvider.mItems.get(position), (VH) holder, getItemViewType(position));
        } else if (!isLoading()) {
            loadMore();
        }
    }

    @Override
    public int getTotalItemCount() {
        return mProvider.totalItemCount;
    }

    @Override
    public int getLoadedItemCount() {
        return mProvider.mItems.size();
    }

    /**
     * A failed page leaves the loading row in place; the next scroll or bind of it tries again.
     */
    @Override
    public void loadMore() {
        if (isLoading()) {
            return;
        }
        setIsLoading(true);
        // Results are observed on the main thread because onCompleted changes the loading flag and
        // notifies the adapter.
        mSubscription = mProvider.loadMore()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onNext(Boolean loaded) {
                    }

                    @Override
                    public void onCompleted() {
                        setIsLoading(false);
                        // A full refresh, because the page changes the item count, may remove the
                        // loading row, and changes its position.
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        setIsLoading(false);
                    }
                });
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Cancelling drops a pending page so its callbacks do not touch a detached adapter.
        // Clearing the flag lets a reattached adapter load again.
        if (mSubscription != null) {
            mSubscription.unsubscribe();
            mSubscription = null;
        }
        setIsLoading(false);
        super.onDetachedFromRecyclerView(recyclerView);
    }
}
