/*
 * Shows the library of downloaded issues as a stack of list layouts inside a ViewFlipper. The root
 * list is built in onCreate, openMore pushes a single filtered list on top of it, and back,
 * moveRoot and manual dataset changes pop back to the root. One LocalStoreController is passed to
 * every layout created here and owns the toolbar, filter popup and scroll-driven movement. An
 * anonymous MyLibraryController subclass routes reload and refresh requests to the flipper's
 * layouts. When smart search is enabled and no offline services exist, a SmartFlowView is inflated
 * lazily to show search results over the list. onResume and onPause pair up catalog, storage and
 * network-driven refreshes, and onResume also consumes intent extras that open an issue or an
 * order.
 */
package com.evsanor.pressreader.android;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;

import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.advertisement.AdvertisementPopupItem;
import com.evsanor.pressreader.android.core.catalog.Catalog;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.net.PRRequests;
import com.evsanor.pressreader.android.localstore.FilterPanelController;
import com.evsanor.pressreader.android.localstore.FilterPanelView;
import com.evsanor.pressreader.android.localstore.LocalStoreController;
import com.evsanor.pressreader.android.localstore.LocalStoreDetailedListBase;
import com.evsanor.pressreader.android.localstore.LocalStoreFilterPopup;
import com.evsanor.pressreader.android.localstore.LocalStoreThumbnailSize;
import com.evsanor.pressreader.android.localstore.LocalStoreToolBar;
import com.evsanor.pressreader.android.mylibrary.MyLibraryController;
import com.evsanor.pressreader.android.mylibrary.MyLibraryFilterAdapter;
import com.evsanor.pressreader.android.mylibrary.MyLibraryLayout;
import com.evsanor.pressreader.android.mylibrary.MyLibraryListAdapter;
import com.evsanor.pressreader.android.mylibrary.NewspaperInfo;
import com.evsanor.pressreader.android.reading.SmartFlowView;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlWebViewRoot;
import com.evsanor.pressreader.android.search.SearchController;
import com.evsanor.pressreader.android.search.SearchDbAdapter;
import com.evsanor.pressreader.android.search.SearchView;
import com.evsanor.pressreader.android.view.AdvertisementPopup;
import com.evsanor.pressreader.android.view.DrawerMoveRoot;
import com.evsanor.pressreader.android.view.ViewUtils;
import com.evsanor.pressreader.android.view.WebViewDialogController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Many methods cast flipper children to MyLibraryLayout without checking, so any view added to
 * mViewFlipper must be one, or a ClassCastException follows. The class registers itself as a
 * catalog listener per service and as an external-storage listener, and answers drawer root
 * requests through moveRoot.
 */
public class MyLibrary extends BaseNavigationBarActivity implements DataStorageHelper.OnExternalStorageStateChangedListener, Catalog.CatalogListener, DrawerMoveRoot {
    /**
     * Nothing is done here; this screen refreshes only once loading finishes, in onCatalogLoaded.
     */
    @Override
    public void onCatalogReady(Catalog catalog, List<Newspaper> listOfNewspapers) {}

    @Override
    public void onCatalogLoaded(Catalog catalog, boolean cached, final List<Newspaper> listOfNewspapers) {
        // Posting through runOnUiThread keeps the view updates on the UI thread whichever thread
        // delivers the callback. Every flipper child is refreshed, not just the visible one, so a
        // root list hidden under a filtered list is already current when the user goes back.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < mViewFlipper.getChildCount(); i++) {
                    ((MyLibraryLayout) mViewFlipper.getChildAt(i)).notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Assigned in onCreate before any layout is built, since every layout receives it in its
     * constructor.
     */
    protected MyLibraryController mMyLibraryController;
    private SearchView mSearchView;
    private SmartFlowView mSmartFlowView;
    /**
     * Acts as the navigation stack: child 0 is the root list and openMore allows at most one
     * filtered list above it.
     */
    private ViewFlipper mViewFlipper;
    /**
     * Created with the activity, so it already exists when onCreate attaches the toolbar, scroll
     * listener and filter popup to it.
     */
    protected final LocalStoreController mController = new LocalStoreController();
    protected MenuItem mMenuAdd;
    private WebViewDialogController webViewDialogController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Phones are locked to portrait before super.onCreate, so the UI is built in that
        // orientation from the start.
        if (!GlobalConfiguration.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);

        // Every override here reads mViewFlipper, which is only assigned further down in onCreate,
        // so none of these callbacks may run before the flipper exists.
        mMyLibraryController = new MyLibraryController(this) {
            @Override
            protected void handleChange(boolean force) {
                for (int i = 0; i < mViewFlipper.getChildCount(); i++) {
                    View view = mViewFlipper.getChildAt(i);

                    if (view instanceof MyLibraryLayout) {
                        MyLibraryLayout layout = (MyLibraryLayout) view;
                        // A forced change only drops the decoded images held by each adapter and
                        // does not reload; a normal change reloads every list without a progress
                        // indicator and without forcing.
                        if (force) {
                            MyLibraryListAdapter adapter = layout.getAdapter();
                            if (null != adapter) {
                                adapter.clearImagesInMemory();
                            }
                        } else {
                            layout.reload(false, false);
                        }
                    }
                }
            }

            @Override
            public void openMore(MyLibraryFilterAdapter.Item item) {
                // Only one level of drill-down is supported: once the root plus one filtered list
                // are present, further requests are ignored.
                if (mViewFlipper.getChildCount() >= 2) {
                    return;
                }
                String filterName = item.item.getTitle();
                // The tapped filter item's title and cid become the filter of the new list.
                MyLibraryLayout list = createMyLibraryLayout(filterName, item.item.getCid());
                mViewFlipper.addView(list);
                // The new list is the last child, so showing the next child lands on it; moveNext
                // also refreshes the title.
                moveNext(true);
            }

            @Override
            public void onDatasetChanged(boolean invokedManually) {
                if (invokedManually) {
                    // Only a manual change pops the filtered lists. The loop removes the last
                    // child, which is the one on screen while drilled in, after first stepping
                    // back to the previous child, so the flipper never shows a detached view. For
                    // example, with two children one pass shows child 0 and removes child 1.
                    while (mViewFlipper.getChildCount() > 1) {
                        View view = mViewFlipper.getChildAt(mViewFlipper.getChildCount() - 1);
                        moveNext(false);
                        mViewFlipper.removeView(view);
                    }
                }
                // The title is recomputed for whichever list is now current, even when nothing was
                // popped.
                updateTitle();
                ((MyLibraryLayout) mViewFlipper.getCurrentView()).showTips(1000);
            }

            // Unlike handleChange, reload and notifyDataSetChanged act only on the list currently
            // on screen.
            @Override
            protected void reload(boolean showProgress, boolean forced) {
                ((MyLibraryLayout) mViewFlipper.getCurrentView()).reload(showProgress, forced);
            }

            @Override
            protected void notifyDataSetChanged() {
                ((MyLibraryLayout) mViewFlipper.getCurrentView()).notifyDataSetChanged();
            }
        };

        // initLayout runs before the content frame lookup below and before mDrawerLayout is handed
        // to the controller.
        initLayout();

        mController.setNavigationBarLayout(mDrawerLayout);

        // Vertical scroll from the lists is forwarded to onVerticalScroll, which acts only on
        // phones and only for the list on screen.
        mController.setScrollListener(new ViewUtils.ScrollListener() {
            @Override
            public void onScrollChanged(Object scrollRoot, int deltaX, int deltaY) {
                onVerticalScroll(scrollRoot, deltaY);
            }
        });

        ViewGroup contentFrame = (ViewGroup) findViewById(R.id.content_frame);

        // The toolbar's buttons act on the current flipper child; the centre title opens the
        // filter popup only while the root list is showing.
        mController.setLocalStoreToolbar(new LocalStoreToolBar(this, null) {
            @Override
            protected void onMoreClick(View v) {
                LocalStoreDetailedListBase view = (LocalStoreDetailedListBase) mViewFlipper.getCurrentView();
                view.showSettingsPopup(v);
            }

            @Override
            protected void onEditClick() {
                switchEditMode(true);
            }

            @Override
            protected void onTitleCenterClick() {
                if (mViewFlipper.getChildCount() == 1) {
                    ((MyLibraryLayout) mViewFlipper.getCurrentView()).showPopup();
                }
            }

            @Override
            protected void onHomeClick() {
                showPanel();
            }
        });

        // The flipper is created after the toolbar so both can be added to the frame here. Later
        // children of a view group are drawn above earlier ones by default, so on phones the
        // toolbar, added second, sits over the list.
        mViewFlipper = new ViewFlipper(this, null);
        if (GlobalConfiguration.isTablet()) {
            contentFrame.addView(mController.getLocalStoreToolbar());
            contentFrame.addView(mViewFlipper);
        } else {
            contentFrame.addView(mViewFlipper);
            contentFrame.addView(mController.getLocalStoreToolbar());
        }
        // The edit button is visible only on tablets.
        mController.getLocalStoreToolbar().setEditVisibility(GlobalConfiguration.isTablet());

        // addSearch measures the toolbar in its phone branch, so it has to run after
        // setLocalStoreToolbar.
        addSearch();

        // configureSearch runs after this inflation, so any views it looks up by id in the content
        // frame are already attached.
        contentFrame.addView(LayoutInflater.from(this).inflate(R.layout.my_library, null));

        // This first call decides whether search is shown and may create the SmartFlowView.
        configureSearch(mSearchView);

        // The root list has no cid; on phones it is titled with the downloaded string, while on
        // tablets its filter name is null.
        mViewFlipper.addView(createMyLibraryLayout(GlobalConfiguration.isTablet() ? null : getString(R.string.downloaded), null));
        // Advertisement banners are fetched only when the app configuration enables them.
        if (GApp.sInstance.getAppConfiguration().isAdvertisementDisplayEnabled()) {
            initAdvertisement();
        }
        setNetworkConnectionListener(mNetworkConnectionListener);
        LocalStoreFilterPopup popup = new LocalStoreFilterPopup(this, null);
        mController.setFilterPopup(popup);
        // On tablets the popup is only registered with the controller; on phones it is also added
        // to the frame with extra margin on its last item.
        if (!GlobalConfiguration.isTablet()) {
            popup.addMarginOnLastItem();
            contentFrame.addView(popup);
        }
        // updateTitle casts the current flipper child, so it can only run after the root list was
        // added.
        updateTitle();
    }

    /**
     * On tablets the SearchView is built in code and its left margin is set to the navigation bar
     * width so it clears the bar. On phones the search panel is inflated from a layout and sized
     * to the toolbar's height. In both cases the tint view is added before the search view, so the
     * search view is drawn above its tint.
     */
    protected void addSearch() {
        ViewGroup contentFrame = (ViewGroup) findViewById(R.id.content_frame);
        if (GlobalConfiguration.isTablet()) {
            mSearchView = new SearchView(this, null);
            contentFrame.addView(mSearchView.createTint());
            contentFrame.addView(mSearchView);
            // The layout params are non-null here because addView assigns params to a child that
            // has none.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mSearchView.getLayoutParams();
            params.leftMargin = getResources().getDimensionPixelOffset(R.dimen.navigation_bar_width);
        } else {
            View searchPanel = LayoutInflater.from(this).inflate(R.layout.localstore_search_phone, null);
            mSearchView = (SearchView)searchPanel.findViewById(R.id.search);

            contentFrame.addView(mSearchView.createTint());
            // Measuring with zero specs, which are unspecified measure specs, gives the toolbar's
            // natural height, used on the next line as the search panel height.
            mController.getLocalStoreToolbar().measure(0, 0);
            contentFrame.addView(searchPanel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mController.getLocalStoreToolbar().getMeasuredHeight()));
        }
        // The hint is the main search string followed by an ellipsis.
        mSearchView.setHint(GApp.sInstance.getString(R.string.main_search) + "...");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Search visibility is recomputed after a configuration change, using the same rule as at
        // start-up.
        configureSearch(mSearchView);
    }

    @Override
    protected void configureSearch(SearchView searchView) {
        super.configureSearch(searchView);
        // Search is shown only when smart search is enabled and no offline services are available.
        // Otherwise the search view is set to GONE and the SmartFlowView is never created.
        boolean hasOfflineServices = GApp.sInstance.getServiceReachability().isOfflineAvailable();
        if (GApp.sInstance.getAppConfiguration().isSmartSearchEnabled() && !hasOfflineServices) {
            mController.setShowSearch(true);
        } else {
            mController.setShowSearch(false);
        }

        if (mSearchView != null) {
            mSearchView.setVisibility(mController.isShowSearch() ? View.VISIBLE : View.GONE);
            if (mController.isShowSearch()) {
                mSearchView.restoreText();
            }
        }
        // The SmartFlowView is created at most once: after the first pass it is non-null, so later
        // calls only toggle search visibility. Once a ViewStub is inflated it is replaced in the
        // hierarchy, so the id lookup can return null and is checked.
        if (null != mSearchView && View.VISIBLE == mSearchView.getVisibility() && null == mSmartFlowView) {
            ViewStub viewStub = (ViewStub) findViewById(R.id.viewStubArticleHtmlWebViewRoot);
            if (null != viewStub) {
                viewStub.inflate();
            }
            mSmartFlowView = (SmartFlowView) findViewById(R.id.articleViewHTMLRoot);
            // Results stay hidden until a search is run through showSearch.
            mSmartFlowView.setVisibility(View.INVISIBLE);
            mSmartFlowView.setMyLibraryClickFinish(false);
            View view = (View) mSmartFlowView;
            // On tablets the results view starts at the top of the frame and is padded on the left
            // by the navigation bar width so its content is not covered by the bar.
            if (GlobalConfiguration.isTablet()) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                marginLayoutParams.topMargin = 0;
                view.setPadding(LocalStoreThumbnailSize.getNavigationBarWidth(), 0, 0, 0);
            }
            // While results are showing the toolbar is made INVISIBLE, which keeps its space, and
            // the menu and title are refreshed each time the visibility changes.
            mSmartFlowView.setListener(new ArticleHtmlWebViewRoot.Listener() {
                @Override
                public void onHide(Article article, boolean browsing, boolean fading) {
                    if (mSearchView != null) {
                        mSearchView.restoreText();
                    }
                }

                @Override
                public void onBackPressed() {
                    if (mSmartFlowView != null) {
                        mSmartFlowView.hide();
                    }
                }

                @Override
                public void onVisibilityChanged() {
                    supportInvalidateOptionsMenu();
                    updateTitle();
                    mController.getLocalStoreToolbar().setVisibility(mSmartFlowView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                }
            });

            if (null != mSearchView && null != mSmartFlowView) {
                mSearchView.setSmartFlowView(mSmartFlowView);
                // The search controller calls this with the query. Results are shown on the UI
                // thread, and true is returned only when a results view exists to take them.
                mSearchView.getController().setListener(new SearchController.SearchListener() {
                    @Override
                    public boolean searchText(final SearchDbAdapter.SearchParams params) {

                        if (null != mSmartFlowView) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    mSmartFlowView.showSearch(params);
                                    updateTitle();
                                }
                            });
                            return true;
                        }
                        return false;
                    }
                });
                // The view is set up in Search mode and gets the library controller, which
                // onResume hands over again later.
                mSmartFlowView.init(ArticleHtmlController.Mode.Search, null, mMyLibraryController,null);
            }
        }

    }

    /**
     * Banners are fetched on the thread pool. Any exception is printed and turned into a null
     * result, so onPostExecute then shows nothing. Each banner returned becomes its own popup with
     * the flipper as parent, and all of them are activated.
     */
    private void initAdvertisement() {
        new AsyncTask<Void, Void, List<AdvertisementPopupItem>>() {
            @Override
            protected List<AdvertisementPopupItem> doInBackground(Void... voids) {
                try {
                    return PRRequests.getAdvertisementPopupBanners(ServiceManager.getPrimaryService());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<AdvertisementPopupItem> advertisementPopupItems) {
                super.onPostExecute(advertisementPopupItems);
                if (advertisementPopupItems != null && !advertisementPopupItems.isEmpty()) {
                    ViewFlipper parent = mViewFlipper;
                    for (AdvertisementPopupItem banner: advertisementPopupItems) {
                        new AdvertisementPopup(MyLibrary.this, parent, banner).activate();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public SearchView getSearchView() {
        return mSearchView;
    }

    /**
     * Back is handled in this priority order: close the filter popup, then leave the search
     * results, then pop the filtered list, and only at the root fall through to the default
     * behaviour. An IllegalStateException from the default handler is swallowed.
     */
    @Override
    public void onBackPressed() {
        if (mController.getFilterPopup().isShowPopup()) {
            mController.getFilterPopup().setShowPopup(false);
        } else if (null != mSmartFlowView && View.VISIBLE == mSmartFlowView.getVisibility()) {
            mSmartFlowView.onBackPressed();
        } else if (mViewFlipper.getChildCount() > 1) {
            // The view on screen is captured before stepping back so the correct child is removed,
            // after which the root list is refreshed.
            View view = mViewFlipper.getCurrentView();
            moveNext(false);
            mViewFlipper.removeView(view);
            updateTitle();
            ((MyLibraryLayout) mViewFlipper.getCurrentView()).notifyDataSetChanged();
        } else {
            try {
                super.onBackPressed();
            } catch (IllegalStateException e) {
                // Ignore
            }
        }
    }

    /**
     * The edit button is enabled only when the library catalog has items. The current list sets
     * its own title first, so the search results title below can override the action bar while
     * results are visible. The title arrow shows only on phones, only at root level, and only when
     * the layout says its popup should be offered.
     */
    private void updateTitle() {
        mController.getLocalStoreToolbar().setEditEnabled(!GApp.sInstance.getMyLibraryCatalog().getItems().isEmpty());
        ((MyLibraryLayout) mViewFlipper.getCurrentView()).updateTitle();

        if (null != mSmartFlowView && View.VISIBLE == mSmartFlowView.getVisibility() && ArticleHtmlController.Mode.Search.equals(mSmartFlowView.getMode())) {
            ActionBar ab = getSupportActionBar();
            ab.setDisplayShowTitleEnabled(true);
            ab.setDisplayShowCustomEnabled(false);
            ab.setTitle(R.string.search_results);
        }
        MyLibraryLayout layout = (MyLibraryLayout) mViewFlipper.getCurrentView();
        boolean showTitleArrow = layout.shouldShowPopup();
        mController.getLocalStoreToolbar().showTitleArrow(!GlobalConfiguration.isTablet() && mViewFlipper.getChildCount() <= 1 && showTitleArrow);
    }

    /**
     * true shows the next child and false the previous one. Afterwards the new current list
     * re-reports its scroll position, so the toolbar and search panel match that list, and then
     * the title is updated.
     */
    private void moveNext(boolean ltr) {
        if (ltr) {
            mViewFlipper.showNext();
        } else {
            mViewFlipper.showPrevious();

        }
        View currentView = mViewFlipper.getCurrentView();
        if (currentView instanceof LocalStoreDetailedListBase) {
            ((LocalStoreDetailedListBase)currentView).invokeOnScrollChanged();
        }
        updateTitle();
    }

    @Override
    protected void onDestroy() {
        // Catalog listeners are removed here as well as in onPause, so none stays registered once
        // the activity is gone.
        subscribeCatalog(false);
        mMyLibraryController.onDestroy();
        if (null != webViewDialogController) {
            webViewDialogController.release();
            webViewDialogController = null;
        }
        super.onDestroy();
    }

    /**
     * A change in connectivity refreshes every list in the stack.
     */
    NetworkConnectionManager.NetworkConnectionListener mNetworkConnectionListener = new NetworkConnectionManager.NetworkConnectionListener() {
        @Override
        public void onChanged(boolean hasConnection) {
            for (int i = 0; i < mViewFlipper.getChildCount(); i++) {
                ((MyLibraryLayout) mViewFlipper.getChildAt(i)).notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(100);
        if (mSmartFlowView != null) {
            mSmartFlowView.resumeTimers();
        }
        DataStorageHelper.addOnExternalStorageStateChangedListener(this);
        // The guard is cleared before the check, so the storage prompt is reconsidered on each
        // resume even if an earlier prompt was left unanswered.
        mProcessingStorageChange = false;
        onExternalStorageStateChanged(DataStorageHelper.isExternalStorageAvailable(), DataStorageHelper.isExternalStorageWriteable());
        GApp.sInstance.getAnalyticsTracker().pageView("/pressreader/library");
        GApp.sInstance.getMyLibraryCatalog().getMessagesAsync();

        // Intent extras are consumed here as well as in onNewIntent, so a launch intent carrying
        // an issue or an order is handled on the first resume.
        extraOpenIssue();

        // The crash prompt appears only outside debug mode, after a crash on the last load, and
        // when the user has not opted out of being asked. The flag is cleared at once, so the
        // prompt shows at most once per crash.
        if (!GApp.sInstance.getUserSettings().isDebugMode() && GApp.sInstance.didCrashOnLastAppLoad && !GApp.sInstance.getUserSettings().isSendCrashReportAsked()) {
            GApp.sInstance.didCrashOnLastAppLoad = false;
            new AlertDialog.Builder(this)
                    .setView(LayoutInflater.from(this).inflate(R.layout.crash_ocurred, null))
                    .setTitle(R.string.error_dialog_title)
                    .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Yes always opts into crash reports, and the dont_ask checkbox
                            // additionally stops future prompts.
                            if (((CheckBox) ((AlertDialog) dialog).findViewById(R.id.dont_ask)).isChecked()) {
                                GApp.sInstance.getUserSettings().setSendCrashReportAsked(true);
                            }
                            GApp.sInstance.getUserSettings().setSendCrashReport(true);
                            GApp.sInstance.getCrashReportService().setOptOutStatus(false);
                        }
                    })
                    .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // No changes settings only when dont_ask is ticked; otherwise nothing
                            // is stored and the question can return after the next crash.
                            if (((CheckBox) ((AlertDialog) dialog).findViewById(R.id.dont_ask)).isChecked()) {
                                GApp.sInstance.getUserSettings().setSendCrashReportAsked(true);
                                GApp.sInstance.getUserSettings().setSendCrashReport(false);
                                GApp.sInstance.getCrashReportService().setOptOutStatus(true);
                            }
                        }
                    })
                    .show();
        }

        for (int i = 0; i < mViewFlipper.getChildCount(); i++) {
            ((MyLibraryLayout) mViewFlipper.getChildAt(i)).notifyDataSetChanged();
        }

        // Subscribing here, paired with unsubscribing in onPause, means catalog callbacks reach
        // the lists only while the screen is resumed.
        subscribeCatalog(true);
        if (null != mSearchView) {
            mSearchView.restoreText();
        }

        if (null != mSmartFlowView) {
            // The results view gets the library controller again on each resume.
            mSmartFlowView.setMyLibraryController(mMyLibraryController);
        }
        onReachableChanged();
    }

    @Override
    protected boolean listenForServiceReachability() {
        return true;
    }

    private void subscribeCatalog(boolean subscribe) {
        // The service list is read at call time, and the same loop both adds and removes this
        // activity as a listener for each service.
        for (Service service : ServiceManager.getServices()) {
            if (subscribe) {
                Catalog.addListener(service, this);
            } else {
                Catalog.removeListener(service, this);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes the new extras visible to extraOpenIssue, and moveRoot returns to the
        // root list first, so the issue or order opens from a clean state.
        setIntent(intent);

        moveRoot();

        extraOpenIssue();
    }

    private void extraOpenIssue() {
        // Each handled extra is removed from the intent, so it is not acted on again at the next
        // resume.
        if (getIntent().hasExtra("reloadCatalog")) {
            for (Service service : GApp.sInstance.getServiceReachability().getOnlineServices()) {
                Catalog.getCatalog(service, true);
            }
            getIntent().removeExtra("reloadCatalog");
        }
        // An id of 0 or below, or an id the library catalog does not contain, is ignored, but the
        // extra is still removed. Only one of issue_id and new_order_cid is handled per call; if
        // both are present, the order stays in the intent until the next call.
        if (getIntent().hasExtra("issue_id")) {
            long id = getIntent().getLongExtra("issue_id", 0L);
            if (id > 0) {
                MyLibraryItem item = GApp.sInstance.getMyLibraryCatalog().findItemById(id);
                if (null != item) {
                    mMyLibraryController.openNewspaper(NewspaperInfo.fromMyLibraryItem(item), true);
                }
            }
            getIntent().removeExtra("issue_id");
        } else if (getIntent().hasExtra("new_order_cid")) {
            try {
                String cid = getIntent().getStringExtra("new_order_cid");
                Date issueDate = null;
                if (getIntent().hasExtra("new_order_date")) {
                    try {
                        // Dashes are stripped so both dashed and compact dates parse with the
                        // yyyyMMdd pattern. A parse failure is printed and leaves the date null,
                        // so the newspaper's own latest issue date is used.
                        String idate = getIntent().getStringExtra("new_order_date").replace("-", "");
                        SimpleDateFormat inDate = new SimpleDateFormat("yyyyMMdd");
                        issueDate = inDate.parse(idate);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                Newspaper paper = GApp.sInstance.getNewspaperProvider().getNewspaper(cid);
                if (null != paper) {
                    if (null != issueDate) {
                        paper.latestIssueDate = issueDate;
                    }

                    // The order opens through the same path as tapping a catalog item, using the
                    // newspaper and its latest issue date.
                    mMyLibraryController.itemClick(null, paper, paper.latestIssueDate, null, 0);
                }
            } finally {
                // The finally block removes both order extras even if the lookup or opening
                // throws.
                getIntent().removeExtra("new_order_cid");
                getIntent().removeExtra("new_order_date");
            }
        } else if ((null != mSmartFlowView && View.VISIBLE == mSmartFlowView.getVisibility())) {
        }
    }

    @Override
    protected void onPause() {
        // Everything started in onResume is undone here: catalog listeners, list and search
        // activity, and the storage listener, which is removed after super.onPause.
        subscribeCatalog(false);
        for (int i = 0; i < mViewFlipper.getChildCount(); i++) {
            ((MyLibraryLayout) mViewFlipper.getChildAt(i)).onPause();
        }
        if (mSearchView != null) {
            mSearchView.onPause();
        }
        super.onPause();
        DataStorageHelper.removeOnExternalStorageStateChangedListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key opens the current list's settings popup, anchored to the toolbar's
        // more button, and the event is consumed.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            View view = mViewFlipper.getCurrentView();
            if (view instanceof MyLibraryLayout) {
                ((MyLibraryLayout) view).showSettingsPopup(mController.getLocalStoreToolbar().getMoreView());
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity results go only to the results view, and only once it has been created.
        if (null != mSmartFlowView) {
            mSmartFlowView.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Volatile flag that allows only one storage-transfer prompt at a time. It is set on entry and
     * cleared when the prompt is answered, when the transfer finishes, when the conditions are not
     * met, and in onResume.
     */
    private volatile boolean mProcessingStorageChange;

    @Override
    public void onExternalStorageStateChanged(boolean available, boolean writable) {
        if (mProcessingStorageChange) {
            return;
        }
        mProcessingStorageChange = true;
        // The prompt appears only when external storage is both available and writable and
        // internal content exists. Yes moves the internal data to the external data dir in the
        // background, and No deletes the internal data.
        if (available && writable && DataStorageHelper.isInternalContentAvailable()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // guards against handling both dialog buttons
                    final NDWrapper<Boolean> flag = new NDWrapper<Boolean>(false);
                    // The dialog cannot be cancelled, so the guard is released only through one of
                    // its two buttons.
                    new AlertDialog.Builder(MyLibrary.this)
                            .setCancelable(false)
                            .setMessage(R.string.dlg_confirm_transfer_internal_memory)
                            .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The shared flag stops a second button press from running a
                                    // second transfer or delete.
                                    if (flag.value) {
                                        return;
                                    }
                                    flag.value = true;
                                    dialog.cancel();
                                    final ProgressDialog dlg = ProgressDialog.show(MyLibrary.this, "", getString(R.string.dlg_processing));

                                    new AsyncTask<Void, Void, Void>() {
                                        @Override
                                        protected Void doInBackground(Void... voids) {
                                            DataStorageHelper.moveData(DataStorageHelper.getInternalDataDir(), DataStorageHelper.getDataDir(true));
                                            return null;
                                        }

                                        @Override
                                        protected void onPostExecute(Void aVoid) {
                                            // The progress dialog is dismissed only if it is still
                                            // showing and the activity is not finishing, then the
                                            // visible list is refreshed to show the moved content.
                                            if (dlg.isShowing() && !isFinishing()) {
                                                dlg.dismiss();
                                            }
                                            ((MyLibraryLayout)mViewFlipper.getCurrentView()).notifyDataSetChanged();
                                            mProcessingStorageChange = false;
                                        }
                                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }).setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (flag.value) {
                                return;
                            }
                            flag.value = true;
                            dialog.cancel();
                            DataStorageHelper.clearData(DataStorageHelper.getInternalDataDir());
                            mProcessingStorageChange = false;
                        }
                    }).show();
                }
            });
        } else {
            mProcessingStorageChange = false;
        }
    }

    /**
     * Every list gets both shared controllers plus its filter name and cid, and
     * initMyLibraryLayout then wires its tablet-only scroll listener.
     */
    protected MyLibraryLayout createMyLibraryLayout(final String filterName, String filterCid) {
        final MyLibraryLayout list = new MyLibraryLayout(this, null, mMyLibraryController, mController, filterName, filterCid);
        return initMyLibraryLayout(list);
    }

    protected MyLibraryLayout initMyLibraryLayout(final MyLibraryLayout list) {
        if (GlobalConfiguration.isTablet()) {
            // On tablets, horizontal movement of the list's filter panel drives the search view,
            // toolbar and drawer through onHorizontalScrollFilterPanel.
            list.getFilterPanelController().setListener(new FilterPanelController.Listener() {
                @Override
                public void moveList(float movedOnScreenPx, int scrollingContentPx) {
                    onHorizontalScrollFilterPanel(list, movedOnScreenPx, scrollingContentPx);
                }
            });
        }
        return list;
    }

    public ViewFlipper getViewFlipper() {
        return mViewFlipper;
    }

    @Override
    public void moveRoot() {
        // Any visible search results are closed first, then every filtered list is popped by
        // removing the view on screen after stepping back, leaving the root list.
        if (null != mSmartFlowView && View.VISIBLE == mSmartFlowView.getVisibility()) {
            mSmartFlowView.onBackPressed();
        }
        while (getViewFlipper().getChildCount() > 1) {
            View view = mViewFlipper.getCurrentView();
            moveNext(false);
            mViewFlipper.removeView(view);
        }
        // Edit mode is ended as part of returning to the root.
        switchEditMode(false);
        updateTitle();
    }

    @Override
    protected void onUpdateTranslationStatus() {
        if (null != mSmartFlowView) {
            // The translation setting is passed on only once the results view exists.
            mSmartFlowView.updateTranslationStatus(mEnableTranslation);
        }
    }

    private void resetSelection() {
        // Selection is cleared in every list, not only the one on screen.
        for (int i = 0; i < mViewFlipper.getChildCount(); i++) {
            View child = mViewFlipper.getChildAt(i);
            if (child instanceof MyLibraryLayout) {
                MyLibraryListAdapter adapter = ((MyLibraryLayout) child).getAdapter();
                if (null != adapter) {
                    adapter.selectAll(false);
                }
            }
        }
    }

    public void switchEditMode(boolean editMode) {
        // Leaving edit mode finishes it in the controller and clears every selection. Entering it
        // starts an action mode only when the current list has an adapter with at least one item;
        // otherwise the call does nothing.
        if (!editMode) {
            mMyLibraryController.finishEditMode();
            resetSelection();
            updateTitle();
        } else {
            MyLibraryListAdapter adapter = ((MyLibraryLayout) mViewFlipper.getCurrentView()).getAdapter();
            if (null == adapter || adapter.getItemCount() == 0) {
                return;
            }
            startSupportActionMode(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    final MenuInflater inflater = mode.getMenuInflater();
                    inflater.inflate(R.menu.my_library_edit_mode, menu);
                    // On tablets select-all and select-none are always shown as action buttons
                    // with their text.
                    if (GlobalConfiguration.isTablet()) {
                        fixActionAttributes(menu);
                    }
                    // The controller receives the mode and menu before edit mode is switched on,
                    // then the visible list is refreshed to show its edit state.
                    mMyLibraryController.setActionMode(mode, menu);
                    mMyLibraryController.setEditMode(true);
                    ((MyLibraryLayout) mViewFlipper.getCurrentView()).notifyDataSetChanged();
                    return true;
                }

                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                private void fixActionAttributes(Menu menu) {
                    menu.findItem(R.id.my_library_edit_toolbar_all).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                    menu.findItem(R.id.my_library_edit_toolbar_none).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Returning false tells the action mode that the menu was not changed.
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    // Every action applies to the adapter of the list on screen, and a null
                    // adapter skips it. The click is reported as handled for any item id.
                    MyLibraryListAdapter adapter = ((MyLibraryLayout) mViewFlipper.getCurrentView()).getAdapter();
                    if (item.getItemId() == R.id.my_library_edit_toolbar_all) {
                        if (null != adapter) {
                            adapter.selectAll(true);
                        }
                    } else if (item.getItemId() == R.id.my_library_edit_toolbar_none) {
                        if (null != adapter) {
                            adapter.selectAll(false);
                        }
                    } else if (item.getItemId() == R.id.my_library_edit_toolbar_lock) {
                        if (null != adapter) {
                            adapter.lockSelected(true);
                        }
                    } else if (item.getItemId() == R.id.my_library_edit_toolbar_unlock) {
                        if (null != adapter) {
                            adapter.lockSelected(false);
                        }
                    }  else if (item.getItemId() == R.id.my_library_edit_toolbar_delete) {
                        if (null != adapter) {
                            adapter.deleteSelected();
                        }
                    }
                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    // Closing the action mode, by the user or otherwise, clears the controller's
                    // mode, turns edit mode off and clears every selection.
                    mMyLibraryController.setActionMode(null, null);
                    mMyLibraryController.setEditMode(false);
                    resetSelection();
                }
            });
        }
    }

    private void onHorizontalScrollFilterPanel(Object scrollRoot, float deltaPx, int scrollingContentPx) {
        View child = getViewFlipper().getCurrentView();
        // Only movement from the list on screen is applied. The search view shifts by the panel's
        // delta, and the title margin follows the content position x.
        if (scrollRoot == child) {
            if (null != mSearchView) {
                mSearchView.setTranslationX(deltaPx);
            }
            if (mController.isShowSearch()) {
                // With W this dimension size and x the content position, the home button alpha is
                // |x - W| / W while x lies between 0 and W, and 1 outside that range. For example,
                // with W = 100, x = 0 gives 1, x = 25 gives 0.75 and x = 100 gives 0.
                int navigationBarWidth = GlobalConfiguration.getDimensionSize(44);
                float x = scrollingContentPx + deltaPx;
                float alpha = 1;
                if (x >= 0 && x <= navigationBarWidth) {
                    alpha = Math.abs(x - navigationBarWidth) * 1f / navigationBarWidth;
                }
                mController.getLocalStoreToolbar().setHomeButtonAlpha(alpha);
            }
            mController.getLocalStoreToolbar().setTitleLeftMargin(scrollingContentPx + deltaPx);
            // The drawer moves by 90 percent of the panel's delta.
            mDrawerLayout.scrollHorizontal(deltaPx * 0.9f);
        }
    }

    private void onVerticalScroll(Object scrollRoot, float deltaY) {
        // Applies only on phones and only to the list on screen. The filter panel is taken only
        // from a LocalStoreDetailedListBase, so null may be passed in the array.
        if (!GlobalConfiguration.isTablet()) {
            View child = getViewFlipper().getCurrentView();
            if (scrollRoot == child) {
                FilterPanelView filterPanelView = null;
                if (scrollRoot instanceof LocalStoreDetailedListBase) {
                    filterPanelView = ((LocalStoreDetailedListBase)scrollRoot).getFilterPanelController().getFilterPanelView();
                }
                int navigationToolbarHeight = GlobalConfiguration.getDimensionSize(56);
                int localstoreToolbarHeight = GlobalConfiguration.getDimensionSize(56);

                // Both heights are the same dimension size; the controller moves the toolbar,
                // search view and filter panel within them.
                mController.onVerticalScroll(false, deltaY, navigationToolbarHeight, localstoreToolbarHeight, mDrawerLayout,
                        new View[] {
                                mController.getLocalStoreToolbar(),
                                mSearchView,
                                filterPanelView
                        });
            }
        }
    }

    private void showPanel() {
        // The home button opens the panel of the current child only when it is a MyLibraryLayout.
        View view = getViewFlipper().getCurrentView();
        if (view instanceof MyLibraryLayout) {
            ((MyLibraryLayout) view).showPanel();
        }
    }
}
