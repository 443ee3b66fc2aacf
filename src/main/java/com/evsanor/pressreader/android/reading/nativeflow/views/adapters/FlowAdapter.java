/*
 * Fills a RecyclerView with flow objects fetched page by page from a DataProvider. loadMore
 * subscribes to the provider only when no fetch is running and the provider is not at its end.
 * Each result is delivered on the main thread, where it is appended to mData, refreshes mAtEnd,
 * clears the loading flag and triggers a full notify. Binding the trailing placeholder row starts
 * the next fetch, so scrolling to the bottom drives the paging. reload drops the loaded items and
 * starts over, and detaching from the RecyclerView cancels pending fetches.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.adapters;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.reading.nativeflow.FlowListener;
import com.evsanor.pressreader.android.reading.nativeflow.adapters.DataProvider;
import com.evsanor.pressreader.android.reading.nativeflow.blocks.FlowArticleView;
import com.evsanor.pressreader.android.reading.nativeflow.blocks.FlowObject;
import com.evsanor.pressreader.android.reading.nativeflow.blocks.ViewHolderFactory;
import com.evsanor.pressreader.android.reading.nativeflow.views.ArticlePreviewLayoutManager;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;
import com.evsanor.pressreader.android.view.paging.PageLoadingHolder;
import com.evsanor.pressreader.android.view.paging.PaginationLoadingAdapter;

import ep.odyssey.PdfDocumentController;

import java.util.LinkedList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Adapter over flow objects loaded page by page from the DataProvider. While the list has not
 * shown the provider's end, one extra trailing position is reserved for a loading holder.
 */
public class FlowAdapter extends PaginationLoadingAdapter<RecyclerView.ViewHolder> {

    private final FlowListener mListener;
    private final ViewHolderFactory mViewHolderFactory;

    private final List<FlowObject> mData = new LinkedList<>();

    private DataProvider mProvider;
    /**
     * Holds every fetch subscription so that detaching can cancel them all together.
     */
    private CompositeSubscription mProviderSubscription = new CompositeSubscription();
    // The provider's end as the list last showed it. Providers reach their end on their loading
    // thread; the count follows only on the main thread, where the adapter notifies.
    private boolean mAtEnd;

    private FlowArticleView.IssueImageCacheManager mImageCache;
    private ArticleHtmlController.Mode mMode;
    /**
     * One-shot task, run and cleared by the completion callback of a fetch, so it runs after the
     * next fetch that completes rather than at once.
     */
    private Runnable mPostReloadTask;
    private final ArticlePreviewLayoutManager mArticlePreviewLayoutManager;

    public FlowAdapter(DataProvider provider, FlowListener listener, PdfDocumentController controller, ArticlePreviewLayoutManager articlePreviewLayoutManager, ArticleHtmlController.Mode mode) {
        mArticlePreviewLayoutManager = articlePreviewLayoutManager;
        mViewHolderFactory = new ViewHolderFactory();
        mImageCache = new FlowArticleView.IssueImageCacheManager(controller);
        mListener = listener;
        mMode = mode;

        mProvider = provider;
        // Ids come from each FlowObject's own id, so rows keep their identity across the full
        // notifies that follow each page.
        setHasStableIds(true);
        // The first page is requested at once; until it arrives mAtEnd is false and mData is
        // empty, so the list shows a single -2 placeholder.
        loadMore();
    }

    public void reload() {
        mData.clear();
        // If the provider already reports its end, the count drops to zero after the clear and
        // loadMore below starts nothing.
        mAtEnd = mProvider.isAtEnd();
        loadMore();
        // Shows the cleared list at once; the fetch notifies again when its page arrives.
        notifyDataSetChanged();
    }

    public void reloadAndDo(Runnable runnable) {
        mPostReloadTask = runnable;
        reload();
    }

    public DataProvider getProvider() {
        return mProvider;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        if (mProviderSubscription != null) {
            mProviderSubscription.unsubscribe();
            // A CompositeSubscription that has been unsubscribed also unsubscribes anything added
            // to it later, so it is replaced to let later fetches work.
            mProviderSubscription = new CompositeSubscription();
        }
        // The cancelled fetch will never clear the loading flag itself; without this line,
        // loadMore would refuse every later request after reattaching.
        setIsLoading(false);
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            // Loading placeholders: -1 after loaded items, -2 before any data has arrived
            case -1:
            case -2:
                // The holder is told whether nothing has been loaded yet, which separates the -2
                // case from the -1 case.
                RecyclerView.ViewHolder holder = new PageLoadingHolder(parent, mData.isEmpty());
                return holder;
            default:
                return mViewHolderFactory.createViewHolder(parent, viewType);
        }
    }

    @Override
    public long getItemId(int position) {
        if (position < mData.size()) {
            return mData.get(position).getItemId();
        }
        // The placeholder row gets the fixed id Long.MAX_VALUE.
        return Long.MAX_VALUE;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position < mData.size()) {
            mData.get(position).bindViewHolder(holder, mListener, mImageCache, mArticlePreviewLayoutManager, mMode);
        } else if (getItemViewType(position) < 0 && !isLoading()) {
            loadMore();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // getTotalItemCount is loaded size plus 1 while the list has not shown the provider's
        // end. With 20 items loaded and that end not shown, the count is 21 and position 20 gets
        // -1. With nothing loaded yet, the only row gets -2. A row past the loaded items is always
        // a placeholder.
        if (mData.size() == 0) {
            return -2;
        }
        if (position == mData.size()) {
            return -1;
        }
        return mData.get(position).getType();
    }

    @Override
    public int getItemCount() {
        if (mData == null) {
            return 0;
        }

        // With 20 items loaded and the end not shown, the total is 21 and the count is 21; once
        // the end is shown, the total and the count are both 20.
        if (mData.size() < getTotalItemCount()) {
            return mData.size() + 1;
        }

        return mData.size();
    }

    public FlowObject getItemAtPosition(int position) {
        return position < mData.size() ? mData.get(position) : null;
    }

    @Override
    public int getTotalItemCount() {
        return mData.size() + (mAtEnd ? 0 : 1);
    }

    @Override
    public int getLoadedItemCount() {
        return mData.size();
    }

    @Override
    public synchronized void loadMore() {
        // Checking and setting the flag under the lock lets only one caller start a fetch.
        if (!isLoading() && !mProvider.isAtEnd()) {
            setIsLoading(true);
            mProviderSubscription.add(
                    mProvider.getData()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(data -> {
                                // Runs on the main thread because of observeOn, so mData only
                                // changes where the adapter notifies.
                                mData.addAll(data);
                                mAtEnd = mProvider.isAtEnd();
                                setIsLoading(false);
                                notifyDataSetChanged();
                            }, throwable -> {
                                throwable.printStackTrace();
                                // On failure nothing is added; if the provider is not at its end,
                                // the placeholder stays and the next bind of it tries again.
                                mAtEnd = mProvider.isAtEnd();
                                setIsLoading(false);
                                notifyDataSetChanged();
                            }, () -> {
                                // Only a completing stream runs the post-reload task; an erroring
                                // one leaves it waiting for a later fetch.
                                if (mPostReloadTask != null) {
                                    mPostReloadTask.run();
                                    mPostReloadTask = null;
                                }
                            })
            );
        }
    }
}
