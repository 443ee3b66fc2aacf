/*
 * Drives a RecyclerView of page-pair items, each of which shows up to two page thumbnails. The
 * constructor writes each pair's thumbnail widths and edge padding into the controller's list and
 * sums them into a total content width. Binding hands each pair and the controller's current page
 * to the view holder. Recycling cancels that holder's image loads. Clicks on either thumbnail go
 * to the abstract onItemClick. handleUpdatedPages forces reloads on visible thumbnails that are
 * still loading, then rebinds every item.
 */
package com.evsanor.pressreader.android.pageslider;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.layout.Page;

import java.util.List;

abstract class PageSliderPageAdapter extends RecyclerView.Adapter<PageSliderPageViewHolder> {

    private final PageSliderController mPageSliderController;
    private final Context mContext;

    private int mContentSize;

    private final View.OnClickListener mOnItemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onItemClick((PageSliderPageView) v);
        }
    };

    public PageSliderPageAdapter(Context context, PageSliderController controller) {
        mContext = context;
        mPageSliderController = controller;

        // Widths are measured once, here; getContentSize keeps this total and nothing in this
        // class recomputes it later.
        for (int i = 0; i < mPageSliderController.getPages().size(); i++) {
            PageSliderPages item = mPageSliderController.getPages().get(i);
            item.viewWidth = item.page != null ? PageSliderPageView.getThumbnailImageWidth(item.page) : 0;
            item.viewWidthRight = item.pageNext != null ? PageSliderPageView.getThumbnailImageWidth(item.pageNext) : 0;
            // The first and last items get half the shared padding as extra, so with a padding of
            // 16 each end item gains 8. A one-item list gets it only once.
            item.extraPadding = (i == 0 || i == mPageSliderController.getPages().size() - 1) ? (int) (PageSliderPages.padding / 2f) : 0;
        }

        // Each item adds viewWidth + viewWidthRight + padding + extraPadding, so a first pair of
        // 100 and 100 with a padding of 16 adds 224.
        for (PageSliderPages item : mPageSliderController.getPages()) {
            mContentSize += item.getWidth();
        }

        // Ids are the positions themselves, as getItemId returns.
        setHasStableIds(true);
    }

    public int getContentSize() {
        return mContentSize;
    }

    @Override
    public void onViewRecycled(@NonNull PageSliderPageViewHolder holder) {
        // Unsubscribes pending loads on both halves so an old bitmap is not delivered into a
        // holder that is being reused.
        holder.cleanup();
        super.onViewRecycled(holder);
    }

    @NonNull
    @Override
    public PageSliderPageViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        PageSliderPageViewHolder holder = new PageSliderPageViewHolder(LayoutInflater.from(mContext).inflate(R.layout.page_slider_pages, null));
        // One listener serves both halves; it casts the clicked view to PageSliderPageView.
        holder.pageView.setOnClickListener(mOnItemClick);
        holder.pageViewRight.setOnClickListener(mOnItemClick);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull PageSliderPageViewHolder holder, int i) {
        holder.build(mPageSliderController, mPageSliderController.getPages().get(i), mPageSliderController.getCurrentPage());
    }

    @Override
    public int getItemCount() {
        return mPageSliderController.getPages().size();
    }

    protected abstract void onItemClick(PageSliderPageView sender);

    /**
     * Linear scan that returns the first item whose left or right page equals the given page, or
     * -1. The page itself must not be null.
     */
    public int getPositionByPage(Page page) {
        for (int i = 0; i < mPageSliderController.getPages().size(); i++) {
            PageSliderPages pages = mPageSliderController.getPages().get(i);
            if (page.equals(pages.page)
                    || page.equals(pages.pageNext)) {
                return i;
            }
        }
        return -1;
    }

    public PageSliderPages getItemByPosition(int position) {
        return mPageSliderController.getPages().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * findViewHolderForAdapterPosition returns null for items not currently laid out, and those
     * are skipped. Only a half whose loading flag is set gets a forced reload.
     * notifyDataSetChanged then rebinds everything regardless.
     */
    public void handleUpdatedPages(RecyclerView recyclerView, List<Page> pages) {
        for (Page page: pages) {
            int position = getPositionByPage(page);

            if(position != -1) {
                PageSliderPageViewHolder holder = (PageSliderPageViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
                if(holder != null) {
                    if(page.equals(holder.item.page)) {
                        if (holder.pageView.isLoadingImage()) {
                            holder.pageView.loadImage(true, true);
                        }
                    }
                    if(page.equals(holder.item.pageNext)) {
                        if (holder.pageViewRight.isLoadingImage()) {
                            holder.pageViewRight.loadImage(true, true);
                        }
                    }
                }
            }
        }

        notifyDataSetChanged();
    }
}
