/*
 * Shows a local-store catalog screen: a main list of newspapers built from the NewspaperFilter
 * held in the state object, plus a filter panel driven by mPanelController. Items are queried off
 * the main thread through loadItems. Three paths use it: reload, through the list layout's async
 * adapter loader, and refreshData and onCatalogLoaded, through an AsyncTask kept in
 * mReloadAsyncTask. Each path applies its result to a LocalStoreNewspapersListAdapter on the main
 * thread. Sort, search and service updates change mState.filter in place, and each load works on a
 * clone of it. Sort changes travel over the app bus, so every subscribed instance re-sorts.
 */
package com.evsanor.pressreader.android.localstore;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.LocalStore;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.catalog.Catalog;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.catalog.trx.NewspaperDbAdapter;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.search.SearchView;
import com.evsanor.pressreader.android.tooltips.ToolTipView;
import com.evsanor.pressreader.android.tooltips.ToolTipsDialog;
import com.evsanor.pressreader.android.view.CommonListItem;
import com.evsanor.pressreader.android.view.ListLayoutRecyclerView;
import com.evsanor.pressreader.android.view.ListPopupWindowEx;
import com.evsanor.pressreader.android.view.RecyclerViewEx;

import java.util.HashMap;
import java.util.List;

import rx.functions.Action1;

public class LocalStoreDetailedList extends LocalStoreDetailedListBase implements Catalog.CatalogListener, LocalStoreListBase {
    /**
     * Live state for this view; its filter is mutated in place by sort, search and service
     * updates, while getState hands out only clones.
     */
    private final LocalStoreDetailedListState mState;
    private final LocalStoreListener mListener;
    private ToolTipsDialog mToolTipsDialog;

    public LocalStoreDetailedList(Context context, LocalStoreController controller, LocalStoreDetailedListState state) {
        super(context, null);
        mController = controller;
        mState = state;
        // Grouping is forced on for every list this view builds, whatever the incoming filter had.
        mState.filter.groupData = true;
        // The hosting context must implement LocalStoreListener, otherwise this cast throws
        // ClassCastException during construction.
        mListener = (LocalStoreListener) context;

        mListLayout.setEmptyHint(getContext().getString(R.string.local_store_nothing_found));
        mListLayout.getCurrentList().setHasFixedSize(true);

        if (GlobalConfiguration.isTablet()) {
            if (mController.isShowSearch()) {
                mPanelController.addSearchStub();
            }

            // On tablets the panel's own list gets a layout manager that refuses vertical
            // scrolling.
            mPanelController.getList().getCurrentList().setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            });
        }

        initDone();

        // createTips must run first because it assigns mToolTipsDialog; the tips then appear after
        // a 2000 ms delay, subject to canShowTips.
        createTips();
        mToolTipsDialog.showDelayed(2000L);

        // Sort choices made in any instance arrive here through the bus, including this instance's
        // own clicks, since onSortChangeClick does not touch mState directly.
        subscriptions.add(GApp.sInstance.getBus().observerFor(ChangeSortTypeEvent.class).subscribe(new Action1<ChangeSortTypeEvent>() {
            @Override
            public void call(ChangeSortTypeEvent event) {
                setSortType(event.sortType);
            }
        }));
    }

    @Override
    protected ViewType getViewType() {
        return ViewType.LocalStore;
    }

    /**
     * Runs off the main thread and queries the newspaper provider with a clone of the given
     * filter. That clone asks for supplement counts and the local-store columns. A keyword search
     * turns off supplement counts and the supplements icon. The image cache is 20 on tablets and
     * 10 on phones. The given filter is also mutated: skipSupplements is set on it.
     */
    private static DetailedListItems loadItems(NewspaperFilter filter) {
        filter.skipSupplements = true;

        DetailedListItems result = new DetailedListItems();
        result.filter = (NewspaperFilter) filter.clone();
        result.filter.addSupplementCount = true;

        result.params = new LocalStoreNewspapersListAdapter.Params();
        result.params.imageCache = GlobalConfiguration.isTablet() ? 20 : 10;

        result.filter.skipSupplements = true;
        result.params.showSupplementsIcon = result.filter.supportsSupplements();
        if (!TextUtils.isEmpty(result.filter.filterKeyword)) {
            result.filter.addSupplementCount = false;
            result.params.showSupplementsIcon = false;
        }

        result.filter.columns = NewspaperDbAdapter.LOCALSTORE_COLUMNS;
        result.items = GApp.sInstance.getNewspaperProvider().filter(result.filter);

        // The query above still used the parent item; clearing it here only affects the filter
        // later handed to the adapter for keyword results.
        if (!TextUtils.isEmpty(result.filter.filterKeyword)) {
            result.filter.parentItem = null;
        }
        return result;
    }

    @Override
    protected int getPhoneTopMargin() {
        // The search stub's extra height counts only while the filter panel has items; with an
        // empty or absent panel adapter the margin is just the action bar height.
        RecyclerView.Adapter adapter = mPanelController.getList().getAdapter();
        int searchStubHeight = adapter != null && adapter.getItemCount() > 0 ? GlobalConfiguration.getDimensionSize(44) : 0;
        return GApp.sInstance.getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material) + searchStubHeight;
    }

    @Override
    protected SearchView getSearchView() {
        // Assumes the hosting activity is a LocalStore; any other activity makes this cast fail.
        return ((LocalStore) GApp.getActivity(getContext())).getSearchView();
    }

    private void createTips() {
        mToolTipsDialog = new ToolTipsDialog(GApp.getActivity(getContext()), LayoutInflater.from(getContext()).inflate(R.layout.tooltip_localstore_details, null)) {
            @Override
            protected void prepareTips(List<String> list) {
                // Tablets request only the breadcrumbs tip; phones pass an empty key array.
                GApp.sInstance.getUserSettings().loadTips(list, GlobalConfiguration.isTablet() ? new String[]{"localstore_breadcrumbs"} : new String[0]);
            }

            @Override
            protected void configureTips(View content, List<String> showTips) {
                ToolTipView tipBreadcrumbs = content.findViewById(R.id.tipsBreadcrumbs);
                tipBreadcrumbs.getTextView().setText(R.string.tips_breadcrumbs);
                ((RelativeLayout.LayoutParams)tipBreadcrumbs.getLayoutParams()).topMargin = GlobalConfiguration.getDimensionSize(20);
                ((RelativeLayout.LayoutParams)tipBreadcrumbs.getLayoutParams()).leftMargin = mPanelController.getList().getRight()
                        + ((RecyclerViewEx)(mListLayout.getCurrentList())).getItemHorizontalPadding()
                        + (int)LocalStoreDetailedList.this.getResources().getDimension(R.dimen.navigation_bar_width);
                tipBreadcrumbs.setVisibility(GlobalConfiguration.isTablet() ? VISIBLE : GONE);
                tipBreadcrumbs.setArrowVisibility(false, true, false, false);
            }

            @Override
            public boolean canShowTips() {
                SearchView searchView = LocalStoreDetailedList.this.getSearchView();
                // Tips stay hidden while the search field has focus or holds a non-blank query.
                if (searchView != null && (searchView.isEditFocused() || !TextUtils.isEmpty(searchView.getQuery().trim()))) {
                    return false;
                }

                return super.canShowTips() && LocalStoreDetailedList.this.getVisibility() == VISIBLE;
            }
        };
    }

    @Override
    protected void onDetachedFromWindow() {
        // The tips dialog and both lists are released before the base class detaches.
        mToolTipsDialog.clean();

        mListLayout.shutdown();
        mPanelController.getList().shutdown();
        super.onDetachedFromWindow();
    }

    @Override
    protected void showPrevious(int id) {
        if (mListener != null) {
            mListener.showPrevious(id);
        }
    }

    @Override
    protected NewspapersBaseAdapter.ViewMode loadCurrentViewMode() {
        // Tablets default to Grid and phones to GridHorizontal; the same settings key is used by
        // saveCurrentViewMode.
        NewspapersBaseAdapter.ViewMode defaultMode = GlobalConfiguration.isTablet() ? NewspapersBaseAdapter.ViewMode.Grid : NewspapersBaseAdapter.ViewMode.GridHorizontal;
        return GApp.sInstance.getUserSettings().getNewspapersViewMode("local_store_view_mode", defaultMode);
    }

    @Override
    protected void saveCurrentViewMode(NewspapersBaseAdapter.ViewMode mode) {
        GApp.sInstance.getUserSettings().setNewspapersViewMode(mode, "local_store_view_mode");
    }

    @Override
    protected void loadView() {
        LayoutInflater.from(getContext()).inflate(R.layout.local_store_detailed, this);

        FilterPanelView filterPanel = (FilterPanelView) findViewById(R.id.filterPanel);
        if (!GlobalConfiguration.isTablet()) {
            filterPanel.getListLayout().setBackgroundResource(R.color.toolbar_bg);
        }
    }

    /**
     * Appends a header row and three sort entries; the entry matching the current sort is marked,
     * and each click closes the popup before applying its sort.
     */
    protected void addSort(List<CommonListItem> items, final ListPopupWindowEx actionWindow) {
        items.add(new CommonListItem(1, 0, getContext().getString(R.string.sorting), null, null));
        items.add(new CommonListItem(0, R.drawable.am_sorting_alphabet, GApp.sInstance.getString(R.string.sort_alphabet), null, mState.filter.sort.equals(NewspaperFilter.SortType.Title), new CommonListItem.ItemOnClickListener() {
            @Override
            public void onClick(CommonListItem item, int position) {
                actionWindow.dismiss();
                onSortChangeClick(NewspaperFilter.SortType.Title);
            }
        }));
        items.add(new CommonListItem(0, R.drawable.am_sorting_popular, getContext().getString(R.string.most_popular), null, mState.filter.sort.equals(NewspaperFilter.SortType.Rate), new CommonListItem.ItemOnClickListener() {
            @Override
            public void onClick(CommonListItem item, int position) {
                actionWindow.dismiss();
                onSortChangeClick(NewspaperFilter.SortType.Rate);
            }
        }));
        items.add(new CommonListItem(0, R.drawable.am_sorting_recent, getContext().getString(R.string.most_current), null, mState.filter.sort.equals(NewspaperFilter.SortType.Date), new CommonListItem.ItemOnClickListener() {
            @Override
            public void onClick(CommonListItem item, int position) {
                actionWindow.dismiss();
                onSortChangeClick(NewspaperFilter.SortType.Date);
            }
        }));
    }

    /**
     * Persists the choice and broadcasts it; mState changes only when the event comes back through
     * the constructor's subscription into setSortType.
     */
    private void onSortChangeClick(NewspaperFilter.SortType sortType) {
        GApp.sInstance.getUserSettings().setNewspaperSortType(sortType);
        GApp.sInstance.getBus().postEvent(new ChangeSortTypeEvent(sortType));
    }

    /**
     * Does nothing for the current sort. With an adapter present, the already-loaded items are
     * re-sorted in memory without a new query; without one, a full reload runs.
     */
    private void setSortType(NewspaperFilter.SortType sortType) {
        if (mState.filter.sort.equals(sortType)) {
            return;
        }

        mState.filter.sort = sortType;
        LocalStoreNewspapersListAdapter adapter = ((LocalStoreNewspapersListAdapter) mListLayout.getAdapter());
        if (adapter != null) {
            adapter.setViewMode(mViewMode);
            adapter.build(adapter.getItems(), mState.filter.sort);
            mPanelController.updateMainListAttributes();
        } else {
            reload(true, false);
            fixPanelPosition();
        }
    }

    /**
     * The full reload discards the old adapter so results are rebuilt for the keyword, and the
     * panel reload passes the keyword to the existing filter adapter.
     */
    public void setSearchText(String text) {
        mState.filter.filterKeyword = text;
        reload(true, false);
        loadFilterPanel();
    }

    @Override
    public void refreshData() {
        // A non-full reload first redraws an existing non-empty adapter right away; the fresh
        // query below then replaces its contents.
        reload(false, true);

        final NewspaperFilter filter = (NewspaperFilter) mState.filter.clone();
        filter.skipSupplements = true;

        // Cancelling the pending task keeps an older, slower query from overwriting this one's
        // result.
        cancelReloadTask();

        mReloadAsyncTask = new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                return loadItems(filter);
            }

            @Override
            protected void onPostExecute(Object result) {
                // Results are dropped if the task was cancelled or the activity is finishing.
                if (!isCancelled() && !GApp.getActivity(getContext()).isFinishing()) {
                    DetailedListItems items = (DetailedListItems) result;

                    if ((LocalStoreNewspapersListAdapter) mListLayout.getAdapter() != null) {
                        updateAdapter(items.items, filter);
                    }

                    loadFilterPanel();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns a clone, so callers cannot alter the live state; firstVisibleCid is recomputed from
     * the layout. For example, with the first visible position 5 it holds the cid of item 5, and a
     * negative position leaves it null.
     */
    @Override
    public LocalStoreDetailedListState getState() {
        LocalStoreDetailedListState result = (LocalStoreDetailedListState) mState.clone();

        result.firstVisibleCid = null;
        LocalStoreNewspapersListAdapter adapter = ((LocalStoreNewspapersListAdapter) mListLayout.getAdapter());
        if (adapter != null && adapter.getItemCount() > 0) {
            int index = ((MyGridManager) mListLayout.getCurrentList().getLayoutManager()).findFirstVisibleItemPosition();
            if (index >= 0) {
                Newspaper item = adapter.getItemByPosition(index);
                if (item != null) {
                    result.firstVisibleCid = item.getCid();
                }
            }
        }
        return result;
    }

    /**
     * Updates the filter's services from the current service registry. Each service is looked up
     * by id, and if that lookup does not return the same instance it is looked up by name. An
     * unknown name returns false at once. A match replaces the entry at the same index in the list
     * from getServices, and the panel adapter is dropped so the panel is built again.
     */
    @Override
    public boolean isValidService() {
        updateFilter();

        final List<Service> services = mState.filter.getServices();
        for (int i = 0; i < services.size(); i++) {
            Service filterService = services.get(i);
            Service newService = ServiceManager.getById(filterService.getId());
            if (filterService != newService) {
                newService = ServiceManager.getByName(filterService.getName());
                if (newService == null) {
                    return false;
                }
                services.remove(i);
                services.add(i, newService);

                mPanelController.getList().setAdapter(null);
            }
        }
        return true;
    }

    @Override
    public String getTitle() {
        return mState.filter.title;
    }

    @Override
    public void onPause() {
        dismissActionWindow();
    }

    /**
     * Only the root list follows the controller's services; nested lists keep the services of the
     * filter they were opened with.
     */
    private void updateFilter() {
        if (mState.isRoot) {
            mState.filter.setServices(mController.getServices());
        }
    }

    /**
     * Rebuilds or redraws the main list, and does nothing once the view is destroyed or the
     * activity is gone. A non-full reload with a non-empty adapter only notifies it, after setting
     * the view mode. Any other call cancels the pending task and loads a new adapter
     * asynchronously.
     */
    @Override
    public void reload(boolean fullReload, boolean reloadItems) {
        final Activity activity = GApp.getActivity(getContext());
        if (mIsDestroyed || mListLayout == null || activity == null || activity.isFinishing()) {
            return;
        }

        updateFilter();
        updateViewMode();

        final String topCid = mState.firstVisibleCid;
        // The saved cid is used once; clearing it keeps later reloads from jumping back to it.
        mState.firstVisibleCid = null;
        boolean reuseAdapter = !fullReload && mListLayout.getAdapter() != null && mListLayout.getAdapter().getItemCount() != 0;

        final NewspaperFilter filter = (NewspaperFilter) mState.filter.clone();
        filter.skipSupplements = true;

        if (!reuseAdapter) {
            cancelReloadTask();

            mListLayout.loadAdapterAsync(new ListLayoutRecyclerView.ListAdapterLoaderListener() {
                private DetailedListItems listItems;
                // Posted to the panel list so it runs on the UI thread after listItems has been
                // assigned by loadAdapter.
                private Runnable mCheckVisibility = new Runnable() {
                    public void run() {
                        LocalStoreFilterAdapter filterAdapter = (LocalStoreFilterAdapter) mPanelController.getList().getAdapter();
                        if (filterAdapter != null) {
                            List<String> cids = filterAdapter.getDisabledCategories();
                            // The panel shows only when allowed and either the list has more than
                            // one item or some categories are disabled; a single item with no
                            // disabled categories hides it.
                            filterAdapter.setAllowDisplayFilterPanel(isFilterPanelAllowed() && (listItems.items.size() > 1 || (cids != null && !cids.isEmpty())));
                        }
                    }
                };

                @Override
                public void onSetAdapter(RecyclerView.Adapter adapter) {
                    if (!TextUtils.isEmpty(topCid) && adapter != null) {
                        int index = ((LocalStoreNewspapersListAdapter) adapter).getItemPosition(topCid);
                        // Position 0 is already the top, and a negative position means the cid is
                        // no longer in the list, so neither scrolls.
                        if (index > 0) {
                            mListLayout.getCurrentList().scrollToPosition(index);
                        }
                    }
                    mPanelController.updateMainListAttributes();
                }

                @Override
                public RecyclerView.Adapter loadAdapter() {

                    // listItems must be set before checkFilterVisibility posts the runnable that
                    // reads it.
                    listItems = loadItems(filter);
                    checkFilterVisibility();

                    LocalStoreNewspapersListAdapter adapter = new LocalStoreNewspapersListAdapter(getContext(), mListLayout.getCurrentList(),
                            mThumbnailSize, mImageLoaderManager,
                            listItems.filter, listItems.items, listItems.params, mViewMode, mController) {
                        @Override
                        public int getContentHeight() {
                            // Content height is the thumbnail height minus 22 density-scaled
                            // units.
                            return (int) (mThumbnailSize.getHeight() - 22 * GlobalConfiguration.DPI);
                        }
                    };
                    adapter.setViewMode(mViewMode);
                    return adapter;
                }

                private void checkFilterVisibility() {
                    mPanelController.getList().post(mCheckVisibility);
                }
            });
        } else {
            LocalStoreNewspapersListAdapter adapter = ((LocalStoreNewspapersListAdapter) mListLayout.getAdapter());
            adapter.setViewMode(mViewMode);
            adapter.notifyDataSetChanged();
            mPanelController.updateMainListAttributes();
        }
    }

    /**
     * Callers must ensure the main adapter exists; this re-sorts the given items into it using the
     * filter's sort.
     */
    private void updateAdapter(List<Newspaper> items, NewspaperFilter filter) {
        LocalStoreNewspapersListAdapter adapter = ((LocalStoreNewspapersListAdapter) mListLayout.getAdapter());
        adapter.setViewMode(mViewMode);
        adapter.build(items, filter.sort);
        mPanelController.updateMainListAttributes();
    }

    @Override
    protected void addSettingsPopup(List<CommonListItem> items, final ListPopupWindowEx actionWindow) {
        addSort(items, actionWindow);
        addViewMode(items, actionWindow);
    }

    @Override
    protected ViewFlipper getActivityViewFlipper() {
        return ((LocalStore) GApp.getActivity(getContext())).getViewFlipper();
    }

    /**
     * The panel is reloaded on every call, and a missing or empty main list triggers a full
     * reload. For an update, items are queried again in the background and rebuilt into the
     * existing adapter. Otherwise, outside Recently mode, only dates are refreshed from the loaded
     * items keyed by cid, and a later duplicate cid overrides an earlier one.
     */
    @Override
    public void onCatalogLoaded(Catalog catalog, boolean update, List<Newspaper> items) {
        loadFilterPanel();

        final LocalStoreNewspapersListAdapter adapter = (LocalStoreNewspapersListAdapter) mListLayout.getAdapter();
        if (adapter == null || adapter.getItemCount() == 0) {
            reload(true, false);
            return;
        }

        // Cloned now so state changes during the background query do not alter what it loads.
        final NewspaperFilter filter = (NewspaperFilter) mState.filter.clone();
        if (update) {
            cancelReloadTask();

            mReloadAsyncTask = new AsyncTask<Void, Void, Object>() {
                @Override
                protected Object doInBackground(Void... params) {
                    return loadItems(filter);
                }

                @Override
                protected void onPostExecute(Object result) {
                    Activity activity = GApp.getActivity(getContext());
                    if (!isCancelled() && !activity.isFinishing()) {
                        DetailedListItems items = (DetailedListItems) result;
                        if (items == null)
                            return;

                        LocalStoreNewspapersListAdapter adapter = (LocalStoreNewspapersListAdapter) mListLayout.getAdapter();
                        if (adapter != null) {

                            // The top item is captured before build, because rebuilding changes
                            // positions.
                            int topItemIndex = ((MyGridManager) mListLayout.getCurrentList().getLayoutManager()).findFirstVisibleItemPosition();

                            Newspaper topItem = null;
                            if (topItemIndex >= 0) {
                                topItem = adapter.getItemByPosition(topItemIndex);
                            }

                            // Uses the sort current at completion, so a sort change made during
                            // the query is honoured.
                            adapter.build(items.items, mState.filter.sort);

                            // The previously visible item is gone, so return to the top
                            if (topItem != null && adapter.getItemCount() > 0 && adapter.getItemPosition(topItem.getCid()) < 0) {
                                mListLayout.getCurrentList().getLayoutManager().scrollToPosition(0);
                            }
                        }
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (!NewspaperFilter.Mode.Recently.equals(filter.mode)) {
            HashMap<String, Newspaper> loadedItems = new HashMap<String, Newspaper>(items.size());
            for (Newspaper item : items) {
                loadedItems.put(item.getCid(), item);
            }

            adapter.updateDates(loadedItems);
        }
    }

    @Override
    public void onCatalogReady(Catalog catalog, List<Newspaper> items) {
    }

    /**
     * The first call creates the panel adapter asynchronously; later calls push the current
     * keyword into the existing adapter and reload its data.
     */
    @Override
    protected void loadFilterPanel() {
        updateFilter();
        final LocalStoreFilterAdapter adapter = ((LocalStoreFilterAdapter) mPanelController.getList().getAdapter());
        if (adapter == null) {
            mPanelController.getList().loadAdapterAsync(new ListLayoutRecyclerView.ListAdapterLoaderListener() {
                @Override
                public RecyclerView.Adapter loadAdapter() {
                    LocalStoreFilterAdapter adapter = new LocalStoreFilterAdapter(getContext(), mImageLoaderManager, mState.filter, mThumbnailSize, mController) {
                        @Override
                        protected List<Service> getServices() {
                            return mFilter.getServices();
                        }
                    };
                    adapter.setListener(new LocalStoreFilterAdapter.Listener() {
                        @Override
                        public void onItemClick(LocalStoreFilterAdapter.Item item) {
                            if (mListener != null) {
                                // A clone carries the tapped item's count as expectedCount, so the
                                // listener gets a filter independent of the panel's.
                                NewspaperFilter filter = (NewspaperFilter) item.filter.clone();
                                filter.expectedCount = item.count;
                                mListener.onFilterChanged(filter);
                            }
                        }
                    });
                    return adapter;
                }

                @Override
                public void onSetAdapter(RecyclerView.Adapter adapter) {
                    super.onSetAdapter(adapter);
                    mPanelController.updateMainListAttributes();

                    LocalStoreNewspapersListAdapter mainAdapter = (LocalStoreNewspapersListAdapter) mListLayout.getAdapter();
                    if (mainAdapter != null && mainAdapter.getItemCount() > 0) {
                        // Rebinds the first group of the main list so it reflects the new panel:
                        // with a group size of 8 and 5 items, positions 0 to 4 are redrawn.
                        mainAdapter.notifyItemRangeChanged(0, Math.min(mainAdapter.getMaxItemsInGroup(), mainAdapter.getItemCount()));
                    }
                }
            });
        } else {
            adapter.setFilterKeyword(mState.filter.filterKeyword);
            adapter.reloadData();
        }
    }

    public RecyclerView.Adapter getAdapter() {
        return mListLayout.getAdapter();
    }

    /**
     * Hook for subclasses; returning false keeps the filter panel hidden after every reload.
     */
    protected boolean isFilterPanelAllowed() {
        return true;
    }

    /**
     * Carries one background query result: the adjusted filter, the items and the adapter
     * parameters.
     */
    private static class DetailedListItems {
        private NewspaperFilter filter;
        private List<Newspaper> items;
        private LocalStoreNewspapersListAdapter.Params params;
    }

    /**
     * Bus event carrying a chosen sort type to every subscribed list.
     */
    private static class ChangeSortTypeEvent {
        public final NewspaperFilter.SortType sortType;

        public ChangeSortTypeEvent(NewspaperFilter.SortType sortType) {
            this.sortType = sortType;
        }
    }
}
