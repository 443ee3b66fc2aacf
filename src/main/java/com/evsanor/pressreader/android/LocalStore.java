/*
 * Runs a store screen for browsing a publication catalog as a stack of list pages held in a
 * ViewFlipper: a main hub page at the bottom and filtered detailed lists pushed on top. A
 * background empty checker waits for online services and decides whether any publications exist,
 * then shows or hides an overlay and applies filters passed in the launch intent. Filters from the
 * search box, intent extras and page callbacks push new detailed lists, and back navigation pops
 * them. The detailed-list stack is kept in a static LocalStoreState and stored as JSON in user
 * settings, so it can be rebuilt later. Catalog, reachability and timer callbacks resubscribe to
 * catalogs and rerun the empty checker.
 */
package com.evsanor.pressreader.android;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.gson.Gson;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.ServiceReachability;
import com.evsanor.pressreader.android.core.Subscription;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.UserSubscriptionStatus;
import com.evsanor.pressreader.android.core.catalog.Catalog;
import com.evsanor.pressreader.android.core.catalog.Category;
import com.evsanor.pressreader.android.core.catalog.Country;
import com.evsanor.pressreader.android.core.catalog.Language;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.catalog.trx.NewspaperDbAdapter;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.hotzone.HotzoneController;
import com.evsanor.pressreader.android.core.net.PRRequests;
import com.evsanor.pressreader.android.localstore.FilterPanelController;
import com.evsanor.pressreader.android.localstore.FilterPanelView;
import com.evsanor.pressreader.android.localstore.LocalStoreController;
import com.evsanor.pressreader.android.localstore.LocalStoreDetailedList;
import com.evsanor.pressreader.android.localstore.LocalStoreDetailedListBase;
import com.evsanor.pressreader.android.localstore.LocalStoreDetailedListState;
import com.evsanor.pressreader.android.localstore.LocalStoreFilterPopup;
import com.evsanor.pressreader.android.localstore.LocalStoreListBase;
import com.evsanor.pressreader.android.localstore.LocalStoreListener;
import com.evsanor.pressreader.android.localstore.LocalStoreMain;
import com.evsanor.pressreader.android.localstore.LocalStoreMainSectionsEnum;
import com.evsanor.pressreader.android.localstore.LocalStoreToolBar;
import com.evsanor.pressreader.android.mylibrary.MyLibraryController;
import com.evsanor.pressreader.android.search.SearchView;
import com.evsanor.pressreader.android.view.DrawerMoveRoot;
import com.evsanor.pressreader.android.view.ViewUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LocalStore extends BaseNavigationBarActivity implements LocalStoreListener, Catalog.CatalogListener, ServiceReachability.Listener, DrawerMoveRoot {

    /**
     * Upper bound, in milliseconds, on the service polling loop in runEmptyChecker; the loop steps
     * by 100, so it makes at most 100 polls.
     */
    private static final long ONLINE_SERVICES_WAIT = 10000L;

    /**
     * Shared with every page; it carries the toolbar, filter popup, service list, scroll listener
     * and library controller that pages and this activity both use.
     */
    protected final LocalStoreController mController = new LocalStoreController();
    /**
     * Page stack. Index 0 is normally the main hub page and later children are detailed lists; new
     * pages are appended and shown with showNext, so the last child is the top of the stack.
     */
    protected ViewFlipper mViewFlipper;

    protected LocalStoreMain mMainView;

    /**
     * Together with mLastFilterTime, lets onFilterChanged drop the same filter when it is
     * delivered again within one second.
     */
    protected NewspaperFilter mLastFilter;
    protected long mLastFilterTime;
    /**
     * Trimmed query text last handled by SearchViewQueryListener. It starts empty, so an initial
     * empty query is ignored.
     */
    protected String mLastSearchText = "";
    /**
     * Overlay covering the pages while the store has nothing to show; back and scroll handling
     * check its visibility.
     */
    private View mStoreEmptyView;
    /**
     * Set once the intent's filter extras have been applied, so readExtraParams runs its parameter
     * branch only once.
     */
    private boolean mReadExtraParamsDone;
    /**
     * Last page whose vertical scroll was forwarded; when a different page reports, the controller
     * is told to reset its scroll tracking.
     */
    private Object mLastScrollViewHandled;
    /**
     * Kept so a newer run, finish or a restart can cancel the previous check.
     */
    private AsyncTask<Void, Void, Boolean> mEmptyCheckerTask;
    private AsyncTask<Void, Void, Void> mReadNewspapersTask;
    /**
     * Daemon timer that resubscribes to catalogs while resumed; cancelled and nulled in onPause
     * and finish.
     */
    private Timer mReloadCatalogTimer;
    private TextView mStoreEmptyTextView;
    private ProgressBar mStoreEmptyProgressBar;
    /**
     * Cleared while a reloadCatalog refresh is in progress and set again in onPushRefreshDone, so
     * extras are not applied to a catalog being reloaded.
     */
    private boolean mCanReadExtraParams = true;
    /**
     * Ensures subscriptions are fetched from the server at least once per activity, and again
     * whenever the service set changes.
     */
    private boolean mSubscriptionChecked;
    private SearchView mSearchView;
    /**
     * Cleared briefly by the phone query listener while it pops to the root page, so that the
     * resulting back navigation cannot hide the keyboard.
     */
    private boolean mAllowHideKeyboard = true;
    
    public SearchView getSearchView() {
    	return mSearchView;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// The controller flag is consulted later in onHorizontalScrollFilterPanel when fading the
    	// home button.
    	if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("hide_search", false)){
			mController.setShowSearch(false);
		}

        // Phones are locked to portrait; the request is made before super.onCreate so the activity
        // starts in that orientation.
        if (!GlobalConfiguration.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        
        // Must run before content_frame is looked up below and before mDrawerLayout is handed to
        // the controller.
        initLayout();
        mController.setNavigationBarLayout(mDrawerLayout);
        // Every page scroll reported through the controller is routed to onVerticalScroll as a
        // vertical move.
        mController.setScrollListener(new ViewUtils.ScrollListener() {
            @Override
            public void onScrollChanged(Object whos, int x, int y) {
                onVerticalScroll(whos, false, y);
            }
        });
        ViewGroup content = (ViewGroup) findViewById(R.id.content_frame);
        // The more button opens the settings popup only when a detailed list is on top; the home
        // button opens the current page's panel or the navigation bar.
        mController.setLocalStoreToolbar(new LocalStoreToolBar(this, null) {
            @Override
            protected void onMoreClick(View v) {
                if (mViewFlipper.getCurrentView() instanceof LocalStoreDetailedListBase) {
                    ((LocalStoreDetailedListBase) mViewFlipper.getCurrentView()).showSettingsPopup(v);
                }
            }

            @Override
            protected void onHomeClick() {
                LocalStore.this.showPanel();
            }
        });
        // The toolbar hot spot is shown only on tablets.
        mController.getLocalStoreToolbar().setHotSpotVisibility(GlobalConfiguration.isTablet());
        mViewFlipper = new ViewFlipper(this, null);

        final LayoutInflater inflater = getLayoutInflater();

        // Inflated without a parent; layout params come from the content frame when it is added
        // below.
        mStoreEmptyView = inflater.inflate(R.layout.local_store_empty, null);
        // The empty listener makes the overlay clickable, so it consumes taps and they do not
        // reach the pages beneath it.
        mStoreEmptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        mStoreEmptyTextView = (TextView) mStoreEmptyView.findViewById(R.id.txtEmptyHint);
        mStoreEmptyProgressBar = (ProgressBar) mStoreEmptyView.findViewById(R.id.status);

        // FrameLayout draws later children on top: on tablets the pages are drawn over the
        // toolbar, on phones the toolbar is drawn over the pages.
        if (GlobalConfiguration.isTablet()) {
            content.addView(mController.getLocalStoreToolbar());
            content.addView(mViewFlipper);
        } else {
            content.addView(mViewFlipper);
            content.addView(mController.getLocalStoreToolbar());
        }
        // Search is added after the pages and toolbar, and the empty overlay after search, so the
        // overlay covers everything added so far.
        addSearch();
        content.addView(mStoreEmptyView);
        // Starts visible; the empty checker hides it once publications are found.
        setEmptyVisibility(View.VISIBLE);
        LocalStoreFilterPopup filterPopup = new LocalStoreFilterPopup(this, null);
        mController.setFilterPopup(filterPopup);
        // On phones the filter popup is added last and sits above everything; on tablets it is
        // only registered with the controller.
        if (!GlobalConfiguration.isTablet()) {
            filterPopup.addMarginOnLastItem();
            content.addView(filterPopup);
        }

        // The saved stack is reset when extras exist without restore_state set to true; with no
        // extras at all the saved state is left as is.
        Bundle extra = getIntent().getExtras();
        if (extra != null && !extra.getBoolean("restore_state")) {
            resetState();
        }
        // First availability check; it runs again on resume, catalog loads and reachability
        // changes.
        runEmptyChecker();
        // The flipper is still empty here, so the reported path is just the store root.
        trackAction(null);
    }

    /**
     * Delegates to the visible page's own panel, and falls back to the navigation bar for anything
     * else, including an empty flipper.
     */
    private void showPanel() {
        View currentView = mViewFlipper.getCurrentView();
        if (currentView instanceof LocalStoreMain) {
            ((LocalStoreMain)currentView).showPanel();
        } else if (currentView instanceof LocalStoreDetailedList) {
            ((LocalStoreDetailedList)currentView).showPanel();
        } else {
            showNavigationBar();
        }
    }
    
    /**
     * Builds the search box in one of two layouts and wires its listeners; it must run after the
     * toolbar is set on the controller because the phone branch measures it.
     */
    protected void addSearch() {
    	ViewGroup content = (ViewGroup) findViewById(R.id.content_frame);
        // Tablet: the view is created in code, its tint is added first so it lies under the box,
        // and the box is shifted right by the navigation bar width.
        if (GlobalConfiguration.isTablet()) {
            mSearchView = new SearchView(this, null);
            content.addView(mSearchView.createTint());        	
            content.addView(mSearchView);
            ((ViewGroup.MarginLayoutParams)mSearchView.getLayoutParams()).leftMargin = 
            		getResources().getDimensionPixelOffset(R.dimen.navigation_bar_width);
        } else {
        	// Phone: the search view comes from an inflated container. The toolbar is measured
        	// with unspecified specs so its natural height can size that container over the
        	// toolbar row.
        	View searchL = LayoutInflater.from(this).inflate(R.layout.localstore_search_phone, null);
            mSearchView = (SearchView) searchL.findViewById(R.id.search);            
            content.addView(mSearchView.createTint());        	
            
            mController.getLocalStoreToolbar().measure(0, 0);
            content.addView(searchL,
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, mController.getLocalStoreToolbar().getMeasuredHeight()));
        }
        // Only the explicit query drives filtering; suggestions are off.
        mSearchView.enableSuggestions(false);
        if (!GlobalConfiguration.isTablet()) {
        	// Phone back from the search box: if the top page is a detailed list filtered by more
        	// than text, only the search collapses; otherwise it acts as activity back. With one
        	// page or none nothing happens.
        	mSearchView.setListener(new SearchView.Listener() {
                @Override
                public void onBackPressed() {
                    if (mViewFlipper.getChildCount() > 1) {
                    	View view = mViewFlipper.getChildAt(mViewFlipper.getChildCount() - 1);                    	
                    	if (view instanceof LocalStoreDetailedList) {
                    		LocalStoreDetailedListState state = ((LocalStoreDetailedList) view).getState();
                    		if (!state.filter.isTextFilteredOnly()) {
	                            mSearchView.setIconified(true);			
	                            return;
                    		}
                    	}
                        LocalStore.this.onBackPressed();
                    }
                }
            });
        }
        // The same listener class is reattached after programmatic setQuery calls elsewhere.
        mSearchView.setOnQueryTextListener(new SearchViewQueryListener());        
        mSearchView.setHint(GApp.sInstance.getString(R.string.search_local_store) + "...");

        // Also reapplied on every configuration change.
        configureSearch(getSearchView());
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Search layout depends on configuration, so it is reconfigured after rotation and similar
        // changes.
        configureSearch(getSearchView());
    }

    /**
     * Cancels any previous run first; AsyncTask does not call onPostExecute for a cancelled task,
     * so only the latest check updates the screen.
     */
    private void runEmptyChecker() {
        if (mEmptyCheckerTask != null) {
            mEmptyCheckerTask.cancel(true);
        }
        mEmptyCheckerTask = new AsyncTask<Void, Void, Boolean>() {
            private List<Newspaper> recently = new ArrayList<Newspaper>();
            private boolean mIsStateValid = true;
            private List<Service> services = new ArrayList<Service>();
            // Captures the static state at task creation, since sState can be replaced before the
            // background work finishes.
            private final LocalStoreState mState = sState;
            private boolean mIsCatalogLoading;
            private boolean mUnlimitedMode;

            @Override
            protected Boolean doInBackground(Void... params) {
                // Polls reachability every 100 ms until some service is online, for about ten
                // seconds at most; it returns false at once when the network is down and after any
                // sleep once the task is cancelled or the activity is finishing.
                for (long i = 0; i < ONLINE_SERVICES_WAIT; i += 100) {
                    if (!NetworkConnectionManager.isNetworkAvailable()) {
                        return false;
                    }
                    services = GApp.sInstance.getServiceReachability().getOnlineServices(true);
                    if (!services.isEmpty()) {
                        break;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (isCancelled() || isFinishing()) {
                        return false;
                    }
                }
                // No service came online in time; onPostExecute then shows a connection error when
                // services are configured.
                if(services.isEmpty()) return false;
                // An active hotzone status means unlimited mode; otherwise each online service's
                // subscription status is requested until the first unlimited one. These are
                // network calls, which is why they run here.
                if(!HotzoneController.Status.Active.equals(GApp.sInstance.getHotzoneController().getLastStatus())){
                    for (Service s : services) {
                        UserSubscriptionStatus status = PRRequests.getSubscriptionStatus(s);
                        if(status != null && status.isUnlimited()) {
                            mUnlimitedMode = true;
                            break;
                        }
                    }
                } else {
                    mUnlimitedMode = true;
                }

                // Checks that every saved detailed list still has results; the reset itself
                // happens on the UI thread in onPostExecute.
                mIsStateValid = mState.isValid();

                if (isCancelled()) {
                    return false;
                }

                // Only cid and date_latest are read for the recently list, keeping the query
                // narrow.
                NewspaperFilter filter = new NewspaperFilter();
                filter.mode = NewspaperFilter.Mode.Recently;
                filter.setServices(services);
                filter.columns = new String[]{"cid", "date_latest"};

                recently = GApp.sInstance.getNewspaperProvider().filter(filter);

                // True means at least one publication exists for the online services. Otherwise a
                // catalog still updating selects the loading message instead of nothing found.
                if (GApp.sInstance.getNewspaperProvider().getNewspapersCount(services) > 0) {
                    return true;
                }
                for (Service service : services) {
                    if (isCancelled()) {
                        return false;
                    }
                    Catalog catalog = Catalog.getCatalog(service);
                    if (catalog != null && catalog.isUpdating()) {
                        mIsCatalogLoading = true;
                        break;
                    }
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Runs before the finishing check, so an invalid saved stack is cleared even when
                // the activity is closing.
                if (!mIsStateValid) {
                    resetState();
                }
                if (isCancelled() || isFinishing()) return;

                // Hash taken before setServices so a change in the service set can be detected by
                // comparing hashes.
                final String servicesHash = mController.getServicesHash();
                mController.setRecentlyNewspapers(recently);
                mController.setServices(services, mUnlimitedMode);
                final boolean servicesChanged = !servicesHash.equals(mController.getServicesHash());
                if (servicesChanged) {
                    invalidateProfileMenuItem();
                }
                // The stack is cleared when the main page sits anywhere but index 0 or any
                // detailed list is marked as root; a main page is then inserted at index 0 unless
                // skip_hub_page is true.
                if (!mController.getServices().isEmpty()) {
                    boolean reset = false;
                    for (int i = 0; i < mViewFlipper.getChildCount(); i++) {
                        if (mViewFlipper.getChildAt(i) instanceof LocalStoreMain && i != 0) {
                            reset = true;
                        }
                        if (mViewFlipper.getChildAt(i) instanceof LocalStoreDetailedList &&
                                ((LocalStoreDetailedList) mViewFlipper.getChildAt(i)).getState().isRoot) {
                            reset = true;
                            break;
                        }
                    }
                    if (reset) {
                        while (mViewFlipper.getChildCount() > 0) {
                            mViewFlipper.removeViewAt(0);
                        }
                    }

                    if (!mController.getServices().isEmpty()) {
                        // First page is shown when there are no extras or skip_hub_page is false.
                        boolean firstPage = getIntent().getExtras() != null ? !getIntent().getExtras().getBoolean("skip_hub_page", false) : true;
                        if (firstPage &&
                                (mViewFlipper.getChildCount() == 0 || !(mViewFlipper.getChildAt(0) instanceof LocalStoreMain))) {
                            mMainView = createMainPage();
                            mViewFlipper.addView(mMainView, 0);
                        }

                        // Subscription loading runs on the thread pool so the UI thread is not
                        // blocked.
                        if (servicesChanged || !mSubscriptionChecked) {
                            mSubscriptionChecked = true;
                            GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("Subscription.loadSubscriptionsFromServer") {
                                @Override
                                public void run() {
                                    Subscription.loadSubscriptionsFromServer();
                                }
                            });
                        }
                    }
                    updateTitle();
                }
                // Pages are refreshed only when the services changed and publications exist for
                // them.
                if (servicesChanged && result && !mController.getServices().isEmpty()) {
                    refreshData();
                }                
                // Publications found: hide the overlay and apply the intent extras. Otherwise show
                // progress while a catalog loads, else nothing found; a connection error replaces
                // both when no service came online but some are configured.
                if (result) {
                    setEmptyVisibility(View.GONE);
                    readExtraParams();
                } else {
                    setEmptyVisibility(View.VISIBLE);
                    mStoreEmptyTextView.setText(mIsCatalogLoading
                            ? R.string.loading_publications
                            : R.string.local_store_nothing_found);
                    mStoreEmptyProgressBar.setVisibility(mIsCatalogLoading ? View.VISIBLE : View.INVISIBLE);
                    if (services.isEmpty() && ServiceManager.getServicesCount() > 0) {
                        mStoreEmptyTextView.setText(R.string.error_connection);
                        mStoreEmptyProgressBar.setVisibility(View.GONE);
                    }
                }
            }
        };
        mEmptyCheckerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Protected factory; each main page goes through initMainPage before it is added.
     */
    protected LocalStoreMain createMainPage() {
        return initMainPage(new LocalStoreMain(this, mController));
    }
    
    /**
     * On tablets the filter panel's horizontal drag is forwarded with this page as the source, so
     * only the visible page moves the shared toolbar and search.
     */
    protected LocalStoreMain initMainPage(final LocalStoreMain list) {    
        if (GlobalConfiguration.isTablet()) {
            list.getFilterPanelController().setListener(new FilterPanelController.Listener() {
                @Override
                public void moveList(float dx, int left) {
                    onHorizontalScrollFilterPanel(list, dx, left);
                }
            });
        }
        return list;
    }

    /**
     * Ignores pages other than the visible one. The search box moves by dx, and the home button
     * fades with alpha 1 outside 0..maxShow and |x - maxShow| / maxShow inside it; for example
     * maxShow 88 and position 22 give 66 / 88 = 0.75. The drawer follows at 90% of dx, but stays
     * at 0 while the overlay shows.
     */
    private void onHorizontalScrollFilterPanel(Object who, float dx, int left) {
        if (who != getViewFlipper().getCurrentView()) return;
        if (mSearchView != null) {
            mSearchView.setTranslationX(dx);
        }
        if (mController.isShowSearch()) {
            float maxShow = GlobalConfiguration.getDimensionSize(44);
            float xPosReal = left + dx;
            float alpha =
                    xPosReal < 0 || xPosReal > maxShow
                            ? 1
                            : (Math.abs(xPosReal - maxShow) * 1f / maxShow);
            mController.getLocalStoreToolbar().setHomeButtonAlpha(alpha);
        }
        mController.getLocalStoreToolbar().setTitleLeftMargin(left + dx);
        if (mStoreEmptyView.getVisibility() == View.VISIBLE) {
            mDrawerLayout.scrollHorizontal(0);
        } else {
            mDrawerLayout.scrollHorizontal(dx * 0.9f);
        }
    }

    /**
     * Phones only, and only for the visible page. A page switch or a horizontal flag marks the
     * move as a change, which makes the controller restart its tracking; the shown caller always
     * passes false for horizontal.
     */
    private void onVerticalScroll(Object who, boolean horizontal, float y) {
        if (GlobalConfiguration.isTablet()) return;
        if (who != getViewFlipper().getCurrentView()) return;

        final boolean whosChanged = LocalStore.this.mLastScrollViewHandled != who || horizontal;
        LocalStore.this.mLastScrollViewHandled = who;

        // The page's filter panel moves with the toolbar and search; it stays null for pages of
        // other types.
        FilterPanelView local = null;
        if (who instanceof LocalStoreMain) {
            FilterPanelController controller = ((LocalStoreMain) who).getFilterPanelController();
            local = controller.getFilterPanelView();
        } else if (who instanceof LocalStoreDetailedListBase) {
            FilterPanelController controller = ((LocalStoreDetailedListBase) who).getFilterPanelController();
            local = controller.getFilterPanelView();
        }
        // The same line is passed for both thresholds the controller takes.
        final int topLine = GlobalConfiguration.getDimensionSize(44 + 44);
        // An overlay that is showing is treated like a page change, so the chrome is reset rather
        // than scrolled.
        mController.onVerticalScroll(
                whosChanged || mStoreEmptyView.getVisibility() == View.VISIBLE,
                y,
                topLine,
                topLine,
                mDrawerLayout,
                new View[]{
                        mController.getLocalStoreToolbar(),
                        mSearchView,
                        local});

    }

    /**
     * Showing the overlay also puts the drawer back at offset 0 on both axes, undoing any
     * scroll-driven shift of the chrome.
     */
    private void setEmptyVisibility(int visibility) {
        mStoreEmptyView.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            mDrawerLayout.scrollHorizontal(0);
            mDrawerLayout.scrollVertical(0);
        }
    }

    /**
     * Order matters: with the overlay shown back leaves the activity; an open filter popup is
     * closed first; otherwise the saved state is rebuilt and the top page popped, or the activity
     * is left when at most one page remains.
     */
    @Override
    public void onBackPressed() {
        if (mStoreEmptyView.getVisibility() == View.VISIBLE) {
            super.onBackPressed();
            return;
        }
        if (mController.getFilterPopup().isShowPopup()) {
            mController.getFilterPopup().setShowPopup(false);
        } else {
            resetState();
            if (mViewFlipper.getChildCount() <= 1) {
                super.onBackPressed();
            } else {
                removeCurrentView();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The menu key opens the same settings popup as the toolbar's more button, anchored to
        // that button, but only on a detailed list.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            View view = mViewFlipper.getCurrentView();
            if (view instanceof LocalStoreDetailedList) {
                ((LocalStoreDetailedList) view).showSettingsPopup(mController.getLocalStoreToolbar().getMoreView());
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows the previous page before removing the current one so the flipper never displays a
     * removed child. Afterwards a lone main page clears the query, and a newly visible detailed
     * list gets the current query.
     */
    private void removeCurrentView() {
        View v = mViewFlipper.getCurrentView();
        moveNext(false, true);
        mViewFlipper.removeView(v);

        updateTitle();
        if (mSearchView != null && mViewFlipper.getChildCount() > 0) {
            if (mViewFlipper.getChildCount() == 1 && mViewFlipper.getChildAt(0) instanceof LocalStoreMain) {
                mSearchView.setQuery("", true);
            }
            if (mViewFlipper.getCurrentView() instanceof LocalStoreDetailedList
                    && mSearchView.getQuery().toString().length() > 0) {
                ((LocalStoreDetailedList) mViewFlipper.getCurrentView()).setSearchText(mSearchView.getQuery());
            }
        }
        // Saved before refresh; the following cast requires the new current page to be a
        // LocalStoreListBase.
        saveState();
        ((LocalStoreListBase) mViewFlipper.getCurrentView()).refreshData();
    }

    /**
     * Returns the search view's result, so onFilterChanged treats true as the filter event being
     * consumed; it returns false when suppressed or when there is no search or page.
     */
    private boolean hideKeyboard() {
    	if (!mAllowHideKeyboard) return false;
        if (mSearchView != null && mViewFlipper.getChildCount() > 0) {
            // moves focus to the topmost list after hiding the keyboard
            boolean nonEmptyQuery = mSearchView.hideKeyboard();
            mViewFlipper.getChildAt(mViewFlipper.getChildCount() - 1).requestFocus();
            return nonEmptyQuery;
        }
        return false;
    }

    /**
     * The reloadCatalog extra takes priority: it triggers a pull refresh on the main page and
     * blocks further reads until onPushRefreshDone, without marking the extras done. If the main
     * page is not at index 0 it simply returns and a later call retries.
     */
    private void readExtraParams() {
        if (!mCanReadExtraParams || mReadExtraParamsDone) {
            return;
        }
        if (getIntent().getBooleanExtra("reloadCatalog", false)) {
            if (mViewFlipper.getChildCount() > 0 && mViewFlipper.getChildAt(0) instanceof LocalStoreMain) {
                mCanReadExtraParams = false;
                final LocalStoreMain main = (LocalStoreMain) mViewFlipper.getChildAt(0);
                main.pushRefresh();
            }
            return;
        }
        mReadExtraParamsDone = true;
        // Extras are read on the UI thread and captured by the task below.
        final String cid = getIntent().getStringExtra("issue_cid");
        final String country = getIntent().getStringExtra("countrycode");
        final String language = getIntent().getStringExtra("language_iso_code");
        final String category = getIntent().getStringExtra("category");
        final String type = getIntent().getStringExtra("publication_type");
        final String search = getIntent().getStringExtra("search_text");
        final boolean restoreState = getIntent().getBooleanExtra("restore_state", false);
        final NewspaperFilter filter = (NewspaperFilter) (getIntent().getExtras() != null ? getIntent().getExtras().getParcelable("filter") : null);
        final String[] sequence = getIntent().getStringArrayExtra("sequence");

        // Builds the filters to open off the UI thread and opens them in onPostExecute.
        mReadNewspapersTask = new AsyncTask<Void, Void, Void>() {
            private List<Newspaper> total;
            private final String[] mainSections = mMainView != null ? mMainView.getMainSections() : null;
            private List<NewspaperFilter> filteredByParamsList = new ArrayList<>();

            @Override
            protected Void doInBackground(Void... params) {
                List<Service> services = mController.getServices();

                // With exactly one publication available, it is loaded so onPostExecute can go
                // straight to its purchase page.
                if (!services.isEmpty()
                        && GApp.sInstance.getNewspaperProvider().getNewspapersCount(services) == 1) {
                    NewspaperFilter filter1 = new NewspaperFilter();
                    filter1.setServices(mController.getServices());
                    total = GApp.sInstance.getNewspaperProvider().filter(filter1);
                }
                
                // Builds a chain: each step clones the last accepted filter and adds one
                // criterion, and the step is kept only if valid and matching something. For
                // example, country accepted, category unmatched, then a keyword gives two filters:
                // country, and country plus keyword; each later opens its own page.
                if (!TextUtils.isEmpty(cid) || !TextUtils.isEmpty(country) || !TextUtils.isEmpty(language) || !TextUtils.isEmpty(search) || !TextUtils.isEmpty(category) || !TextUtils.isEmpty(type)) {

                    // A sequence extra overrides the order in which criteria are applied; without
                    // it the default order below is used.
                    String[] loadSequence = sequence;
                    if (loadSequence == null || loadSequence.length == 0) {
                        loadSequence = new String[]{
                                "issue_cid",
                                "countrycode",
                                "language_iso_code",
                                "category",
                                "publication_type",
                                "search_text"
                        };
                    }
                    for (String seqFilter : loadSequence) {
                        boolean mIsFilterValid = false;
                        NewspaperFilter local;
                        // The first filter starts from the active services with store columns;
                        // later ones clone the previous accepted filter so criteria accumulate
                        // without mutating earlier entries.
                        if (filteredByParamsList.isEmpty()) {
                            local = new NewspaperFilter();
                            local.setServices(mController.getServices());
                            local.columns = NewspaperDbAdapter.LOCALSTORE_COLUMNS;
                        } else {
                            local = (NewspaperFilter) filteredByParamsList.get(filteredByParamsList.size() - 1).clone();
                        }
                        switch (seqFilter) {
                            case "issue_cid":
                                local.cid = cid;
                                mIsFilterValid = !TextUtils.isEmpty(local.cid);
                                break;

                            // Only the words magazines and newspapers, in any case, are accepted;
                            // any other value leaves the step invalid.
                            case "publication_type":
                                if (type != null && !TextUtils.isEmpty(type)) {
                                    mIsFilterValid = false;
                                    if (type.equalsIgnoreCase("magazines")) {
                                        local.type = Newspaper.NewspaperType.Magazine;
                                        local.title = GApp.sInstance.getString(R.string.magazines);
                                        mIsFilterValid = true;

                                    } else if (type.equalsIgnoreCase("newspapers")) {
                                        local.type = Newspaper.NewspaperType.Newspaper;
                                        local.title = GApp.sInstance.getString(R.string.newspapers);
                                        mIsFilterValid = true;
                                    }
                                }
                                break;

                            // Searches all categories (empty filter) by case-insensitive name; the
                            // step is valid only when a category matched.
                            case "category":
                                if (category != null && !TextUtils.isEmpty(category)) {
                                    for (Category cat : GApp.sInstance.getNewspaperProvider().getCategories(new NewspaperFilter())) {
                                        if (category.equalsIgnoreCase(cat.getName()) || category.equalsIgnoreCase(cat.getName())) {
                                            local.category = cat;
                                            local.title = local.category.getDisplayName();
                                            break;
                                        }
                                    }
                                }
                                mIsFilterValid = local.category != null;
                                break;

                            // The trimmed code is looked up; a failed lookup leaves country null
                            // and the step invalid.
                            case "countrycode":
                                if (country != null && !TextUtils.isEmpty(country)) {
                                    local.country = Country.getCountry(null, country.trim());
                                    if (local.country != null) {
                                        local.title = local.country.getName();
                                    }
                                }
                                mIsFilterValid = local.country != null;
                                break;

                            case "language_iso_code":
                                if (language != null && !TextUtils.isEmpty(language)) {
                                    local.language = new Language("", language.trim());
                                    if (local.language != null) {
                                        local.title = local.language.getName();
                                    }
                                }
                                mIsFilterValid = local.language != null;
                                break;

                            // Valid only with a non-empty keyword.
                            case "search_text":
                                local.filterKeyword = search;
                                mIsFilterValid = !TextUtils.isEmpty(local.filterKeyword);
                                break;

                        }
                        if (mIsFilterValid) {
                            List<Newspaper> countParamFilter = GApp.sInstance.getNewspaperProvider().filter(local);
                            if (!countParamFilter.isEmpty()) {
                                filteredByParamsList.add(local);
                            }
                        }
                    }
                }

                // An explicit filter extra replaces everything built from the separate parameters,
                // and is kept only if it matches at least one publication.
                if (filter != null) {
                    filteredByParamsList.clear();
                    List<Newspaper> countNotify = GApp.sInstance.getNewspaperProvider().filter(filter);
                    if (!countNotify.isEmpty())
                        filteredByParamsList.add(filter);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void res) {
                // Each accepted filter is applied in order: a keyword is shown in the search box
                // with the listener detached, so setQuery does not start another filter. A filter
                // with a cid opens that issue's order, and others push a detailed list.
                if (!isCancelled() && !LocalStore.this.isFinishing()) {
                    try {
                        if (!filteredByParamsList.isEmpty()) {
                            for (NewspaperFilter filter : filteredByParamsList) {
                                if (!TextUtils.isEmpty(filter.filterKeyword)) {
                                    SearchView search = getSearchView();
                                    if (search != null) {
                                        search.setOnQueryTextListener(null);
                                        search.setQuery(filter.filterKeyword, false);
                                        search.setIconified(false);
                                        search.clearFocus();
                                        search.setOnQueryTextListener(new SearchViewQueryListener());
                                    }
                                }
                                if (TextUtils.isEmpty(filter.cid)) {
                                    LocalStore.this.onFilterChanged(filter);
                                } else {
                                    mController.getMyLibraryController().openOrder(filter, filter.cid, null);
                                }
                            }
                        } else if (isOpenPurchasePage(total)) {
                            mController.getMyLibraryController().openOrder(filter, total.get(0));
                        } else if (restoreState) {
                            LocalStore.this.restoreState();
                        }
                    } finally {
                        saveState();

                        setEmptyVisibility(View.GONE);
                    }
                }
            }
        };
        mReadNewspapersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * True only for a list of exactly one publication; null or any other size gives false.
     */
    protected boolean isOpenPurchasePage(List<Newspaper> total) {
        if (total != null && total.size() == 1) {
            return true;
        }
        return false;
    }

    private boolean checkSingleSection(List<LocalStoreMainSectionsEnum> mainSections) {
        return mainSections.size() == 1 && GApp.sInstance.getNewspaperProvider()
                .getNewspapersCount(mController.getServices()) > 1;
    }

    /**
     * Static, so it is shared by every instance in the process; rebuilt by saveState, read by the
     * empty checker and replaced by restoreState.
     */
    private static LocalStoreState sState = new LocalStoreState();

    /**
     * An empty stored string keeps the current state; unparsable JSON or a missing class gives an
     * empty state. Each saved list then becomes a page shown on top, with its keyword put into the
     * search box while the listener is detached.
     */
    protected void restoreState() {
        String stateJson = GApp.sInstance.getUserSettings().getCustom().getString("localstore_state", "");
        try {
            if (!TextUtils.isEmpty(stateJson)) {
                sState = new Gson().fromJson(stateJson, LocalStoreState.class);
            }
        } catch (Exception e) {
            sState = new LocalStoreState();
        } catch (NoClassDefFoundError ncdfe) {
            sState = new LocalStoreState();
        }

        for (LocalStoreDetailedListState state : sState.getStates()) {
        	if (!TextUtils.isEmpty(state.filter.filterKeyword)) {
	        	SearchView search = getSearchView();
	        	if (search != null) {
	        		search.setOnQueryTextListener(null);
	        		search.setQuery(state.filter.filterKeyword, false);
	            	search.setOnQueryTextListener(new SearchViewQueryListener());
	        	}
        	}
            LocalStoreDetailedList local = createLocalStoreDetailedList(state);
            mViewFlipper.addView(local);
            mViewFlipper.showNext();
        }
        updateTitle();
    }

	/**
	 * Protected factory; each detailed list goes through initDetailedList before it is added.
	 */
	protected LocalStoreDetailedList createLocalStoreDetailedList(LocalStoreDetailedListState state) {
        return initDetailedList(new LocalStoreDetailedList(this, mController, state));
	}
    
    /**
     * As for the main page, tablet filter-panel drags are forwarded with this list as the source.
     */
    protected LocalStoreDetailedList initDetailedList(final LocalStoreDetailedList list) {
        if (GlobalConfiguration.isTablet()) {
            list.getFilterPanelController().setListener(new FilterPanelController.Listener() {
                @Override
                public void moveList(float dx, int left) {
                    onHorizontalScrollFilterPanel(list, dx, left);
                }
            });
        }
        return list;
    }

    /**
     * Rebuilds the state from the detailed lists in stack order (the main page is not stored) and
     * writes it as JSON with apply, an asynchronous write; any failure is ignored.
     */
    private void saveState() {
        sState = new LocalStoreState();
        for (int i = 0; i < mViewFlipper.getChildCount(); i++) {
            View v = mViewFlipper.getChildAt(i);
            if (v instanceof LocalStoreDetailedList) {
                sState.add(((LocalStoreDetailedList) v).getState());
            }
        }
        try {
            GApp.sInstance.getUserSettings().getCustom().edit()
                    .putString("localstore_state",
                            new Gson().toJson(sState)
                    ).apply();
        } catch (Exception e) {
        } catch (NoClassDefFoundError ncdfe) {
        }
    }

    /**
     * Animations are cleared before flipping, so the page switch is immediate; the chrome is then
     * resynced to the new page.
     */
    private void moveNext(boolean next, boolean animation) {
        mViewFlipper.setInAnimation(null);
        mViewFlipper.setOutAnimation(null);
        if (next) {
            mViewFlipper.showNext();
        } else {
            mViewFlipper.showPrevious();
        }
        showToolbar();
    }

    /**
     * Clearing the last handled page makes the next scroll report count as a page change, and
     * asking the page to re-report its scroll moves the toolbar to match it.
     */
    private void showToolbar() {
        mLastScrollViewHandled = null;
        View view = mViewFlipper.getCurrentView();
        if (view instanceof LocalStoreMain) {
            ((LocalStoreMain) view).invokeOnScrollChanged();
        } else if (view instanceof LocalStoreDetailedListBase) {
            ((LocalStoreDetailedListBase) view).invokeOnScrollChanged();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With no services configured, the main screen is started instead, carrying these extras
        // and this class name under next_activity_class_name, and this activity finishes.
        if (ServiceManager.getServicesCount() == 0) {
            Intent intent = GApp.sInstance.getPageController().getMain();
            if(getIntent().getExtras() != null && !getIntent().getExtras().isEmpty()){
                intent.putExtras(getIntent().getExtras());
                intent.putExtra("next_activity_class_name", LocalStore.class.getName());
            }
            startActivity(intent);
            finish();
        }
        // A fresh library controller is created on every resume because onPause drops it.
        createMyLibraryController();
        updateTitle();
        subscribeCatalog(true);
        refreshData();

        GApp.sInstance.getServiceReachability().addListener(this);

        runEmptyChecker();

        if (mReloadCatalogTimer != null) {
            mReloadCatalogTimer.cancel();
        }
        mReloadCatalogTimer = new Timer("Reload Catalog", true);
        // Resubscribes to catalogs every 120 seconds at a fixed rate on the timer's daemon thread,
        // with the first run 120 seconds in.
        mReloadCatalogTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                subscribeCatalog(true);
            }
        }, 120 * 1000, 120 * 1000);

        // Featured auto-scroll starts only when the main page is the sole page.
        if (mViewFlipper.getChildCount() == 1 && mViewFlipper.getCurrentView() instanceof LocalStoreMain) {
            ((LocalStoreMain) mViewFlipper.getCurrentView()).featuredStartAutoScroll(true);
        }
        showToolbar();
    }

    @Override
    public void onFilterChanged(NewspaperFilter filter) {
    	
    	// An empty keyword first tries to hide the keyboard; a true result means this event only
    	// closed the keyboard and no page is opened.
    	if (TextUtils.isEmpty(filter.filterKeyword)) {
    		if (hideKeyboard()) {
    			return;
    		}
    	}
    	
        // Filters are compared by their string form; the absolute time difference keeps the check
        // working even if the clock moved back.
        if (mLastFilter != null && mLastFilter.toString().equals(filter.toString())
                && Math.abs(mLastFilterTime - System.currentTimeMillis()) < 1000) {
            // ignore the same filter repeated within a second
            return;
        }
        // A clone is kept so later changes to the caller's filter cannot affect the comparison.
        mLastFilter = (NewspaperFilter) filter.clone();
        mLastFilterTime = System.currentTimeMillis();
        resetState();

        // No page is opened while the overlay shows.
        if (mStoreEmptyView.getVisibility() == View.VISIBLE) {
            return;
        }
        // The detail filter is a clone with supplement counts on. Downloaded and purchase-advice
        // modes open the library screen; others push a detailed list, animated only without a
        // keyword.
        NewspaperFilter detailFilter = (NewspaperFilter) filter.clone();
        detailFilter.addSupplementCount = true;
        if (detailFilter.mode == NewspaperFilter.Mode.Downloaded || detailFilter.mode == NewspaperFilter.Mode.PurchaseAdvices) {
            startActivity(GApp.sInstance.getPageController().getMyLibrary(detailFilter.mode));
        } else {
            addDetailedListView(detailFilter, false, TextUtils.isEmpty(detailFilter.filterKeyword));
        }
    }

    /**
     * Changes the given filter in place: no item limit, the user's sort order, and for a group
     * parent the group and title taken from its title. The new page is then pushed, tracked and
     * saved.
     */
    private LocalStoreDetailedList addDetailedListView(NewspaperFilter filter, boolean isRoot, boolean animate) {
        filter.maxCount = 0;
        filter.sort = GApp.sInstance.getUserSettings().getNewspaperSortType();
        if (filter.parentItem != null && filter.parentItem.isGroup()) {
            filter.group = filter.parentItem.getTitle();
            filter.title = filter.group;
        }
        LocalStoreDetailedListState state = new LocalStoreDetailedListState(filter);
        state.isRoot = isRoot;
        LocalStoreDetailedList local = createLocalStoreDetailedList(state);
        mViewFlipper.addView(local);
        moveNext(true, animate);

        updateTitle();
        trackAction(filter);
        saveState();
        return local;
    }

    /**
     * sState is dropped and immediately rebuilt by saveState from the detailed lists now in the
     * flipper.
     */
    private void resetState() {
        sState = null;
        saveState();
    }

    /**
     * Pops back to the page at flipperViewIndex: pages above the next one are removed, then
     * removeCurrentView pops the top. For five pages and index 1: removeCount = 5 - 1 - 2 = 2,
     * leaving pages 0, 1 and the old top; popping that top shows page 1.
     */
    @Override
    public void showPrevious(int flipperViewIndex) {
        if (mViewFlipper.getChildCount() <= 1) {
            updateTitle();
            return;
        }
        if (flipperViewIndex < mViewFlipper.getChildCount() - 2) {
            final int removeCount = mViewFlipper.getChildCount() - flipperViewIndex - 2;
            for (int i = 0; i < removeCount; i++) {
                mViewFlipper.removeViewAt(flipperViewIndex + 1);
            }
        }
        removeCurrentView();
    }

    /**
     * Removing reloadCatalog lets readExtraParams reach its parameter branch; it is retried only
     * when the flipper holds a single page.
     */
    @Override
    public void onPushRefreshDone() {
        mCanReadExtraParams = true;
        if (getIntent().getBooleanExtra("reloadCatalog", false)) {
            getIntent().removeExtra("reloadCatalog");
            if (mViewFlipper.getChildCount() == 1) {
                readExtraParams();
            }
        }
    }

    /**
     * Builds the page path from the store root plus each detailed list's title; for lists titled A
     * and B the path is localstore/A/B inside the format string.
     */
    private void trackAction(NewspaperFilter filterparam) {
            StringBuilder path = new StringBuilder("localstore");
            for (int i = 0; i < mViewFlipper.getChildCount(); i++) {
                View v = mViewFlipper.getChildAt(i);
                if (v instanceof LocalStoreDetailedList) {
                    path.append("/").append(((LocalStoreDetailedList) v).getTitle());
                }
            }

            GApp.sInstance.getAnalyticsTracker().pageView(String.format("/pressreader/%s", path));
    }

    /**
     * Refreshes the visible page's title. On phones the search is iconified by default only with
     * an empty query off the main page, and its right margin grows with a deeper stack or a
     * collapsed box holding text; layout is requested only when the margin changes.
     */
    protected void updateTitle() {
        View v = mViewFlipper.getCurrentView();
        boolean isMainView = v instanceof LocalStoreMain;
        if (isMainView) {
            ((LocalStoreMain) v).updateTitle();
        } else if (v instanceof LocalStoreDetailedList) {
            ((LocalStoreDetailedList) v).updateTitle();
        }
        if (!GlobalConfiguration.isTablet()) {
            if (mSearchView != null) {
                mSearchView.setIconifiedByDefault(
                        mSearchView.getQuery().length() == 0 && !isMainView);

                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mSearchView.getLayoutParams();
                final int pixels = (mViewFlipper.getChildCount() > 1 || (this.mSearchView.isIconified() && this.mSearchView.getQuery().length() > 0)) ? GlobalConfiguration.getDimensionSize(44) : GlobalConfiguration.getDimensionSize(12);
                if (lp.rightMargin != pixels) {
                    lp.rightMargin = pixels;
                    mSearchView.requestLayout();
                }
            }
        }
    }

    /**
     * On the main page, or with no page, a non-empty keyword opens a new detailed list and an
     * empty one is ignored; on a detailed list the text filters that list in place.
     */
    private void applySearchFilter(NewspaperFilter filter) {
        View current = mViewFlipper.getCurrentView();
        if (current == null || current instanceof LocalStoreMain) {
            if (TextUtils.isEmpty(filter.filterKeyword)) {
                return;
            }
            onFilterChanged(filter);
        } else if (current instanceof LocalStoreDetailedList) {
            ((LocalStoreDetailedList) current).setSearchText(filter.filterKeyword);
        }
    }

    @Override
    protected void onPause() {
        // Cleared here and recreated in onResume, so the library controller exists only while
        // resumed.
        mController.setMyLibraryController(null);
        if (mReloadCatalogTimer != null) {
            mReloadCatalogTimer.cancel();
            mReloadCatalogTimer = null;
        }
        subscribeCatalog(false);
        GApp.sInstance.getServiceReachability().removeListener(this);

        // Every child is cast, so each page must be a LocalStoreListBase.
        for (int i = 0; i < mViewFlipper.getChildCount(); i++) {
            ((LocalStoreListBase) mViewFlipper.getChildAt(i)).onPause();
        }

        // State is saved before super.onPause, with every page already paused.
        saveState();

        if (mSearchView != null) {
        	mSearchView.onPause();
        }
        super.onPause();
    }
    
    @Override
    public void finish() {
        // Also cancels both background tasks so their results are not applied to a finishing
        // activity.
        mController.setMyLibraryController(null);
        if (mReloadCatalogTimer != null) {
            mReloadCatalogTimer.cancel();
            mReloadCatalogTimer = null;
        }
        if (mReadNewspapersTask != null) {
            mReadNewspapersTask.cancel(true);
            mReadNewspapersTask = null;
        }
        subscribeCatalog(false);
        if (mEmptyCheckerTask != null) {
            mEmptyCheckerTask.cancel(true);
            mEmptyCheckerTask = null;
        }
    	super.finish();
    }

    /**
     * Adds or removes this activity as a catalog listener for each configured service.
     */
    private void subscribeCatalog(boolean val) {
        for (Service service : ServiceManager.getServices()) {
            if (val) {
                Catalog.addListener(service, this);
            } else {
                Catalog.removeListener(service, this);
            }
        }
    }

    /**
     * Casts each page, so every child of the flipper must implement Catalog.CatalogListener.
     */
    private List<Catalog.CatalogListener> getCatalogListeners() {
        List<Catalog.CatalogListener> result = new ArrayList<Catalog.CatalogListener>();
        for (int i = 0; i < mViewFlipper.getChildCount(); i++) {
            result.add((Catalog.CatalogListener) mViewFlipper.getChildAt(i));
        }
        return result;
    }

    /**
     * Nothing is done until onCatalogLoaded.
     */
    @Override
    public void onCatalogReady(Catalog sender, List<Newspaper> feature) {
    }

    @Override
    public void onCatalogLoaded(final Catalog sender, final boolean populatedWithData, final List<Newspaper> feature) {
    	// Hops to the UI thread before touching pages, forwards the load to every page, then
    	// rechecks availability.
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        for (Catalog.CatalogListener listener : getCatalogListeners()) {
		            listener.onCatalogLoaded(sender, populatedWithData, feature);
		        }
		        runEmptyChecker();
			}
		});
    }

    /**
     * Pages from index 1 up are checked for valid services, skipping the bottom page; if any
     * fails, pages are popped until one remains. The rest are then refreshed from top to bottom.
     */
    private void refreshData() {
        boolean validStack = true;
        for (int i = 1; i < mViewFlipper.getChildCount(); i++) {
            if (!((LocalStoreListBase) mViewFlipper.getChildAt(i)).isValidService()) {
                validStack = false;
                break;
            }
        }
        if (!validStack) {
            while (mViewFlipper.getChildCount() > 1) {
                removeCurrentView();
            }
        }
        for (int i = mViewFlipper.getChildCount() - 1; i >= 0; i--) {
            ((LocalStoreListBase) mViewFlipper.getChildAt(i)).refreshData();
        }
    }

    @Override
    public void onReachableChanged() {
    	// A reachability change can bring services online or drop them, so catalogs are
    	// resubscribed and availability rechecked on the UI thread.
    	runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				subscribeCatalog(true);
				runEmptyChecker();
			}
		});
    }

    public ViewFlipper getViewFlipper() {
        return mViewFlipper;
    }

    @Override
    public void moveRoot() {
        // Each back press pops one page or closes an open popup; the loop stops at one page, or
        // when the overlay shows, since back would then leave the activity.
        while (getViewFlipper().getChildCount() > 1 && mStoreEmptyView.getVisibility() != View.VISIBLE) {
            onBackPressed();
        }
    }

    private void createMyLibraryController() {
        // The library controller refreshes only the visible page when data changes, and the whole
        // stack on restore or subscription load; reload requests are ignored here.
        mController.setMyLibraryController(new MyLibraryController(this) {
            @Override
            protected void notifyDataSetChanged() {
                if (LocalStore.this.getViewFlipper().getCurrentView() instanceof LocalStoreMain) {
                    ((LocalStoreMain) LocalStore.this.getViewFlipper().getCurrentView()).notifyDataSetChanged();
                } else if (LocalStore.this.getViewFlipper().getCurrentView() instanceof LocalStoreDetailedList) {
                    ((LocalStoreDetailedList) LocalStore.this.getViewFlipper().getCurrentView()).refreshData();
                }
            }

            @Override
            protected void reload(boolean invalidate, boolean allServices) {
            }
            
            @Override
            protected void handleChange(boolean restoredOrSubscriptionLoaded) {
            	LocalStore.this.refreshData();
            }
        });
    }

    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {
        super.onActivityResult(reqCode, resCode, data);
        // Results are passed on to the hotzone controller as well as the base class.
        GApp.sInstance.getHotzoneController().onActivityResult(this, reqCode, data);
    }

    @Override
    protected void onPermissionsResult(Hashtable<String, Integer> permissions) {
        // Fencing is requested only when fine location is part of this result and is now held.
        if (permissions.containsKey(Manifest.permission.ACCESS_FINE_LOCATION) &&
                hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            // location permission granted: request hotzone fencing
            GApp.sInstance.getHotzoneController().requestFencing(this, 22001, null);
        }
    }

    /**
     * Returns true here; the query listener asks it before popping a text-only list back to the
     * root.
     */
    protected boolean moveToRootOnTextEmpty(){
    	return true;
    }
        
    /**
     * Submitting a query is handled exactly like changing it.
     */
    private class SearchViewQueryListener extends SearchView.OnQueryTextListener {

    	@Override
    	public boolean onQueryTextSubmit(String text) {
    		return onQueryTextChange(text);
    	}

    	@Override
    	public boolean onQueryTextChange(String text) {
    		// Text is trimmed before comparison, so typing a trailing space after abc does not
    		// refilter.
    		String searchText = text.trim();    		
    		if (mLastSearchText.equals(searchText)) {
    			return true;
    		}
    		mLastSearchText = searchText;
	    	NewspaperFilter filter = new NewspaperFilter(NewspaperFilter.Mode.All);
	        filter.setServices(mController.getServices());
	        filter.filterKeyword = searchText;
            // Special case for clearing the text with exactly two pages, the main page plus one
            // list: a list filtered only by text is popped back to root instead of being
            // refiltered.
            if (TextUtils.isEmpty(filter.filterKeyword) && mViewFlipper.getChildCount() == 2) {
            	// Tablet: after popping, the keyboard is hidden by a task posted 200 ms later on
            	// the shared handler.
            	if (GlobalConfiguration.isTablet()) {

                    if (mViewFlipper.getCurrentView() instanceof LocalStoreDetailedList) {
                        LocalStoreDetailedList list = (LocalStoreDetailedList) mViewFlipper.getCurrentView();
                        if (LocalStore.this.moveToRootOnTextEmpty() && list.getState().filter.isTextFilteredOnly()) {
                            moveRoot();
                            HandlerHolder.getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    hideKeyboard();
                                }
                            }, 200);
                            return true;
                        }
                    }
            	} else {
            		// Phone: acts only while the search is expanded; keyboard hiding is suppressed
            		// during the pop and re-enabled in finally even if moveRoot throws.
            		if (mSearchView.isExpended() 
            				&& mViewFlipper.getCurrentView() instanceof LocalStoreDetailedList) {
                        LocalStoreDetailedList list = (LocalStoreDetailedList) mViewFlipper.getCurrentView();
                        if (LocalStore.this.moveToRootOnTextEmpty() && list.getState().filter.isTextFilteredOnly()) {
                        	mAllowHideKeyboard = false;
                        	try {
                        		moveRoot();
                    		} finally {
                    			mAllowHideKeyboard = true;
                    		}
                            return true;
                        }
            		}
            	}
            }
            // Otherwise the filter is applied, and non-empty text keeps focus in the edit field.
            applySearchFilter(filter);
            if (!TextUtils.isEmpty(searchText)) {
            	SearchView view = getSearchView();
            	if (view != null) {
            		view.requestFocusEdit();
            	}
            }
            return true;            
    	}    			
    }
    
    /**
     * Gson-serialized holder of the detailed-list states in stack order, bottom first.
     */
    private static class LocalStoreState {
        private List<LocalStoreDetailedListState> states = new ArrayList<>();

        /**
         * False as soon as any saved filter matches no publications; an empty state is valid.
         */
        public boolean isValid() {
            for (LocalStoreDetailedListState state : states) {
                if (GApp.sInstance.getNewspaperProvider().getCount(state.filter) == 0) {
                    return false;
                }
            }
            return true;
        }

        public void add(LocalStoreDetailedListState filter) {
            states.add(filter);
        }

        public List<LocalStoreDetailedListState> getStates() {
            return states;
        }
    }

}
