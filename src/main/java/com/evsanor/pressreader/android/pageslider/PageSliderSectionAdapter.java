package com.evsanor.pressreader.android.pageslider;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.layout.Page;

/**
 * Adapter over the controller's sections. Each section's itemSize is its row's extent along the
 * list: the width in the tablet's horizontal list, the height in the phone's vertical one.
 * Subclasses decide what a tap on a row does.
 */
abstract class PageSliderSectionAdapter extends RecyclerView.Adapter<PageSliderSectionViewHolder> {

    private final PageSliderController mPageSliderController;
    private final Context mContext;
    private RecyclerView mRecyclerView;

    private int mContentSize;

    private final View.OnClickListener mOnItemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // bind puts the holder in its item view's tag.
            onItemClick((PageSliderSectionViewHolder) v.getTag());
        }
    };

    public PageSliderSectionAdapter(Context context, PageSliderController controller) {
        mContext = context;
        mPageSliderController = controller;

        calculateItemsSize();

        // Ids are adapter positions, so they stay stable only while the section list keeps its
        // order.
        setHasStableIds(true);
    }

    /**
     * Measures one row per section and stores its size in the section; the sizes add up to the
     * content size. The phone's rows are measured at the list's width once the list has one.
     */
    public void calculateItemsSize() {
        boolean horizontal = GlobalConfiguration.isTablet();
        View view = LayoutInflater.from(mContext).inflate(R.layout.page_slider_section, mRecyclerView, false);
        PageSliderSectionViewHolder holder = new PageSliderSectionViewHolder(view, mRecyclerView);

        int widthSpec = !horizontal && mRecyclerView != null && mRecyclerView.getWidth() > 0
                ? View.MeasureSpec.makeMeasureSpec(mRecyclerView.getWidth(), View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        mContentSize = 0;
        for (PageSliderSection section : mPageSliderController.getSections()) {
            holder.bind(section);
            view.measure(widthSpec, heightSpec);
            section.itemSize = horizontal ? view.getMeasuredWidth() : view.getMeasuredHeight();
            mContentSize += section.itemSize;
        }
    }

    public int getContentSize() {
        return mContentSize;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        mRecyclerView = null;
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @NonNull
    @Override
    public PageSliderSectionViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        PageSliderSectionViewHolder holder = new PageSliderSectionViewHolder(
                LayoutInflater.from(mContext).inflate(R.layout.page_slider_section, viewGroup, false), viewGroup);
        holder.itemView.setOnClickListener(mOnItemClick);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull PageSliderSectionViewHolder holder, int i) {
        holder.bind(mPageSliderController.getSections().get(i));
        Page currentPage = mPageSliderController.getCurrentPage();
        if (currentPage != null) {
            holder.setIsSelected(currentPage);
        }
    }

    @Override
    public int getItemCount() {
        return mPageSliderController.getSections().size();
    }

    protected abstract void onItemClick(PageSliderSectionViewHolder sender);

    public PageSliderSection getItemByPosition(int position) {
        return mPageSliderController.getSections().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
