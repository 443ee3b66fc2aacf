/*
 * Pages leaders from OpinionService into a RecyclerView for the map area and filters held in
 * OpinionController.mapInfo. loadLeaders starts again from offset zero. loadMore, and binding the
 * trailing loading row, fetch the next page at the current item count. Each result is merged on
 * the main thread and followed by a call to the overridable updateHeaderView hook. Starting a load
 * cancels the previous subscription, so one request runs at a time. Tapping a leader card opens
 * the user's profile, and tapping one of its trend labels posts a ShowTrendEvent on the app bus.
 */
package com.evsanor.pressreader.android.opinion;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.net.OpinionService;
import com.evsanor.pressreader.android.reading.SmartFlowView;
import com.evsanor.pressreader.android.search.SearchDbAdapter;
import com.evsanor.pressreader.android.view.HorizontalFlowLayout;
import com.evsanor.pressreader.android.view.RecyclerViewAdapter;
import com.evsanor.pressreader.android.view.paging.PageLoadingHolder;
import com.evsanor.pressreader.android.view.paging.PaginationLoadingAdapter;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class LeadersAdapter extends PaginationLoadingAdapter<RecyclerView.ViewHolder> {
    private final Context mContext;
    private final SmartFlowView mSmartFlowView;
    private final OpinionController mOpinionController;
    /**
     * Non-null while a request runs. isLoading depends on this.
     */
    private Subscription mLoadSubscription;
    /**
     * Holds the items loaded so far and the total from the latest response.
     */
    private OpinionService.Leaders mLeaders = new OpinionService.Leaders();
    /**
     * True only while a reset load is pending, so the header can show first-load progress.
     */
    private boolean mShowProgress = true;
    /**
     * Set on the first response or error, so the header can tell an unloaded list from an empty
     * result.
     */
    private boolean mLoadedItems;

    public LeadersAdapter(Context context, SmartFlowView smartFlowView, OpinionController opinionController) {
        mSmartFlowView = smartFlowView;
        mContext = context;
        mOpinionController = opinionController;
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        // Positions past the loaded items, which is only the loading row, get id 0.
        return position < mLeaders.items.size() ? mLeaders.items.get(position).itemUniquId : 0;
    }

    // -2: first page is loading, -1: loading row after the loaded items, 0: leader item
    @Override
    public int getItemViewType(int position) {
        // With 0 of 40 loaded, getItemCount is 1 and that single row is the first-page loading
        // view.
        if (mLeaders.items.isEmpty() && mLeaders.total > 0) {
            return -2;
        }
        // With 20 of 40 loaded, positions 0 to 19 are leaders and position 20 is the loading row.
        if (mLeaders.items.size() < mLeaders.total && position == mLeaders.items.size()) {
            return -1;
        }
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case -2:
            case -1:
                // Both loading types share one holder. The flag is true when no items are loaded
                // yet.
                return new PageLoadingHolder(parent, mLeaders.items.isEmpty());
            default:
                return new LeaderHolder(LayoutInflater.from(mContext).inflate(R.layout.opinion_leader_item,
                        parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position < mLeaders.items.size()) {
            ((LeaderHolder) holder).bind(mLeaders.items.get(position));
        } else {
            // Binding the loading row is what pulls the next page during scrolling. The isLoading
            // check stops a rebind from cancelling the running request, because loadItems
            // unsubscribes any previous one.
            if (getItemViewType(position) == -1) {
                if (!isLoading()) {
                    loadItems(false);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // Adds one row for loading while fewer items than the total are loaded.
        if (mLeaders.items.size() < mLeaders.total) {
            return mLeaders.items.size() + 1;
        }
        return mLeaders.items.size();
    }

    @Override
    public int getTotalItemCount() {
        return mLeaders.total;
    }

    @Override
    public int getLoadedItemCount() {
        return mLeaders.items.size();
    }

    @Override
    public void loadMore() {
        loadItems(false);
        // Notifies and refreshes the header before the response arrives, with mShowProgress
        // already false.
        notifyDataSetChanged();
        updateHeaderView();
    }

    @Override
    public boolean isLoading() {
        return mLoadSubscription != null && !mLoadSubscription.isUnsubscribed();
    }

    private void loadItems(final boolean reset) {
        // Cancelling the older request means its result is not merged, so a stale page cannot land
        // after a reset.
        if (mLoadSubscription != null) {
            mLoadSubscription.unsubscribe();
            mLoadSubscription = null;
        }
        mShowProgress = reset;
        // The server offset is 0 on reset and otherwise the loaded count, e.g. 20 to fetch the
        // page after the first 20.
        int currentCount = reset ? 0 : mLeaders.items.size();
        OpinionController.MapInfo mapInfo = mOpinionController.mapInfo;
        mLoadSubscription = OpinionService.getLeadersByCoordinates((int) mapInfo.zoom, mapInfo.visibleRegion,
                mapInfo.lastMyLocation, mapInfo.searchFilter, mapInfo.trendFilter, currentCount).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<OpinionService.Leaders>() {
                    @Override
                    public void call(OpinionService.Leaders leaders) {
                        mLoadedItems = true;
                        mShowProgress = false;
                        mLoadSubscription = null;
                        // Old items are cleared only when the response arrives, so existing rows
                        // stay visible during a reset.
                        if (reset) {
                            mLeaders.items.clear();
                        }
                        mLeaders.total = leaders.total;
                        mLeaders.items.addAll(leaders.items);
                        notifyDataSetChanged();
                        updateHeaderView();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable error) {
                        mLoadedItems = true;
                        mShowProgress = false;
                        // A failed reset empties the list. A failed page keeps items and total and
                        // is not notified, so the loading row stays bound and only a later rebind
                        // (scrolling back to it) retries.
                        if (reset) {
                            mLeaders.total = 0;
                            mLeaders.items.clear();
                            notifyDataSetChanged();
                        }
                        mLoadSubscription = null;
                        updateHeaderView();
                    }
                });
    }

    public void loadLeaders() {
        // Because reset is true, the header shows progress until the response or error arrives.
        loadItems(true);
        notifyDataSetChanged();
        updateHeaderView();
    }

    private void updateHeaderView() {
        updateHeaderView(mShowProgress, mLeaders.total, mLoadedItems);
    }

    /**
     * Empty hook that receives the progress flag, the total and whether anything has loaded.
     */
    protected void updateHeaderView(boolean showProgress, int total, boolean loadedItems) {

    }

    /**
     * Card for one leader. bind sets item, and the card's click listener reads it.
     */
    class LeaderHolder extends RecyclerViewAdapter.ViewHolderEx {
        public final ImageView avatar;
        public final TextView title;
        public final TextView avatar_placeholder;
        public final HorizontalFlowLayout trends_list;
        public Leader item;
        public String url;

        public LeaderHolder(View view) {
            super(view);
            avatar = (ImageView) view.findViewById(R.id.avatar);
            title = (TextView) view.findViewById(R.id.title);
            avatar_placeholder = (TextView) view.findViewById(R.id.avatar_placeholder);
            trends_list = (HorizontalFlowLayout) view.findViewById(R.id.trends_list);
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUser(item.enAccountNumber);
                }
            };
            view.findViewById(R.id.user_container).setOnClickListener(listener);
        }

        @Override
        public void clean() {
            // Clearing url makes the next bind with a photo start a new load. Glide.clear cancels
            // any request still aimed at this recycled view.
            url = null;
            Glide.clear(avatar);
            avatar.setImageResource(0);
        }

        public void bind(Leader item) {
            this.item = item;
            this.title.setText(this.item.nickname);
            this.avatar_placeholder.setText(Leader.getNickNameAsAvatar(item.nickname));
            String photoUrl = item.getPhotoUrlBySize(GlobalConfiguration.getDimensionSize(42));
            if (TextUtils.isEmpty(photoUrl)) {
                clean();
            } else {
                // Skips the reload when the holder already shows this URL, e.g. on rebinds after
                // notifyDataSetChanged.
                if (!photoUrl.equals(url)) {
                    url = photoUrl;
                    Glide.with(mContext).load(this.url).diskCacheStrategy(
                            DiskCacheStrategy.SOURCE).into(avatar);
                }
            }
            trends_list.removeAllViews();
            // Shows at most three trends. Each label captures its own text for the event.
            for (int i = 0; i < this.item.trends.size() && i < 3; i++) {
                final String text = this.item.trends.get(i).text;
                View view = LayoutInflater.from(mContext).inflate(R.layout.opinion_trend_label, trends_list, false);
                trends_list.addView(view);
                TextView textView = (TextView) view.findViewById(R.id.title);
                textView.setText(text);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GApp.sInstance.getBus().postEvent(new ShowTrendEvent(text));
                    }
                });
            }
        }
    }

    private void openUser(String number) {
        // Does nothing when no SmartFlowView was given.
        if (mSmartFlowView != null) {
            mSmartFlowView.showUserProfile(SearchDbAdapter.SearchParams.createForUserProfile(number));
        }
    }

    /**
     * Bus event that carries the tapped trend text.
     */
    public static class ShowTrendEvent {
        public final String text;

        public ShowTrendEvent(String text) {
            this.text = text;
        }
    }
}
