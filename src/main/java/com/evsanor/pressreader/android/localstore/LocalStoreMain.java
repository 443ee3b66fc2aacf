/*
 * Builds and runs the main catalog hub screen: a scrolling stack of newspaper rows, a filter
 * panel, a featured block, filter buttons and an optional hotspot banner. The rows and their order
 * come from the configured section list. Nothing is built until the first size change, which
 * computes thumbnail sizes and then calls onLayoutChanged, which calls loadMain. Each row is a
 * ListLayoutRecyclerView whose adapter loads asynchronously. Its NewspaperFilter is kept in the
 * view tag so that later catalog or library events can re-query it. Scroll events move the side
 * panel on tablets, and on phones they drive the featured parallax and the navigation bar.
 */
package com.evsanor.pressreader.android.localstore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evsanor.pressreader.android.BaseActivity;
import com.evsanor.pressreader.android.BaseNavigationBarActivity;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.LocalStore;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.catalog.Catalog;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.catalog.trx.NewspaperDbAdapter;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager.NewspapersThumbnailParams;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryCatalog;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.utils.CustomLinkMovementMethod;
import com.evsanor.pressreader.android.localstore.LocalStoreBannerAdapter.LocalStoreBannerViewHolder;
import com.evsanor.pressreader.android.localstore.LocalStoreNewspapersListAdapter.LocalStoreGridLayoutManager;
import com.evsanor.pressreader.android.localstore.NewspapersBaseAdapter.ViewMode;
import com.evsanor.pressreader.android.mylibrary.MyLibraryController;
import com.evsanor.pressreader.android.mylibrary.MyLibraryFilter;
import com.evsanor.pressreader.android.mylibrary.MyLibraryListAdapter;
import com.evsanor.pressreader.android.tooltips.ToolTipView;
import com.evsanor.pressreader.android.tooltips.ToolTipsDialog;
import com.evsanor.pressreader.android.view.ListLayoutRecyclerView;
import com.evsanor.pressreader.android.view.ListLayoutRecyclerView.ListAdapterLoaderListener;
import com.evsanor.pressreader.android.view.NavigationBarLayout;
import com.evsanor.pressreader.android.view.ViewUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class LocalStoreMain extends LinearLayout implements Catalog.CatalogListener, LocalStoreListBase {
    /**
     * Delay passed to every showDelayed call that re-arms the tooltips after construction, a
     * layout change or a data refresh.
     */
    private static final int TOOLTIP_TIME = 7000;
    /**
     * Padding of the issue shadow drawable around a thumbnail. It is added to the thumbnail width
     * to get one column width, and it offsets titles and margins so they line up with the image
     * rather than with its shadow.
     */
    private final Rect mViewContentPadding;
    private FilterPanelController mPanelController;
    protected final ImageLoaderManager mImageLoaderManager = new ImageLoaderManager("LocalStoreMain");

    /**
     * Reload tasks started by reloadNewspaperList. They are only cleared by
     * cancelReloadNewspapersTask, which cancels them all before a new full reload and on detach.
     */
    private final List<AsyncTask<Void, Void, List<Newspaper>>> mReloadNewspapersAsyncTask = new ArrayList<>();

    protected View mRootView;
    protected ListLayoutRecyclerView mFilterPanelList;

    /**
     * Thumbnail metrics shared with every adapter created here. They are recalculated on each size
     * change before any row is rebuilt.
     */
    protected LocalStoreThumbnailSize mThumbnailSize = new LocalStoreThumbnailSize() {
        @Override
        public void calculateThumbnailSize(int screenW, int screenH) {
            super.calculateThumbnailSize(screenW, screenH);
            // On phones the computed width is cut to 90% and truncated to an int, for example 205
            // becomes 184.
            if (!GlobalConfiguration.isTablet()) {
                mThumbnailWidth *= .9f;
            }
        }
    };
    private final MyOnScrollListener mOnScrollListener = new MyOnScrollListener();

    /**
     * Keeps the phone hotspot view moving with the navigation bar container. It is registered on
     * attach and removed on detach.
     */
    private final NavigationBarLayout.Listener mNavigationListener = new NavigationBarLayout.Listener() {
        @Override
        public void onScroll(NavigationBarLayout view) {
            super.onScroll(view);
            if (!GlobalConfiguration.isTablet() && mHotSpot != null) {
                // The hotspot is shifted by the bar container's current y, so it stays a fixed
                // distance from the bar as the bar slides.
                mHotSpot.setTranslationY(view.getContainerY());
            }
        }
    };

    private ListLayoutRecyclerView lsFilterButtons;
    private ListLayoutRecyclerView lsDownloaded;
    private ListLayoutRecyclerView mLsFavorites;
    private ListLayoutRecyclerView mLsPurchaseAdvices;
    private LocalStoreFeatured lsFeatured;

    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Guards against overlapping manual refreshes. It is set when doPullRefresh starts and cleared
     * only by its completion runnable on the UI thread.
     */
    private boolean mSwipeRefreshLayoutRefreshing;

    /**
     * Library controller for the Downloaded and Purchase Advice rows. Its callbacks find those
     * rows through the current field values, so after loadMain clears and rebuilds them, they act
     * on the new rows or do nothing while the fields are null.
     */
    private MyLibraryController myLibraryController = new MyLibraryController((BaseActivity) GApp.getActivity(getContext())) {
        @Override
        protected void handleChange(boolean hasDateChanges) {
            // A full rebuild is needed only when a library row would appear or disappear. Content
            // changes alone are handled in place by reloading the adapter.
            boolean reloadMainPage = false;

            if (lsDownloaded != null) {
                MyLibraryListAdapter adapter = (MyLibraryListAdapter) lsDownloaded.getAdapter();
                if (adapter != null) {
                    // Date-only changes keep the items and just drop the cached images.
                    if (hasDateChanges) {
                        adapter.clearImagesInMemory();
                    } else {
                        adapter.reload();
                        // if MyLibrary visibility changed, reload all
                        int newVisibility = adapter.hasRealItems() ? View.VISIBLE : View.GONE;
                        if (newVisibility != lsDownloaded.getVisibility()) {
                            reloadMainPage = true;
                        }
                    }
                }
            }

            // Purchase advices are not touched on date-only changes.
            if (mLsPurchaseAdvices != null && !hasDateChanges) {
                MyLibraryListAdapter adapter = (MyLibraryListAdapter) mLsPurchaseAdvices.getAdapter();
                if (adapter != null) {
                    adapter.reload();

                    // if MyLibrary visibility changed, reload all
                    int newVisibility = adapter.hasPurchaseAdvices() ? View.VISIBLE : View.GONE;
                    if (newVisibility != mLsPurchaseAdvices.getVisibility()) {
                        reloadMainPage = true;
                    }
                }
            }

            // loadMain discards and recreates every row, so list heights must be applied again
            // afterwards.
            if (reloadMainPage) {
                loadMain();
                prepareListHeight();
            }
        }

        @Override
        protected void reload(boolean showDownloaded, boolean animate) {
            if (lsDownloaded != null) {
                MyLibraryListAdapter adapter = (MyLibraryListAdapter) lsDownloaded.getAdapter();
                if (adapter != null) {
                    adapter.reload();
                }
            }
        }

        @Override
        protected void notifyDataSetChanged() {
            if (lsDownloaded != null) {
                MyLibraryListAdapter adapter = (MyLibraryListAdapter) lsDownloaded.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };
    private final View mScrollView;
    private LinearLayout mLinkedServiceContainer;
    /**
     * Inflated banner for hotspot geo-fencing, or null when it is not shown. loadMain clears it so
     * that updateCheckBox recreates it in the new container.
     */
    private View mHotspotSwitchContainer;
    private View mFilterPanelDummy;
    protected final LocalStoreController mController;
    protected final LocalStoreListener mListener;
    private View mHotSpot;
    /**
     * On phones the featured block is placed here instead of in the row container, so it scrolls
     * with its own parallax offset.
     */
    private final ViewGroup mParallaxContainer;
    private ToolTipsDialog mToolTipsDialog;
    /**
     * True while a finger is on the scroll view. It is read by the scroll listener to decide
     * whether the panel or the navigation bar may reappear.
     */
    private boolean mIsTouching;


    public LocalStoreMain(Context context, LocalStoreController controller) {
        super(context);

        // The tooltip dialog must exist before the showDelayed call near the end of the
        // constructor. Its callbacks only read other fields later, when they run.
        createTips();

        mController = controller;
        final Drawable drawable = getResources().getDrawable(R.drawable.issue_shadow);
        mViewContentPadding = LocalStoreNewspaperView.getContentPadding(drawable);

        // The context must implement LocalStoreListener, or this cast throws. Filter and refresh
        // events are reported through it.
        mListener = (LocalStoreListener) context;

        final boolean isTablet = GlobalConfiguration.isTablet();
        mRootView = LayoutInflater.from(context).inflate(R.layout.local_store_main, this);
        mHotSpot = findViewById(R.id.hotSpot);
        // On phones the hotspot sits above the navigation bar plus a 20-unit gap, measured from
        // the bottom.
        if (!GlobalConfiguration.isTablet()) {
            ((MarginLayoutParams) mHotSpot.getLayoutParams()).bottomMargin = LocalStoreThumbnailSize.getNavigationBarHeight() + GlobalConfiguration.getDimensionSize(20);
        }

        mParallaxContainer = (ViewGroup) findViewById(R.id.parallaxContainer);
        mFilterPanelDummy = findViewById(R.id.filterPanelDummy);

        swipeRefreshLayout = findViewById(R.id.swipe_container);
        // Without a swipe container in the layout, a detached SwipeRefreshLayout still gives
        // pushRefresh and doPullRefresh a spinner object to set.
        if (swipeRefreshLayout == null) {
            // fallback when the layout has no swipe container
            swipeRefreshLayout = new SwipeRefreshLayout(getContext());
        }
        swipeRefreshLayout.setColorSchemeResources(R.color.pressreader_main_green, R.color.blue, R.color.pressreader_main_green, R.color.blue);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                doPullRefresh();
            }
        });

        mScrollView = mRootView.findViewById(R.id.scrollView);

        final FilterPanelView root = mRootView.findViewById(R.id.filterPanel);
        mFilterPanelList = root.getListLayout();
        // Tablets use a fixed-width vertical side panel that does not scroll itself. Phones get a
        // horizontal strip under the toolbar instead.
        if (isTablet) {
            mFilterPanelList.getLayoutParams().width = mThumbnailSize.getMenuWidth();
            // we need set NoScroll layout manager
            mFilterPanelList.getCurrentList().setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            });
        } else {
            mFilterPanelList.getCurrentList().setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));

            mFilterPanelList.setBackgroundResource(R.color.toolbar_bg);
            // Moves the phone refresh spinner below the filter strip, so it starts at
            // getDimensionSize(44) and ends at getDimensionSize(100).
            swipeRefreshLayout.setProgressViewOffset(false, GlobalConfiguration.getDimensionSize(44), GlobalConfiguration.getDimensionSize(100));
        }
        mPanelController = new FilterPanelController(root, mThumbnailSize, null);
        // The search stub is added only on tablets, and only when the controller enables search.
        if (isTablet && mController.isShowSearch()) {
            mPanelController.addSearchStub();
        }
        mLinkedServiceContainer = mRootView.findViewById(R.id.linked_service_container);
        // Tablets pad the row container with getDimensionSize(8) on top and getDimensionSize(44)
        // at the bottom. Phones keep the layout's padding.
        if (isTablet) {
            final int top = GlobalConfiguration.getDimensionSize(8);
            final int bottom = GlobalConfiguration.getDimensionSize(44);
            mLinkedServiceContainer.setPadding(0, top, 0, bottom);
        }

        mToolTipsDialog.showDelayed(TOOLTIP_TIME);

        mScrollView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch event marks the gesture as active. Only UP and CANCEL clear it.
                mIsTouching = true;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mIsTouching = false;
                        // for hide panel automatically
                        mOnScrollListener.autoScroll(100, false, true);
                        break;
                }
                // Returning false lets the scroll view still handle the touch itself.
                return false;
            }
        });

        // All row building is driven from here, because thumbnail sizes depend on the final view
        // size.
        addOnLayoutChangeListener(new OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                       int oldRight, int oldBottom) {
                // top - bottom is the negative height and left - right the negative width, so only
                // a real size change passes. A pure move of the view is ignored.
                if (!(top - bottom == oldTop - oldBottom && left - right == oldLeft - oldRight)) {
                    int wasteHeight = 0;
                    // On tablets, twice getDimensionSize(44) plus getDimensionSize(22) is taken
                    // off the height before the thumbnail sizes are computed.
                    if (GlobalConfiguration.isTablet()) {
                        wasteHeight += GlobalConfiguration.getDimensionSize(44) * 2;
                        wasteHeight += GlobalConfiguration.getDimensionSize(22);
                    }

                    final int newWidth = right - left;
                    final int newHeight = bottom - top - wasteHeight;
                    // A zero or negative size, for example before the first real layout, leaves
                    // everything unbuilt.
                    if (newWidth <= 0 || newHeight <= 0) {
                        return;
                    }

                    // The scroll listener is detached during the rebuild, so the forced panel
                    // scroll and the scroll reset do not feed back into panel hiding or navigation
                    // bar moves. It is re-attached 200 ms later.
                    setScrollListener(null);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (mPanelController != null) {
                                mPanelController.cancelAnimation();
                            }

                            // Must run before onLayoutChanged, because loadNewspapers returns
                            // early while the thumbnail width is not positive.
                            mThumbnailSize.calculateThumbnailSize(newWidth, newHeight);

                            if (isTablet) {
                                if (mFilterPanelList != null) {
                                    mPanelController.onLayoutChanged();
                                    // The dummy view takes the panel's width, so content beside it
                                    // starts after the panel.
                                    mFilterPanelDummy.getLayoutParams().width = mThumbnailSize.getMenuWidth();
                                }
                            }

                            onLayoutChanged();
                            // Forces the tablet side panel fully open without animation after a
                            // rebuild.
                            mOnScrollListener.autoScroll(0, true, false);
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mScrollView.scrollTo(0, 0);
                                    setScrollListener(mOnScrollListener);
                                }
                            }, 200);
                        }
                    });
                }
            }
        });

    }

    /**
     * Forwards the listener to whichever of the two custom scroll views the layout inflated. Any
     * other view type gets no listener.
     */
    private void setScrollListener(final MyOnScrollListener onScrollListener) {
        if (mScrollView instanceof LocalStoreHorizontalScrollView) {
            ((LocalStoreHorizontalScrollView) mScrollView).setScrollListener(onScrollListener);
        } else if (mScrollView instanceof LocalStoreScrollView) {
            ((LocalStoreScrollView) mScrollView).setScrollListener(onScrollListener);
        }
    }

    /**
     * Opens the tablet side panel with animation, whatever the scroll position. On phones
     * autoScroll does nothing.
     */
    public void showPanel() {
        mOnScrollListener.autoScroll(0, true, true);
    }

    /**
     * Re-sends the current scroll offset to the listener, so panel and parallax positions match a
     * rebuilt layout.
     */
    public void invokeOnScrollChanged() {
        if (mScrollView instanceof LocalStoreHorizontalScrollView) {
            ((LocalStoreHorizontalScrollView) mScrollView).invokeOnScrollChanged();
        } else if (mScrollView instanceof LocalStoreScrollView) {
            ((LocalStoreScrollView) mScrollView).invokeOnScrollChanged();
        }
    }

    public FilterPanelController getFilterPanelController() {
        return mPanelController;
    }

    /**
     * Only rows directly inside the row container are refreshed. The phone featured block in the
     * parallax container is not among them.
     */
    public void notifyDataSetChanged() {
        for (int i = 0; i < mLinkedServiceContainer.getChildCount(); i++) {
            if (mLinkedServiceContainer.getChildAt(i) instanceof ListLayoutRecyclerView) {
                ListLayoutRecyclerView view = (ListLayoutRecyclerView) mLinkedServiceContainer.getChildAt(i);
                RecyclerView.Adapter adapter = view.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Starts a manual refresh as if the user had pulled. The 200 ms delay is followed by a second
     * flag check inside doPullRefresh, so a refresh that began during the delay is not doubled.
     */
    public void pushRefresh() {
        if (mSwipeRefreshLayoutRefreshing) {
            return;
        }
        HandlerHolder.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                doPullRefresh();
            }
        }, 200);
    }

    /**
     * Waits on a worker thread for every online catalog that is still updating. The refresh state
     * is cleared on the UI thread once the last one reports ready.
     */
    private void doPullRefresh() {
        if (mSwipeRefreshLayoutRefreshing) {
            return;
        }
        mSwipeRefreshLayoutRefreshing = true;

        GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("Localstore manual refresh") {
            @Override
            public void run() {
                // Counts the catalogs still updating, plus one held until all listeners are
                // registered. The refresh completes when this comes back to 0.
                final AtomicInteger listenersCount = new AtomicInteger(1);
                final Runnable refreshDone = new Runnable() {
                    @Override
                    public void run() {
                        // The refreshing flag and the spinner are cleared here once the last
                        // catalog is ready.
                        mSwipeRefreshLayoutRefreshing = false;
                        swipeRefreshLayout.setRefreshing(false);
                        if (mListener != null) {
                            mListener.onPushRefreshDone();
                        }
                    }
                };

                // The returned state is not used here. The call is kept before the catalog scan.
                GApp.sInstance.getHotzoneController().getState();

                for (Service s : GApp.sInstance.getServiceReachability().getOnlineServices()) {
                    // The second argument to Catalog.getCatalog is true for every online service
                    // here.
                    Catalog cat = Catalog.getCatalog(s, true);

                    @SuppressWarnings("unused")
                    long timeToWait = System.currentTimeMillis();
                    // Only catalogs already updating are waited for. Example with two updating
                    // catalogs: the count goes 1, 2, 3, then back to 2 after the loop, and the
                    // second onCatalogReady brings it to 0 and posts refreshDone.
                    if (cat.isUpdating()) {
                        listenersCount.incrementAndGet();

                        cat.addListener(new Catalog.CatalogListener() {
                            @Override
                            public void onCatalogReady(Catalog catalog, List<Newspaper> newspapers) {
                                // unregister listener
                                catalog.removeListener(this);
                                // When the activity is finishing, the listener returns before
                                // decrementing, so refreshDone is not posted for this refresh.
                                if (GApp.getActivity(getContext()).isFinishing()) {
                                    return;
                                }
                                if (listenersCount.decrementAndGet() == 0) {
                                    post(refreshDone);
                                }
                            }

                            @Override
                            public void onCatalogLoaded(Catalog catalog, boolean fullReload, List<Newspaper> catalogPapers) {
                            }
                        });
                    }
                }

                // Releases the count held during registration. With no updating catalogs it drops
                // from 1 to 0 here and completes the refresh at once.
                if (listenersCount.decrementAndGet() == 0) {
                    post(refreshDone);
                }
            }
        });
    }

    /**
     * Builds the hub tooltip dialog. Its hooks drop tips whose target row is missing, place the
     * free-titles tip under its banner item, and allow showing only while this view is visible.
     */
    protected void createTips() {
        mToolTipsDialog = new ToolTipsDialog(GApp.getActivity(getContext()), LayoutInflater.from(getContext()).inflate(
                R.layout.tooltip_localstore, null)) {
            @Override
            protected void onClickView() {
                super.onClickView();
                // After a tap, the next tip is shown again 2 seconds later.
                showDelayed(2000);
            }

            @Override
            protected void prepareTips(List<String> keysToShow) {
                int thirdTipType = -1;
                String[] tabletTips = null;
                // Tablets pass an empty extra key list. Phones pass the free-tools key, which is
                // then kept only if a free banner item exists.
                if (GlobalConfiguration.isTablet()) {
                    tabletTips = new String[0];
                } else {
                    tabletTips = new String[]{"localstore_free_tools_invisibility"};
                }

                GApp.sInstance.getUserSettings().loadTips(keysToShow, tabletTips);

                // The free tip needs the filter-button row to still be in the current container
                // and its adapter to report a free item position. Otherwise thirdTipType stays -1
                // and the tip is removed.
                if (lsFilterButtons != null && mLinkedServiceContainer.indexOfChild(lsFilterButtons) != -1) {
                    LocalStoreBannerAdapter adapter = (LocalStoreBannerAdapter) lsFilterButtons.getAdapter();
                    if (adapter != null) {
                        thirdTipType = adapter.getFreeIndexPosition();
                    }
                }

                if (thirdTipType == -1) {
                    keysToShow.remove("localstore_free_tools_invisibility");
                }

                // The featured tip is removed when there is no featured block, no adapter yet, or
                // no items.
                if (lsFeatured == null || lsFeatured.getTopView().getAdapter() == null
                        || lsFeatured.getTopView().getAdapter().getItemCount() == 0) {
                    keysToShow.remove("localstore_featured_date_tools_invisibility");
                }

                // The accordion tip is removed only when the panel exists but has no adapter or no
                // items.
                if (mFilterPanelList != null && (mFilterPanelList.getAdapter() == null
                        || mFilterPanelList.getAdapter().getItemCount() == 0)) {
                    keysToShow.remove("localstore_accordion_tools_invisibility");
                }

                if (!keysToShow.isEmpty()) {
                    // scroll to the top so the tips are placed on the first row
                    mScrollView.scrollTo(0, 0);
                }
            }


            @Override
            public boolean canShowTips() {
                // Tips never show while the hub itself is hidden, for example when a detail list
                // covers it.
                return super.canShowTips() && LocalStoreMain.this.getVisibility() == View.VISIBLE;
            }

            @Override
            protected void configureTips(View buildTips, List<String> keysToShow) {
                ToolTipView tipView = buildTips.findViewById(R.id.tipsFree);
                tipView.getTextView().setText(R.string.tips_experiance_page_view_with_free_titles);
                // Only the upward arrow is shown, and it is pushed to the right edge of the tip.
                tipView.setArrowVisibility(false, true, false, false);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tipView.toolTipArrowUp.getLayoutParams();
                lp.gravity = Gravity.RIGHT;

                int freeIndex = -1;

                // Positioning needs the tip to be visible, the filter-button row to exist, and a
                // free item whose view holder is currently laid out. Otherwise the tip keeps its
                // layout position.
                if (tipView.getVisibility() == View.VISIBLE //
                        && lsFilterButtons != null) {
                    final Rect list = new Rect();
                    final Rect parent = new Rect();
                    ViewUtils.getViewAbsLocation(lsFilterButtons, list, parent);

                    LocalStoreBannerAdapter adapter = (LocalStoreBannerAdapter) lsFilterButtons.getAdapter();
                    if (adapter != null) {
                        freeIndex = adapter.getFreeIndexPosition();
                    }

                    if (freeIndex >= 0) {
                        RecyclerView.ViewHolder holder = lsFilterButtons.getCurrentList().findViewHolderForAdapterPosition(freeIndex);
                        if (holder != null) {
                            View itemView = holder.itemView;
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tipView
                                    .getLayoutParams();
                            // Right-aligns the tip's arrow over the middle of the free item.
                            // Example: hub width 1080, item left 600 and width 200 gives a right
                            // margin of 380.
                            layoutParams.rightMargin = getWidth() - itemView.getLeft() - itemView.getWidth() / 2;
                            // The tip's top margin is the distance from the row's top to the
                            // bottom of its absolute bounds.
                            layoutParams.topMargin = list.bottom - lsFilterButtons.getTop();
                        }
                    }
                }
            }
        };
    }

    protected int getLeftPanelWidth() {
        return mFilterPanelList.getWidth();
    }

    /**
     * The tablet filter panel sits outside this view, so it is shown and hidden together with the
     * hub here.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        if (mFilterPanelList != null) {
            mFilterPanelList.setVisibility(visibility);
        }

        featuredStartAutoScroll(visibility == View.VISIBLE);
    }

    /**
     * Collects every row that reload, height and detach logic walks. On tablets that includes all
     * four featured sub-lists, and on phones only the featured top list. The featured block is
     * skipped as a container child, so its lists are not added twice.
     */
    private List<ListLayoutRecyclerView> getAllList() {
        final List<ListLayoutRecyclerView> result = new ArrayList<>();

        if (lsFeatured != null) {
            result.add(lsFeatured.getTopView());
            if (GlobalConfiguration.isTablet()) {
                result.add(lsFeatured.getFilterView());
                result.add(lsFeatured.getGridView());
                result.add(lsFeatured.getGridBottomView());
            }
        }

        for (int i = 0; i < mLinkedServiceContainer.getChildCount(); i++) {
            View view = mLinkedServiceContainer.getChildAt(i);
            if (view == lsFeatured) {
                continue;
            }
            if (view instanceof ListLayoutRecyclerView) {
                result.add((ListLayoutRecyclerView) view);
            }
        }

        return result;
    }

    /**
     * Applies heights and title margins to the rows. The filter-button row and three of the
     * featured lists (top, grid and filter) are left alone, because their sizes are set in
     * loadMain and addFeatured.
     */
    private void prepareListHeight() {
        for (ListLayoutRecyclerView view : getAllList()) {
            if (view == null //
                    || view == lsFilterButtons) {
                continue;
            }

            if (lsFeatured != null //
                    && (lsFeatured.getTopView() == view //
                    || lsFeatured.getGridView() == view //
                    || lsFeatured.getFilterView() == view)) {
                continue;
            }

            if (!GlobalConfiguration.isTablet()) {
                Rect rPrim = LocalStoreNewspaperView.getContentPadding(getContext().getResources().getDrawable(
                        R.drawable.issue_shadow));

                // Phone row height is the toolbar height plus the thumbnail width plus the
                // shadow's top and bottom padding. Example: 48 + 184 + 6 + 10 = 248.
                view.setHeight(view.getToolbarHeight() + mThumbnailSize.getThumbnailWidth()
                        + rPrim.top + rPrim.bottom);

            }
            if (GlobalConfiguration.isTablet()) {
                view.setToolbarTitleMarginLeft(mViewContentPadding.left);
            } else {
                view.setToolbarTitleMarginLeft(mThumbnailSize.getDetailsPaddingHorizontal());
            }
        }
    }

    /**
     * Rebuilds for a new size in order: rows, filter panel, row heights, then the tooltips
     * (dismissed and re-armed) and a scroll-position replay.
     */
    protected void onLayoutChanged() {
        loadMain();

        loadFilterPanel(false);

        prepareListHeight();

        mToolTipsDialog.dismiss(false);
        mToolTipsDialog.showDelayed(TOOLTIP_TIME);

        invokeOnScrollChanged();
    }

    /**
     * Discards every row and rebuilds them in the order given by the configured sections. Each row
     * gets an async adapter through loadNewspapers or addFilterButtons. All row fields are reset
     * first, so callbacks never reach views from the previous build.
     */
    protected void loadMain() {
        lsDownloaded = null;
        if (mParallaxContainer != null) {
            mParallaxContainer.removeAllViews();
        }
        mLinkedServiceContainer.removeAllViews();
        // The banner was removed with the container's children. Clearing the field makes
        // updateCheckBox inflate a new one at the end.
        mHotspotSwitchContainer = null;

        mLsPurchaseAdvices = null;
        lsDownloaded = null;
        mLsFavorites = null;
        lsFilterButtons = null;
        lsFeatured = null;

        for (LocalStoreMainSectionsEnum s : LocalStoreMainSectionsEnum.parseSections(getMainSections())) {
            switch (s) {
                case FREE_TOP:
                    // In unlimited mode the top-free row is left out.
                    if (!mController.isUnlimitedMode()) {
                        addTopFree();
                    }
                    break;
                case FREE_NEWSPAPERS:
                    addFree(Newspaper.NewspaperType.Newspaper, true);
                    break;
                case FREE_MAGAZINES:
                    addFree(Newspaper.NewspaperType.Magazine, true);
                    break;
                case LINKED_SERVICE:
                    Collection<Service> services = new ArrayList<>(mController.getServices());
                    // Linked-service rows appear only when there is more than one service. The
                    // primary service is removed from a copy, and each remaining service gets its
                    // own date-sorted row.
                    if (services.size() > 1) {
                        services.remove(ServiceManager.getPrimaryService());
                        for (Service service : services) {
                            ListLayoutRecyclerView view = addRecycleView(service.getDisplayName());

                            NewspaperFilter filter = new NewspaperFilter(NewspaperFilter.Mode.LinkedServiceWithDates);
                            filter.sort = NewspaperFilter.SortType.Date;
                            filter.setService(service);
                            filter.title = service.getDisplayName();
                            loadNewspapers(view, filter, new LocalStoreNewspapersListAdapter.Params(), new LoadNewspapersCallBack());
                        }
                    }
                    break;
                case FAVORITES:
                    mLsFavorites = addRecycleView(R.string.my_publications);
                    loadNewspapers(mLsFavorites, new NewspaperFilter(NewspaperFilter.Mode.Favorites), new LocalStoreNewspapersListAdapter.Params(), new LoadNewspapersCallBack());
                    break;
                case DOWNLOADED:
                    lsDownloaded = addRecycleView(R.string.downloaded);
                    loadNewspapers(lsDownloaded, new NewspaperFilter(NewspaperFilter.Mode.Downloaded), new LocalStoreNewspapersListAdapter.Params(), new LoadNewspapersCallBack());
                    break;
                case PURCHASE_ADVICE:
                    mLsPurchaseAdvices = addRecycleView(R.string.purchase_advice);
                    loadNewspapers(mLsPurchaseAdvices, new NewspaperFilter(NewspaperFilter.Mode.PurchaseAdvices), new LocalStoreNewspapersListAdapter.Params(), new LoadNewspapersCallBack());
                    break;
                case FILTER_BUTTONS:
                    // On phones the filter-button row has no title, because a title id of 0
                    // becomes a null title.
                    lsFilterButtons = addRecycleView(GlobalConfiguration.isTablet() ? R.string.browse_catalog : 0);
                    final ListLayoutRecyclerView finalView = lsFilterButtons;
                    finalView.getCurrentList().setLayoutManager(new LinearLayoutManager(getContext(), GlobalConfiguration.isTablet() ? RecyclerView.VERTICAL : RecyclerView.HORIZONTAL, false));
                    if (GlobalConfiguration.isTablet()) {
                        lsFilterButtons.setToolbarTitleMarginLeft(mViewContentPadding.left);
                    } else {
                        lsFilterButtons.getCurrentList().addItemDecoration(new RecyclerView.ItemDecoration() {
                            @Override
                            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                                // On phones only the first button is shifted, to line up with the
                                // details padding minus 8 dp.
                                int index = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
                                if (index == 0) {
                                    outRect.left = (int) (mThumbnailSize.getDetailsPaddingHorizontal() - 8f * GlobalConfiguration.DPI);
                                } else {
                                    super.getItemOffsets(outRect, view, parent, state);
                                }
                            }
                        });
                        MarginLayoutParams params = (MarginLayoutParams) lsFilterButtons.getLayoutParams();
                        params.topMargin = GlobalConfiguration.getDimensionSize(5);
                    }

                    lsFilterButtons.setListener(new ListLayoutRecyclerView.Listener() {

                        @Override
                        public void onChanged() {
                            if (GlobalConfiguration.isTablet() && lsFilterButtons.getAdapter() != null) {
                                // count is 0 or 1, so the tablet row width is either zero or
                                // exactly one thumbnail column including shadow padding.
                                final int count = Math.min(1, lsFilterButtons.getAdapter().getItemCount());
                                lsFilterButtons.getLayoutParams().width = (int) (1f * count
                                        * (mThumbnailSize.getThumbnailWidth() + mViewContentPadding.left + mViewContentPadding.right));
                            }
                        }
                    });
                    // A null max count leaves the number of buttons uncapped. On tablets each
                    // button is one column wide, and on phones the adapter's own width is used.
                    FilterButtonsCallBack filterButtonsCallback = new FilterButtonsCallBack(null) {
                        @Override
                        public Integer getItemWidth(LocalStoreBannerViewHolder viewHolder, int position) {
                            if (GlobalConfiguration.isTablet()) {
                                return mThumbnailSize.getThumbnailWidth() + mViewContentPadding.left + mViewContentPadding.right;
                            }
                            return super.getItemWidth(viewHolder, position);
                        }
                    };

                    addFilterButtons(lsFilterButtons, filterButtonsCallback);
                    break;
                case FEATURED:
                    addFeatured();
                    break;
                case RECENTLY:
                    loadNewspapers(addRecycleView(R.string.recently_read), new NewspaperFilter(NewspaperFilter.Mode.Recently), new LocalStoreNewspapersListAdapter.Params(), new LoadNewspapersCallBack());
                    View view = new View(getContext(), null);
                    // The recently-read row is followed by a full-width spacer 22 dp tall.
                    mLinkedServiceContainer.addView(view, LayoutParams.MATCH_PARENT, (int) (GlobalConfiguration.DPI * 22));
                    break;
                case ALL_PUBLICATIONS:
                    ListLayoutRecyclerView recycleView = addRecycleView(R.string.publications);
                    NewspaperFilter newspaperFilter = new NewspaperFilter(NewspaperFilter.Mode.All);
                    newspaperFilter.skipSupplements = false;
                    loadNewspapers(recycleView, newspaperFilter, new LocalStoreNewspapersListAdapter.Params(), new LoadNewspapersCallBack());
                    break;
            }
        }

        // A trailing spacer ends the container: 22 dp wide and full height on tablets, full width
        // and getDimensionSize(44) tall on phones.
        if (GlobalConfiguration.isTablet()) {
            View view = new View(getContext(), null);
            int topMargin = (int) (22 * GlobalConfiguration.DPI);
            mLinkedServiceContainer.addView(view, topMargin, LayoutParams.MATCH_PARENT);
        } else {
            View view = new View(getContext(), null);
            int topMargin = GlobalConfiguration.getDimensionSize(44);
            mLinkedServiceContainer.addView(view, LayoutParams.MATCH_PARENT, topMargin);
        }

        mLinkedServiceContainer.requestLayout();
        // Must run after the rows exist, because the banner's insertion index is clamped to the
        // container's current child count.
        updateCheckBox();
    }

    /**
     * A title id of 0 means the row has no title.
     */
    protected final ListLayoutRecyclerView addRecycleView(int titleId) {
        return addRecycleView(titleId == 0 ? null : getResources().getString(titleId));
    }

    /**
     * Creates a row, appends it to the container and applies the per-device margins. Callers then
     * attach an adapter through loadNewspapers or addFilterButtons.
     */
    protected ListLayoutRecyclerView addRecycleView(String title) {
        ListLayoutRecyclerView view = new ListLayoutRecyclerView(getContext(), null);
        view.setTitle(title);
        mLinkedServiceContainer.addView(view);

        initViewAdded(view);
        return view;
    }

    /**
     * Must be called after the view is added, because it edits the MarginLayoutParams the
     * container assigned. Tablets get a left margin of getDimensionSize(40) minus the shadow's
     * left padding, phones a bottom margin of getDimensionSize(5).
     */
    private void initViewAdded(View view) {
        if (GlobalConfiguration.isTablet()) {
            MarginLayoutParams params = (MarginLayoutParams) view.getLayoutParams();
            params.leftMargin = GlobalConfiguration.getDimensionSize(40) - mViewContentPadding.left;
        } else {
            MarginLayoutParams params = (MarginLayoutParams) view.getLayoutParams();
            params.bottomMargin = GlobalConfiguration.getDimensionSize(5);
        }
    }

    /**
     * Builds the featured block. On tablets it is a large first item, a strip of filter buttons,
     * an optional bottom grid and a main grid, all fed from copies of one featured filter. On
     * phones it is a single full-width pager of featured items in the parallax container.
     */
    private void addFeatured() {
        lsFeatured = new LocalStoreFeatured(getContext(), null);
        if (GlobalConfiguration.isTablet()) {
            mLinkedServiceContainer.addView(lsFeatured);
        } else {
            mParallaxContainer.addView(lsFeatured);
        }

        initViewAdded(lsFeatured);

        NewspaperFilter filter = new NewspaperFilter(NewspaperFilter.Mode.Featured);
        filter.sort = NewspaperFilter.SortType.FeaturedOrder;
        if (GlobalConfiguration.isTablet()) {
            final ListLayoutRecyclerView topView = lsFeatured.getTopView();
            topView.setTitle(R.string.featured);
            topView.setToolbarTitleMarginLeft(mViewContentPadding.left);

            final int mainWidthCount;
            // The number of columns the tablet featured block spans is 3 on screens with
            // SCREEN_SIZE above 3, otherwise 2.
            if (GlobalConfiguration.SCREEN_SIZE > 3) {
                mainWidthCount = 3;
            } else {
                mainWidthCount = 2;
            }

            // Example: mainWidthCount 3 and getCountInColumn 4 gives min 3 and rows 1, so one
            // bottom-grid row is added. With getCountInColumn 2, min is 2, rows is 0 and no bottom
            // grid is built.
            final int min = Math.min(mainWidthCount, mThumbnailSize.getCountInColumn());
            final int rows = Math.max(0, mThumbnailSize.getCountInColumn() - min);
            final int rowHeight = mThumbnailSize.getThumbnailHeight() + LocalStoreBannerAdapter.shadowPadding.top
                    + LocalStoreBannerAdapter.shadowPadding.bottom;
            // Bottom grid height is rows × (thumbnail height + banner shadow padding), plus one
            // getDimensionSize(22) gap when there is at least one row.
            final int bottomHeight = rowHeight * rows + Math.min(1, rows) * GlobalConfiguration.getDimensionSize(22);

            // Standart Height -  image height + top bar height
            final int featuredHeight = min * (mViewContentPadding.top + mViewContentPadding.bottom + mThumbnailSize.getThumbnailHeight())
                    + topView.getToolbarHeight() - LocalStoreBannerAdapter.getItemHeight()
                    + GlobalConfiguration.getDimensionSize(5);

            topView.setHeight(featuredHeight);

            final int featureMainWidthCount = mainWidthCount;
            // The top featured list shows one item in one column, spanning mainWidthCount columns.
            // Its width drops to 0 when it has no items.
            LoadNewspapersCallBack callBack = new LoadNewspapersCallBack() {
                public int getCountInColumn() {
                    return 1;
                }

                public void onChanged(ListLayoutRecyclerView listLayoutRecyclerView) {
                    final int width = mViewContentPadding.left + mViewContentPadding.right
                            + mThumbnailSize.getThumbnailWidth();

                    listLayoutRecyclerView.getLayoutParams().width = listLayoutRecyclerView.getAdapter() != null && listLayoutRecyclerView.getAdapter().getItemCount() != 0
                            ? featureMainWidthCount * width : 0;
                    listLayoutRecyclerView.requestLayout();
                }

                public void prepareView(NewspapersThumbnailParams param, NewspaperItemView view, ViewMode mode) {
                    final int width = mViewContentPadding.left + mViewContentPadding.right
                            + mThumbnailSize.getThumbnailWidth();

                    // The single featured image is drawn as wide as the spanned columns minus one
                    // shadow's padding, and as tall as the list minus its toolbar and shadow
                    // padding.
                    param.widthView = featureMainWidthCount * width - mViewContentPadding.left - mViewContentPadding.right;
                    param.width = param.widthView;
                    param.heightView = featuredHeight - lsFeatured.getTopView().getToolbarHeight() - mViewContentPadding.top - mViewContentPadding.bottom;
                }
            };
            // Only the first featured item is shown on top, and it gets no see-all link.
            callBack.maxItemsCount = 1;
            callBack.supportsSeeAll = false;
            loadNewspapers(
                    topView,
                    (NewspaperFilter) filter.clone(), new LocalStoreNewspapersListAdapter.Params(), callBack);

            //
            // Buttons bannes
            //
            final ListLayoutRecyclerView historyView = lsFeatured.getFilterView();
            historyView.setHeight(LocalStoreBannerAdapter.getItemHeight());
            // The strip is mainWidthCount column widths wide. The buttons split it evenly: with
            // three 200 px columns and 4 items each button is 150 px wide.
            historyView.getLayoutParams().width = (mViewContentPadding.left + mViewContentPadding.right + mThumbnailSize
                    .getThumbnailWidth()) * mainWidthCount;
            // At most mainWidthCount buttons are shown, because mainWidthCount is passed as
            // maxCount.
            FilterButtonsCallBack filterButtonsCallback = new FilterButtonsCallBack(mainWidthCount) {
                @Override
                public Integer getItemWidth(LocalStoreBannerViewHolder viewHolder, int position) {
                    final int columnWidth = mViewContentPadding.left + mViewContentPadding.right
                            + mThumbnailSize.getThumbnailWidth();
                    final double columnsWidth = featureMainWidthCount * columnWidth;
                    // Divides by the adapter's full item count, not the capped count.
                    return (int) (columnsWidth * 1d / lsFeatured.getFilterView().getAdapter().getItemCount());
                }
            };

            addFilterButtons(historyView, filterButtonsCallback);

            //
            // Bottom
            //
            LoadNewspapersCallBack callbackGrid;
            NewspaperFilter clone;
            if (rows > 0) {
                final ListLayoutRecyclerView gridBottomView = lsFeatured.getGridBottomView();
                gridBottomView.setVisibility(View.VISIBLE);
                gridBottomView.setTitle(null);
                gridBottomView.setHeight(bottomHeight);

                callbackGrid = new LoadNewspapersCallBack() {
                    public int getCountInColumn() {
                        return rows;
                    }

                    public void onChanged(ListLayoutRecyclerView listLayoutRecyclerView) {
                        final int width = mViewContentPadding.left + mViewContentPadding.right
                                + mThumbnailSize.getThumbnailWidth();

                        listLayoutRecyclerView.getLayoutParams().width = listLayoutRecyclerView.getAdapter() != null
                                && listLayoutRecyclerView.getAdapter().getItemCount() != 0 ? featureMainWidthCount
                                * width : 0;
                        listLayoutRecyclerView.requestLayout();
                    }
                };
                // Skips the item already shown on top. The bottom grid then takes the next
                // mainWidthCount × rows items, for example items 2 to 4 when there are 3 columns
                // and 1 row.
                filter.skipCount = 1;
                callbackGrid.maxItemsCount = mainWidthCount * rows;
                callbackGrid.supportsSeeAll = false;

                clone = (NewspaperFilter) filter.clone();
                clone.title = getResources().getString(R.string.featured);
                loadNewspapers(
                        gridBottomView,
                        clone, new LocalStoreNewspapersListAdapter.Params(), callbackGrid);
            }

            final ListLayoutRecyclerView gridView = lsFeatured.getGridView();
            gridView.setTitle(" ");

            callbackGrid = new LoadNewspapersCallBack();
            // The main grid starts after everything above it. Example: 1 row × 3 columns + 1 =
            // skip 4.
            filter.skipCount = rows * mainWidthCount + 1;
            // Raises the cap of the tablet adapter from 2 spans to 3, so at most 3 ×
            // getCountInColumn items are shown.
            callbackGrid.maxSpanCount = 3;
            clone = (NewspaperFilter) filter.clone();
            clone.title = getResources().getString(R.string.featured);
            loadNewspapers(
                    gridView,
                    clone, new LocalStoreNewspapersListAdapter.Params(), callbackGrid);
        } else {
            // Phone featured pages are half the computed thumbnail-area height minus
            // getDimensionSize(70).
            final int phoneFeaturedHeight = getPhoneFeaturedHeight();

            final ListLayoutRecyclerView view = lsFeatured.getTopView();
            view.setHeight(phoneFeaturedHeight);

            LoadNewspapersCallBack callBack = new LoadNewspapersCallBack() {

                @Override
                public void onChanged(ListLayoutRecyclerView listLayoutRecyclerView) {
                    super.onChanged(listLayoutRecyclerView);
                    lsFeatured.updateProgress();
                }

                // Each phone featured page is full width, the image inside is narrowed by the
                // shadow's side padding, and titles are not drawn.
                public void prepareView(NewspapersThumbnailParams param, NewspaperItemView view, ViewMode mode) {
                    param.widthView = mThumbnailSize.getWidth();
                    param.width = param.widthView - mViewContentPadding.left - mViewContentPadding.right;
                    param.heightView = getPhoneFeaturedHeight();

                    view.setDrawTitle(false);
                }

                public int getCountInColumn() {
                    return 1;
                }

                // Returning 0 instead of null replaces the adapter's default shadow with resource
                // id 0.
                public Integer getShadowResourceId(ViewMode mode) {
                    return 0;
                }
            };
            // A null maxItemsCount means no cap. Items are preloaded, with no download icon and no
            // see-all link.
            callBack.maxItemsCount = null;
            callBack.isPreloadItems = true;
            callBack.showDownloadIcon = false;
            callBack.supportsSeeAll = false;

            loadNewspapers(view, (NewspaperFilter) filter.clone(), new LocalStoreNewspapersListAdapter.Params(), callBack);
        }
    }

    private int getPhoneFeaturedHeight() {
        return mThumbnailSize.getHeight() / 2 - GlobalConfiguration.getDimensionSize(70);
    }

    private void addTopFree() {
        ListLayoutRecyclerView view = addRecycleView(R.string.top_free);
        NewspaperFilter filter = new NewspaperFilter(NewspaperFilter.Mode.Free);
        filter.sort = NewspaperFilter.SortType.Rate;
        loadNewspapers(view, filter, new LocalStoreNewspapersListAdapter.Params(), new LoadNewspapersCallBack());
    }

    public String[] getMainSections() {
        return GApp.sInstance.getAppConfiguration().getCatalogHubSectionsOrder();
    }

    /**
     * The first call creates the banner adapter asynchronously. Later calls only reload the
     * existing adapter, so the callback may be null then.
     */
    private void addFilterButtons(final ListLayoutRecyclerView view, final FilterButtonsCallBack filterButtonsCallBack) {
        if (view.getAdapter() == null) {
            view.loadAdapterAsync(new ListAdapterLoaderListener() {

                public RecyclerView.Adapter loadAdapter() {
                    final LocalStoreBannerAdapter adapter = new LocalStoreBannerAdapter(getContext(), mImageLoaderManager,
                            mController, new NewspaperFilter(), mThumbnailSize) {
                        @Override
                        public int getItemCount() {
                            // A null maxCount leaves the adapter's own count unchanged. Otherwise
                            // the count is capped, for example min(3, 5) = 3.
                            if (filterButtonsCallBack.maxCount == null) {
                                return super.getItemCount();
                            }
                            return Math.min(filterButtonsCallBack.maxCount, super.getItemCount());
                        }

                        @Override
                        protected int getItemWidth(LocalStoreBannerViewHolder viewHolder, int position) {
                            Integer width = filterButtonsCallBack.getItemWidth(viewHolder, position);
                            // A null width from the callback falls back to the adapter's default
                            // item width.
                            if (width == null) {
                                return super.getItemWidth(viewHolder, position);
                            }
                            return width;
                        }
                    };
                    adapter.setListener(new LocalStoreBannerAdapter.Listener() {

                        @Override
                        public void onItemClick(LocalStoreFilterAdapter.Item item) {
                            NewspaperFilter filter = item.filter;
                            // The expected count is written into the item's own filter before a
                            // clone of it is passed on.
                            filter.expectedCount = item.count;
                            mListener.onFilterChanged((NewspaperFilter) filter.clone());
                        }
                    });

                    return adapter;
                }
            });
        } else {
            final LocalStoreBannerAdapter adapter = (LocalStoreBannerAdapter) view.getAdapter();
            adapter.reload();
        }
    }

    /**
     * loadMain calls this only with isTopRatings true. In that case the Free mode set in the
     * constructor is replaced by All sorted by rating, and the free badge is forced off. With
     * false, the badge falls back to the adapter default.
     */
    private void addFree(final Newspaper.NewspaperType type, boolean isTopRatings) {
        final ListLayoutRecyclerView view = addRecycleView(0);
        NewspaperFilter filter = new NewspaperFilter(NewspaperFilter.Mode.Free, 0, type);
        if (isTopRatings) {
            filter.mode = NewspaperFilter.Mode.All;
            filter.sort = NewspaperFilter.SortType.Rate;

            view.setTitle(getContext().getString(
                    type.equals(Newspaper.NewspaperType.Magazine) ? R.string.top_magazines : R.string.top_newspapers));
            filter.title = getContext().getString(
                    type.equals(Newspaper.NewspaperType.Magazine) ? R.string.magazines : R.string.newspapers);
        } else {
            view.setTitle(getContext().getString(
                    type.equals(Newspaper.NewspaperType.Magazine) ? R.string.top_free_magazines : R.string.top_free_newspapers));
            filter.title = getContext().getString(
                    type.equals(Newspaper.NewspaperType.Magazine) ? R.string.free_magazines : R.string.free_newspapers);
        }

        LoadNewspapersCallBack callBack = new LoadNewspapersCallBack();
        callBack.canShowFreeIcon = isTopRatings ? false : null;
        loadNewspapers(view, filter, new LocalStoreNewspapersListAdapter.Params(), callBack);
    }

    /**
     * A missing panel adapter, or forceRebuild, creates a new one asynchronously. Otherwise the
     * existing adapter reloads its data in place.
     */
    private void loadFilterPanel(boolean forceRebuild) {
        if (mFilterPanelList == null) {
            return;
        }

        final LocalStoreFilterAdapter adapter = (LocalStoreFilterAdapter) mFilterPanelList.getAdapter();
        if (adapter == null || forceRebuild) {
            final NewspaperFilter filter = new NewspaperFilter();
            mFilterPanelList.loadAdapterAsync(new ListAdapterLoaderListener() {

                public RecyclerView.Adapter loadAdapter() {
                    return createFilterPanelAdapter(filter);
                }
            });
        } else {
            adapter.reloadData();
        }
    }

    /**
     * Creates the side-panel adapter, which lists the controller's current services. A tapped item
     * is passed on as a clone, so the item's own filter is not changed.
     */
    protected RecyclerView.Adapter createFilterPanelAdapter(final NewspaperFilter filter) {
        final LocalStoreFilterAdapter filterAdapter = new LocalStoreFilterAdapter(getContext(), mImageLoaderManager, filter,
                mThumbnailSize, mController) {
            @Override
            protected List<Service> getServices() {
                return mController.getServices();
            }
        };

        filterAdapter.setListener(new LocalStoreFilterAdapter.Listener() {

            @Override
            public void onItemClick(LocalStoreFilterAdapter.Item item) {
                if (mListener != null) {
                    NewspaperFilter filter = (NewspaperFilter) item.filter.clone();
                    filter.expectedCount = item.count;
                    // The deeper list may show its own filter panel only for items whose type is
                    // not 0.
                    filter.allowDisplayFilterPanel = item.type != 0;

                    // Go deeper
                    mListener.onFilterChanged(filter);
                }
            }
        });

        return filterAdapter;
    }

    /**
     * Re-runs the banner check, the filter panel and every row's query. Before the thumbnail sizes
     * exist there is nothing built to refresh, so it returns at once.
     */
    public void refreshData() {
        if (!mThumbnailSize.getIsInitDone()) {
            return;
        }
        updateCheckBox();

        loadFilterPanel(false);
        reloadNewspapers();

        mToolTipsDialog.showDelayed(TOOLTIP_TIME);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ((BaseNavigationBarActivity) GApp.getActivity(getContext())).getNavigationBar().addListener(mNavigationListener);
    }

    /**
     * Tears down in this order: navigation listener, pending reload tasks, library controller,
     * tooltips, every row and the panel, and finally the image loader they share.
     */
    @Override
    protected void onDetachedFromWindow() {
        ((BaseNavigationBarActivity) GApp.getActivity(getContext())).getNavigationBar().removeListener(mNavigationListener);

        cancelReloadNewspapersTask();

        myLibraryController.onDestroy();

        mToolTipsDialog.clean();

        for (ListLayoutRecyclerView view : getAllList()) {
            if (view != null) {
                view.shutdown();
            }
        }
        if (mFilterPanelList != null) {
            mFilterPanelList.shutdown();
        }
        mImageLoaderManager.shutdown();
        super.onDetachedFromWindow();
    }

    /**
     * Attaches a filter-backed adapter to a row on the first call. Later calls go to
     * reloadNewspaperList instead. The filter is stored in the row's tag for those reloads. The
     * callback supplies item caps, span counts, sizing and per-row flags, and null fields fall
     * back to adapter defaults.
     */
    private void loadNewspapers(final ListLayoutRecyclerView list,
                                final NewspaperFilter filter, final LocalStoreNewspapersListAdapter.Params params, final LoadNewspapersCallBack loadNewspapersCallBack) {
        if (list == null) {
            return;
        }

        // Rows created before the thumbnail sizes are known stay empty.
        if (mThumbnailSize.getThumbnailWidth() <= 0) {
            return;
        }
        if (list.getAdapter() != null) {
            reloadNewspaperList(list);
        } else {
            filter.skipSupplements = true;
            filter.columns = NewspaperDbAdapter.LOCALSTORE_COLUMNS;
            params.showSupplementsIcon = false;

            // Every mode except Featured groups its data.
            if (!filter.mode.equals(NewspaperFilter.Mode.Featured)) {
                filter.groupData = true;
            }

            // Linked-service rows keep their single service. Every other row queries all the
            // controller's services.
            if (filter.mode != NewspaperFilter.Mode.LinkedService && filter.mode != NewspaperFilter.Mode.LinkedServiceWithDates) {
                filter.setServices(mController.getServices());
            }

            // A filter max count above the current image cache raises the cache to at most 10.
            // Example: maxCount 25 gives 10, and maxCount 4 gives 4.
            if (filter.maxCount > 0 && filter.maxCount > params.imageCache) {
                params.imageCache = Math.min(10, filter.maxCount);
            }

            list.setTag(filter);
            // A row whose adapter ends up with no items is hidden.
            list.setHideWhenEmpty(true);
            // The layout manager and decorations are set up once per row, so repeated calls on the
            // same row do not stack decorations.
            if (!(list.getCurrentList().getLayoutManager() instanceof LocalStoreGridLayoutManager)) {
                list.getCurrentList().setLayoutManager(new LocalStoreGridLayoutManager(getContext(), -1));
                if (GlobalConfiguration.isTablet()) {
                    final View title = list.getToolbarTitle();
                    // On tablets the title's right padding matches the shadow's right padding, and
                    // the see-all link has no right padding, so both line up with the thumbnails.
                    title.setPadding(title.getPaddingLeft(), title.getPaddingTop(), mViewContentPadding.right, title.getPaddingBottom());
                    final TextView seeAll = list.getSeeAll();
                    seeAll.setPadding(seeAll.getPaddingLeft(), seeAll.getPaddingTop(), 0, seeAll.getPaddingBottom());
                } else if (!filter.mode.equals(NewspaperFilter.Mode.Featured)) {
                    list.getCurrentList().addItemDecoration(new RecyclerView.ItemDecoration() {
                        private final Rect rectShadow = LocalStoreNewspaperView.getContentPadding(
                                GApp.sInstance.getResources().getDrawable(
                                        R.drawable.issue_shadow));

                        @Override
                        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                            int index = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
                            outRect.set(0, 0, 0, 0);
                            // On phones only the first item is indented, by the details padding
                            // minus the shadow's left padding, so the image, not the shadow, lines
                            // up with the title.
                            if (index == 0) {
                                outRect.left = mThumbnailSize.getDetailsPaddingHorizontal() - rectShadow.left;
                            }
                        }
                    });
                }
            }
            LocalStoreGridLayoutManager manager = ((LocalStoreGridLayoutManager) list.getCurrentList()
                    .getLayoutManager());
            // The span count is the number of items stacked in one column: getCountInColumn on
            // tablets, 1 on phones, unless the callback overrides it.
            manager.setSpanCount(loadNewspapersCallBack.getCountInColumn());

            list.setListener(new ListLayoutRecyclerView.Listener() {

                @Override
                public void onChanged() {
                    loadNewspapersCallBack.onChanged(list);

                    if (loadNewspapersCallBack.supportsSeeAll //
                            && list.getAdapter() instanceof NewspapersBaseAdapter) {
                        if (GlobalConfiguration.isTablet()) {
                            // See-all is shown on tablets only, and only while the adapter reports
                            // more items than it shows.
                            list.getSeeAll().setVisibility(((NewspapersBaseAdapter) list.getAdapter()).hasMore()
                                    ? View.VISIBLE : View.GONE);
                        }
                    }
                }
            });

            list.loadAdapterAsync(new ListAdapterLoaderListener() {

                public RecyclerView.Adapter loadAdapter() {
                    // Library modes read items straight from the library catalog instead of
                    // querying the newspaper provider.
                    if (filter.mode == NewspaperFilter.Mode.Downloaded || filter.mode == NewspaperFilter.Mode.PurchaseAdvices) {
                        final MyLibraryListAdapter adapter = new MyLibraryListAdapter(getContext(), list.getCurrentList(),
                                mThumbnailSize, new MyLibraryFilter(MyLibraryFilter.Mode.OrderDate), myLibraryController,
                                ViewMode.GridHorizontal) {
                            @Override
                            protected List<MyLibraryItem> getItems() {
                                MyLibraryCatalog c = GApp.sInstance.getMyLibraryCatalog();
                                return filter.mode == NewspaperFilter.Mode.Downloaded ? c.getRealItems() : c.getPurchaseAdvices();
                            }

                            @Override
                            protected MyLibraryItem loadVirtual() {
                                return null;
                            }
                        };

                        if (!GlobalConfiguration.isTablet()) {
                            adapter.setFirstItemLeftMargin(Math.max(0,
                                    mThumbnailSize.getDetailsPaddingHorizontal() - mViewContentPadding.left));
                        }
                        return adapter;
                    } else {
                        List<Newspaper> items;
                        // With no services there is nothing to query, so the row gets an empty
                        // list and is hidden.
                        if (filter.getServices().isEmpty()) {
                            items = new ArrayList<>();
                        } else {
                            items = GApp.sInstance.getNewspaperProvider().filter(filter);
                        }

                        final LocalStoreNewspapersListAdapterEx adapter = new LocalStoreNewspapersListAdapterEx(getContext(), list
                                .getCurrentList(), mThumbnailSize, mImageLoaderManager, filter, items, params,
                                GlobalConfiguration.isTablet() ? ViewMode.Grid : ViewMode.GridHorizontal, mController) {
                            @Override
                            public int getItemCount() {
                                // The callback's maxItemsCount caps whatever
                                // LocalStoreNewspapersListAdapterEx allows, so the smaller of the
                                // two limits wins.
                                if (loadNewspapersCallBack.maxItemsCount != null) {
                                    return Math.min(loadNewspapersCallBack.maxItemsCount, super.getItemCount());
                                }

                                return super.getItemCount();
                            }

                            @Override
                            protected Integer getMaxSpanCount() {
                                if (loadNewspapersCallBack.maxSpanCount != null) {
                                    return loadNewspapersCallBack.maxSpanCount;
                                }
                                return super.getMaxSpanCount();
                            }

                            @Override
                            protected boolean showFreeIcon() {
                                return loadNewspapersCallBack.canShowFreeIcon != null
                                        ? loadNewspapersCallBack.canShowFreeIcon
                                        : super.showFreeIcon();
                            }

                            @Override
                            protected void prepareView(NewspapersThumbnailParams param, NewspaperItemView view, ViewMode mode) {
                                super.prepareView(param, view, mode);
                                loadNewspapersCallBack.prepareView(param, view, mode);
                            }

                            @Override
                            protected boolean isPreloadItems() {
                                return loadNewspapersCallBack.isPreloadItems != null
                                        ? loadNewspapersCallBack.isPreloadItems
                                        : super.isPreloadItems();
                            }

                            @Override
                            protected int getShadowResourceId(ViewMode viewMode) {
                                Integer resourceId = loadNewspapersCallBack.getShadowResourceId(viewMode);
                                if (resourceId != null) {
                                    return resourceId;
                                }
                                return super.getShadowResourceId(viewMode);
                            }

                            @Override
                            public void onBindViewHolder(NewspapersBaseAdapter.NewspapersViewHolder holder, int position) {
                                super.onBindViewHolder(holder, position);

                                // INVISIBLE rather than GONE keeps the space of the hidden
                                // progress view in the item layout.
                                holder.newspaperItemView.getDownloadProgress().setVisibility(
                                        loadNewspapersCallBack.showDownloadIcon ? View.VISIBLE : View.INVISIBLE);
                            }
                        };

                        // Drops leading items the featured block already shows elsewhere. Removal
                        // stops early once the adapter reports no items.
                        if (filter.skipCount != null && filter.skipCount > 0) {
                            for (int i = 0; i < filter.skipCount; i++) {
                                if (adapter.getItemCount() > 0) {
                                    adapter.getItems().remove(0);
                                }
                            }
                        }

                        return adapter;
                    }
                }
            });

            if (loadNewspapersCallBack.supportsSeeAll) {
                list.setOnSeeAllClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The dated linked-service row opens the undated LinkedService list. A
                        // clone is used, so the row's stored filter keeps its mode.
                        if (filter.mode == NewspaperFilter.Mode.LinkedServiceWithDates) {
                            NewspaperFilter clone = (NewspaperFilter) filter.clone();
                            clone.mode = NewspaperFilter.Mode.LinkedService;
                            onShowAll(clone);
                        } else if (filter.mode == NewspaperFilter.Mode.Downloaded || filter.mode == NewspaperFilter.Mode.PurchaseAdvices) {
                            mListener.onFilterChanged(filter);
                        } else {
                            onShowAll(filter);
                        }
                    }
                });
            }
        }
    }

    private void onShowAll(NewspaperFilter filter) {
        mListener.onFilterChanged(filter);
    }

    /**
     * Re-queries one existing row. Filter-button rows reload their banner adapter, library rows
     * reload from the library catalog, and every other row rebuilds from a background query. A row
     * without an adapter or a stored filter is skipped.
     */
    private void reloadNewspaperList(ListLayoutRecyclerView list) {
        if (list == null) {
            return;
        }
        if (list.getAdapter() == null) {
            return;
        }

        if (list == lsFilterButtons) {
            addFilterButtons(list, null);
            return;
        }
        if (lsFeatured != null) {
            if (lsFeatured.getFilterView() == list) {
                addFilterButtons(list, null);
                return;
            }
        }

        if (list.getTag() == null) {
            return;
        }

        final NewspaperFilter filter = (NewspaperFilter) list.getTag();
        if (filter.mode == NewspaperFilter.Mode.Downloaded || filter.mode == NewspaperFilter.Mode.PurchaseAdvices) {
            final MyLibraryListAdapter adapter2 = (MyLibraryListAdapter) list.getAdapter();
            adapter2.reload();
            return;
        } else if (filter.mode != NewspaperFilter.Mode.LinkedService && filter.mode != NewspaperFilter.Mode.LinkedServiceWithDates) {
            filter.setServices(mController.getServices());
        }

        AsyncTask<Void, Void, List<Newspaper>> task = new AsyncTask<Void, Void, List<Newspaper>>() {
            @Override
            protected List<Newspaper> doInBackground(Void... params) {
                GApp app = GApp.sInstance;
                NewspaperFilter.Mode mode = filter.mode;
                if (mode == NewspaperFilter.Mode.Downloaded //
                        || mode == NewspaperFilter.Mode.PurchaseAdvices) {
                    MyLibraryCatalog c = GApp.sInstance.getMyLibraryCatalog();
                    if (mode == NewspaperFilter.Mode.Downloaded) {
                        return app.getNewspaperProvider().convertLibraryItems(c.getRealItems());
                    }

                    return app.getNewspaperProvider().convertLibraryItems(c.getPurchaseAdvices());
                } else {
                    return app.getNewspaperProvider().filter(filter);
                }
            }

            // Results are dropped if the task was cancelled by a newer reload or if the activity
            // is gone.
            protected void onPostExecute(List<Newspaper> newspapers) {
                Activity activity = GApp.getActivity(getContext());
                if (isCancelled() || activity == null || activity.isFinishing()) {
                    return;
                }

                final LocalStoreNewspapersListAdapter adapter = (LocalStoreNewspapersListAdapter) list.getAdapter();
                if (adapter != null) {
                    // The item count before the rebuild is compared with the new one to decide
                    // whether the list must be re-attached.
                    int count = adapter.getItemCount();
                    adapter.build(newspapers, filter.sort, false);

                    if (filter.skipCount != null && filter.skipCount > 0) {
                        for (int i = 0; i < filter.skipCount; i++) {
                            if (adapter.getItemCount() > 0) {
                                adapter.getItems().remove(0);
                            }
                        }
                    }

                    // True when items exist but the row is hidden, or when the count moves between
                    // zero and non-zero. Example: 0 to 5 or 5 to 0 re-attaches, but 5 to 3 only
                    // notifies.
                    final boolean needLoadAdapter = (adapter.getItemCount() > 0 && list.getVisibility() != View.VISIBLE)
                            || !(count == adapter.getItemCount()
                            || (adapter.getItemCount() != 0 && count != 0));
                    if (needLoadAdapter) {
                        list.loadAdapterAsync(new ListAdapterLoaderListener() {
                            @Override
                            public RecyclerView.Adapter loadAdapter() {
                                return adapter;
                            }

                        }, false);
                    }

                    adapter.notifyDataSetChanged();
                }
            }
        };
        mReloadNewspapersAsyncTask.add(task);
        // Runs on the shared thread pool, so reloads of different rows can overlap.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void reloadNewspapers() {
        // Earlier reloads are cancelled first, so a slow old result cannot overwrite a newer one.
        cancelReloadNewspapersTask();

        final List<ListLayoutRecyclerView> rlist = getAllList();

        for (ListLayoutRecyclerView view : rlist) {
            reloadNewspaperList(view);
        }
    }

    private void cancelReloadNewspapersTask() {
        for (AsyncTask<Void, Void, List<Newspaper>> task : mReloadNewspapersAsyncTask) {
            // cancel(true) also interrupts a running query. Each task's onPostExecute checks
            // isCancelled.
            task.cancel(true);
        }
        mReloadNewspapersAsyncTask.clear();
    }

    @Override
    public LocalStoreDetailedListState getState() {
        return null;
    }

    @Override
    public boolean isValidService() {
        return true;
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public void onCatalogReady(Catalog catalog, List<Newspaper> newspapers) {
    }

    @Override
    public void onCatalogLoaded(Catalog catalog, boolean fullReload, List<Newspaper> newspapers) {
        // A full reload re-queries every row and the filter panel. Otherwise only issue dates are
        // patched in place on rows backed by LocalStoreNewspapersListAdapter.
        if (fullReload) {
            reloadNewspapers();

            loadFilterPanel(false);
        } else {
            HashMap<String, Newspaper> map = new HashMap<>(newspapers.size());
            for (Newspaper newspaper : newspapers) {
                // Keyed by cid. If several newspapers share a cid, the last one wins.
                map.put(newspaper.getCid(), newspaper);
            }

            for (ListLayoutRecyclerView view : getAllList()) {
                if (view == null) {
                    continue;
                }

                if (view.getAdapter() instanceof LocalStoreNewspapersListAdapter) {
                    ((LocalStoreNewspapersListAdapter) view.getAdapter()).updateDates(map);
                }
            }
        }
    }

    /**
     * Decides whether the hotspot banner is shown. It is removed when offline content is
     * available. It is shown when it was not dismissed, hotzone is enabled, and location or beacon
     * fencing is missing. Otherwise it is removed. On tablets it is then given the height of up to
     * three thumbnail rows.
     */
    private void updateCheckBox() {
        if (GApp.sInstance.getServiceReachability().isOfflineAvailable()) {
            // Offline mode
            if (mHotspotSwitchContainer != null) {
                mLinkedServiceContainer.removeView(mHotspotSwitchContainer);

                mHotspotSwitchContainer = null;
            }
        } else if (!GApp.sInstance.getUserSettings().getCustom().getBoolean("HS.banner.off", false)
                && (GApp.sInstance.getHotzoneController().isEnabled()
                && (!GApp.sInstance.getHotzoneController().checkLocationFencing() || !GApp
                .sInstance.getHotzoneController().checkBeaconFencing()))) {
            // not available geo-fencing
            if (mHotspotSwitchContainer == null) {
                // A new banner starts with its switch in the layout's default state. An existing
                // one is only reset to unchecked.
                mHotspotSwitchContainer = LayoutInflater.from(getContext()).inflate(R.layout.local_store_main_gift,
                        mLinkedServiceContainer, false);

                mHotspotSwitchContainer.findViewById(R.id.hotspot_banner_close).setOnClickListener(
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Dismissal is stored in the custom settings under the same key
                                // checked above, so the banner does not come back in later builds.
                                GApp.sInstance.getUserSettings().getCustom().edit().putBoolean("HS.banner.off", true).apply();
                                mLinkedServiceContainer.removeView(mHotspotSwitchContainer);
                            }
                        });

                SwitchCompat checkBox = (SwitchCompat) mHotspotSwitchContainer.findViewById(R.id.hotspot_switch);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Unchecking does nothing here. Checking opts back in, requests location
                        // fencing and then beacon fencing as needed, and re-runs this method after
                        // each request. Once both checks pass, that run removes the banner.
                        if (isChecked) {
                            GApp.sInstance.getHotzoneController().setLocationFencingOptout(false);
                            final LocalStore activity = (LocalStore) GApp.getActivity(getContext());
                            if (!GApp.sInstance.getHotzoneController().checkLocationFencing()) {
                                GApp.sInstance.getHotzoneController().requestFencing(activity,
                                        22001, new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!GApp.sInstance.getHotzoneController().checkBeaconFencing()) {
                                                    GApp.sInstance.getHotzoneController().requestFencing(activity,
                                                            22002, new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    updateCheckBox();
                                                                }
                                                            });
                                                } else {
                                                    updateCheckBox();
                                                }
                                            }
                                        });
                            } else if (!GApp.sInstance.getHotzoneController().checkBeaconFencing()) {
                                GApp.sInstance.getHotzoneController().requestFencing(activity,
                                        22002, new Runnable() {
                                            @Override
                                            public void run() {
                                                updateCheckBox();
                                            }
                                        });
                            } else {
                                updateCheckBox();
                            }
                        }
                    }
                });

                TextView title = (TextView) mHotspotSwitchContainer.findViewById(R.id.hotspot_learmore);
                title.setMovementMethod(CustomLinkMovementMethod.getInstance(new CustomLinkMovementMethod.OnLinkClickedListener() {
                    @Override
                    public void onLinkClicked(String url) {
                        Intent settings = GApp.sInstance.getPageController().getSettings();
                        settings.putExtra("open_section", 3);
                        getContext().startActivity(settings);
                    }
                }));
                // Converts the string's markup to styled text, so the link inside is handled by
                // the movement method above.
                title.setText(Html.fromHtml(title.getText().toString()));

                boolean hasFeatured = false;
                int index = 0;
                // Example on a phone with sections FEATURED, FILTER_BUTTONS, FAVORITES: the index
                // reaches 3, and because FEATURED was seen it drops to 2. FEATURED is subtracted
                // because the phone featured block lives in the parallax container, not here.
                // Without FAVORITES the index ends at the section count.
                for (LocalStoreMainSectionsEnum section : LocalStoreMainSectionsEnum
                        .parseSections(getMainSections())) {

                    index++;

                    if (section.equals(LocalStoreMainSectionsEnum.FEATURED)) {
                        hasFeatured = true;
                    }

                    if (section.equals(LocalStoreMainSectionsEnum.FAVORITES)) {
                        if (!GlobalConfiguration.isTablet() && hasFeatured) {
                            index--;
                        }
                        break;
                    }
                }

                // Clamped so the insert cannot go past the children actually added, for example
                // when some sections add no row.
                index = Math.min(index, mLinkedServiceContainer.getChildCount());
                mLinkedServiceContainer.addView(mHotspotSwitchContainer, index);
                initViewAdded(mHotspotSwitchContainer);
            } else {
                SwitchCompat checkBox = (SwitchCompat) mHotspotSwitchContainer.findViewById(R.id.hotspot_switch);
                checkBox.setChecked(false);
            }
        } else {
            if (mHotspotSwitchContainer != null) {
                mLinkedServiceContainer.removeView(mHotspotSwitchContainer);
                mHotspotSwitchContainer = null;
            }
        }

        if (GlobalConfiguration.isTablet()) {
            if (mHotspotSwitchContainer != null) {
                View dummyContainer = mHotspotSwitchContainer.findViewById(R.id.giftContentView);

                // Example: getCountInColumn 4 gives 3 rows. A thumbnail height of 200 with shadow
                // padding 6 + 10 gives 216 px per row, so h is 648, and the offset removes one
                // shadow padding and adds getDimensionSize(5).
                final int rowsCount = Math.min(3, mThumbnailSize.getCountInColumn());
                final int rowHeight = mThumbnailSize.getThumbnailHeight() + mViewContentPadding.top
                        + mViewContentPadding.bottom;
                final int h = rowsCount * rowHeight;
                final int offset = -mViewContentPadding.top - mViewContentPadding.bottom
                        + GlobalConfiguration.getDimensionSize(5);

                dummyContainer.getLayoutParams().height = h + offset;
            }
        }
    }

    public void updateTitle() {
        // Resets the shared toolbar and action bar to the hub's standard mode with no title or
        // custom view.
        mController.getLocalStoreToolbar().setState(true, false);

        ActionBar supportActionBar = ((BaseActivity) GApp.getActivity(getContext())).getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            supportActionBar.setDisplayShowTitleEnabled(false);
            supportActionBar.setDisplayShowCustomEnabled(false);
        }
    }

    public void onPause() {
        featuredStartAutoScroll(false);
    }

    public void featuredStartAutoScroll(boolean startAutoScroll) {
    }

    /**
     * Per-row options for loadNewspapers. Null object fields mean the adapter keeps its own
     * default. The methods are overridden by the featured rows to change sizing and layout.
     */
    private class LoadNewspapersCallBack {
        public Integer maxItemsCount;
        public Boolean canShowFreeIcon;
        public boolean showDownloadIcon = true;
        public boolean supportsSeeAll = true;
        public Integer maxSpanCount;
        public Boolean isPreloadItems;

        /**
         * On tablets each row is as wide as its columns. The column count is the item count
         * divided by the span count, rounded up: 7 items with 3 per column gives 3 columns.
         */
        public void onChanged(final ListLayoutRecyclerView list) {
            if (GlobalConfiguration.isTablet() && list.getAdapter() != null) {
                LocalStoreNewspapersListAdapter.LocalStoreGridLayoutManager llm = (LocalStoreNewspapersListAdapter.LocalStoreGridLayoutManager) list
                        .getCurrentList().getLayoutManager();
                int width = mViewContentPadding.left //
                        + mViewContentPadding.right //
                        + mThumbnailSize.getThumbnailWidth();
                int columnCount = list.getAdapter().getItemCount() / llm.getSpanCount()
                        + (list.getAdapter().getItemCount() % llm.getSpanCount() > 0 ? 1 : 0);
                list.getLayoutParams().width = columnCount * width;
                list.getLayoutParams().height = LayoutParams.MATCH_PARENT;
                list.requestLayout();
            }
        }

        /**
         * The default span is getCountInColumn items stacked per column on tablets and a single
         * item on phones.
         */
        public int getCountInColumn() {
            if (GlobalConfiguration.isTablet()) {
                return mThumbnailSize.getCountInColumn();
            }

            return 1;
        }

        /**
         * Null keeps the adapter's default shadow.
         */
        public Integer getShadowResourceId(ViewMode mode) {
            return null;
        }

        public void prepareView(NewspapersThumbnailParams param, NewspaperItemView view, ViewMode mode) {

        }
    }

    /**
     * Options for addFilterButtons. A null maxCount means all buttons are shown, and a null width
     * means the adapter's default width.
     */
    private static class FilterButtonsCallBack {
        public Integer maxCount;

        public FilterButtonsCallBack(Integer count) {
            maxCount = count;
        }

        public Integer getItemWidth(LocalStoreBannerViewHolder viewHolder, int position) {
            return null;
        }
    }

    /**
     * Hub variant of the newspaper adapter. It groups items into columns of getCountInColumn on
     * tablets and singles on phones, and on tablets it caps the total at a fixed number of
     * columns.
     */
    private class LocalStoreNewspapersListAdapterEx extends LocalStoreNewspapersListAdapter {
        public LocalStoreNewspapersListAdapterEx(Context context, RecyclerView list, LocalStoreThumbnailSize thumbnailSize,
                                                 ImageLoaderManager imageLoaderManager, NewspaperFilter filter, List<Newspaper> newspapers, Params params, ViewMode mode,
                                                 LocalStoreController controller) {
            super(context, list, thumbnailSize, imageLoaderManager, filter, newspapers, params, mode, controller);
        }

        @Override
        public int getMaxItemsInGroup() {
            if (GlobalConfiguration.isTablet()) {
                return mThumbnailSize.getCountInColumn();
            }

            return 1;
        }

        public int getItemCount() {
            Integer maxSpanCount = getMaxSpanCount();
            if (maxSpanCount != null) {
                // Example on a tablet with 3 per column and the default span cap of 2: at most 6
                // items are shown. A null cap, as on phones, shows everything.
                return Math.min(getMaxItemsInGroup() * maxSpanCount, super.getItemCount());
            }
            return super.getItemCount();
        }

        protected Integer getMaxSpanCount() {
            if (GlobalConfiguration.isTablet()) {
                return 2;
            }
            return null;
        }

        @Override
        public boolean isHub() {
            return true;
        }
    }

    /**
     * Handles scroll events from the hub's scroll view. On tablets the horizontal offset drives
     * the side panel, and on phones the vertical offset drives the featured parallax and the
     * navigation bar.
     */
    private class MyOnScrollListener implements ViewUtils.ScrollListener {
        /**
         * Last offset seen, in the axis of the current device: horizontal on tablets, vertical on
         * phones. It gives the per-event diff.
         */
        private int mScroll;

        @Override
        public void onScrollChanged(Object scrollObject, int l, int t) {
            if (GlobalConfiguration.isTablet()) {
                int newScroll = l;
                int diff = newScroll - mScroll;
                mScroll = newScroll;
                boolean isScrollBack = diff < 0;

                boolean needHideRightPartOfPanel = true;
                // Near the start the panel keeps hiding. Once scrolled past the menu width plus
                // getDimensionSize(100), scrolling back may leave the panel shown, if auto-show is
                // allowed or the finger is down, and the panel is not already visible.
                if (l > mThumbnailSize.getMenuWidth() + GlobalConfiguration.getDimensionSize(100)) {
                    boolean allowAutoShow = !GApp.sInstance.getUserSettings().isShowAccordionAutomatically()
                            || mIsTouching;

                    needHideRightPartOfPanel = !(isScrollBack && allowAutoShow)
                            || (mPanelController != null && mPanelController.isVisible());
                }

                if (needHideRightPartOfPanel) {
                    autoScroll(300, false, true);
                    if (mPanelController != null) {
                        // The panel follows the content at 80% speed in the opposite direction: a
                        // 50 px scroll moves it by -40 px.
                        mPanelController.scrollBy(-(diff * 0.8f));
                    }
                }
            } else {
                int newScroll = t;
                int diff = newScroll - mScroll;
                mScroll = newScroll;
                boolean isScrollBack = diff < 0;

                if (lsFeatured != null) {
                    // Featured parallax: the block moves at a tenth of the scroll, so at t = 500
                    // it is shifted 50 px.
                    lsFeatured.setTranslationY(t * 0.1f);
                }

                boolean onTop = t <= GlobalConfiguration.getDimensionSize(200);

                // The diff is withheld from the bar's scroll listener only when the finger is
                // down, the view is scrolling back below the top region, and the bar is hidden.
                // Every other scroll is passed on.
                final boolean hideNavBar = onTop || !mIsTouching || !isScrollBack || mController.getNavigationBarLayout().isShowing();
                if (hideNavBar) {
                    if (mController.getScrollListener() != null) {
                        mController.getScrollListener().onScrollChanged(LocalStoreMain.this, 0, diff);
                    }
                }
            }
        }

        /**
         * Tablet only. The panel is treated as open when forced or while the content offset is
         * still within the menu width, and is then moved over the given distance.
         */
        private void autoScroll(int distance, boolean forced, boolean anim) {
            if (GlobalConfiguration.isTablet()) {
                boolean isLeftPanelVisible = forced || mScroll < mThumbnailSize.getMenuWidth();
                mPanelController.autoScroll(distance, isLeftPanelVisible, anim);
            }
        }
    }
}
