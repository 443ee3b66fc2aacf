/*
 * Drives a RecyclerView that stacks, in one scroll, optional transparent spacer rows, a leaders
 * header with a horizontal strip of leader avatars, an opinions header with an empty-state view,
 * the opinion rows, a filler footer and, while fewer opinions are loaded than the server total, a
 * trailing load-more row. mItems is the row model: the constructor lays down the fixed rows chosen
 * by overridable hooks, and syncOpinions rebuilds the opinion rows and footer after each page
 * arrives. Leaders and opinions are fetched through OpinionService with the controller's current
 * map info, and results are handled on the main thread. Leader results rebind the visible holders
 * in place, while opinion results trigger a full data-set refresh. Detaching cancels both requests
 * and the bus subscription that refreshes single opinion rows when a follow state changes.
 */
package com.evsanor.pressreader.android.opinion;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.net.OpinionService;
import com.evsanor.pressreader.android.localstore.LocalStoreThumbnailSize;
import com.evsanor.pressreader.android.reading.SmartFlowView;
import com.evsanor.pressreader.android.view.RecyclerViewAdapter;
import com.evsanor.pressreader.android.view.paging.PageLoadingHolder;
import com.evsanor.pressreader.android.view.paging.PaginationLoadingAdapter;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

public class OpinionAdapter extends PaginationLoadingAdapter<RecyclerView.ViewHolder> {

    /**
     * View types double as stable ids for the fixed rows, since getItemId returns the type for
     * every non-opinion row; TYPE_OPINIONS_LOAD_MORE is never stored in mItems and stands for the
     * position just past its end.
     */
    public static final int TYPE_TRANSPARENT_REMOVABLE = 0;
    public static final int TYPE_TRANSPARENT = 1;
    public static final int TYPE_LEADERS_HEADER = 2;
    public static final int TYPE_LEADERS = 3;
    public static final int TYPE_OPINIONS_HEADER = 4;
    public static final int TYPE_OPINIONS = 5;
    public static final int TYPE_LIST_FOOTER = 6;
    public static final int TYPE_OPINIONS_LOAD_MORE = 7;

    /**
     * When false, the removable spacer row takes the height from getHeightRemovable; when true,
     * that height is 0.
     */
    private boolean mIsExpended;
    /**
     * Row model for positions 0 to size-1; position size is the load-more row when getItemCount
     * adds it.
     */
    private List<Item> mItems = new ArrayList<>();
    /**
     * Set only for fresh loads and cleared when any response arrives; drives the progress bar in
     * both opinion header views.
     */
    private boolean mShowOpinionsProgress = true;
    /**
     * Server-reported total; getItemCount compares it with the loaded count to decide whether the
     * load-more row exists.
     */
    private int mOpinionsTotal;
    /**
     * Loaded opinions in page order; syncOpinions mirrors them into mItems as TYPE_OPINIONS rows.
     */
    private List<Opinion> mOpinionItems = new ArrayList<>();
    /**
     * Starts as an empty result so getLeadersCount and the inner leader adapter work before the
     * first response.
     */
    private OpinionService.Leaders mLeaders = new OpinionService.Leaders();
    private final Context mContext;
    private final SmartFlowView mArticleHtmlWebView;
    private final RecyclerView mRecyclerView;
    private final OpinionController mOpinionController;
    /**
     * Non-null only while a leaders request is in flight; both callbacks reset it to null, and the
     * header's progress bar keys off it.
     */
    private Subscription mLeadersSubscription;
    /**
     * isLoading is derived from this, so each callback must null it before anything rebinds rows.
     */
    private Subscription mOpinionsSubscription;
    /**
     * These flags become true after the first response, success or failure, and are not reset
     * here; they gate the empty-state views so nothing claims "empty" before a load finishes.
     */
    private boolean mLoadedLeaders;
    private boolean mLoadedOpinions;
    /**
     * Header view passed in from outside the list, possibly null; notifyChangedOpinions updates it
     * alongside the in-list header.
     */
    private OpinionListHeaderView mOpinionListHeaderView;

    /**
     * Holds the bus subscription; it is replaced on detach because an unsubscribed
     * CompositeSubscription immediately unsubscribes anything added to it later.
     */
    private CompositeSubscription mSubscriptions = new CompositeSubscription();

    /**
     * Rows are added in display order: two spacers, leaders header and strip, opinions header,
     * then footer, with opinion rows later inserted before the footer by syncOpinions. The hooks
     * run from this constructor, so subclass overrides execute before the subclass's own fields
     * are assigned.
     */
    public OpinionAdapter(Context context, RecyclerView recyclerView, SmartFlowView articleHtmlWebView, OpinionController opinionController, OpinionListHeaderView opinionListHeaderView) {
        mIsExpended = isExpendedByDefault();
        setHasStableIds(true);
        mRecyclerView = recyclerView;
        mOpinionListHeaderView = opinionListHeaderView;

        mArticleHtmlWebView = articleHtmlWebView;
        mContext = context;
        mOpinionController = opinionController;
        if (addTopMargin()) {
            mItems.add(new Item(TYPE_TRANSPARENT_REMOVABLE, null));
            mItems.add(new Item(TYPE_TRANSPARENT, null));
        }
        if (addLeaders()) {
            mItems.add(new Item(TYPE_LEADERS_HEADER, null));
            mItems.add(new Item(TYPE_LEADERS, null));
        }
        if (addOpinionHeader()) {
            mItems.add(new Item(TYPE_OPINIONS_HEADER, null));
        }
        if (addTopMargin()) {
            mItems.add(new Item(TYPE_LIST_FOOTER, null));
        }

        // Events are observed on the main thread, so updateOpinionItem touches mItems on the same
        // thread as binding.
        mSubscriptions.add(GApp.sInstance.getBus().observerFor(OpinionController.OpinionFollowChangedEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<OpinionController.OpinionFollowChangedEvent>() {
                    @Override
                    public void call(OpinionController.OpinionFollowChangedEvent event) {
                        updateOpinionItem(event.opinion);
                    }
                }));
    }

    private int getTotalLeadersHeight() {
        return GlobalConfiguration.getDimensionSize(114);
    }

    /**
     * Heights of the leaders block and of the fixed spacer; both feed getHeightRemovable,
     * getTopVisibleFirstItem and the footer's height.
     */
    private int getTransparentHeight() {
        return GlobalConfiguration.getDimensionSize(223);
    }

    /**
     * Example: with no fixed rows and 3 of 10 opinions loaded, positions 0 to 2 return those
     * opinions' ids and position 3 returns 7 for the load-more row.
     */
    @Override
    public long getItemId(int pos) {
        if (pos >= mItems.size()) {
            return TYPE_OPINIONS_LOAD_MORE;
        }
        if (mItems.get(pos).type == TYPE_OPINIONS) {
            return ((Opinion) mItems.get(pos).item).id;
        }
        return mItems.get(pos).type;
    }

    /**
     * Does nothing unless addLeaders is overridden to return true. Any in-flight request is
     * cancelled first, so only the result for the latest map state can land; the offset is always
     * 0, so only the first page of leaders is requested.
     */
    public void loadLeaders() {
        if (!addLeaders()) {
            return;
        }

        if (mLeadersSubscription != null) {
            if (!mLeadersSubscription.isUnsubscribed()) {
                mLeadersSubscription.unsubscribe();
            }
            mLeadersSubscription = null;
        }

        OpinionController.MapInfo mapInfo = mOpinionController.mapInfo;
        mLeadersSubscription = OpinionService
                .getLeadersByCoordinates((int) mapInfo.zoom, mapInfo.visibleRegion, mapInfo.lastMyLocation, mapInfo.searchFilter, mapInfo.trendFilter, 0)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<OpinionService.Leaders>() {
                    @Override
                    public void call(OpinionService.Leaders list) {
                        mLoadedLeaders = true;
                        mLeadersSubscription = null;
                        mLeaders = list;
                        notifyLeadersChanged();

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A failure is shown as an empty leaders result, so with mLoadedLeaders
                        // true and a count of 0 the strip's empty view appears.
                        mLoadedLeaders = true;
                        mLeadersSubscription = null;
                        mLeaders = new OpinionService.Leaders();
                        notifyLeadersChanged();
                    }
                });
        // The callbacks are delivered later through the main-thread scheduler, so here the new
        // subscription is set and the header rebinds with its progress bar visible.
        notifyLeadersHeadersChanged();
    }

    /**
     * Rebinds the header holder in place instead of notifying the adapter, which avoids a change
     * animation; if the header is not laid out, its next onBindViewHolder reads the current state
     * anyway.
     */
    private void notifyLeadersHeadersChanged() {
        final LeadersHeaderViewHolder leaderHeaderItem = (LeadersHeaderViewHolder) mRecyclerView.findViewHolderForLayoutPosition(getItemPositionByType(TYPE_LEADERS_HEADER));
        if (leaderHeaderItem != null) {
            onBindLeadersHeader(leaderHeaderItem);
        }
    }

    /**
     * Same in-place rebind for both leader rows; each is skipped when its holder is not currently
     * laid out.
     */
    private void notifyLeadersChanged() {
        final LeadersHeaderViewHolder leaderHeaderItem = (LeadersHeaderViewHolder) mRecyclerView.findViewHolderForLayoutPosition(getItemPositionByType(TYPE_LEADERS_HEADER));
        final LeadersViewHolder leaderItem = (LeadersViewHolder) mRecyclerView.findViewHolderForLayoutPosition(getItemPositionByType(TYPE_LEADERS));
        if (leaderHeaderItem != null) {
            onBindLeadersHeader(leaderHeaderItem);
        }

        if (leaderItem != null) {
            onBindLeaders(leaderItem);
        }
    }


    /**
     * Any position past mItems is the load-more row, matching getItemId and getItemCount.
     */
    @Override
    public int getItemViewType(int pos) {
        return pos < mItems.size() ? mItems.get(pos).type : TYPE_OPINIONS_LOAD_MORE;
    }

    /**
     * Spacers and footer are bare Views with wrap_content height; their real height is written in
     * onBindViewHolder. Only the footer gets a background, so the spacers stay transparent.
     * Unknown types return null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        switch (type) {
            case TYPE_TRANSPARENT:
            case TYPE_TRANSPARENT_REMOVABLE:
            case TYPE_LIST_FOOTER: {
                View item = new View(mContext, null);
                item.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                if (type == TYPE_LIST_FOOTER) {
                    item.setBackgroundColor(getListBackgroundColor());
                }
                DummyHolder holder = new DummyHolder(item);
                return holder;
            }
            case TYPE_LEADERS_HEADER: {
                LeaderListHeaderView item = new LeaderListHeaderView(mContext, null);
                LeadersHeaderViewHolder holder = new LeadersHeaderViewHolder(item);
                return holder;
            }
            case TYPE_LEADERS: {
                LeaderListView item = new LeaderListView(mContext, null);
                LeadersViewHolder holder = new LeadersViewHolder(item);
                return holder;
            }
            case TYPE_OPINIONS_LOAD_MORE: {
                // The holder is told whether no opinions were loaded at the time it is created.
                final PageLoadingHolder holder = new PageLoadingHolder(viewGroup, mOpinionItems.isEmpty());
                holder.itemView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalConfiguration.getDimensionSize(54)));
                holder.itemView.setBackgroundColor(getListBackgroundColor());
                return holder;
            }
            case TYPE_OPINIONS: {
                final OpinionHolder opinionHolder = new OpinionHolder(LayoutInflater.from(mContext).inflate(R.layout.opinion_listview_item, null));
                opinionHolder.lineBottom.setVisibility(View.VISIBLE);

                // The listener reads holder.item at click time, so a recycled holder opens
                // whichever opinion it is currently bound to.
                opinionHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openOpinion(opinionHolder.item);
                    }
                });
                return opinionHolder;
            }

            case TYPE_OPINIONS_HEADER: {
                // The opinions header is a vertical container holding the header view and an
                // empty-state view that starts hidden and is toggled in onBindViewHolder.
                LinearLayout containerLayout = new LinearLayout(mContext, null);
                containerLayout.setOrientation(LinearLayout.VERTICAL);
                final OpinionListHeaderView headerView = new OpinionListHeaderView(mContext, null);
                containerLayout.addView(headerView);

                final OpinionEmptyDataView emptyView = new OpinionEmptyDataView(mContext, null);
                emptyView.setOpinionType();
                emptyView.setVisibility(View.GONE);
                containerLayout.addView(emptyView);
                emptyView.setBackgroundColor(getListBackgroundColor());
                OpinionHeaderHolder holder = new OpinionHeaderHolder(containerLayout, headerView, emptyView);
                return holder;
            }
            default:
                return null;
        }
    }

    public boolean isExpanded() {
        return mIsExpended;
    }

    public void setExpanded(boolean v) {
        setExpanded(v, true);
    }

    /**
     * Acts only on a real change. With animated true the removable spacer is notified so it
     * rebinds to its new height; with false only the flag changes and the new height applies on
     * the next bind of that row.
     */
    public void setExpanded(boolean v, boolean animated) {
        if (mIsExpended != v) {
            mIsExpended = v;
            if (animated) {
                notifyItemChanged(getItemPositionByType(TYPE_TRANSPARENT_REMOVABLE));
            }
        }
    }

    /**
     * Example with parent height 1000, spacer 200, leaders 150 and navigation bar 50 pixels:
     * collapsed gives 200 + (1000 - 200 - 150 - 50) = 800, expanded gives 200.
     */
    public int getTopVisibleFirstItem() {
        return getTransparentHeight() + getHeightRemovable();
    }

    /**
     * Collapsed, the removable spacer fills the parent height left after the fixed spacer, the
     * leaders block and the navigation bar, so the leaders sit at the bottom of the visible area.
     */
    private int getHeightRemovable() {

        return isExpanded() ? 0 : (getParentRecyclerViewHeight() - getTransparentHeight() - getTotalLeadersHeight() - LocalStoreThumbnailSize.getNavigationBarHeight());
    }

    /**
     * Requires a finished load so the empty view does not flash while the first request is
     * pending.
     */
    public boolean isLeadersEmptyViewDisplayed() {
        return getLeadersCount() == 0 && mLoadedLeaders;
    }

    /**
     * Binding the load-more row is what requests the next page, so scrolling to the end pages the
     * list; a request already in flight is left alone.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int pos) {
        final int type = getItemViewType(pos);
        if (type == TYPE_OPINIONS_LOAD_MORE) {
            if (!isLoading()) {
                loadOpinions(false);
            }
            return;
        }

        switch (mItems.get(pos).type) {
            case TYPE_TRANSPARENT_REMOVABLE: {
                DummyHolder holder = (DummyHolder) vh;
                ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
                // Height is written straight into the existing layout params that were created in
                // onCreateViewHolder.
                lp.height = getHeightRemovable();
            }
            break;
            case TYPE_TRANSPARENT: {
                DummyHolder holder = (DummyHolder) vh;
                ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
                lp.height = getTransparentHeight();
            }
            break;
            case TYPE_LEADERS_HEADER: {
                LeadersHeaderViewHolder holder = (LeadersHeaderViewHolder) vh;
                onBindLeadersHeader(holder);
            }
            break;
            case TYPE_LEADERS: {
                LeadersViewHolder holder = (LeadersViewHolder) vh;
                onBindLeaders(holder);
            }
            break;
            case TYPE_OPINIONS_HEADER: {
                OpinionHeaderHolder holder = (OpinionHeaderHolder) vh;
                updateOpinionListHeaderView(holder.opinionListHeaderView);
                // The empty view shows only when a load has finished, none is in flight and no
                // opinions were returned.
                holder.emptyView.setVisibility(mOpinionItems.isEmpty() && !isLoading() && mLoadedOpinions ? View.VISIBLE : View.GONE);
            }
            break;
            case TYPE_OPINIONS: {
                OpinionHolder holder = (OpinionHolder) vh;
                // The controller is assigned before setOpinion so the holder has it when it binds
                // the opinion.
                holder.opinionController = mOpinionController;
                holder.setOpinion((Opinion) mItems.get(pos).item);
            }
            break;
            case TYPE_LIST_FOOTER: {
                // Footer fills the space left below the loaded opinions
                final int heightOccupied = getTransparentHeight() + getTotalLeadersHeight() + mContext.getResources().getDimensionPixelOffset(R.dimen.opinions_list_header_height) + GlobalConfiguration.getDimensionSize(44) * mOpinionItems.size();
                // Example with parent 1000, spacer 200, leaders 150, header 50 and a per-row
                // dimension of 44: 10 opinions occupy 840 and leave a 160 footer; 20 opinions
                // occupy 1280 and the footer clamps to 0.
                final int footerHeight = getParentRecyclerViewHeight() - heightOccupied;
                vh.itemView.getLayoutParams().height = Math.max(0, footerHeight);
            }
            break;
        }
    }

    /**
     * The first bind installs the inner adapter and later binds just refresh it; it reads mLeaders
     * directly, so replacing that field is enough. INVISIBLE keeps the empty view's space in the
     * layout.
     */
    private void onBindLeaders(LeadersViewHolder holder) {
        if (holder.leaderListView.listView.getAdapter() == null) {
            holder.leaderListView.listView.setAdapter(new LeadersAdapterSimple());
        } else {
            holder.leaderListView.listView.getAdapter().notifyDataSetChanged();
        }
        holder.leaderListView.emptyDataView.setVisibility(isLeadersEmptyViewDisplayed() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Before the first response the header shows the processing text; afterwards it shows counts.
     * The progress bar stays visible until a response has arrived and no newer request is pending,
     * so a reload shows the old counts with a spinner.
     */
    private void onBindLeadersHeader(LeadersHeaderViewHolder holder) {
        if (mLoadedLeaders) {
            holder.headerView.setCount(mLeaders.total, mOpinionsTotal);
        } else {
            holder.headerView.text.setText(R.string.dlg_processing);
        }
        if (mLoadedLeaders && (mLeadersSubscription == null || mLeadersSubscription.isUnsubscribed())) {
            holder.headerView.progressBar.setVisibility(View.INVISIBLE);
        } else {
            holder.headerView.progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shared by the in-list header and the external header view so both show the same progress
     * state and count.
     */
    private void updateOpinionListHeaderView(OpinionListHeaderView view) {
        view.progressBar.setVisibility(this.mShowOpinionsProgress ? View.VISIBLE : View.INVISIBLE);
        view.setOpinionCount(mOpinionsTotal);
    }

    /**
     * Example: total 25 with 20 loaded adds one load-more row; after a failed fresh load the total
     * is 0 and no row is added.
     */
    @Override
    public int getItemCount() {
        return mOpinionItems.size() < mOpinionsTotal ? mItems.size() + 1 : mItems.size();
    }

    /**
     * Counts the full leaders list, whereas the strip's own adapter caps its count to what fits
     * the width.
     */
    public int getLeadersCount() {
        return mLeaders.items.size();
    }


    /**
     * These overrides report paging state to PaginationLoadingAdapter: the server total, the
     * loaded count, and whether a request is in flight.
     */
    @Override
    public int getTotalItemCount() {
        return mOpinionsTotal;
    }

    @Override
    public int getLoadedItemCount() {
        return mOpinionItems.size();
    }

    @Override
    public boolean isLoading() {
        return mOpinionsSubscription != null && !mOpinionsSubscription.isUnsubscribed();
    }

    @Override
    public void loadMore() {
        loadOpinions(false);
    }

    private void notifyChangedOpinions() {
        if (mOpinionListHeaderView != null) {
            updateOpinionListHeaderView(mOpinionListHeaderView);
        }
        notifyDataSetChanged();
    }

    /**
     * Starts a fresh load from offset 0 and refreshes at once so the headers show the progress
     * bar; the old rows stay listed until the response clears them.
     */
    public void loadOpinions() {
        loadOpinions(true);
        notifyChangedOpinions();
    }

    /**
     * Any in-flight request is cancelled first, so a fresh load supersedes a page load and the
     * other way round. Example: with 20 loaded and clear false the offset is 20, the response
     * items are appended and mOpinionsTotal takes the server's new total.
     */
    private void loadOpinions(final boolean clear) {
        if (mOpinionsSubscription != null) {
            mOpinionsSubscription.unsubscribe();
            mOpinionsSubscription = null;
        }
        mShowOpinionsProgress = clear;

        OpinionController.MapInfo mapInfo = mOpinionController.mapInfo;

        final int currentLength = clear ? 0 : mOpinionItems.size();

        mOpinionsSubscription = OpinionService
                .getTrendingOpinions((int) mapInfo.zoom, mapInfo.visibleRegion, mapInfo.lastMyLocation, mapInfo.searchFilter, mapInfo.trendFilter, currentLength)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<OpinionService.TrendingOpinions>() {
                    @Override
                    public void call(OpinionService.TrendingOpinions opinions) {
                        mLoadedOpinions = true;
                        mShowOpinionsProgress = false;
                        // Nulled before notifying so isLoading is false when the header's empty
                        // view and the load-more row rebind.
                        mOpinionsSubscription = null;
                        // Old items are dropped only once the fresh page arrives, so the list is
                        // never blank while waiting.
                        if (clear) {
                            mOpinionItems.clear();
                        }
                        mOpinionsTotal = opinions.total;
                        mOpinionItems.addAll(opinions.items);
                        // mItems must be rebuilt before notifying, since binding reads rows from
                        // mItems.
                        syncOpinions();
                        notifyChangedOpinions();
                        onOpinionsLoaded();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // On a failed page load the total is kept and nothing is notified, so the
                        // load-more row stays bound and only a later rebind (scrolling back to it)
                        // retries. A failed fresh load resets the list to empty.
                        mLoadedOpinions = true;
                        mShowOpinionsProgress = false;
                        if (clear) {
                            mOpinionsTotal = 0;
                            mOpinionItems.clear();
                        }
                        syncOpinions();
                        mOpinionsSubscription = null;
                        if (clear) {
                            notifyChangedOpinions();
                        }
                        // The hook runs after failures too, not only after successful loads.
                        onOpinionsLoaded();
                    }
                });
    }

    /**
     * Scans rows for the first opinion with the same id and replaces that row's object with the
     * given instance; null or no match yields -1.
     */
    private int getOpinionItemPositionAndUpdate(Opinion opinion) {
        if (opinion == null) {
            return -1;
        }
        for (int i = 0; i < mItems.size(); ++i) {
            if (mItems.get(i).type != TYPE_OPINIONS || opinion.id != ((Opinion) mItems.get(i).item).id) {
                continue;
            }

            mItems.get(i).item = opinion;
            return i;
        }
        return -1;
    }

    /**
     * Returns the first position holding that type, or -1 if absent.
     */
    public int getItemPositionByType(int type) {
        for (int i = 0; i < mItems.size(); ++i) {
            if (mItems.get(i).type == type) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The index advances only when nothing is removed, because a removal shifts the next row into
     * the current index.
     */
    private void removeItemsByType(int type) {
        for (int i = 0; i < mItems.size(); ) {
            if (mItems.get(i).type == type) {
                mItems.remove(i);
                continue;
            }
            ++i;
        }
    }

    /**
     * Appends to the end of mItems, so it relies on opinion rows and the footer being last; the
     * footer is removed and re-added so it stays below the last opinion.
     */
    private void syncOpinions() {
        removeItemsByType(TYPE_OPINIONS);
        removeItemsByType(TYPE_LIST_FOOTER);
        for (Opinion o : mOpinionItems) {
            mItems.add(new Item(TYPE_OPINIONS, o));
        }
        if (addTopMargin()) {
            mItems.add(new Item(TYPE_LIST_FOOTER, null));
        }
    }

    /**
     * Nothing happens when no web view was supplied.
     */
    private void openOpinion(Opinion o) {

        if (mArticleHtmlWebView != null) {
            mArticleHtmlWebView.showOpinion(o.webName);
        }

    }

    /**
     * Cancels the bus subscription and both requests; the loaded flags and already loaded data are
     * kept.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        mSubscriptions.unsubscribe();
        mSubscriptions = new CompositeSubscription();
        if (mLeadersSubscription != null && !mLeadersSubscription.isUnsubscribed()) {
            mLeadersSubscription.unsubscribe();
        }
        mLeadersSubscription = null;

        if (mOpinionsSubscription != null && !mOpinionsSubscription.isUnsubscribed()) {
            mOpinionsSubscription.unsubscribe();
        }
        mOpinionsSubscription = null;
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * A matching row gets a single change notification; a null opinion or an id not in the list
     * falls back to a full refresh.
     */
    public void updateOpinionItem(Opinion opinion) {
        int pos = getOpinionItemPositionAndUpdate(opinion);
        if (pos >= 0) {
            notifyItemChanged(pos);
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * Subclass hook called after every opinion response, whether it succeeded or failed.
     */
    protected void onOpinionsLoaded() {

    }

    private int getListBackgroundColor() {
        return Color.WHITE;
    }

    /**
     * Layout hooks: the base returns false or 0, so a plain instance has no fixed rows and its
     * parent-size math uses 0; subclasses override them to enable spacers, leaders and headers.
     */
    protected boolean addLeaders() {
        return false;
    }

    protected boolean addOpinionHeader() {
        return false;
    }

    protected boolean addTopMargin() {
        return false;
    }

    protected boolean isExpendedByDefault() {
        return false;
    }

    /**
     * Parent height feeds the removable spacer and the footer; parent width feeds the leader
     * strip's centring and its count cap.
     */
    protected int getParentRecyclerViewHeight() {
        return 0;
    }

    protected int getParentRecyclerViewWidth() {
        return 0;
    }

    /**
     * The leaders strip exposes its inner click view; every other row uses its whole item view.
     */
    protected View getClickableView(RecyclerView.ViewHolder vh) {
        if (vh instanceof LeadersViewHolder) {
            return ((LeadersViewHolder) vh).leaderListView.clickView;
        }
        return vh.itemView;
    }

    /**
     * Inner, not static, so it can call getListBackgroundColor on the adapter.
     */
    private class LeadersHeaderViewHolder extends RecyclerView.ViewHolder {

        public LeaderListHeaderView headerView;

        public LeadersHeaderViewHolder(LeaderListHeaderView leaderListHeaderView) {
            super(leaderListHeaderView);
            this.headerView = leaderListHeaderView;
            headerView.setBackgroundColor(getListBackgroundColor());
        }
    }

    /**
     * Hides the strip's own header and fixes the list height; the click area is that height plus
     * whatever height the hidden header has been measured at by this point.
     */
    private class LeadersViewHolder extends RecyclerView.ViewHolder {
        public LeaderListView leaderListView;

        public LeadersViewHolder(final LeaderListView leaderListView) {
            super(leaderListView);
            leaderListView.setBackgroundColor(getListBackgroundColor());
            this.leaderListView = leaderListView;
            this.leaderListView.headerView.setVisibility(View.GONE);

            this.leaderListView.listView.getLayoutParams().height = GlobalConfiguration.getDimensionSize(88);
            this.leaderListView.clickView.getLayoutParams().height = this.leaderListView.listView.getLayoutParams().height
                    + this.leaderListView.headerView.getMeasuredHeight();
            this.leaderListView.listView.getCurrentList().setLayoutManager(new LinearLayoutManager(leaderListView.getContext(),
                    LinearLayoutManager.HORIZONTAL, false));
            // Centers the leader avatars by offsetting the first one
            this.leaderListView.listView.getCurrentList().addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view,
                                           RecyclerView parent, RecyclerView.State state) {
                    // Only the first avatar gets a left inset of half the unused width. Example:
                    // width 1080, slot 150, 5 leaders gives (1080 - 750) / 2 = 165; since the
                    // inner count is capped to what fits inside the side margins, this inset is at
                    // least one margin.
                    int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
                    int total = parent.getAdapter().getItemCount();
                    final int extra = (int) ((getParentRecyclerViewWidth() - total * GlobalConfiguration.getDimensionSize(68)) / 2.0F);
                    outRect.set((position == 0 ? Math.max(0, extra) : 0), 0, 0, 0);
                }
            });

            ViewCompat.setElevation(leaderListView, GlobalConfiguration.getDimensionSize(2));
        }
    }

    /**
     * Keeps direct references to the header and empty view inside the container so binding needs
     * no view lookups.
     */
    private static class OpinionHeaderHolder extends RecyclerView.ViewHolder {

        public OpinionEmptyDataView emptyView;
        public OpinionListHeaderView opinionListHeaderView;

        public OpinionHeaderHolder(View itemView, OpinionListHeaderView opinionListHeaderView, OpinionEmptyDataView emptyOpinionView) {
            super(itemView);
            this.opinionListHeaderView = opinionListHeaderView;
            emptyView = emptyOpinionView;
        }
    }

    /**
     * Plain holder for the spacer and footer rows, whose only bound state is their height.
     */
    private static class DummyHolder extends RecyclerView.ViewHolder {
        public DummyHolder(View item) {
            super(item);
        }
    }

    /**
     * url remembers the last image requested for this holder, so rebinding the same leader skips a
     * new Glide request.
     */
    private class LeaderItemViewHolder extends RecyclerViewAdapter.ViewHolderEx {
        public String url;
        public ImageView avatar;
        public TextView avatar_placeholder;

        public LeaderItemViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.avatar);
            avatar_placeholder = itemView.findViewById(R.id.avatar_placeholder);
        }

        /**
         * Cancels any pending load, clears the image and forgets the url so the next bind with a
         * url loads again.
         */
        @Override
        public void clean() {
            url = null;
            Glide.clear(avatar);
            avatar.setImageResource(0);
        }
    }

    private class LeadersAdapterSimple extends RecyclerViewAdapter<LeaderItemViewHolder> {
        public LeadersAdapterSimple() {
            super();
            setHasStableIds(true);
        }

        @Override
        public long getItemId(int position) {
            return mLeaders.items.get(position).itemUniquId;
        }

        @Override
        public LeaderItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int pos) {
            return new LeaderItemViewHolder(LayoutInflater.from(mContext).inflate(R.layout.opinion_leader_simple_item, null));
        }

        /**
         * The placeholder text is always set; an empty photo url clears the avatar, and a new url
         * starts a Glide load into the avatar, cached on disk as source data.
         */
        @Override
        public void onBindViewHolder(LeaderItemViewHolder vh, int pos) {
            Leader leader = mLeaders.items.get(pos);
            vh.avatar_placeholder.setText(Leader.getNickNameAsAvatar(leader.nickname));

            String url = leader.getPhotoUrlBySize(GlobalConfiguration.getDimensionSize(48));
            if (TextUtils.isEmpty(url)) {
                vh.clean();
                return;
            }
            if (!url.equals(vh.url)) {
                vh.url = url;
                Glide
                        .with(mContext)
                        .load(url)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(vh.avatar);
            }
        }

        @Override
        public int getItemCount() {
            // Number of avatar slots that fit in the parent width minus two side margins, capped
            // by the leaders count. Example: width 1080, margin 30, slot 150 gives 1020 / 150 = 6,
            // so 9 leaders show 6 and 4 leaders show 4; with the base width of 0 the division
            // truncates to 0 and no avatars show.
            return Math.min((getParentRecyclerViewWidth() - 2 * GlobalConfiguration.getDimensionSize(10)) / GlobalConfiguration.getDimensionSize(68), mLeaders.items.size());
        }
    }

    /**
     * One row: its view type and its payload, which is the Opinion for TYPE_OPINIONS rows and null
     * otherwise; the payload is mutable so follow updates can replace it in place.
     */
    public static class Item {
        public int type;
        public Object item;

        public Item(int type, Object item) {
            this.type = type;
            this.item = item;
        }
    }

}
