/*
 * Shows the order screen for one newspaper title, found by a content id from the intent extras or
 * from a deep link's query parameter, and lets the user pick an issue date, a source service,
 * subscription options and then open or download the issue. Loading is chained: loadNewspaper
 * waits for any catalog that is still empty and updating, then loadNewspaperAsyncTask finds the
 * title and its services, loadSupplementAsyncTask finds its supplements, and fetchDataTask fetches
 * subscription status, issue dates and ads before the calendar, checkboxes and grids are
 * refreshed. mResult is the shared state that holds the chosen cid, service, date, status and
 * subscription flags. mSelectedNewspaper, mMain, mSupplements and mIssueDates are written on
 * background threads and read on the main thread. Picking a date, swiping, or tapping a grid item
 * moves the screen to another issue or title and reruns part of this chain.
 */
package com.evsanor.pressreader.android;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.OrderHelper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.UserSubscriptionStatus;
import com.evsanor.pressreader.android.core.advertisement.AdvertisementItem;
import com.evsanor.pressreader.android.core.catalog.Catalog;
import com.evsanor.pressreader.android.core.catalog.IssueDateInfo;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.catalog.trx.NewspaperDbAdapter;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.core.hotzone.HotzoneController;
import com.evsanor.pressreader.android.core.hotzone.HotzoneInfo;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.net.PRRequests;
import com.evsanor.pressreader.android.localstore.LocalStoreController;
import com.evsanor.pressreader.android.localstore.LocalStoreNewspaperView;
import com.evsanor.pressreader.android.localstore.LocalStoreNewspapersListAdapter;
import com.evsanor.pressreader.android.localstore.LocalStoreThumbnailSize;
import com.evsanor.pressreader.android.localstore.NewspaperItemViewDownloadInterface;
import com.evsanor.pressreader.android.localstore.NewspapersBaseAdapter;
import com.evsanor.pressreader.android.mylibrary.MyLibraryController;
import com.evsanor.pressreader.android.mylibrary.MyLibraryGroup;
import com.evsanor.pressreader.android.reading.smartflow.SmartPopupWindow;
import com.evsanor.pressreader.android.tooltips.ToolTipView;
import com.evsanor.pressreader.android.tooltips.ToolTipsDialog;
import com.evsanor.pressreader.android.view.CalendarView;
import com.evsanor.pressreader.android.view.DrawerCloseOnLeave;
import com.evsanor.pressreader.android.view.HeaderTextView;
import com.evsanor.pressreader.android.view.HeightEvaluator;
import com.evsanor.pressreader.android.view.IssuesRemaining;
import com.evsanor.pressreader.android.view.LogoLoaderLayout;
import com.evsanor.pressreader.android.view.OnMultiTouchListener;
import com.evsanor.pressreader.android.view.OrderHotZoneLogo;
import com.evsanor.pressreader.android.view.OrderImageView;
import com.evsanor.pressreader.android.view.ParallaxScrollView;
import com.evsanor.pressreader.android.view.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Registers as a catalog listener so it can start loading once each awaited catalog has loaded.
 * Most UI state is rebuilt by initViews, which can run many times: after setContentView, after the
 * newspaper loads and when the title changes.
 */
@DrawerCloseOnLeave
public class NewOrder extends BaseNavigationBarActivity implements Catalog.CatalogListener
{
    /**
     * Kept apart from the composite so that a new run can unsubscribe the previous one first. The
     * date fetch is cancelled in onStop and the newspaper load in finish.
     */
    private Subscription mLoadNewspaperAsyncTask, mFetchDatesTask;

    /**
     * Holds the recently-read load and the supplement loads. onStop clears it, which unsubscribes
     * them, but the composite can still take new entries afterwards.
     */
    private CompositeSubscription mCompositeSubscription;

    /**
     * The parent title when the selected newspaper is a supplement, otherwise the selected
     * newspaper itself. It is null if the parent lookup finds nothing, and then no supplements are
     * loaded.
     */
    protected Newspaper mMain;

    /**
     * Replaced as a whole by the supplement load, which can deliver null when there is no main
     * title, so readers check for null.
     */
    protected List<Newspaper> mSupplements = new ArrayList<>();

    protected List<Newspaper> mRelatedIssues = new ArrayList<>();

    /** Returned result. */
    private final OrderHelper.Result mResult = new OrderHelper.Result();

    /**
     * Only one progress dialog is tracked at a time. The cancel listener, dismissProgressDialog
     * and onStop all reset it to null so that a new one can be shown.
     */
    private volatile Dialog mProgressDialog;

    private OrderHotZoneLogo mOrderHotZoneLogo;
    private Button mOrderBtnOk;
    private Button mOrderBtnSignIn;
    private LogoLoaderLayout mOrderThumbnailProgress;
    private CalendarView mCalendarView;
    /**
     * Issue dates in the order the server returns them. A left swipe moves to the next index and a
     * right swipe to the previous one. The list is reset to null whenever the title changes, until
     * fetchDataTask fills it again.
     */
    private List<IssueDateInfo> mIssueDates;

    /**
     * One-shot flag from the intent. After the first date fetch, if the chosen issue has no
     * library item, it starts a download through thumbnailDownloadClick(2). It is then cleared.
     */
    private boolean mForceDownload;

    /**
     * Caps the other-issues group. The selected date is skipped and not counted, so up to 12
     * entries come from the first 13 dates.
     */
    private final static int NUMBER_LATEST_ISSUES = 12;

    /**
     * One RecyclerView per sub-item group, kept at the same index as its header view in the
     * supplement container. updateThumbnailSize sizes each one from this list.
     */
    protected List<RecyclerView> mIssueGridItems = new ArrayList<>();

    private final ImageLoaderManager mImageLoaderManager = new ImageLoaderManager("NewOrder");

    /**
     * Rebuilt from scratch on each buildSubItems call: the supplements group first if it has any
     * entries, then the other-issues group, then anything buildExtraItems adds.
     */
    protected List<SubItems> mSubItems = new ArrayList<>();

    /**
     * True only inside setChecked, so that checkbox changes made by code do not start subscription
     * requests.
     */
    private boolean mIgnoreCheckedChange;
    /**
     * A hint from the intent, used only for the favorite icon while no newspaper is selected. Null
     * means there is no hint, and the field is cleared once the newspaper has loaded.
     */
    private Boolean mIsFavorites;

    /**
     * Drives the OK button: Open means the library item is ready enough to read, Downloading means
     * it is in progress, and Download means it is absent, advised only, or paused.
     */
    protected enum NewspaperStateEnum
    {
        Open, Downloading, Download
    }

    /** Selected newspaper. */
    protected Newspaper mSelectedNewspaper;
    /**
     * When true, updateButtons shows the Downloading state whatever the library says. The download
     * interface's invalidateProgress resets it to false.
     */
    private boolean mOrdering;

    /**
     * Snapshot of the service list taken at create time. onResume compares it with the current
     * list to decide whether to reload.
     */
    private List<Service> mAllServices;
    /**
     * Services that offer this title, filled by OrderHelper.fillServices. The source spinner is
     * shown only when there is more than one.
     */
    private List<Service> mServices;

    /** Prefered service. */
    protected Service mPreferedService;

    /**
     * Comes from the intent's calendar_enabled extra and defaults to true.
     */
    private boolean mDateSelectEnabled = true;

    /**
     * Recalculated from the visible window frame in updateThumbnailSize. It is used for grid item
     * sizes, the hot-zone height cap and the main thumbnail width.
     */
    private LocalStoreThumbnailSize mThumbnailSize = new LocalStoreThumbnailSize(false);

    /**
     * Subscription status per service id, filled during the newspaper load. fetchDataTask uses the
     * cached entry before it asks the server.
     */
    private SparseArray<UserSubscriptionStatus> mStatusList = new SparseArray<>(0);

    /**
     * Request code for the authorization screen started by the sign-in button.
     */
    private static final int NEW_ORDER_AUTHORIZE = 1;

    private OrderImageView mThumbnailView;

    /**
     * True until a hot-zone logo is shown. After that the thumbnail's top margin stays 0 instead
     * of centring the thumbnail in tablet landscape.
     */
    private boolean mThumbnailCenterVertical = true;

    /**
     * Posted 500 ms after the hot-zone page finishes loading, to fit the logo WebView to its
     * content.
     */
    private Runnable mFixHotZoneHeightRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (isFinishing()) {
                return;
            }

            WebView webView = mOrderHotZoneLogo.getWebView();
            // A content height of 0 means the page is not laid out yet. The logo then stays
            // INVISIBLE, as updateHotZoneInfo left it.
            if (webView.getContentHeight() <= 0) {
                return;
            }
            mOrderHotZoneLogo.setVisibility(View.VISIBLE);

            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);

            // The cap is 25% of screen height on tablets, and on phones the smaller of 400 * DPI
            // and 20% of screen height. For example, a phone 1920 px tall with DPI 3 gets
            // min(1200, 384) = 384 px.
            int maxHeight = GlobalConfiguration.isTablet()
                    ? (int) (displayMetrics.heightPixels * 0.25f)
                    : (int) Math.min(GlobalConfiguration.DPI * 400, (int) (displayMetrics.heightPixels * 0.2f));

            int contentHeight = Math.max(webView.getMeasuredHeight(), webView.getContentHeight());
            // Takes the smallest of the cap, the content height and the thumbnail height, so the
            // logo never grows taller than an issue thumbnail.
            webView.getLayoutParams().height = Math.min(Math.min(maxHeight, contentHeight), mThumbnailSize.getThumbnailHeight());
            // The container also has to hold the WebView's top margin, or the bottom of the logo
            // would be clipped.
            mOrderHotZoneLogo.getLayoutParams().height = webView.getLayoutParams().height
                    + ((RelativeLayout.LayoutParams)webView.getLayoutParams()).topMargin;
            // Dropping the client stops later page-finished events from posting this runnable
            // again.
            webView.setWebViewClient(null);
            webView.requestLayout();
            mOrderHotZoneLogo.requestLayout();
        }
    };

    /**
     * Holds the MyLibraryController, which is installed in onResume and cleared in finish, and the
     * recently-read list that item views use.
     */
    private LocalStoreController mController = new LocalStoreController();

    /**
     * Calendar state saved before the layout is inflated again on a configuration change.
     * updateCalendar uses it once and then clears it.
     */
    private CalendarView.State mState;
    private ToolTipsDialog mToolTipsDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The tooltip dialog is created first because finish and onConfigurationChanged use it.
        createTips();

        mAllServices = ServiceManager.getServices();

        mCompositeSubscription = new CompositeSubscription();

        // Phones stay in portrait; tablets may rotate and rebuild the layout in
        // onConfigurationChanged.
        if (!GlobalConfiguration.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.order);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Needs the window frame, so it runs after setContentView and before initViews uses the
        // sizes.
        updateThumbnailSize();

        mForceDownload = getIntent().getBooleanExtra("forceDownload", false);

        if (getIntent().getExtras() != null) {
            // Forces a refresh of each online service's catalog. A refreshed catalog can be empty
            // and updating, which makes loadNewspaper wait for it.
            if (getIntent().getBooleanExtra("reloadCatalog", false)) {
                for (Service service : GApp.sInstance.getServiceReachability().getOnlineServices()) {
                    Catalog.getCatalog(service, true);
                }
            }

            // A non-null preferred service limits the newspaper and supplement lookups to that
            // service and hides the source spinner.
            mPreferedService = ServiceManager.getByName(getIntent().getExtras().getString("service_name"));

            mResult.setCid(getIntent().getExtras().getString("new_order_cid"));
            setTitle(getIntent().getExtras().getString("title"));
            if (getIntent().getExtras().containsKey("favorites")) {
                mIsFavorites = getIntent().getExtras().getBoolean("favorites");
            }

            // Slashes and dashes are removed, so the yyyy/MM/dd and yyyy-MM-dd forms both parse as
            // yyyyMMdd. A parse failure is only logged, and the date is taken later from the
            // newspaper's latest issue.
            if (getIntent().getExtras().containsKey("new_order_date")) {
                try {
                    final String date = getIntent().getExtras().getString("new_order_date");

                    if (!TextUtils.isEmpty(date)) {
                        String replace = date.replace("/", "").replace("-", "");
                        mResult.setSelectedDate(new IssueDateInfo(new SimpleDateFormat("yyyyMMdd").parse(replace)));
                    }
                } catch (Throwable tr) {
                    tr.printStackTrace();
                }
            }

            mDateSelectEnabled = getIntent().getExtras().getBoolean("calendar_enabled", true);

        } else if (getIntent().getData() != null) {
            // A deep link carries the content id in the spcontentid query parameter; the other
            // extras keep their defaults.
            mResult.setCid(getIntent().getData().getQueryParameter("spcontentid"));
        }

        // Binds views before any data is loaded, so the screen shows empty controls and a progress
        // dialog until the load chain fills them.
        initViews();

        // Reacts only when the preferred online service is primary or offline and the hot zone
        // turns Active. It fetches the hot-zone info on the thread pool, then updates the logo on
        // the main thread unless the activity is finishing.
        mHotZoneObserver = new HotzoneController.HotzoneObserver()
        {
            @Override
            public void onChanged(final HotzoneController.Status status, boolean fromCache)
            {
                final Service service = GApp.sInstance.getServiceReachability().getPreferredOnlineService(null);
                if (!isFinishing() && service != null && (service.isPrimary() || service.isOffline())) {
                    if (status == HotzoneController.Status.Active) {
                        GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("getHotZoneInfo")
                        {
                            @Override
                            public void run()
                            {
                                mHotZoneInfo = GApp.sInstance.getHotzoneController().getHotZoneInfo(service);
                                if (!isFinishing()) {
                                    runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            updateHotZoneInfo();
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            }
        };
        GApp.sInstance.getHotzoneController().registerDataSetObserver(mHotZoneObserver);

        mCompositeSubscription.add(loadRecentlyAsyncTask());

        loadNewspaper();
    }

    /**
     * Builds the tooltip overlay. prepareTips loads the active tip keys, and configureTips places
     * the favorites tip just under the action bar with its arrow on the right, and the
     * auto-delivery tip beside the subscribe checkbox.
     */
    private void createTips()
    {
        mToolTipsDialog = new ToolTipsDialog(this, LayoutInflater.from(this).inflate(R.layout.tooltip_order, null))
        {
            @Override
            protected void prepareTips(List<String> activeTips)
            {
                GApp.sInstance.getUserSettings().loadTips(activeTips,
                        new String[] {"order_autodelivery_invisibility"});
            }

            @Override
            protected void configureTips(View view, List<String> activeTips)
            {
                // Subtracting 5 * DPI from the action bar height lets the tip's arrow overlap the
                // bar slightly.
                int actionBarHeight = (int) (getResources()
                        .getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material) - 5 * GlobalConfiguration.DPI);

                ToolTipView tipsFavorites = (ToolTipView) view.findViewById(R.id.tipsFavorites);
                tipsFavorites.getTextView().setText(R.string.tips_order_favorites_appear_first);
                tipsFavorites.setVisibility(activeTips.contains("order_favorites_invisibility")
                        && isFavoritesVisible() ? View.VISIBLE : View.GONE);
                tipsFavorites.setArrowVisibility(false, true, false, false);
                ((LinearLayout.LayoutParams)tipsFavorites.toolTipArrowUp.getLayoutParams()).gravity = Gravity.RIGHT;
                ((RelativeLayout.LayoutParams)tipsFavorites.getLayoutParams()).topMargin = actionBarHeight;

                ToolTipView tipsAutodelivery = (ToolTipView) view.findViewById(R.id.tipsAutodelivery);
                tipsAutodelivery.getTextView().setText(R.string.tips_order_autodelivery_download_when_available);
                tipsAutodelivery.setVisibility(activeTips.contains("order_autodelivery_invisibility")
                        ? View.VISIBLE : View.GONE);

                View anchor = findViewById(R.id.order_cb_subscribe);
                Rect abcAnchor = new Rect();
                Rect abcRoot = new Rect();
                ViewUtils.getViewAbsLocation(anchor, abcAnchor, abcRoot);

                // On phones the tip text is held to 90% of the checkbox width and at most 3 lines
                // so that it fits beside the checkbox.
                if (!GlobalConfiguration.isTablet()) {
                    tipsAutodelivery.getTextView().setWidth((int) (abcAnchor.width() * 0.9f));
                    tipsAutodelivery.getTextView().setMaxLines(3);
                }

                // Tries to place the tip to the right of the anchor first, then at its bottom end.
                tipsAutodelivery.locate(new ArrayList<>(), abcAnchor, abcRoot, new ToolTipView.LocationEnum[] {
                        ToolTipView.LocationEnum.Right, ToolTipView.LocationEnum.BottomEnd});
            }
        };
    }

    /**
     * Each grid's width is span * (thumbnail width + shadow padding). For example, span 2, width
     * 150 and 10 px padding on each side give 340 px. The height is rows * (thumbnail height +
     * padding), with rows = ceil(items / span), so 5 items at span 2 take 3 rows.
     */
    private void updateThumbnailSize()
    {
        Rect viewRect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(viewRect);
        int width = viewRect.width();
        int height = viewRect.height() - getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material);
        mThumbnailSize.calculateThumbnailSize(width, height);

        Rect padding = LocalStoreNewspaperView.getContentPadding(GApp.sInstance.getResources()
                .getDrawable(R.drawable.issue_shadow));
        for (RecyclerView gl : mIssueGridItems) {
            gl.getLayoutParams().width = getSubItemsSpanCount() * (mThumbnailSize.getThumbnailWidth()
                    + padding.left + padding.right);

            if (gl.getAdapter() != null) {
                int count = (int)Math.ceil(gl.getAdapter().getItemCount() * 1.0f / getSubItemsSpanCount());
                gl.getLayoutParams().height = (mThumbnailSize.getThumbnailHeight()
                        + padding.bottom + padding.top) * count;
            } else {
                gl.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            View scrollView = findViewById(R.id.scrollViewLargeLand);
            if (scrollView != null) {
                // The landscape scroll view is only ever widened, to the widest grid plus its own
                // padding, and never shrunk.
                scrollView.getLayoutParams().width = Math.max(scrollView.getLayoutParams().width, gl.getLayoutParams().width
                        + scrollView.getPaddingLeft() + scrollView.getPaddingRight());
            }
        }
    }

    /**
     * Counts catalogs that are still empty and updating and listens to each of them. If none is
     * pending, it loads right away. For example, with 3 services and one updating catalog, the
     * counter ends at 1 and loading waits for onCatalogLoaded.
     */
    private void loadNewspaper()
    {
        initProgressDialog();

        mCataloguesToLoad.set(mAllServices.size());
        for (Service service : mAllServices) {
            Catalog catalog = Catalog.getCatalog(service);
            if (catalog != null && catalog.isEmpty() && catalog.isUpdating()) {
                catalog.addListener(this);
            } else {
                mCataloguesToLoad.decrementAndGet();
            }
        }

        if (!waitForCatalogues()) {
            loadNewspaperAsync();
        }
    }

    /**
     * Number of catalogs still awaited; the newspaper load starts when it reaches 0.
     */
    private AtomicInteger mCataloguesToLoad = new AtomicInteger();

    private boolean waitForCatalogues()
    {
        return mCataloguesToLoad.get() > 0;
    }

    /**
     * Unsubscribing the earlier run means only the latest lookup reaches the UI.
     */
    private void loadNewspaperAsync()
    {
        if (mLoadNewspaperAsyncTask != null) {
            mLoadNewspaperAsyncTask.unsubscribe();
        }
        mLoadNewspaperAsyncTask = loadNewspaperAsyncTask();
    }

    /**
     * Removing the listener makes each catalog decrement the counter once.
     */
    @Override
    public void onCatalogLoaded(Catalog catalog, boolean fromCache, List<Newspaper> items)
    {
        catalog.removeListener(this);

        mCataloguesToLoad.decrementAndGet();
        if (!waitForCatalogues()) {
            loadNewspaperAsync();
        }
    }

    /**
     * Tears down in finish rather than in a later lifecycle callback: it stops the pending logo
     * resize, detaches the library controller and the download item, stops image loading, and
     * unregisters the catalog and hot-zone listeners before calling super.
     */
    @Override
    public void finish()
    {
        HandlerHolder.getHandler().removeCallbacks(mFixHotZoneHeightRunnable);
        mController.setMyLibraryController(null);
        mThumbnailView.getOrderImageTitleLayout().setMyLibraryGroupItem(null);
        mToolTipsDialog.clean();

        if (mLoadNewspaperAsyncTask != null) {
            mLoadNewspaperAsyncTask.unsubscribe();
            mLoadNewspaperAsyncTask = null;
        }

        mImageLoaderManager.shutdown();

        for (Service service : ServiceManager.getServices()) {
            Catalog.removeListener(service, this);
        }

        GApp.sInstance.getHotzoneController().unregisterDataSetObserver(mHotZoneObserver);

        super.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.order, menu);
        updateOptionMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Before the newspaper loads, the favorite item is disabled and its icon follows the intent
     * hint. The non-breaking spaces in the title pad the menu text.
     */
    private void updateOptionMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.menu_favorite);
        if (item != null) {
            boolean isFavorite = false;
            if (mSelectedNewspaper != null) {
                isFavorite = mSelectedNewspaper.isFavorite();
                item.setEnabled(true);
            } else {
                item.setEnabled(false);
                if (mIsFavorites != null) {
                    isFavorite = mIsFavorites;
                }
            }

            item.setIcon(isFavorite ? R.drawable.ic_favorite_white : R.drawable.ic_favorite_empty_white);
            item.setTitle(Html.fromHtml(GApp.sInstance.getString(isFavorite? R.string.my_publication
                    : R.string.add_my_publications) + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"));
            item.setVisible(isFavoritesVisible());
        }

        // Kept in a field so that subclasses can update radio visibility later.
        mMenuRadioItem = menu.findItem(R.id.menu_radio);
        if (mMenuRadioItem != null) {
            setRadioButtonVisibility(mMenuRadioItem);
        }
    }

    /**
     * The result's service takes priority over the preferred service, and favorites are hidden for
     * an offline service. When neither service is known, they stay visible.
     */
    protected boolean isFavoritesVisible()
    {
        boolean visible = true;
        if (mPreferedService != null) {
            visible = !mPreferedService.isOffline();
        }
        if (mResult != null && mResult.getService() != null) {
            visible = !mResult.getService().isOffline();
        }
        return visible;
    }

    protected MenuItem mMenuRadioItem;

    protected void setRadioButtonVisibility(MenuItem item)
    {
        // Radio is offered only for a loaded newspaper whose language is supported and whose radio
        // is not disabled.
        item.setVisible(mSelectedNewspaper != null && mSelectedNewspaper.isLanguageSupported() && !mSelectedNewspaper.isRadioDisabled());
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        updateOptionMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.menu_favorite) {
            // Toggles the favorite at once, then the server's answer sets the final value on the
            // main thread. If the call fails, the error is only logged and the toggled value
            // stays.
            mSelectedNewspaper.setIsFavorite(!mSelectedNewspaper.isFavorite());
            supportInvalidateOptionsMenu();
            OrderHelper.setFavorite(mSelectedNewspaper.getCid(), mResult.getService(), mSelectedNewspaper.isFavorite())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Boolean>() {
                        @Override
                        public void call(Boolean isFavorite) {
                            mSelectedNewspaper.setIsFavorite(isFavorite);
                            supportInvalidateOptionsMenu();
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    });
            return true;
        } else if (item.getItemId() == R.id.menu_radio) {
            if (mResult.getSelectedDate() != null && mResult.getSelectedDate().date != null) {
                // The radio screen receives the selected date formatted as yyyyMMdd in the US
                // locale, so that the digits do not depend on the device locale.
                Intent intent = GApp.sInstance.getPageController().getRadio(mSelectedNewspaper.getTitle(), mResult.getCid(),
                        new SimpleDateFormat("yyyyMMdd", Locale.US).format(mResult.getSelectedDate().date),
                        mResult.getService().getName(), false);
                startActivity(intent);
            }
        } else if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Cancels the background loads that belong to the visible screen and drops the dialogs. The
     * newspaper lookup itself is cancelled only in finish.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        mCompositeSubscription.clear();
        if (mFetchDatesTask != null) {
            mFetchDatesTask.unsubscribe();
            mFetchDatesTask = null;
        }

        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mProgressDialog = null;
        }

        if (mSmartPopupWindow != null) {
            if (mSmartPopupWindow.isShowing()) {
                mSmartPopupWindow.dismiss();
            }

            mSmartPopupWindow.destroy();
            mSmartPopupWindow = null;
        }
    }

    /**
     * The layout is inflated again, so the calendar state is saved first and the old grid list is
     * cleared, because those RecyclerViews left with the old views. The tooltips are shown again
     * after 1 s.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        mState = mCalendarView == null ? null : mCalendarView.getState();

        setContentView(R.layout.order);

        mIssueGridItems.clear();

        updateThumbnailSize();

        mToolTipsDialog.dismiss(false);
        mToolTipsDialog.showDelayed(1000);

        initViews();
        updateAdvertisement();
    }

    /**
     * Posted to the UI thread, and it skips showing if a dialog is already up. Cancelling the
     * dialog ends the screen with RESULT_CANCELED.
     */
    private void initProgressDialog()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (isFinishing()) {
                    return;
                }

                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    return;
                }

                mProgressDialog = GApp.sInstance.getUserNotification().showProgressDialog(NewOrder.this, "",
                        getString(R.string.dlg_processing), true, true, null);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        mProgressDialog = null;
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
            }
        });
    }

    /**
     * The field is reset even when the activity is finishing and the dialog is left to close with
     * the window.
     */
    private void dismissProgressDialog()
    {
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                if (!isFinishing()) {
                    mProgressDialog.dismiss();
                }
            }
            mProgressDialog = null;
        }
    }

    /**
     * Looks up every view again and attaches fresh listeners, so it has to run after each
     * setContentView and again whenever the selected newspaper changes.
     */
    private void initViews()
    {
        mOrderHotZoneLogo = (OrderHotZoneLogo) findViewById(R.id.orderHotZoneLogo);
        mOrderBtnOk = (Button) findViewById(R.id.order_btn_ok);
        mOrderBtnSignIn = (Button) findViewById(R.id.order_btn_signin);
        mCalendarView = (CalendarView) findViewById(R.id.calendarView);

        if (mSelectedNewspaper != null) {
            setTitle(mSelectedNewspaper.getTitle());
            mCalendarView.setFullDate(Newspaper.showFullDate(mSelectedNewspaper.getSchedule()));
        }

        mThumbnailView = (OrderImageView) findViewById(R.id.order_thumbnail);
        mThumbnailView.setHotZoneLogo(mOrderHotZoneLogo);
        mThumbnailView.init();
        // In tablet landscape the thumbnail is centred in its root, less getDimensionSize(40). For
        // example, a root of 1000, less 40, with an image of 600 gives a top margin of 180. An
        // empty bitmap shows the logo without a spinner and forces a reachability check.
        mThumbnailView.setListener(new OrderImageView.Listener()
        {
            @Override
            public void onSetImageBitmap(OrderImageView view)
            {
                View root = findViewById(R.id.orderThumbnailRoot);
                if (GlobalConfiguration.isTablet() && mThumbnailSize.getIsLandscape() && root != null) {
                    int imageViewHeight = view.getMeasuredHeight();
                    int rootHeight = root.getMeasuredHeight() - GlobalConfiguration.getDimensionSize(40);

                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)view.getLayoutParams();
                    params.topMargin = mThumbnailCenterVertical
                            ? (int)Math.max(0, (rootHeight - imageViewHeight) / 2.0f)
                            : 0;
                    view.requestLayout();
                }

                Drawable drawable = mThumbnailView.getDrawable();
                if (drawable == null || drawable instanceof BitmapDrawable && ((BitmapDrawable)drawable).getBitmap() == null) {
                    mOrderThumbnailProgress.setVisibility(View.VISIBLE);
                    mOrderThumbnailProgress.setLogoVisibility(View.VISIBLE);
                    mOrderThumbnailProgress.setLogoProgressVisibility(View.INVISIBLE);

                    GApp.sInstance.getServiceReachability().force();
                }
            }
        });
        mOrderThumbnailProgress = (LogoLoaderLayout) findViewById(R.id.order_thumbnail_progress);

        // The gesture overlay is used when the layout has one; otherwise the scroll view takes the
        // touches.
        View orderScrollView = findViewById(R.id.orderGestureOverlayView);
        if (orderScrollView == null) {
            orderScrollView = findViewById(R.id.orderScrollView);
        }

        orderScrollView.setOnTouchListener(new OnMultiTouchListener()
        {
            @Override
            public void onSingleTap()
            {
                // A tap and a pinch both act like tapping the issue, using click code 0.
                thumbnailDownloadClick(0);
            }

            @Override
            public void onScale() {
                thumbnailDownloadClick(0);
            }

            // Moves to the next date in mIssueDates. For example, from index 2 of 5 it moves to
            // index 3; on the last date, or when the current date is not in the list, nothing
            // happens.
            @Override
            public void onSwipeLeft()
            {
                if (mIssueDates == null || mIssueDates.isEmpty()) return;
                for (int i = 0; i < mIssueDates.size(); i++) {
                    IssueDateInfo info = mIssueDates.get(i);
                    if (info.equals(mResult.getSelectedDate())) {
                        if (i + 1 < mIssueDates.size()) {
                            IssueDateInfo nextInfo = mIssueDates.get(i + 1);
                            // The clone must be set before selectDate, because the thumbnail and
                            // the sub-items read mSelectedNewspaper.
                            mSelectedNewspaper = createOtherDateIssue(nextInfo);
                            selectDate(nextInfo);
                            return;
                        }
                    }
                }
            }

            @Override
            public void onSwipeRight()
            {
                // Mirrors the left swipe: it moves to the previous index and does nothing on the
                // first date.
                if (mIssueDates == null || mIssueDates.isEmpty()) return;
                for (int i = 0; i < mIssueDates.size(); i++) {
                    IssueDateInfo info = mIssueDates.get(i);
                    if (info.equals(mResult.getSelectedDate())) {
                        if (i - 1 >= 0) {
                            IssueDateInfo prevInfo = mIssueDates.get(i - 1);
                            mSelectedNewspaper = createOtherDateIssue(prevInfo);
                            selectDate(prevInfo);
                            return;
                        }
                    }
                }
            }
        });

        buildSubItems(true);

        invalidateThumbnail();

        mCalendarView.setSelectDateEnabled(mDateSelectEnabled);
        mCalendarView.setListener(new CalendarView.Listener()
        {
            @Override
            public void onDateSelected(Date date)
            {
                selectDate(date);
            }
        });

        updateHotZoneInfo();

        final CompoundButton cbSubscribe = (CompoundButton) findViewById(R.id.order_cb_subscribe);
        // setChecked keeps this restore from starting a subscription request.
        setChecked(cbSubscribe, mResult.isSubscription());

        final CompoundButton cbIncludeSupplements = updateSupplementsCheckboxVisibility();

        updateCalendar();

        // The OK button is the only caller that passes the include-supplements choice. Other
        // clicks pass false.
        mOrderBtnOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                thumbnailDownloadClick(0, true, mResult.isIncludeSupplements());
            }
        });
        mOrderBtnSignIn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivityForResult(GApp.sInstance.getPageController().getAuthorization(), NEW_ORDER_AUTHORIZE);
            }
        });

        // The subscription flag is changed first and reverted if the server reports an error. The
        // revert goes through setChecked so that it does not call this listener again.
        cbSubscribe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
            {
                if (mIgnoreCheckedChange) {
                    return;
                }

                mResult.setSubscription(isChecked);

                mProgressDialog = GApp.sInstance.getUserNotification().showProgressDialog(NewOrder.this, "",
                        getString(R.string.dlg_processing), true, true, null);
                mProgressDialog.setCanceledOnTouchOutside(false);

                com.evsanor.pressreader.android.core.Subscription.manageSubscriptions(mResult.getCid(),
                        mResult.isIncludeSupplements(), false,
                        mResult.isSubscription(), mResult.isIncludeSupplements(), mResult.getService(),
                new com.evsanor.pressreader.android.core.Subscription.OnSubscriptionProcessedListener()
                {
                    @Override
                    public void onSubscriptionProcessed()
                    {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(String message)
                    {
                        dismissProgressDialog();

                        mResult.setSubscription(!isChecked);
                        setChecked(buttonView, !isChecked);
                        GApp.sInstance.getUserNotification().createAlertDialog(NewOrder.this, getString(R.string.error_dialog_title), message).show();
                    }
                });
            }
        });
        // With no subscription, the choice is only stored for the OK button. When subscribed, the
        // supplement subscriptions are changed on the server and the choice is reverted on error.
        cbIncludeSupplements.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
            {
                if (mIgnoreCheckedChange) {
                    return;
                }

                mResult.setIncludeSupplements(isChecked);

                updateButtons();

                if (mResult.isSubscription()) {
                    mProgressDialog = GApp.sInstance.getUserNotification().showProgressDialog(NewOrder.this, "",
                            getString(R.string.dlg_processing), true, true, null);
                    mProgressDialog.setCanceledOnTouchOutside(false);

                    com.evsanor.pressreader.android.core.Subscription.manageSubscriptions(mResult.getCid(),
                            !mResult.isIncludeSupplements(), true, true,
                            mResult.isIncludeSupplements(), mResult.getService(),
                            new com.evsanor.pressreader.android.core.Subscription.OnSubscriptionProcessedListener()
                            {
                                @Override
                                public void onSubscriptionProcessed()
                                {
                                    dismissProgressDialog();
                                }

                                @Override
                                public void onError(String message)
                                {
                                    dismissProgressDialog();

                                    setChecked(buttonView, !isChecked);
                                    mResult.setIncludeSupplements(!isChecked);
                                    GApp.sInstance.getUserNotification()
                                            .createAlertDialog(NewOrder.this, getString(R.string.error_dialog_title), message).show();
                                    updateButtons();
                                }
                            });
                }
            }
        });

        updateButtons();

        supportInvalidateOptionsMenu();

        // Moves the thumbnail at half the scroll speed; for example, a scroll top of 200 shifts it
        // by 100.
        View scrollView = findViewById(R.id.scrollView);
        if (scrollView != null) {
            if (scrollView instanceof ParallaxScrollView) {
                ((ParallaxScrollView)scrollView).setListener(new ParallaxScrollView.ParallaxListener() {
                    @Override
                    public void onScrollChanged(int top) {
                        mThumbnailView.setTranslationY(top / 2);
                    }
                });
            }
        }
    }

    /**
     * The supplements checkbox is shown only when supplements exist and the selected title is not
     * itself a supplement. The splitter is shown only when both checkboxes are visible.
     */
    protected CompoundButton updateSupplementsCheckboxVisibility()
    {
        final CompoundButton cbIncludeSupplements = (CompoundButton) findViewById(R.id.order_cb_include_supplements);
        cbIncludeSupplements.setVisibility(View.GONE);
        if (mSupplements != null && !mSupplements.isEmpty() && mSelectedNewspaper != null
                && !mSelectedNewspaper.isSupplement()) {
            cbIncludeSupplements.setVisibility(View.VISIBLE);
            setChecked(cbIncludeSupplements, mResult.isIncludeSupplements());
        }

        CompoundButton cbSubscribe = (CompoundButton) findViewById(R.id.order_cb_subscribe);
        View line = findViewById(R.id.order_cb_subscribe_splitter);
        line.setVisibility(cbSubscribe.getVisibility() == View.VISIBLE
                && cbIncludeSupplements.getVisibility() == View.VISIBLE
                ? View.VISIBLE : View.GONE);

        return cbIncludeSupplements;
    }

    /**
     * Applies only to the large landscape layout. The width is min(470 * DPI, screen width - list
     * width - 80 * DPI); for example, DPI 2, width 2560 and list 700 give min(940, 1700) = 940.
     */
    private void invalidateThumbnail()
    {
        View scrollView = findViewById(R.id.scrollViewLargeLand);
        if (scrollView != null) {
            mThumbnailView.getLayoutParams().width = (int)Math.min(GlobalConfiguration.DPI * 470,
                    mThumbnailSize.getWidth() - scrollView.getLayoutParams().width - (80 * GlobalConfiguration.DPI));
            mThumbnailView.requestLayout();
        }
    }

    /**
     * Reuses the matching entry from mIssueDates so that its issue and expunge versions are kept.
     * Otherwise it builds an entry with the date only.
     */
    private void selectDate(Date date)
    {
        if (mIssueDates != null) {
            for (IssueDateInfo info : mIssueDates) {
                if (info.date.equals(date)) {
                    selectDate(info);
                    return;
                }
            }
        }
        selectDate(new IssueDateInfo(date));
    }

    /**
     * Only the other-issues group is rebuilt, because the supplements group does not depend on the
     * date.
     */
    protected void selectDate(IssueDateInfo date)
    {
        mResult.setSelectedDate(date);
        updateCalendar();
        buildSubItems(false, true);
    }

    protected void buildSubItems(boolean updateLayout)
    {
        buildSubItems(updateLayout, false);
    }

    /**
     * When the main title is selected, the group is named for supplements. When a supplement is
     * selected, the main title leads the group and the group takes its name. The selected cid is
     * always left out and duplicate cids are dropped. With checkUpdated set, only views tagged as
     * other issues are replaced, and the others stay in place.
     */
    private void buildSubItems(boolean invalidateLayout, boolean checkUpdated)
    {
        mSubItems = new ArrayList<>();
        SubItems items;
        if (mSupplements != null && !mSupplements.isEmpty() && mSelectedNewspaper != null) {
            items = createSubItems();
            Set<String> sids = new HashSet<>();

            if (mMain.getCid().equals(mSelectedNewspaper.getCid())) {
                items.title = getString(R.string.supplements);
            } else {
                items.items.add(mMain);
                items.title = mMain.getTitle();
                sids.add(mMain.getCid());
            }

            for (Newspaper f : mSupplements) {
                if (!f.getCid().equals(mSelectedNewspaper.getCid()) && !sids.contains(f.getCid())) {
                    items.items.add(f);
                    sids.add(f.getCid());
                }
            }

            if (!items.items.isEmpty()) {
                mSubItems.add(items);
            }
        }

        if (mIssueDates != null && !mIssueDates.isEmpty() && mResult.getSelectedDate() != null) {
            items = createSubItems();
            items.title = getString(R.string.other_issues);

            for (int i = 0; i < mIssueDates.size() && items.items.size() < NUMBER_LATEST_ISSUES; i++) {
                IssueDateInfo ni = mIssueDates.get(i);
                if (ni.date.equals(mResult.getSelectedDate().date)) {
                    continue;
                }
                Newspaper f = createOtherDateIssue(ni);
                items.items.add(f);
            }

            if (!items.items.isEmpty()) {
                mSubItems.add(items);
            }
        }

        buildExtraItems();

        List<View> headers = new ArrayList<>();
        View subViewContainer = findViewById(R.id.order_issue_grids_holder);
        if (subViewContainer != null) {
            subViewContainer.setVisibility(mSubItems.isEmpty() ? View.GONE : View.VISIBLE);
        }

        subViewContainer = findViewById(R.id.order_supplement_container);
        if (subViewContainer != null) {
            subViewContainer.setVisibility(mSubItems.isEmpty() ? View.GONE : View.VISIBLE);
            if (subViewContainer instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup)subViewContainer;

                if (checkUpdated) {
                    int count = parent.getChildCount();
                    for (int i = 0; i < count; i++) {
                        String tag = (String)parent.getChildAt(i).getTag();
                        if (tag != null && tag.equals(getString(R.string.other_issues))) {
                            parent.removeViewAt(i);
                            mIssueGridItems.remove(i);
                        }
                    }
                } else {
                    parent.removeAllViews();
                    mIssueGridItems.clear();
                }

                // Each group's header view is tagged with its title so that a later partial
                // rebuild can find it. The view is inserted at the group's index to keep the grid
                // list and the child views aligned.
                for (int i = 0; i < mSubItems.size(); i++) {
                    items = mSubItems.get(i);
                    if (!checkUpdated || items.title.equals(getString(R.string.other_issues))) {
                        View headerView = LayoutInflater.from(this).inflate(R.layout.order_additional_issues, null);
                        headerView.setTag(items.title);
                        HeaderTextView header = (HeaderTextView) headerView.findViewById(R.id.items_label);
                        header.setText(items.title);
                        RecyclerView gridView = (RecyclerView) headerView.findViewById(R.id.items_gridlayout);
                        gridView.setNestedScrollingEnabled(false);
                        buildSubItems(gridView, items.items);
                        mIssueGridItems.add(i, gridView);
                        headers.add(header);
                        parent.addView(headerView, i);
                    }
                }
            }
        }

        updateThumbnailSize();

        if (invalidateLayout) {
            View wrapper = findViewById(R.id.order_control_wrapper);
            if (wrapper == null) {
                return;
            }

            View controlView = findViewById(R.id.order_control_wrapper);
            if (controlView != null) {
                controlView.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                for (View header : headers) {
                    header.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }

                View thumbnailView = findViewById(R.id.order_thumbnail_wrapper);
                if (thumbnailView != null) {

                    // The thumbnail area gets what is left of the screen, with a floor of
                    // getDimensionSize(240). For example, height 1800, controls 600,
                    // getDimensionSize(28) giving 56, and a header of 60 give 1800 - 600 - 56 -
                    // 120 = 1024.
                    int newHeight = Math.max(GlobalConfiguration.getDimensionSize(240), mThumbnailSize.getHeight()
                            - controlView.getMeasuredHeight() - GlobalConfiguration.getDimensionSize(28)
                            - (mSubItems.size() > 0 ? 2 * headers.get(0).getMeasuredHeight() : 0));


                    if (Build.VERSION.SDK_INT < 14) {
                        thumbnailView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, newHeight));
                    } else {
                        // The height change is animated over 300 ms from the current height. Below
                        // API 14 it is set directly.
                        ValueAnimator anim = ValueAnimator.ofObject(new HeightEvaluator(thumbnailView),
                                thumbnailView.getHeight(), newHeight);
                        AnimatorSet animatorSet = new AnimatorSet();
                        anim.setDuration(300).setInterpolator(new AccelerateDecelerateInterpolator());
                        animatorSet.play(anim);
                        animatorSet.start();
                    }
                }
            }
        }
    }

    /**
     * Copies the selected newspaper and sets the other date and its versions, so that grid items
     * and swipes refer to that issue. mSelectedNewspaper must be non-null.
     */
    private Newspaper createOtherDateIssue(IssueDateInfo info)
    {
        Newspaper f = (Newspaper)mSelectedNewspaper.clone();
        f.latestIssueDate = info.date;
        f.mIssueVersion = info.issueVersion;
        f.mExpungeVersion = info.expungeVersion;
        return f;
    }

    /**
     * A factory that subclasses can override to return their own group type.
     */
    protected SubItems createSubItems()
    {
        return new SubItems();
    }

    /**
     * Needs a view, a newspaper and a date, and otherwise does nothing. The image size is the
     * nearest known size to the view width, falling back to the screen width before layout. The
     * versions come from the selected date entry.
     */
    private void loadThumbnail()
    {
        if (mThumbnailView == null || mSelectedNewspaper == null || mResult.getSelectedDate() == null) {
            return;
        }

        setMyLibraryItem();

        mThumbnailView.getOrderImageTitleLayout().getDownloadProgress().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                thumbnailDownloadClick(2);
            }
        });

        final IssueDateInfo info = mResult.getSelectedDate();
        final Newspaper f = (Newspaper)mSelectedNewspaper.clone();
        f.mExpungeVersion = info.expungeVersion;
        f.mIssueVersion = info.issueVersion;

        ImageLoaderManager.LoadIssueThumbnailParams params = new ImageLoaderManager.LoadIssueThumbnailParams(f,
                info.date);
        if (mThumbnailView.getWidth() > 0) {
            params.width = ImageLoaderManager.ImageSizeResolver.findNearestByWidth(mThumbnailView.getWidth());
        } else {
            params.width = ImageLoaderManager.ImageSizeResolver.findNearestByWidth(mThumbnailSize.getWidth());
        }
        params.scale = ImageLoaderManager.Scale.None;
        params.nullImage = false;

        prepareEmptyImage(params);

        mOrderThumbnailProgress.setLogoProgressVisibility(View.VISIBLE);
        // The logo is shown only while the placeholder image is in place; the spinner shows while
        // the image loads.
        mOrderThumbnailProgress.setLogoVisibility(!mThumbnailView.isEmptyImage() ? View.INVISIBLE : View.VISIBLE);

        mImageLoaderManager.loadIssueThumbnail(mThumbnailView, params, mOrderThumbnailProgress);
    }

    private void thumbnailDownloadClick(int newspaperItemClick)
    {
        thumbnailDownloadClick(newspaperItemClick, true, false);
    }

    /**
     * The click code is passed through to the library controller; this class uses 0 for taps and
     * the OK button, and 2 for the progress control and forced downloads. Without the controller
     * that onResume installs, the click is dropped.
     */
    private void thumbnailDownloadClick(int newspaperItemClick, boolean forceAutodelivery, boolean includeSupplements)
    {
        if (TextUtils.isEmpty(mResult.getCid()) || mResult.getSelectedDate() == null
                || mResult.getSelectedDate().date == null || mController == null
                || mController.getMyLibraryController() == null) {
            return;
        }

        mController.getMyLibraryController().itemClick(mThumbnailView, mSelectedNewspaper,
                mResult.getSelectedDate().date, mResult.getService(), newspaperItemClick,
                forceAutodelivery, includeSupplements);

        mThumbnailView.getOrderImageTitleLayout().invalidateProgress();
        updateButtons();
    }

    /**
     * The description is "country / language", where the country is added only when the title
     * lists exactly one. Registering the download state sends progress for this item to the
     * interface declared below.
     */
    private void setMyLibraryItem()
    {
        if (mThumbnailView == null || mSelectedNewspaper == null || mResult.getSelectedDate() == null) {
            mThumbnailView.getOrderImageTitleLayout().setData(null, "", false);
            return;
        }

        StringBuffer description = new StringBuffer();
        if (mSelectedNewspaper.countries != null && mSelectedNewspaper.countries.size() == 1) {
            description.append(mSelectedNewspaper.countries.get(0).getName());
        }
        if (mSelectedNewspaper.getLanguage() != null) {
            if (description.length() > 0) {
                description.append(" / ");
            }
            description.append(mSelectedNewspaper.getLanguage().getName());
        }
        final MyLibraryGroup item =  new MyLibraryGroup(GApp.sInstance.getMyLibraryCatalog().findItem(
                mSelectedNewspaper.getCid(), mResult.getSelectedDate().date));
        mThumbnailView.getOrderImageTitleLayout().setData(item, description.toString(),
                mController.isRecentlyRead(mSelectedNewspaper.getCid(), mResult.getSelectedDate().date));

        if (mController != null && mController.getMyLibraryController() != null) {
            mController.getMyLibraryController().addDownloadState(item, newspaperItemViewDownloadInterface);
        }
    }

    /**
     * The placeholder keeps the preview's aspect ratio. For example, width 600 with a 1000 x 800
     * preview gives a height of 750; without preview sizes it is 200 x 200.
     */
    private void prepareEmptyImage(ImageLoaderManager.LoadIssueThumbnailParams params)
    {
        if (mThumbnailView.isEmptyImage()) {
            if (mSelectedNewspaper.getPreviewHeight() > 0 && mSelectedNewspaper.getPreviewWidth() > 0) {
                mThumbnailView.setEmptyImage(params.width, (int)(mSelectedNewspaper.getPreviewHeight() * params.width
                        * 1.0f / mSelectedNewspaper.getPreviewWidth()));
            } else {
                mThumbnailView.setEmptyImage(200, 200);
            }
        }
    }

    /**
     * Runs once. A new layout is requested only if the margin actually changes.
     */
    private void resetThumbnailCenterVertical()
    {
        if (mThumbnailCenterVertical) {
            mThumbnailCenterVertical = false;
            int top = ((FrameLayout.LayoutParams)mThumbnailView.getLayoutParams()).topMargin;
            ((FrameLayout.LayoutParams)mThumbnailView.getLayoutParams()).topMargin = 0;

            if (top != 0) {
                mThumbnailView.requestLayout();
            }
        }
    }

    /**
     * Cancels any pending resize and resets the height before deciding. The logo loads INVISIBLE
     * and becomes visible only once the resize runnable sees content.
     */
    private void updateHotZoneInfo()
    {
        WebView webView = mOrderHotZoneLogo.getWebView();

        HandlerHolder.getHandler().removeCallbacks(mFixHotZoneHeightRunnable);
        webView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

        if (mResult.getService() != null && mHotZoneInfo != null
                && (mResult.getService().isPrimary() || mResult.getService().isOffline())
                && !TextUtils.isEmpty(mHotZoneInfo.logo)
                && isActiveHotZone()) {

            webView.setWebViewClient(new WebViewClient()
            {
                @Override
                public void onPageFinished(WebView view, String url)
                {
                    super.onPageFinished(view, url);
                    HandlerHolder.getHandler().postDelayed(mFixHotZoneHeightRunnable, 500);
                }
            });

            resetThumbnailCenterVertical();

            mOrderHotZoneLogo.setVisibility(View.INVISIBLE);
            webView.loadDataWithBaseURL(null, mHotZoneInfo.logo, "text/html", "UTF-8", null);
        } else {
            mOrderHotZoneLogo.setVisibility(View.GONE);
        }
    }

    /**
     * For the same cid it only moves to the title's latest issue date. For a new cid it resets the
     * dates, rebinds the views and fetches dates again. Either way the scroll view returns to the
     * top.
     */
    private void setMainNewspaper(Newspaper f)
    {
        mSelectedNewspaper = f;
        if (mSelectedNewspaper.getCid().equals(mResult.getCid())) {
            selectDate(mSelectedNewspaper.latestIssueDate);
        } else {
            mResult.setCid(mSelectedNewspaper.getCid());
            mResult.setSelectedDate(new IssueDateInfo(mSelectedNewspaper));
            mIssueDates = null;

            initViews();
            fetchDates();
        }

        View scrollView = findViewById(R.id.scrollViewLargeLand);
        if (scrollView == null) {
            scrollView = findViewById(R.id.scrollView);
        }

        if (scrollView != null) {
            scrollView.scrollTo(0, 0);
        }
    }

    /**
     * Only large tablets in portrait use a single column; every other case uses 2.
     */
    private int getSubItemsSpanCount()
    {
        if (!GlobalConfiguration.isTablet()) {
            return 2;
        } else if (!GlobalConfiguration.isPortrait(this)) {
            return 2;
        } else if (GlobalConfiguration.isTabletSmall()) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Each grid item wires three clicks: the progress control downloads with code 2, the info area
     * switches to that title, and the item itself opens the issue when its cid is the current one
     * or otherwise switches title.
     */
    private void buildSubItems(RecyclerView gridLayout, List<Newspaper> newspapers)
    {
        gridLayout.setVisibility(View.VISIBLE);
        LocalStoreNewspapersListAdapter.LocalStoreGridLayoutManager lm =
                new LocalStoreNewspapersListAdapter.LocalStoreGridLayoutManager(this, getSubItemsSpanCount());
        lm.setOrientation(RecyclerView.VERTICAL);
        gridLayout.setLayoutManager(lm);

        LocalStoreNewspapersListAdapter.Params params = new LocalStoreNewspapersListAdapter.Params();
        params.showSupplementsIcon = false;
        gridLayout.setAdapter(new LocalStoreNewspapersListAdapter(this, gridLayout, mThumbnailSize, mImageLoaderManager,
                new NewspaperFilter(), newspapers, params, NewspapersBaseAdapter.ViewMode.Grid, mController) {
            @Override
            public NewspapersViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
            {
                NewspapersViewHolder holder = super.onCreateViewHolder(parent, viewType);
                ViewUtils.zoomInPerformAsClick(holder.itemView);
                return holder;
            }

            @Override
            protected boolean showFreeIcon()
            {
                UserSubscriptionStatus status = mResult.getStatus();

                // The free badge is hidden while the hot zone is active or the user's status is
                // unlimited.
                return !HotzoneController.Status.Active.equals(GApp.sInstance.getHotzoneController().getLastStatus()) &&
                        !(status != null && status.isUnlimited()) && super.showFreeIcon();
            }

            @Override
            public void onBindViewHolder(NewspapersViewHolder holder, final int position)
            {
                super.onBindViewHolder(holder, position);

                final Newspaper f = mNewspapers.get(position);
                final LocalStoreNewspaperView result = (LocalStoreNewspaperView)holder.newspaperItemView;

                result.getDownloadProgress().setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (mController != null && mController.getMyLibraryController() != null) {
                            mController.getMyLibraryController().itemClick(result, f, f.latestIssueDate,
                                    mResult.getService(), 2);
                        }
                    }
                });

                result.getItemInfo().setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        setMainNewspaper(f);
                    }
                });

                result.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (mController != null && mController.getMyLibraryController() != null) {
                            if (mResult.getCid().equals(f.getCid())) {
                                mController.getMyLibraryController().itemClick(result, f, f.latestIssueDate,
                                        mResult.getService(), 0);
                            } else {
                                setMainNewspaper(f);
                            }
                        }
                    }
                });
            }
        });
    }

    private void fetchDates()
    {
        if (mFetchDatesTask != null) {
            mFetchDatesTask.unsubscribe();
        }
        mFetchDatesTask = fetchDataTask();
    }

    /**
     * Applies the saved calendar state once, then refreshes the thumbnail, buttons, the
     * issues-remaining banner and the source spinner, all of which depend on the selected date.
     */
    private void updateCalendar()
    {
        if (mResult.getSelectedDate() != null) {
            mCalendarView.setData(mResult.getSelectedDate().date, mIssueDates, mState);
            mState = null;
        }

        if (mThumbnailView != null && mResult.getSelectedDate() != null) {
            loadThumbnail();
        }

        mCalendarView.updateView();

        updateButtons();

        updateIssuesRemaining();
        updateSources();
    }

    private void updateSources()
    {
        final Spinner service = (Spinner)findViewById(R.id.service_spinner);
        View divider = findViewById(R.id.service_spinner_splitter);

        if (mServices != null && mServices.size() > 1 && mPreferedService == null) {
            divider.setVisibility(View.VISIBLE);
            service.setVisibility(View.VISIBLE);

            // The listener is removed before the adapter and selection are set so that this
            // programmatic selection does not trigger a reload.
            service.setOnItemSelectedListener(null);
            final ArrayAdapter<Service> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mServices);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            service.setAdapter(adapter);
            service.setSelection(adapter.getPosition(mResult.getService()), false);
            service.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Service selectedService = adapter.getItem(position);
                    // Services are compared by id. A change is saved under a key built from the
                    // cid, then the hot-zone logo and the dates are refreshed for the new service.
                    if (mResult.getService().getId() != selectedService.getId()) {
                        mResult.setService(selectedService);
                        GApp.sInstance.getUserSettings().getCustom().edit()
                                .putLong("Order-PreferService-" + mResult.getCid(), selectedService.getId())
                                .apply();

                        updateHotZoneInfo();
                        fetchDates();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } else {
            divider.setVisibility(View.GONE);
            service.setVisibility(View.GONE);
        }
    }

    /**
     * Nothing is shown while the hot zone is active or for a free title. The banner appears when
     * the status is not a free trial and 0 < credits < the alert threshold; for example, with a
     * threshold of 5, 3 credits show it while 0 or 5 do not.
     */
    private void updateIssuesRemaining()
    {
        boolean showIssueRemaining = false;
        boolean signInVisibility = false;
        boolean id = isActiveHotZone();
        final IssuesRemaining issuesRemaining = (IssuesRemaining)findViewById(R.id.issuesRemaining);
        if (issuesRemaining == null) {
            return;
        }

        if (!id && mSelectedNewspaper != null && !mSelectedNewspaper.isFree()) {
            boolean signInEnabled = mResult.getService() != null && !mResult.getService().isOffline() && mResult.getService().isDeviceAccount();
            signInVisibility = signInEnabled;
            showIssueRemaining = (mResult.getStatus() != null && !mResult.getStatus().isFreeTrial() &&
                    mResult.getStatus().getRemainigCredits() > 0 && mResult.getStatus().getRemainigCredits() < GApp
                    .sInstance.getAppConfiguration().getIssueBalanceAlert());

            // When the SDK cannot add accounts, the banner is hidden. The sign-in button becomes
            // an install link, shown only if suggesting the install is allowed and the banner
            // would have shown.
            if (!GApp.sInstance.getAppConfiguration().isSdkAllowAddAccount()) {
                if (signInVisibility) {
                    signInVisibility = !GApp.sInstance.getAppConfiguration().isSdkDisableSuggestInstallPressReader()
                            && showIssueRemaining;
                    if (signInVisibility) {
                        mOrderBtnSignIn.setText(getString(R.string.install_fullversion));
                        mOrderBtnSignIn.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                Intent intentMarket = new Intent(Intent.ACTION_VIEW)
                                        .setData(Uri.parse(getString(R.string.install_fullversion_link)));
                                startActivity(intentMarket);
                            }
                        });
                    }
                }
                showIssueRemaining = false;
            }
        }

        if (showIssueRemaining) {
            issuesRemaining.update(mResult.getStatus());
        }

        issuesRemaining.setVisibility(showIssueRemaining ? View.VISIBLE : View.GONE);

        updateSignInButtonVisibility(signInVisibility);
    }

    private boolean isActiveHotZone()
    {
        return GApp.sInstance.getHotzoneController().getLastStatus() == HotzoneController.Status.Active;
    }

    private void updateSignInButtonVisibility(boolean signInVisibility)
    {
        mOrderBtnSignIn.setVisibility(signInVisibility ? View.VISIBLE : View.GONE);
    }

    /**
     * The order of checks matters. Without supplements, an existing library item decides the state
     * at once. With supplements, any sub-item outside the other-issues group that has no date, is
     * missing from the library or is only advised yields Download before the main issue is checked.
     */
    protected NewspaperStateEnum getNewspaperState()
    {
        if (mResult.getSelectedDate() != null && !mResult.isIncludeSupplements()) {
            MyLibraryItem item = GApp.sInstance.getMyLibraryCatalog().findItem(mResult.getCid(),
                    mResult.getSelectedDate().date);
            if (item != null && !item.isAdvice()) {
                if (item.isSemiReady()) {
                    return NewspaperStateEnum.Open;
                }
                return item.isPaused() ? NewspaperStateEnum.Download : NewspaperStateEnum.Downloading;
            }
        }

        // Groups titled as other issues are skipped, because other dates are not part of this
        // order.
        if (mResult.isIncludeSupplements()) {
            for (SubItems items : mSubItems) {
                if (getString(R.string.other_issues).equals(items.title)) {
                    continue;
                }
                for (Newspaper f : items.items) {
                    Date date = f.latestIssueDate;
                    if (f.latestIssueDate == null) {
                        return NewspaperStateEnum.Download;
                    } else {
                        MyLibraryItem item = GApp.sInstance.getMyLibraryCatalog().findItem(f.getCid(), date);
                        if (item == null || item.isAdvice()) {
                            return NewspaperStateEnum.Download;
                        }
                    }
                }
            }
        }

        if (mResult.getSelectedDate() != null) {
            MyLibraryItem item = GApp.sInstance.getMyLibraryCatalog().findItem(mResult.getCid(),
                    mResult.getSelectedDate().date);
            if (item != null && !item.isAdvice()) {
                if (item.isSemiReady()) {
                    return NewspaperStateEnum.Open;
                }
                return item.isPaused() ? NewspaperStateEnum.Download : NewspaperStateEnum.Downloading;
            }
        }

        return NewspaperStateEnum.Download;
    }

    /**
     * The label is always reset to the open text first. The Downloading state disables the button
     * and shows progress, for example 42 as "(42%)". A semi-ready or paused item, or a pause
     * required by network settings, leaves the button enabled.
     */
    private void updateButtons()
    {
        mOrderBtnOk.setEnabled(true);
        NewspaperStateEnum state = getNewspaperState();
        if (mOrdering) {
            state = NewspaperStateEnum.Downloading;
        }

        mOrderBtnOk.setText(R.string.menu_issue_open);
        switch (state) {
            case Open:

                break;

            case Downloading:
                MyLibraryGroup item = mThumbnailView.getOrderImageTitleLayout().getMyLibraryGroupItem();
                if (item != null && item.item != null && (item.item.isSemiReady() || item.item.isPaused() ||
                        NetworkConnectionManager.needPauseItemDueNetworkSettings())) {
                    break;
                } else if (item != null && item.item != null && item.item.needShowDownloadProgress(true)
                        && item.item.getProgress() > 0) {
                    mOrderBtnOk.setText(getString(R.string.btn_downloading) + " ("
                            + String.valueOf(item.item.getProgress() + "%") + ")");
                } else {
                    mOrderBtnOk.setText(getString(R.string.btn_downloading));
                }

                mOrderBtnOk.setEnabled(false);
                break;

            case Download:
                break;
        }
    }

    /**
     * The order screen shows no navigation drawer.
     */
    @Override
    protected boolean isSupportsNavigation()
    {
        return false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // A new library controller is installed on each resume. Library changes refresh the item,
        // grids and buttons, and opening an issue marks the result as OK.
        mController.setMyLibraryController(new MyLibraryController(this)
        {
            @Override
            protected void handleChange(boolean isCollectionChange)
            {
                setMyLibraryItem();
                buildSubItems(true, false);
                updateButtons();
            }

            @Override
            protected void startNewspaperView(Intent intent)
            {
                super.startNewspaperView(intent);
                setResult(Activity.RESULT_OK);
            }
        });

        // If the services changed, or the preferred one is gone, the preferred service and the
        // chosen service are reset and loading starts again. With no services left, the screen
        // closes.
        if (!ServiceManager.equalServices(mAllServices)
                || mPreferedService != null && !ServiceManager.getServices().contains(mPreferedService)) {
            mAllServices = ServiceManager.getServices();
            if (mAllServices.isEmpty()) {
                finish();
                return;
            }

            mPreferedService = null;
            mResult.setService(null);

            loadNewspaper();
        }
        updateButtons();

        mThumbnailView.getOrderImageTitleLayout().invalidateProgress();
    }

    /**
     * Nothing is done here; loading waits for onCatalogLoaded.
     */
    @Override
    public void onCatalogReady(Catalog catalog, List<Newspaper> items)
    {

    }

    /**
     * Suppresses the change listeners for the duration of the call.
     */
    private void setChecked(CompoundButton compoundBotton, boolean checked)
    {
        mIgnoreCheckedChange = true;
        compoundBotton.setChecked(checked);
        mIgnoreCheckedChange = false;
    }

    /**
     * Hook for subclasses to add groups after the supplements and other-issues groups are built
     * and before their views are created.
     */
    protected void buildExtraItems()
    {

    }

    /**
     * On an io thread it reads the status (cached per service, otherwise requested), the
     * subscription flag, whether every supplement is subscribed, the issue dates and the ads. For
     * example, with 3 supplements and the second not subscribed, include-supplements ends false
     * and the loop stops. Any exception reports false.
     */
    private Subscription fetchDataTask()
    {
        return Observable.create(new Observable.OnSubscribe<Boolean>()
        {
            private void fetchData() throws Exception
            {
                mResult.setStatus(mStatusList.get((int)mResult.getService().getId()));
                if (mResult.getStatus() == null) {
                    mResult.setStatus(PRRequests.getSubscriptionStatus(mResult.getService()));
                }
                mResult.setSubscription(com.evsanor.pressreader.android.core.Subscription.getByCid(
                        mResult.getCid(), mResult.getService()) != null);
                if (!mSelectedNewspaper.isSupplement() && mSupplements.size() > 0) {
                    mResult.setIncludeSupplements(true);
                    for (Newspaper f : mSupplements) {
                        mResult.setIncludeSupplements(mResult.isIncludeSupplements()
                                && com.evsanor.pressreader.android.core.Subscription.getByCid(f.getCid(),
                                mResult.getService()) != null);
                        if (!mResult.isIncludeSupplements()) {
                            break;
                        }
                    }
                }

                mIssueDates = PRRequests.getIssueDates(mResult.getCid(), mResult.getService());

                if (GApp.sInstance.getAppConfiguration().isAdvertisementDisplayEnabled()) {
                    mAdvertisementList = PRRequests.getOrderAdvertisement(mResult.getService() != null ? mResult.getService()
                            : ServiceManager.getPrimaryService(), mResult.getCid());
                }
            }

            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                try {
                    fetchData();
                    subscriber.onNext(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    subscriber.onNext(false);
                }
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Boolean>()
        {
            @Override
            public void onCompleted()
            {
                unsubscribe();
            }

            @Override
            public void onError(Throwable e)
            {

            }

            @Override
            public void onNext(Boolean success)
            {
                dismissProgressDialog();
                if (success) {
                    // With no date chosen yet, the first date returned becomes the selection.
                    if (mResult.getSelectedDate() == null && !mIssueDates.isEmpty()) {
                        mResult.setSelectedDate(mIssueDates.get(0));
                    }

                    CompoundButton cbSubscribe = (CompoundButton)findViewById(R.id.order_cb_subscribe);
                    setChecked(cbSubscribe, mResult.isSubscription());

                    CompoundButton cbIncludeSupplement = (CompoundButton)findViewById(R.id.order_cb_include_supplements);
                    setChecked(cbIncludeSupplement, mResult.isIncludeSupplements());
                    updateCalendar();

                    mToolTipsDialog.showDelayed(1000);
                } else {
                    // The flag makes only the first button press count, so retry and cancel cannot
                    // both act.
                    final NDWrapper<Boolean> flag = new NDWrapper<>(false);
                    new AlertDialog.Builder(NewOrder.this).setTitle(R.string.error_dialog_title)
                            .setMessage(R.string.error_contacting_server)
                            .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    if (flag.value) {
                                        return;
                                    }
                                    flag.value = true;

                                    if (isFinishing())
                                        return;
                                    dialog.dismiss();
                                    fetchDates();
                                }
                            }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if (flag.value) {
                                return;
                            }
                            flag.value = true;

                            if (isFinishing()) return;
                            dialog.dismiss();
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    }).show();

                }

                // Runs after both success and failure, so the ads, grids and thumbnail width
                // always reflect whatever was fetched.
                updateAdvertisement();
                buildSubItems(true);
                invalidateThumbnail();

                if (mForceDownload) {
                    mForceDownload = false;

                    if (mResult.getSelectedDate() != null && mResult.getSelectedDate().date != null) {
                        MyLibraryItem item = GApp.sInstance.getMyLibraryCatalog().findItem(mResult.getCid(),
                                mResult.getSelectedDate().date);
                        if (item == null) {
                            thumbnailDownloadClick(2);
                        }
                    }
                }
            }
        });
    }

    /**
     * Hook for subclasses, called once the newspaper is found and the views are bound.
     */
    protected void populateExtraItems()
    {

    }

    /**
     * Loads the recently-read titles off the main thread and hands them to the controller, which
     * uses them to mark items as recently read.
     */
    private Subscription loadRecentlyAsyncTask()
    {
        return Observable.create(new Observable.OnSubscribe<List<Newspaper>>()
        {
            @Override
            public void call(Subscriber<? super List<Newspaper>> subscriber) {
                NewspaperFilter filter = new NewspaperFilter();
                filter.columns = NewspaperDbAdapter.LOCALSTORE_COLUMNS;
                filter.mode = NewspaperFilter.Mode.Recently;

                List<Newspaper> newspapers = GApp.sInstance.getNewspaperProvider().filter(filter);
                subscriber.onNext(newspapers);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<Newspaper>>() {
                    @Override
                    public void onCompleted() {
                        unsubscribe();
                    }

                    @Override
                    public void onError(Throwable e) {
                        unsubscribe();
                    }

                    @Override
                    public void onNext(List<Newspaper> newspapers) {
                        mController.setRecentlyNewspapers(newspapers);
                    }
                });
    }

    /**
     * Finds the main title's children, limited to the preferred service if set, and sorts them by
     * rate, highest first; for example, rates 3, 7, 5 become 7, 5, 3. It delivers null when there
     * is no main title, then fetches dates.
     */
    private Subscription loadSupplementAsyncTask()
    {
        return Observable.create(new Observable.OnSubscribe<List<Newspaper>>()
        {
            @Override
            public void call(Subscriber<? super List<Newspaper>> subscriber) {
                if (mMain != null) {
                    final NewspaperFilter filter = new NewspaperFilter();
                    filter.parentItem = mMain;
                    if (mPreferedService != null) {
                        filter.setService(mPreferedService);
                    }
                    filter.fillCountries = true;
                    filter.sort = NewspaperFilter.SortType.Rate;

                    List<Newspaper> newspapers = GApp.sInstance.getNewspaperProvider().filter(filter);
                    Collections.sort(newspapers, new Comparator<Newspaper>() {
                        @Override
                        public int compare(Newspaper lhs, Newspaper rhs) {
                            return Integer.valueOf(rhs.getRate()).compareTo(Integer.valueOf(lhs.getRate()));
                        }
                    });

                    subscriber.onNext(newspapers);
                } else {
                    subscriber.onNext(null);
                }
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<Newspaper>>() {
                    @Override
                    public void onCompleted() {
                        unsubscribe();
                    }

                    @Override
                    public void onError(Throwable e) {
                        unsubscribe();
                    }

                    @Override
                    public void onNext(List<Newspaper> newspapers) {
                        mSupplements = newspapers;
                        updateSupplementsCheckboxVisibility();
                        buildSubItems(true);
                        fetchDates();
                    }
                });
    }

    /**
     * Clears the dates and the selection first so that nothing stale shows. On an io thread it
     * looks up the cid, falls back to the latest issue date, swaps mMain for the parent of a
     * supplement, and fills services, statuses and the chosen service.
     */
    private Subscription loadNewspaperAsyncTask()
    {
        mIssueDates = null;
        mSelectedNewspaper = null;

        mServices = new LinkedList<>();

        return Observable.create(new Observable.OnSubscribe<Object>()
        {
            @Override
            public void call(Subscriber<? super Object> subscriber) {

                if (!TextUtils.isEmpty(mResult.getCid())) {
                    NewspaperFilter filter = new NewspaperFilter();
                    if (mPreferedService != null) {
                        filter.setService(mPreferedService);
                    }
                    filter.fillCountries = true;
                    filter.cid = mResult.getCid();
                    List<Newspaper> newspapers = GApp.sInstance.getNewspaperProvider().filter(filter);
                    mSelectedNewspaper = newspapers.isEmpty() ? null : newspapers.get(0);
                    if (mSelectedNewspaper != null) {
                        mMain = mSelectedNewspaper;
                        if (mResult.getSelectedDate() == null && mMain.latestIssueDate != null) {
                            mResult.setSelectedDate(new IssueDateInfo(mMain));
                        }
                        if (mSelectedNewspaper.isSupplement()) {
                            filter.cid = mSelectedNewspaper.getParentCid();
                            newspapers = GApp.sInstance.getNewspaperProvider().filter(filter);
                            mMain = newspapers.isEmpty() ? null : newspapers.get(0);
                        }
                        OrderHelper.fillServices(mSelectedNewspaper, mPreferedService, mServices, mStatusList, mResult);

                    }

                    subscriber.onNext(true);
                } else {
                    subscriber.onNext(false);
                }

                subscriber.onCompleted();
            }
        })
        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Object>()
        {
            @Override
            public void onCompleted()
            {
                unsubscribe();
            }

            @Override
            public void onError(Throwable e)
            {
                unsubscribe();
            }

            @Override
            public void onNext(Object success)
            {
                // The screen closes when the title was not found or no service could be chosen.
                if (isUnsubscribed() || isFinishing() || mSelectedNewspaper == null || mResult.getService() == null) {
                    finish();
                    return;
                }

                mIsFavorites = null;
                // If the found record belongs to another service, its merged variant for the
                // chosen service is used instead, when one exists.
                if (mSelectedNewspaper.getServiceId() != mResult.getService().getId()
                        && mSelectedNewspaper.getMergedItems() != null) {
                    for (Newspaper f : mSelectedNewspaper.getMergedItems()) {
                        if (f.getServiceId() == mResult.getService().getId()) {
                            mSelectedNewspaper = f;
                            break;
                        }
                    }
                }

                DisplayMetrics displayMetrics = new DisplayMetrics();
                WindowManager display = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                display.getDefaultDisplay().getMetrics(displayMetrics);

                initViews();


                // With no date yet, the progress dialog stays up until fetchDataTask dismisses it.
                if (mResult.getSelectedDate() != null) {
                    dismissProgressDialog();
                }
                populateExtraItems();

                // The supplements load after the newspaper is known, then the issue dates, whose
                // request also reads which supplements are delivered.
                mCompositeSubscription.add(loadSupplementAsyncTask());
            }
        });
    }

    /**
     * Registered in onCreate and unregistered in finish.
     */
    private HotzoneController.HotzoneObserver mHotZoneObserver;

    private SmartPopupWindow mSmartPopupWindow;

    /**
     * Written on a thread-pool thread and read on the main thread by updateHotZoneInfo.
     */
    private HotzoneInfo mHotZoneInfo;

    protected List<AdvertisementItem> mAdvertisementList;

    /**
     * Connects library download progress to this screen: progress updates reset mOrdering and
     * refresh the OK button and the thumbnail progress.
     */
    private NewspaperItemViewDownloadInterface newspaperItemViewDownloadInterface = new NewspaperItemViewDownloadInterface() {
        @Override
        public MyLibraryGroup getMyLibraryGroupItem() {
            return mThumbnailView.getOrderImageTitleLayout().getMyLibraryGroupItem();
        }

        @Override
        public void invalidateProgress() {
            mOrdering = false;
            updateButtons();

            mThumbnailView.getOrderImageTitleLayout().invalidateProgress();
        }
    };

    /**
     * A titled group of newspapers for one grid. The title also tags the header view and marks the
     * other-issues group.
     */
    protected class SubItems
    {
        public String title;
        public List<Newspaper> items = new ArrayList<>();
    }

    /**
     * Only the first item's URL is loaded.
     */
    private void updateAdvertisement()
    {
        // The title's order-screen ad, if the server has one, shows under the order controls.
        WebView advertisement = (WebView) findViewById(R.id.order_advertisement);
        if (mAdvertisementList != null && !mAdvertisementList.isEmpty()) {
            advertisement.setVisibility(View.VISIBLE);
            advertisement.loadUrl(mAdvertisementList.get(0).getUrl());
        } else {
            advertisement.setVisibility(View.GONE);
        }
    }
}
