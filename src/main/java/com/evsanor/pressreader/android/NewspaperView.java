/*
 * Runs the page-by-page reading screen for one library issue. onCreate resolves the MyLibraryItem
 * from the intent or saved state and builds the toolbar, drawer, navigation panel and search.
 * initView then creates the PDF controller and render view, and doLoadLayout loads the issue
 * layout asynchronously before it configures single or double page mode, the smart-flow text view
 * and the page slider. Render-view callbacks, bus PageViewEvents and download events subscribed in
 * onResume all update shared state: mPageNumber, mItem's current page and mNewspaperView.
 * Navigation methods keep these in step and snap targets to the left page of a spread in double
 * page mode. Toolbar visibility is driven by delayed runnables on the shared handler, and cleanUp,
 * reached from both finish and onDestroy, releases subscriptions, the controller and popups.
 */
package com.evsanor.pressreader.android;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.OrderHelper;
import com.evsanor.pressreader.android.core.RadioItem;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.analytics.readingmap.model.NewspaperFrame;
import com.evsanor.pressreader.android.core.analytics.readingmap.model.ReadingMapEntity;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.CrossArticleLink;
import com.evsanor.pressreader.android.core.layout.CrossPageLink;
import com.evsanor.pressreader.android.core.layout.IssueLayout;
import com.evsanor.pressreader.android.core.layout.Link;
import com.evsanor.pressreader.android.core.layout.MediaContent;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.layout.VideoContent;
import com.evsanor.pressreader.android.core.logger.Timber;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItemDownloader;
import com.evsanor.pressreader.android.core.mylibrary.WinPRMyLibraryItem;
import com.evsanor.pressreader.android.core.sharing.Sharing;
import com.evsanor.pressreader.android.core.utils.ArticleUtils;
import com.evsanor.pressreader.android.core.utils.KeyCodes;
import com.evsanor.pressreader.android.localstore.NewspaperItemViewDownloadInterface;
import com.evsanor.pressreader.android.mylibrary.MyLibraryController;
import com.evsanor.pressreader.android.mylibrary.MyLibraryGroup;
import com.evsanor.pressreader.android.newspaperview.BasePageDisplay;
import com.evsanor.pressreader.android.newspaperview.BaseRenderView;
import com.evsanor.pressreader.android.newspaperview.DoublePageNewspaperView;
import com.evsanor.pressreader.android.newspaperview.NewspaperRenderView;
import com.evsanor.pressreader.android.newspaperview.NewspaperViewNavigationPanel;
import com.evsanor.pressreader.android.newspaperview.PageViewEvent;
import com.evsanor.pressreader.android.newspaperview.PageViewToolbar;
import com.evsanor.pressreader.android.newspaperview.SignalRProxy;
import com.evsanor.pressreader.android.newspaperview.SinglePageNewspaperView;
import com.evsanor.pressreader.android.pageslider.PageSliderView;
import com.evsanor.pressreader.android.reading.SmartFlowView;
import com.evsanor.pressreader.android.reading.SmartPopup;
import com.evsanor.pressreader.android.reading.SmartPopupBuilder;
import com.evsanor.pressreader.android.reading.SmartPopupListener;
import com.evsanor.pressreader.android.reading.nativeflow.NativeSmartFlow;
import com.evsanor.pressreader.android.reading.nativeflow.comments.CommentsThreadView;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlWebViewRoot;
import com.evsanor.pressreader.android.reading.smartflow.SmartPopupWindow;
import com.evsanor.pressreader.android.search.SearchController;
import com.evsanor.pressreader.android.search.SearchDbAdapter;
import com.evsanor.pressreader.android.search.SearchView;
import com.evsanor.pressreader.android.tooltips.ToolTipView;
import com.evsanor.pressreader.android.tooltips.ToolTipsDialog;
import com.evsanor.pressreader.android.view.BaseReadingMapActivityNavigationBar;
import com.evsanor.pressreader.android.view.CalendarView;
import com.evsanor.pressreader.android.view.CommonListItem;
import com.evsanor.pressreader.android.view.DrawerCloseOnLeave;
import com.evsanor.pressreader.android.view.ListPopupWindowEx;
import com.evsanor.pressreader.android.view.Rate;
import com.evsanor.pressreader.android.view.ViewUtils;

import ep.odyssey.PdfDocumentController;
import ep.odyssey.PdfRange;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.FuncN;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Activity for one issue shown as rendered pages. It supplies the reading-map hooks of its base
 * class (initReadingMapEntity, addFrames, timing calls), enables lock screen support and service
 * reachability listening, and turns off the base navigation.
 */
@DrawerCloseOnLeave
public class NewspaperView extends BaseReadingMapActivityNavigationBar {
	/**
	 * Bundle key under which onSaveInstanceState stores the issue id, so onCreate can find the
	 * item again when a relaunch carries no intent extras.
	 */
	private static final String STATE_CURRENT_ISSUE_KEY = "current_issue_id";
	/**
	 * Request codes used to tell apart the results handled in onActivityResult.
	 */
	private static final int ARTICLE_VIEW_REQUEST_CODE = 1;
	private static final int TOC_VIEW_REQUEST_CODE = 2;
	private static final int RADIO_REQUEST_CODE = 3;
	/**
	 * Result codes shared with other screens. finishNoItemSelected sets
	 * RESULT_NO_MY_LIBRARY_ITEM_SELECTED, and it is passed on when a child screen returns it;
	 * RESULT_GOTO_ARTICLE is expected from the radio screen along with an "article_id" extra.
	 */
	public static final int RESULT_NO_MY_LIBRARY_ITEM_SELECTED = 1;
	public static final int RESULT_GOTO_ARTICLE = 3;
	/**
	 * Static handoff that survives recreate(): it is set just before recreate() and copied into
	 * mOpenOnStartArticleId and cleared by the next onCreate, so the new instance opens that
	 * article once its layout has loaded.
	 */
	private static String OPEN_ON_START_ARTICLE_ID;
	private DrawerLayout drawerLayout;
	private View mDrawerView;
	/**
	 * Captured when the activity is constructed. onActivityResult compares it with the current
	 * setting to detect that the article-view preference was changed on the article screen, and
	 * then recreates this activity.
	 */
	private final boolean isNewArticleView = GApp.sInstance.getUserSettings()
			.isNewArticleView();
	private MyLibraryItem mItem;
	/**
	 * One-based number of the page being shown; in double page mode it is normally the left page
	 * of a spread.
	 */
	private int mPageNumber = 1;
	private String mNewspaperTitle;
	private String mIssueDateString;
	private String mOpenOnStartArticleId;
	private PdfDocumentController mController;
	private NewspaperViewNavigationPanel mNavigationPanel;
	private PageViewToolbar mPageViewToolbar;
	private ViewGroup mWindowContent;
	private ProgressBar mProgressBarDownload;
	private PageSliderView mPageSliderView;
	private View mProgress;
	/**
	 * Video items currently playing over the window content, each tagged with its page number so
	 * refreshMediaContent and onBackPressed can cancel or notify them.
	 */
	private Set<MediaContent> mActiveMediaItems;
	private Dialog mExternalStorageDialog;
	/**
	 * Re-entry guard for the storage listener below; it is set while one notification is being
	 * handled and cleared at its end.
	 */
	private boolean mExternalStorageDialogFlag;
	private ListPopupWindowEx mActionWindow;
	private ToolTipsDialog mToolTipsDialog;
	private boolean mInitViewDone;
	private boolean mIsRightToLeftNewspaper;
	private NewspaperRenderView mSinglePageRenderView;
	private ViewSwitcher mNewspaperViewSwitch;
	private BaseRenderView mNewspaperView;
	private ViewGroup mExtraViewContainer;
	private Newspaper mNewspaper;
	private SmartFlowView mSmartFlowView;
	private SmartPopup mSmartPopupWindow;
	private RectF mArticleTipsRect;
	private SearchView mSearchView;
	private boolean mSmartflowInitDone;
	/**
	 * True only for the duration of configNewspaperView inside onConfigurationChanged;
	 * refreshMediaContent then keeps media on the current page and notifies it instead of
	 * cancelling everything.
	 */
	private boolean mMediaItemsConfigurationChanged;
	/**
	 * Last horizontal position of the render view seen by onScrollRenderView, used to turn view
	 * movement into a panel scroll delta; null until the first measurement.
	 */
	private Float mNavigationPanelX;
	/**
	 * Set after configNewspaperView has run once; updateActions waits for it before auto-opening
	 * the tablet panel on page 1.
	 */
	private boolean mNewspaperViewConfigured;
	private SignalRProxy mSignalRProxy;
	private InputMethodManager mInputService;
	private boolean mExitOnTitle;
	/**
	 * Download adapter handed to MyLibraryController in onResume. Progress callbacks refresh the
	 * download bar unless the activity is finishing.
	 */
	private final NewspaperItemViewDownloadInterface mNewspaperItemViewDownloadInterface = new NewspaperItemViewDownloadInterface() {
		private MyLibraryGroup myLibraryGroup;

		@Override
		public MyLibraryGroup getMyLibraryGroupItem() {
			// The group is built lazily on the first request and the same instance is returned
			// afterwards; it stays null while mItem is null.
			if (myLibraryGroup == null && mItem != null) {
				myLibraryGroup = new MyLibraryGroup(mItem);
			}
			return myLibraryGroup;
		}

		@Override
		public void invalidateProgress() {
			if (isFinishing())
				return;

			updateDownloadProgressBar();
		}
	};
	private Subscription mCommentsSubscription;
	/**
	 * Posted 3000 ms after the toolbar is shown or a loaded page is displayed. When it fires it
	 * hides the toolbar only if it is still showing and canHideToolbar allows it;
	 * dispatchTouchEvent removes it on every touch.
	 */
	private Runnable mAutoHideRunnable = new Runnable() {
		@Override
		public void run() {
			if (!isFinishing() && getSupportActionBar().isShowing()
					&& canHideToolbar()) {
				hideToolbar();
			}
		}
	};
	/**
	 * Posted 2000 ms after each layout load. It hides the toolbar only while mAutoCloseToolbar is
	 * still true and the current page's document is available (or there is no PDF controller at
	 * all), so a page still downloading keeps the toolbar up.
	 */
	private Runnable mHideToolbarOnLayoutLoad = new Runnable() {
		@Override
		public void run() {
			if (isFinishing())
				return;

			if (mAutoCloseToolbar
					&& (mController == null || mController.getDocument(
							mPageNumber, false) != null) && canHideToolbar()) {
				hideToolbar();
			}
		}
	};

	/**
	 * Cleared once the user touches the top bar area, opens the page slider, a profile or the text
	 * view; after that the layout-load hide is skipped.
	 */
	private boolean mAutoCloseToolbar = true;
	/**
	 * Starts at -1 so the first onPageChanged leaves it at 0; handleBackPressed offers the rating
	 * prompt only when it exceeds 2, that is from the fourth page-change callback on.
	 */
	private int mPageChangedCount = -1;
	/**
	 * Subscriptions that live as long as the activity; cleanUp clears them.
	 */
	private CompositeSubscription subscriptions = new CompositeSubscription();
	private MyLibraryController myLibraryController;
	private boolean mLoadLayoutFirstTime = true;
	/**
	 * Rebuilt in every onResume and unsubscribed in onPause, so bus and download events reach only
	 * a resumed activity.
	 */
	private CompositeSubscription mActiveViewSubscriptions;

	/**
	 * Callbacks from the render view; initNewspaperView installs one through createListener, which
	 * subclasses may override to supply their own.
	 */
	protected class NewspaperViewBaseRenderViewListener implements
			BaseRenderView.Listener {

		@Override
		public void onPageChanged(Page page) {
			if (page == null)
				return;

			// Compared before mPageNumber is overwritten: an actual change of number counts as
			// navigation and closes the navigation panel further down.
			boolean itemClick = mPageNumber != page.getNumber();
			++mPageChangedCount;
			mPageNumber = page.getNumber();

			// The page is marked current and a fresh reading-map frame is started, so time spent
			// is recorded per page.
			page.setAsCurrent();
			initNewFrame();

			updateCurrentPageView();

			GApp.sInstance.getAnalyticsTracker().replicaPage(mItem.getCid(),
					mItem.getIssueDate(), mPageNumber);

			// A hidden HTML smart flow is kept on the same page so it opens at the right place
			// when the user switches to text.
			if (mSmartFlowView != null
					&& mSmartFlowView.getVisibility() != View.VISIBLE
					&& mSmartFlowView instanceof ArticleHtmlWebViewRoot) {
				mSmartFlowView.updatePage(true);
			}

			// Comment counts are re-fetched for the pages now on screen; see updateCommentsCount.
			updateCommentsCount();
			// When the current page's PDF document is not yet available, the toolbar stays visible
			// and any pending auto-hide is cancelled; otherwise auto-hide is scheduled in 3000 ms.
			if (mController != null) {
				if (mController.getDocument(mPageNumber, false) == null) {
					showToolbar();
					HandlerHolder.getHandler().removeCallbacks(
							mAutoHideRunnable);
				} else {
					HandlerHolder.getHandler().postDelayed(mAutoHideRunnable,
							3000);
				}
			}

			if (itemClick) {
				mNavigationPanel.show(false);
			}
			// Dismisses any keyboard left open by the search field once the page changes.
			mInputService.hideSoftInputFromWindow(
					mWindowContent.getWindowToken(), 0);
		}

		@Override
		public void beforePageChanged() {
			refreshMediaContent();
		}

		/**
		 * A single tap on a page toggles the toolbar.
		 */
		@Override
		public void onPageClicked(Page page) {
			if (getSupportActionBar().isShowing()) {
				hideToolbar();
			} else {
				showToolbar();
			}
		}

		@Override
		public void onArticleLongTap(Article article, PointF coords,
				int pageNumber) {
			showArticlePopupMenu(article, coords, pageNumber);
		}

		@Override
		public void onArticleChangeFocus(BasePageDisplay pageDisplay,
				boolean prev, boolean next, boolean forcePageUpdate,
				boolean shouldHide) {

		}

		@Override
		public void onLinkClicked(Object linkObj) {
			linkClicked(linkObj);
		}

		/**
		 * Both pending hide runnables are removed so the toolbar does not vanish while the
		 * comments are open, and the system bars are revealed.
		 */
		@Override
		public void onCommentClicked(Article article) {
			HandlerHolder.getHandler().removeCallbacks(
					mHideToolbarOnLayoutLoad);
			HandlerHolder.getHandler().removeCallbacks(
					mAutoHideRunnable);
			showSystemToolbar(true);
			showArticleComments(article);
		}

		@Override
		public void onScroll(float prevOffsetY) {
			onScrollRenderView();
		}
	}

	private final DataStorageHelper.OnExternalStorageStateChangedListener mOnExternalStorageStateChangedListener = new DataStorageHelper.OnExternalStorageStateChangedListener() {
		@Override
		public void onExternalStorageStateChanged(boolean isMounted,
				boolean isWriteable) {
			// Ignores a notification that arrives while one is being handled or while the activity
			// is finishing; the flag is reset at the end.
			if (mExternalStorageDialogFlag || isFinishing()) {
				return;
			}
			mExternalStorageDialogFlag = true;
			// When the issue files are no longer consistent, an error dialog is built once and
			// reshown on later notifications; cancelling it finishes the activity. The work is
			// posted with runOnUiThread so the dialog is always touched on the main thread.
			if (!mItem.checkFilesConsistency()) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mExternalStorageDialog == null) {
							mExternalStorageDialog = new AlertDialog.Builder(
									NewspaperView.this)
									.setTitle(R.string.error_dialog_title)
									.setMessage(
											R.string.error_storage_not_available)
									.setCancelable(true)
									.setOnCancelListener(
											new DialogInterface.OnCancelListener() {
												@Override
												public void onCancel(
														DialogInterface dialog) {
													if (!isFinishing()) {
														dialog.dismiss();
														finish();
													}
												}
											}).show();
						} else {
							mExternalStorageDialog.show();
						}
					}
				});

			} else {
				// Storage is back: a dialog shown earlier is dismissed and the current page is set
				// again on the render view.
				if (mExternalStorageDialog != null) {
					mExternalStorageDialog.dismiss();
					mNewspaperView.setCurrentPage(mItem.getLayout().getPage(
							mPageNumber));
				}
			}
			mExternalStorageDialogFlag = false;
		}
	};

	/**
	 * Pushes the trimmed search query into the current render view for highlighting, redrawing it
	 * only when visible; does nothing until both the render view and search view exist.
	 */
	private void updateSearch() {
		BaseRenderView view = getCurrentRenderView();
		if (view != null && mSearchView != null) {
			view.setSearchText(mSearchView.getQuery().trim());
			if (view.getVisibility() == View.VISIBLE) {
				view.invalidate();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The static handoff is taken and cleared first, so a later normal launch does not reopen
		// the same article.
		mOpenOnStartArticleId = OPEN_ON_START_ARTICLE_ID;
		OPEN_ON_START_ARTICLE_ID = null;
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// Item lookup order: the saved issue id is used only when there are no extras; otherwise
		// "issue_id" is looked up in the catalog, or "issue_folder" builds a WinPRMyLibraryItem
		// with "issue_mid" and the activation password.
		if (extras == null && savedInstanceState != null
				&& savedInstanceState.getString(STATE_CURRENT_ISSUE_KEY) != null) {
			mItem = GApp.sInstance.getMyLibraryCatalog().findItem(
					savedInstanceState.getString(STATE_CURRENT_ISSUE_KEY));
		} else if (extras != null && extras.containsKey("issue_id")) {
			mItem = GApp.sInstance.getMyLibraryCatalog().findItem(
					extras.getString("issue_id"));
		} else if (extras != null && extras.containsKey("issue_folder")) {
			mItem = new WinPRMyLibraryItem(extras.getString("issue_folder"),
					extras.getLong("issue_mid"));
			mItem.ActivationPassword = extras.getString("issue_password");
		}

		// Nothing below works without an item, so the activity finishes with
		// RESULT_NO_MY_LIBRARY_ITEM_SELECTED.
		if (mItem == null) {
			finishNoItemSelected();
			return;
		}
		Timber.d("NewspaperView", "Issue=" + mItem.getIssueId() + " Title="
				+ mItem.getTitle());

		setContentView(R.layout.newspaper_view_drawer);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// An optional key codes file named in the intent is loaded before any layout or page is
		// read.
		if (extras != null && extras.containsKey("key_codes_file_path")) {
			KeyCodes.loadKeys(new File(
					extras.getString("key_codes_file_path")));
		}

		mItem.setIsOpened(true);

		mNewspaperTitle = mItem.getTitle();
		mIssueDateString = mItem.getIssueDateString("dd MMM yyyy");

		// The "my_library_text" extra replaces the displayed title and turns on the home-as-up
		// arrow.
		if (extras != null && extras.containsKey("my_library_text")) {
			mNewspaperTitle = extras.getString("my_library_text");
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			mExitOnTitle = true;
		}

		// Reading resumes at the page stored on the item.
		mPageNumber = mItem.getCurrentPageNumber();

		// The popup starts with text viewing on and page viewing off; doLoadLayout later turns
		// text viewing off when the layout has no smart info.
		mSmartPopupWindow = new SmartPopupBuilder(this).setMylibraryItem(mItem)
				.build();
		mSmartPopupWindow.getActionConfig().textViewing = true;
		mSmartPopupWindow.getActionConfig().pageViewing = false;

		GApp.sInstance.getAnalyticsTracker().replicaOpen(mItem.getCid(),
				mItem.getIssueDate());

		this.mPageViewToolbar = (PageViewToolbar) findViewById(R.id.pageViewToolbar);
		this.mWindowContent = (ViewGroup) findViewById(R.id.newspaperview_window_content);

		this.mExtraViewContainer = (ViewGroup) findViewById(R.id.extra_view_container);

		this.mProgressBarDownload = (ProgressBar) findViewById(R.id.progressBarDownload);
		this.mProgress = findViewById(R.id.progress_bar);
		this.mPageSliderView = (PageSliderView) findViewById(R.id.pageSlider);
		// Tablets and phones inflate different navigation panel stubs; on tablets the panel is
		// docked to the right for right-to-left issues.
		this.mNavigationPanel = (NewspaperViewNavigationPanel) ((ViewStub) findViewById(GlobalConfiguration
				.isTablet() ? R.id.viewStubNavigationPanel
				: R.id.viewStubNavigationPanelPhone)).inflate();

		if (GlobalConfiguration.isTablet()) {
			((FrameLayout.LayoutParams) mNavigationPanel.getLayoutParams()).gravity = mItem
					.isRightToLeft() ? Gravity.RIGHT : Gravity.NO_GRAVITY;
		}

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerView = findViewById(R.id.drawerView);
		// The drawer is as wide as the panel. The layout listener re-applies this after each
		// layout through post, so the width change is requested outside the layout pass and only
		// when the width actually differs, which avoids a layout loop.
		mDrawerView.getLayoutParams().width = mNavigationPanel.getMaxWidth();

		drawerLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				final int width = mNavigationPanel.getMaxWidth();
				drawerLayout.post(new Runnable() {
					@Override
					public void run() {
						if (mDrawerView.getLayoutParams().width != width) {
							mDrawerView.getLayoutParams().width = width;
							mDrawerView.requestLayout();
						}
					}
				});
			}
		});

		((DrawerLayout.LayoutParams)mDrawerView.getLayoutParams()).gravity = !mItem.isRightToLeft() ? Gravity.LEFT : Gravity.RIGHT;
		// A transparent scrim keeps the page fully visible while the drawer is open.
		drawerLayout.setScrimColor(Color.TRANSPARENT);
		// Drawer slide offsets drive the panel's scroll percentage. On tablets a fully opened
		// drawer is closed again at once, and slide events are then ignored until the offset
		// reports 0, so closing does not scroll the panel back.
		drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			private boolean disableScroll;

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				if (disableScroll) {
					if (slideOffset == 0) {
						disableScroll = false;
					}
					return;
				}
				mNavigationPanel.setAutoScrollEnabled(false);
				mNavigationPanel.doScrollPercent(slideOffset);
				if (slideOffset >= 1 && GlobalConfiguration.isTablet()) {
					disableScroll = true;
					drawerLayout.closeDrawers();
				}
			}
		});

		this.mNavigationPanel.setItem(mItem);

		this.mPageViewToolbar.setItem(mItem);

		// initSearch must run before initView, because loadArticleViewHTML hands the smart flow
		// view to mSearchView; createTips must run before any layout-load callback uses
		// mToolTipsDialog.
		initSearch();

		createTips();

		showActionBar(true);
		initView();
		getCurrentRenderView().requestFocus(View.FOCUS_DOWN);

		setTitle(mNewspaperTitle);
		updateActions();
		// The double page toggle is offered only when a view switcher exists and the screen is not
		// in portrait.
		mPageViewToolbar.setDoublePageVisibility(supportDoublePage()
				&& (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT));

		getSupportActionBar().setDisplayShowTitleEnabled(false);

		// The catalog entry is fetched on an io thread; once it arrives, the favorites action and
		// calendar navigation have what they need. Errors are only printed, leaving mNewspaper
		// null.
		Subscription subscription = GApp.sInstance.getNewspaperProvider()
				.getNewspaperObs(mItem.getCid()).subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<Newspaper>() {
					@Override
					public void call(Newspaper newspaper) {
						mNewspaper = newspaper;
						updateActions();
					}
				}, new Action1<Throwable>() {
					@Override
					public void call(Throwable throwable) {
						throwable.printStackTrace();
					}
				});

		subscriptions.add(subscription);

		// Picking a calendar day that differs from the issue's year or day of year opens that
		// date's issue through MyLibraryController; the same year and day of year in another year
		// still count as different. Picking the issue's own day only closes the drawer on phones.
		mNavigationPanel.getCalendarView().setListener(
				new CalendarView.Listener() {
					@Override
					public void onDateSelected(Date specifyDate) {

						Calendar currentCalendar = Calendar.getInstance();
						currentCalendar.setTime(specifyDate);
						Calendar currentIssueCalendar = Calendar.getInstance();
						currentIssueCalendar.setTime(mItem.getIssueDate());

						if (mNewspaper != null
								&& (currentCalendar
										.get(Calendar.YEAR) != currentIssueCalendar
										.get(Calendar.YEAR) || currentCalendar
										.get(Calendar.DAY_OF_YEAR) != currentIssueCalendar
										.get(Calendar.DAY_OF_YEAR))) {
							myLibraryController.itemClick(null, mNewspaper,
									specifyDate, ServiceManager
											.getByName(mItem.getServiceName()),
									0, true, false);

						} else {
							if (!GlobalConfiguration.isTablet()) {
								showNavigationPanel(false);
							}
						}
					}
				});
		// Kept so page changes can hide the soft keyboard.
		mInputService = (InputMethodManager) GApp.sInstance
				.getSystemService(INPUT_METHOD_SERVICE);
		onReachableChanged();
	}

	/**
	 * Tablets use the panel's search view, sized to the panel width; phones use the toolbar's. The
	 * tint overlay is added to the window, and on phones it is pushed down by
	 * getDimensionSize(56), plus the status bar height when immersive mode is on, so it starts
	 * below the toolbar.
	 */
	private void initSearch() {
		if (GlobalConfiguration.isTablet()) {
			mSearchView = mNavigationPanel.getSearchView();
			mSearchView.setDropDownWidth(mNavigationPanel.getMaxWidth());
		} else {
			mSearchView = mPageViewToolbar.getSearchView();
		}
		View shadow = mSearchView.createTint();
		((ViewGroup) findViewById(R.id.newspaperview_window)).addView(shadow);
		if (!GlobalConfiguration.isTablet()) {
			final ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) shadow
					.getLayoutParams();
			marginLayoutParams.topMargin = GlobalConfiguration
					.getDimensionSize(56)
					+ (isSupportsImmensiveFullScreenMode() ? GlobalConfiguration
							.getStatusBarHeight() : 0);
		}

		mSearchView.setHint(getResources().getString(R.string.main_search));

		// Every text change re-runs the on-page highlight through updateSearch.
		mSearchView.getTextView().addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				updateSearch();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// A full search is shown in the smart flow view when one exists: the display is posted to
		// the handler and the action bar shown, and true is returned. Without a smart flow view it
		// returns false.
		mSearchView.getController().setListener(
				new SearchController.SearchListener() {
					@Override
					public boolean searchText(
							final SearchDbAdapter.SearchParams params) {
						if (mSmartFlowView != null) {
							HandlerHolder.getHandler().post(new Runnable() {
								@Override
								public void run() {
									mSmartFlowView.showSearch(params);
									showActionBar(true);
								}
							});
							return true;
						}
						return false;
					}
				});
	}

	/**
	 * Leaves the text view for the page view if the text view is visible.
	 */
	private void switchPageView() {
		if (mSmartFlowView != null
				&& mSmartFlowView.getVisibility() == View.VISIBLE) {
			mSmartFlowView.hide(false, true);
		}
	}

	/**
	 * Dispatches bus actions from the toolbar and navigation panel. The finally block refreshes
	 * action visibility and panel position even when a handler throws.
	 */
	private void onPageViewEvent(PageViewEvent event) {
		PageViewEvent.Actions action = event.actions;
		try {
			if (PageViewEvent.Actions.Title.equals(action)) {
				showToolbar();
				// The drawer opens on the side that matches the reading direction.
				drawerLayout.openDrawer(mIsRightToLeftNewspaper ? Gravity.RIGHT : Gravity.LEFT);
			} else if (PageViewEvent.Actions.PageSlider.equals(action)) {
				mPageSliderView.show(true);
				showToolbar();
			} else if (PageViewEvent.Actions.PageMode.equals(action)) {
				if (isSinglePageView()) {
					onDoublePageViewBtnClicked();
				} else {
					onSinglePageViewBtnClicked();
				}
			} else if (PageViewEvent.Actions.PageView.equals(action)) {
				switchPageView();
				if (!GlobalConfiguration.isTablet()) {
					showNavigationPanel(false);
				}
			} else if (PageViewEvent.Actions.TextView.equals(action)) {
				showArticle(null);
				if (!GlobalConfiguration.isTablet()) {
					showNavigationPanel(false);
				}
			} else if (PageViewEvent.Actions.Radio.equals(action)) {
				openRadio();
			} else if (PageViewEvent.Actions.Favorites.equals(action)) {
				changeFavorite();
			} else if (PageViewEvent.Actions.Font.equals(action)) {
				if (mSmartFlowView != null
						&& mSmartFlowView.getVisibility() == View.VISIBLE
						&& mSmartFlowView instanceof ArticleHtmlWebViewRoot) {
					mSmartFlowView.showFontMenu();
				}
			} else if (PageViewEvent.Actions.FontIncrease.equals(action)) {
				if (mSmartFlowView != null
						&& mSmartFlowView.getVisibility() == View.VISIBLE
						&& mSmartFlowView instanceof NativeSmartFlow) {
					((NativeSmartFlow) mSmartFlowView).increaseFont();
				}
			} else if (PageViewEvent.Actions.FontDecrease.equals(action)) {
				if (mSmartFlowView != null
						&& mSmartFlowView.getVisibility() == View.VISIBLE
						&& mSmartFlowView instanceof NativeSmartFlow) {
					((NativeSmartFlow) mSmartFlowView).decreaseFont();
				}
			} else if (PageViewEvent.Actions.More.equals(action)) {
				showActionDialog();
			}
		} finally {
			updateActions();
			onScrollRenderView();
		}
	}

	/**
	 * Optimistic toggle: the flag is flipped locally and the UI refreshed at once, then the server
	 * call runs on io and its returned value overwrites the flag. On error the local value stays.
	 */
	private void changeFavorite() {
		if (mNewspaper != null) {
			mNewspaper.setIsFavorite(!mNewspaper.isFavorite());
			updateActions();
			OrderHelper
					.setFavorite(mItem.getCid(),
							ServiceManager.getByName(mItem.getServiceName()),
							mNewspaper.isFavorite())
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Action1<Boolean>() {
						@Override
						public void call(Boolean isFavorite) {
							mNewspaper.setIsFavorite(isFavorite);
							updateActions();
						}
					}, new Action1<Throwable>() {
						@Override
						public void call(Throwable throwable) {
							throwable.printStackTrace();
						}
					});
		}
	}

	/**
	 * Builds the radio intent and picks a starting article. On a page above 1 that has articles,
	 * its first article is used. Otherwise, in double mode and when the current page is not the
	 * last, the first article of the next page is used; for example, on page 1 of a spread view,
	 * page 2's first article is used.
	 */
	private void openRadio() {
		Intent intent = GApp.sInstance.getPageController().getRadio(
				mItem.getTitle(), mItem.getCid(), mItem.getIssueDateString(),
				mItem.getServiceName(), true);

		if (mItem.getLayout() != null) {
			List<Article> articleList = mItem.getLayout()
					.getPage(mItem.getCurrentPageNumber()).getArticles();
			if (articleList != null && articleList.size() > 0
					&& mItem.getCurrentPageNumber() > 1) {
				intent.putExtra("issue_article_id", articleList.get(0)
						.getRadioBaseRegionId());
			} else if (mItem.getCurrentPageNumber() < mItem.getPagesCount()
					&& !isSinglePageView()) {
				articleList = mItem.getLayout()
						.getPage(mItem.getCurrentPageNumber() + 1)
						.getArticles();
				if (articleList != null && articleList.size() > 0) {
					intent.putExtra("issue_article_id", articleList.get(0)
							.getRadioBaseRegionId());
				}
			}
		}
		startActivityForResult(intent, RADIO_REQUEST_CODE);
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		if (mPageViewToolbar != null) {
			mPageViewToolbar.setTitle(title.toString());
		}
		if (mNavigationPanel != null) {
			mNavigationPanel.setTitle(title.toString());
		}
	}

	/**
	 * Handles download events for this item only, and only after the render view exists. The
	 * numeric states choose the branch: 8 reloads the layout in the foreground, 16 and 128 refresh
	 * pages, and 4 and 2048 refresh the slider thumbnails.
	 */
	public void onDownloadComplete(
			final MyLibraryItemDownloader.DownloadEvent event) {
		if (isFinishing() || event.item != mItem || mNewspaperView == null) {
			return;
		}

		if (event.state == 8) {
			doLoadLayout(true);
		} else if (event.state == 16 || event.state == 128) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (isFinishing() || mNewspaperView == null
							|| mItem.getLayout() == null)
						return;

					if (event.tag instanceof PdfRange) {
						final PdfRange range = (PdfRange) event.tag;
						// A PdfRange affects the view when the current page lies within the range
						// widened by one page on each side; a range of 5 to 8 covers current pages
						// 4 through 9. A fully completed range resets the page, anything less only
						// redraws progress.
						if (mItem.getCurrentPageNumber() >= range.From - 1
								&& mItem.getCurrentPageNumber() <= range.To + 1) {
							if (range.progress >= 100 && event.completed) {
								forceUpdateCurrentPage();
							} else {
								NewspaperRenderView view = getRenderView();
								if (view != null) {
									view.invalidateProgress();
								}
							}
						}

						// Thumbnails are regenerated for exactly the range that finished.
						if (mItem.getLayout() != null && event.completed
								&& range.progress >= 100) {
							generateThumbnails(range.From, range.To);
						}
					} else {
						// Without a range, state 128 always forces a refresh. Otherwise a refresh
						// is forced only if any page in the window of current page plus or minus
						// one, clamped to 1 through the page count, is not yet downloaded; on page
						// 1 of 20 that checks pages 1 and 2.
						boolean forceUpdateCurrentPage = event.state == 128;
						if (!forceUpdateCurrentPage && mController != null) {
							for (int i = Math.max(1,
									mItem.getCurrentPageNumber() - 1); i <= Math
									.min(mItem.getCurrentPageNumber() + 1,
											mItem.getPagesCount()); i++) {
								if (!mController.isDownloadedPage(i)) {
									forceUpdateCurrentPage = true;
									break;
								}
							}
						}
						if (forceUpdateCurrentPage) {
							forceUpdateCurrentPage();
						}
						// State 128 also regenerates thumbnails for every page.
						if (event.state == 128) {
							generateThumbnails(1, mItem.getPagesCount());
						}
					}
				}
			});
		} else if (event.state == 4 || event.state == 2048) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (isFinishing() || mNewspaperView == null
							|| mPageSliderView == null)
						return;

					mPageSliderView.downloadedThumbnails();
				}
			});
		}
	}

	/**
	 * Resets the current page with the forced flag. Any zoom state is captured first and
	 * re-applied after setCurrentPage, so the user keeps their zoom, and tips are scheduled after
	 * 4000 ms.
	 */
	private void forceUpdateCurrentPage() {
		BaseRenderView.RenderViewState state = null;
		if (mNewspaperView.isInZoomMode()) {
			state = mNewspaperView.getRenderViewState();
		}
		mNewspaperView.setCurrentPage(
				mItem.getLayout().getPage(mItem.getCurrentPageNumber()), true);
		/* should be after setCurrentPage(state will be priority) */
		if (state != null) {
			mNewspaperView.restoreRenderViewState(state);
		}
		mToolTipsDialog.showDelayed(4000);
	}

	/**
	 * Thumbnails are only generated once the layout, slider and controller all exist.
	 */
	private void generateThumbnails(int startPage, int endPage) {
		if (mItem.getLayout() != null && mPageSliderView != null
				&& mController != null) {
			mPageSliderView.getPageSliderController().pdfFileDownloaded(
					startPage, endPage);
		}
	}

	/**
	 * Immersive mode needs API 19 or later and the single-tap toggle (full screen) setting to be
	 * on.
	 */
	private boolean isSupportsImmensiveFullScreenMode() {
		return isSupportsImmensiveFullScreenModeByApi()
				&& GApp.sInstance.getUserSettings().isSingleTapToggleZoom();
	}

	private boolean isSupportsImmensiveFullScreenModeByApi() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	/**
	 * With show, the layout flags keep content laid out behind visible bars; otherwise the
	 * navigation and status bars are hidden with sticky immersive mode. Nothing changes when
	 * immersive mode is not supported.
	 */
	private void showSystemToolbar(boolean show) {
		if (isSupportsImmensiveFullScreenMode()) {
			if (show) {
				getWindow()
						.getDecorView()
						.setSystemUiVisibility(
								View.SYSTEM_UI_FLAG_LAYOUT_STABLE
										| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
										| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			} else {
				getWindow()
						.getDecorView()
						.setSystemUiVisibility(
								View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
										| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
										| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
										| View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
										| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

			}
		}
	}

	/**
	 * Used whenever no usable item or layout exists: it shows a toast, sets
	 * RESULT_NO_MY_LIBRARY_ITEM_SELECTED and finishes.
	 */
	private void finishNoItemSelected() {
		Toast.makeText(this,
				getString(R.string.error_missing_or_corrupted_files),
				Toast.LENGTH_SHORT).show();
		setResult(RESULT_NO_MY_LIBRARY_ITEM_SELECTED);
		finish();
	}

	@Override
	protected void onUpdateTranslationStatus() {
		if (mSmartFlowView != null) {
			mSmartFlowView.updateTranslationStatus(mEnableTranslation);
		}
	}

	/**
	 * Appends the current render view's reading-map data to the helper's current frame; a failing
	 * cast or read is only logged.
	 */
	@Override
	protected void addFrames() {
		if (mNewspaperView != null) {
			try {
				NewspaperFrame frame = (NewspaperFrame) mReadingMapHelper
						.getCurrentFrame();
				frame.addPage(mNewspaperView.getRenderViewReadingMapData());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	protected ReadingMapEntity initReadingMapEntity() {
		ReadingMapEntity entity = ReadingMapEntity.createNewspaperEntity();
		return entity;
	}

	/**
	 * Each page change or scroll starts a new frame tagged with the issue id, records the visible
	 * pages into it and restarts play timing.
	 */
	private void initNewFrame() {
		NewspaperFrame frame = new NewspaperFrame(mItem.getIssueId());
		mReadingMapHelper.setNewFrame(frame);
		addFrames();
		startReadingMapPlayingTime();
	}

	/**
	 * The smart flow view is inflated when smart search is enabled, or when the new article view
	 * is on for a left-to-right issue with smart flow allowed. The HTML kind starts INVISIBLE with
	 * a black title and any other kind starts GONE; later checks treat both as hidden.
	 */
	private void loadArticleViewHTML() {
		if (GApp.sInstance.getAppConfiguration().isSmartSearchEnabled()
				|| (GApp.sInstance.getUserSettings().isNewArticleView()
						&& !mItem.isRightToLeft() && !mItem
							.isSmartFlowDisabled())) {
			final ViewStub stub = (ViewStub) findViewById(R.id.viewStubArticleHtmlWebViewRoot);
			if (stub != null) {
				stub.inflate();
			}

			mSmartFlowView = (SmartFlowView) findViewById(R.id.articleViewHTMLRoot);
			if (mSmartFlowView != null) {
				if (mSmartFlowView instanceof ArticleHtmlWebViewRoot) {
					mSmartFlowView.setVisibility(View.INVISIBLE);
					((ArticleHtmlWebViewRoot) mSmartFlowView).getTitleView()
							.setTextColor(Color.BLACK);
				} else {
					mSmartFlowView.setVisibility(View.GONE);
				}
				mSearchView.setSmartFlowView(mSmartFlowView);
				smartFlowOnLayoutChanged();

				// In immersive mode the HTML view gets margins for the navigation and status bars.
				// A global layout listener then watches the hidden part of the screen: if it is
				// above a third of the screen height, for example 920 of 1920 pixels, the keyboard
				// is assumed open.
				if (isSupportsImmensiveFullScreenMode()
						&& mSmartFlowView instanceof ArticleHtmlWebViewRoot) {
					final FrameLayout.LayoutParams lparams = (FrameLayout.LayoutParams) ((ArticleHtmlWebViewRoot) mSmartFlowView)
							.getLayoutParams();
					lparams.bottomMargin = getNavigatorBarHeight();
					lparams.topMargin = getStatusBarHeight();
					((ArticleHtmlWebViewRoot) mSmartFlowView)
							.setLayoutParams(lparams);
					globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
						int lastValue = 0;

						@Override
						public void onGlobalLayout() {
							if (mSmartFlowView == null)
								return;

							Rect r = new Rect();
							View contentView = getWindow().getDecorView();
							contentView.getWindowVisibleDisplayFrame(r);
							int screenHeight = contentView.getRootView()
									.getHeight();

							int keypadHeight = screenHeight
									- (r.bottom - r.top);
							// The change is acted on, and lastValue updated, only while the smart
							// flow view is visible.
							if (keypadHeight != lastValue) {
								if (mSmartFlowView.getVisibility() == View.VISIBLE) {
									if (keypadHeight > screenHeight / 3) {
										// keyboard probably just became visible
										mSmartFlowView
												.requestActiveControlCoordinates();
									} else {
										// keyboard probably just became hidden
										mSmartFlowView
												.setTop(getStatusBarHeight());
									}
									lastValue = keypadHeight;
								}
							}
						}
					};
					getWindow()
							.getDecorView()
							.getViewTreeObserver()
							.addOnGlobalLayoutListener(globalLayoutListener);
				}
			}
		}
	}

	/**
	 * Kept in a field so onDestroy can remove it from the decor view's observer.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;

	/**
	 * Above API 16 the height is the real display height minus the bottom of the visible frame,
	 * for example 1920 minus 1794 gives 126 pixels; older versions use the configured value.
	 */
	private int getNavigatorBarHeight() {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			Rect rectangle = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(rectangle);
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getRealMetrics(dm);
			return dm.heightPixels - rectangle.bottom;
		} else {
			return GlobalConfiguration.getNavBarHeight();
		}
	}

	private int getStatusBarHeight() {
		return GlobalConfiguration.getStatusBarHeight();
	}

	/**
	 * The PDF controller is created once and only when PDF is supported; a null controller makes
	 * the render view run with setPdf(false). The smart flow view is set up before the render
	 * view, and the layout load comes last.
	 */
	private void initView() {
		if (mController == null && GApp.sInstance.isPDFSupported()) {
			mController = new PdfDocumentController(mItem,
					GApp.sInstance.getGeneralInfo().getClientNumber(), GApp
							.sInstance.getGeneralInfo().getDeviceId(),
					mItem.ActivationPassword);
		}

		mIsRightToLeftNewspaper = mItem.isRightToLeft();

		loadArticleViewHTML();

		initNewspaperView();
		doLoadLayout(false);
	}

	/**
	 * Loads the layout asynchronously and handles the result on the main thread. The emitted value
	 * itself is not used; everything is read back from mItem.
	 */
	private void doLoadLayout(final boolean forceForeground) {
		subscriptions.add(mItem.loadLayout(forceForeground)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1() {
					@Override
					public void call(Object layout) {
						if (isFinishing())
							return;

						// A layout with no pages is treated like a missing item.
						if (mItem == null || mItem.getPagesCount() <= 0) {
							finishNoItemSelected();
							return;
						}

						// View mode is configured only on the first load; later reloads, such as
						// download state 8, keep the mode the user chose.
						final boolean firstTime = mLoadLayoutFirstTime;
						mLoadLayoutFirstTime = false;
						mProgress.setVisibility(View.GONE);

						// The intent's "page_number" (a string; unparsable values are ignored) and
						// then "article_id" (which overrides it with the article's page) must be
						// applied before configNewspaperView, because the mode switch reads
						// mPageNumber.
						Bundle extras = getIntent().getExtras();

						if (extras != null) {
							if (extras.containsKey("page_number")) {
								try {
									mPageNumber = Integer.parseInt(extras
											.getString("page_number"));
								} catch (Exception e) {

								}
							}
							if (extras.containsKey("article_id")) {
								Article article = mItem.getLayout()
										.getArticle(
												extras.getString("article_id"));
								if (article != null) {
									mPageNumber = article.getPage()
											.getNumber();
								}
							}
						}
						if (firstTime) {
							configNewspaperView();
						}

						// With smart info, comment counts load on io and add bubbles when loaded,
						// radio info loads on io when radio is supported and the local TTS engine
						// is off, and the smart flow is set up with text viewing on.
						if (mItem.getLayout() != null
								&& mItem.getLayout().containsSmartInfo()) {
							subscriptions.add(Observable
									.create(new Observable.OnSubscribe<Boolean>() {
										@Override
										public void call(
												Subscriber<? super Boolean> subscriber) {
											subscriber.onNext(mItem
													.loadCommentsCount());
											subscriber.onCompleted();
										}
									})
									.subscribeOn(Schedulers.io())
									.observeOn(AndroidSchedulers.mainThread())
									.subscribe(new Action1<Boolean>() {
										@Override
										public void call(Boolean loaded) {
											if (loaded && mItem != null
													&& !isFinishing()
													&& mNewspaperView != null) {
												mNewspaperView
														.getDisplayBox()
														.addCommentBubbles();
												mNewspaperView.postInvalidate();
											}
										}
									}));

							if (mItem.isRadioSupported()
									&& !GApp.sInstance.getUserSettings()
											.isLocalTTsEngine())
								subscriptions
										.add(Observable
												.create(new Observable.OnSubscribe<Boolean>() {
													@Override
													public void call(
															Subscriber<? super Boolean> subscriber) {
														// Emits no item, so only completion or an error
														// reaches the subscriber.
														loadRadioInfo();
														subscriber
																.onCompleted();
													}
												})
												.subscribeOn(Schedulers.io())
												.subscribe(new Action1<Boolean>() {
													@Override
													public void call(
															Boolean aBoolean) {

													}
												},
														new Action1<Throwable>() {
															@Override
															public void call(
																	Throwable throwable) {
																throwable
																		.printStackTrace();
															}
														}));
							loadSmartflow();
							mSmartPopupWindow.getActionConfig().textViewing = true;
							mSmartPopupWindow.updateActionsConfig();
						} else {
							// Without smart info the smart flow view is dropped unless smart
							// search needs it, text viewing is turned off, and loadSmartflow still
							// runs so a search mode can be set up.
							if (!GApp.sInstance.getAppConfiguration()
									.isSmartSearchEnabled()) {
								mSmartFlowView = null;
							}
							mSmartPopupWindow.getActionConfig().textViewing = false;
							mSmartPopupWindow.updateActionsConfig();
							loadSmartflow();
						}

						if (GApp.sInstance.getAppConfiguration()
								.isSmartSearchEnabled()) {
							// Search index files are unpacked only when smart search is enabled.
							mItem.unpackIndexFiles();
						}

						// The slider is rebuilt on each load. Showing it stops toolbar auto-close,
						// and hiding it brings the toolbar back.
						if (mPageSliderView != null) {
							mPageSliderView.build(mItem, mController);
							mPageSliderView.listener = new PageSliderView.Listener() {
								@Override
								public void onChangeVisibility(boolean show) {
									if (show) {
										mAutoCloseToolbar = false;
									} else {
										showToolbar();
									}
									updateActions();
								}

								@Override
								public void onPageChanged(int newPage) {
									// Nothing is moved when the chosen page is already among the
									// displayed page displays.
									boolean showPages = false;
									for (BasePageDisplay pageDisplay : getCurrentRenderView()
											.getDisplayBox().getPageDisplay()) {
										if (pageDisplay != null
												&& pageDisplay.mPage != null
												&& pageDisplay.mPage
														.getNumber() == newPage) {
											showPages = true;
											break;
										}
									}
									if (!showPages) {
										// The render listener is detached during the jump so its
										// callbacks are not delivered; the steps that are still
										// needed are done here. The number comes from mItem's
										// current page rather than newPage, and the finally block
										// restores the listener even on the early return.
										BaseRenderView.Listener listener = mNewspaperView
												.getListener();
										mNewspaperView.setListener(null);
										try {
											mPageNumber = mItem
													.getCurrentPageNumber();
											if (mItem.getLayout() == null) {
												return;
											}
											mNewspaperView.setCurrentPage(mItem
													.getLayout().getPage(
															mPageNumber));
											if (mSmartFlowView != null) {
												mSmartFlowView
														.updatePage(false);
											}
											updateCurrentPageView();
											initNewFrame();
											updateCommentsCount();
										} finally {
											mNewspaperView
													.setListener(listener);
										}
									}

									onScrollRenderView();
								}
							};

							// Opens, once, the article handed over through
							// OPEN_ON_START_ARTICLE_ID before a recreate.
							if (!TextUtils.isEmpty(mOpenOnStartArticleId)) {
								Article article = mItem.getLayout().getArticle(
										mOpenOnStartArticleId);
								if (article != null) {
									showArticle(article);
								}
							}
						}

						// Earlier steps can finish the activity, so no tips or toolbar hiding are
						// scheduled after that.
						if (isFinishing())
							return;

						// Tips are tried at once and again after 4000 ms; the generic auto-hide is
						// replaced by the layout-load hide after 2000 ms.
						mToolTipsDialog.showDelayed(0);
						HandlerHolder.getHandler().removeCallbacks(
								mAutoHideRunnable);
						HandlerHolder.getHandler().postDelayed(
								mHideToolbarOnLayoutLoad, 2000);

						mToolTipsDialog.showDelayed(4000);
						if (forceForeground) {
							mNewspaperView.postInvalidate();
						}

						updateActions();
					}
				}, new Action1<Throwable>() {
					@Override
					public void call(Throwable throwable) {
						// Layout errors are sent to the crash report service.
						GApp.sInstance.getCrashReportService()
								.sendHandledException(throwable);
					}
				}));
	}

	/**
	 * Runs on an io thread. It collects every id form of every radio article into one set. For
	 * each layout article's linked chain, a member whose region id is in the set is marked as
	 * found, and every article in that chain is enabled for radio; for a chain A to B where B
	 * matches, B is found and both are enabled.
	 */
	private void loadRadioInfo() {
		RadioItem radio = RadioItem.Load(mItem.getCid(),
				mItem.getIssueDate(),
				ServiceManager.getByNameOrDefault(mItem.getServiceName()));

		if (radio != null && mItem.getLayout() != null) {
			IssueLayout layout = mItem.getLayout();
			Set<String> radioGuids = new HashSet<>();
			for (int section = 0; section < radio.getSectionsCount() + 1; section++) {
				for (int article = 0; article < radio
						.getArticlesCount(section) + 1; article++) {
					RadioItem.RadioArticle radioArticle = radio.getArticle(section,
							article);
					if (radioArticle != null) {
						radioGuids.add(radioArticle.getRegionId());
						radioGuids.add(radioArticle.getKey());
						radioGuids.add(radioArticle.getLongId());
						radioGuids.add(radioArticle.getId());
					}
				}
			}
			for (Article a : layout.getFlatArticles()) {
				List<Article> linked = a.buildLinkedArticlesList(true);
				for (Article l : linked) {
					if (radioGuids.contains(l.getRegionId())) {
						l.setRadioFound(true);
						for (Article l1 : linked) {
							l1.setRadioEnabled(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Shows the newspaper title, or the search results title while the visible smart flow is in
	 * search mode.
	 */
	private void updateTitle() {
		setTitle(mNewspaperTitle);
		if (mSmartFlowView != null
				&& mSmartFlowView.getVisibility() == View.VISIBLE
				&& ArticleHtmlController.Mode.Search.equals(mSmartFlowView
						.getMode())) {
			setTitle(R.string.search_results);
		}
	}

	/**
	 * Runs once per activity. The full text mode needs the new article view, articles in the
	 * layout, a left-to-right issue and smart flow allowed. Otherwise search mode is set up if
	 * smart search is enabled, and in any other case no listener is set.
	 */
	private void loadSmartflow() {
		if (mSmartflowInitDone)
			return;

		mSmartflowInitDone = true;

		if (mSmartFlowView != null) {
			if (GApp.sInstance.getUserSettings().isNewArticleView()
					&& mItem.getLayout() != null
					&& mItem.getLayout().containsArticles()
					&& !mItem.isSmartFlowDisabled() && !mItem.isRightToLeft()) {
				mSmartFlowView
						.setListener(new ArticleHtmlWebViewRootListener() {
							@Override
							public void onHide(final Article article,
									boolean quickSwitch, boolean forceLeftPage) {
								mNavigationPanel.switchToPageViewMode(true);
								if (mPageSliderView.getVisibility() != View.VISIBLE) {
									showActionBar(false);
								}
								// Articles from another issue, for example from search results, do
								// not move the page view.
								Article articleLocal = article;
								if (articleLocal != null
										&& !mItem.getIssueId().equals(
												articleLocal.getIssue().getId()))
									articleLocal = null;

								if (articleLocal != null) {
									int number = articleLocal.getPage()
											.getNumber();
									// In double page mode an odd page above 1 drops to its even
									// left page: 7 becomes 6, 6 stays 6, and page 1 stays 1.
									if (number > 1 && !isSinglePageView()) {
										number -= number % 2;
									}

									// In double mode the page is always re-stored, even when the
									// number is unchanged.
									if (number != mPageNumber
											|| !isSinglePageView()) {
										mPageNumber = number;
										mItem.setCurrentPageNumber(number);
									}
								}

								// With no left page, or when quickSwitch is true, the activity
								// finishes; otherwise the page view returns, zooming to the
								// article when forceLeftPage is set.
								Page leftPage = getLeftPage();
								if (leftPage == null || quickSwitch == true) {
									finish();
								} else {
									mNewspaperView.setCurrentPage(leftPage);
									if (forceLeftPage && articleLocal != null) {
										zoomToArticle(articleLocal);
									}
								}
							}

							@Override
							public void updateTitleBar(String title,
									boolean isDefaultFont) {
								// An article title that does not start with the newspaper title
								// replaces the title and, on tablets, hides the custom action bar
								// view; otherwise the newspaper title and custom view return.
								if (!TextUtils.isEmpty(title)
										&& !title.startsWith(mNewspaperTitle)) {
									setTitle(title);
									if (GlobalConfiguration.isTablet()) {
										getSupportActionBar()
												.setDisplayShowCustomEnabled(
														false);
									}
								} else {
									setTitle(mNewspaperTitle);
									if (GlobalConfiguration.isTablet()) {
										getSupportActionBar()
												.setDisplayShowCustomEnabled(
														true);
									}
								}
							}

							// The script-ready callback is moved onto the UI thread before tips
							// are scheduled after 2000 ms.
							@Override
							public void onScriptReady() {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (isFinishing()
												|| mPageSliderView == null)
											return;

										mToolTipsDialog.showDelayed(2000);
									}
								});
							}
						});
				mSmartFlowView.setPdfController(mController);
				mSmartFlowView
						.init(ArticleHtmlController.Mode.SmartFlow,
								(ViewGroup) findViewById(R.id.newspaperview_window_content),
								myLibraryController, mItem);

			} else {
				if (GApp.sInstance.getAppConfiguration()
						.isSmartSearchEnabled()) {
					mSmartFlowView
							.setListener(new ArticleHtmlWebViewRootListener() {
								@Override
								public void onHide(Article article,
										boolean quickSwitch,
										boolean forceLeftPage) {
									if (mPageSliderView.getVisibility() != View.VISIBLE) {
										showActionBar(false);
									}
									mSearchView.restoreText();
								}

								@Override
								public void updateTitleBar(String title,
										boolean isDefaultFont) {
									if (!TextUtils.isEmpty(title)
											&& !title.startsWith(mNewspaperTitle)) {
										setTitle(title);
										getSupportActionBar()
												.setDisplayShowCustomEnabled(
														false);
									} else {
										setTitle(mNewspaperTitle);
										getSupportActionBar()
												.setDisplayShowCustomEnabled(
														true);
									}
								}
							});
					mSmartFlowView.setPdfController(mController);
					mSmartFlowView.init(ArticleHtmlController.Mode.Search,
							(ViewGroup) this
									.findViewById(R.id.newspaperview_window_content),
							myLibraryController, mItem);
				}
			}
		}
	}

	/**
	 * The zoom is posted 100 ms later on the render view's handler, after setCurrentPage has taken
	 * effect; the toolbar is hidden first when the slider is visible.
	 */
	private void zoomToArticle(final Article articleZoom) {
		mNewspaperView.getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mNewspaperView != null) {
					if (mPageSliderView.getVisibility() == View.VISIBLE) {
						hideToolbar();
					}
					mNewspaperView.zoomArticle(articleZoom);
				}
			}
		}, 100);
	}

	/**
	 * Bus and download subscriptions end before super.onPause. The library controller is destroyed
	 * here and recreated in onResume, and the reading-map timer and text reading stats are paused.
	 */
	@Override
	protected void onPause() {
		if (mActiveViewSubscriptions != null) {
			mActiveViewSubscriptions.unsubscribe();
		}
		if (myLibraryController != null) {
			myLibraryController.onDestroy();
			myLibraryController = null;
		}
		super.onPause();
		DataStorageHelper.removeOnExternalStorageStateChangedListener(mOnExternalStorageStateChangedListener);
		startReadingMapPausingTime();
		if (mSmartFlowView != null
				&& mSmartFlowView.getVisibility() == View.VISIBLE) {
			mSmartFlowView.readingStatStartStop(false);
		}
		if (mPageSliderView != null) {
			mPageSliderView.getPageSliderController().onPause();
		}
	}

	/**
	 * On resume, inconsistent files trigger a download dialog unless a download is already
	 * running. Its action stops any download, corrects the item state, resets the base directory
	 * and restarts the download.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (mItem == null) {
			finishNoItemSelected();
			return;
		}

		if (!mItem.checkFilesConsistency() && !mItem.isDownloading()) {
			showLargeFileDownloadDialog(new Runnable() {
				@Override
				public void run() {
					mItem.stopDownloading();
					mItem.correctState();
					mItem.setCurrentBaseDir();
					mItem.download(true);
				}
			});
		}

		if (mSmartFlowView != null) {
			mSmartFlowView.resumeTimers();
			if (mSmartFlowView.getVisibility() == View.VISIBLE) {
				mSmartFlowView.readingStatStartStop(true);
			}
		}

		DataStorageHelper.addOnExternalStorageStateChangedListener(mOnExternalStorageStateChangedListener);

		stopReadingMapPausingTime();

		restoreSearchText();

		mActiveViewSubscriptions = new CompositeSubscription();
		mActiveViewSubscriptions.add(GApp.sInstance.getBus()
				.observerFor(PageViewEvent.class)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<PageViewEvent>() {
					@Override
					public void call(PageViewEvent pageViewEvent) {
						onPageViewEvent(pageViewEvent);
					}
				}));
		// Download events are received on whichever thread delivers them; onDownloadComplete posts
		// its UI work to the main thread, and the state-8 path only starts doLoadLayout, which
		// observes on the main thread.
		mActiveViewSubscriptions.add(MyLibraryItemDownloader
				.createDownloadEventObs()
				.subscribe(new Action1<MyLibraryItemDownloader.DownloadEvent>() {
					@Override
					public void call(MyLibraryItemDownloader.DownloadEvent downloadEvent) {
						onDownloadComplete(downloadEvent);
					}
				}));
		updateDownloadProgressBar();
		if (mItem != null) {
			// A new MyLibraryController is made on each resume, registered for this item's
			// download state, and handed to the smart flow view.
			myLibraryController = new MyLibraryController(this);
			myLibraryController.addDownloadState(
					mNewspaperItemViewDownloadInterface
							.getMyLibraryGroupItem(),
					mNewspaperItemViewDownloadInterface);
		}
		if (mPageSliderView != null) {
			mPageSliderView.getPageSliderController().onResume();
		}
		if (mSmartFlowView != null) {
			mSmartFlowView.setMyLibraryController(myLibraryController);
		}
	}

	private void restoreSearchText() {
		if (mSearchView != null) {
			mSearchView.restoreText();
		}
	}

	/**
	 * Any result that carries a data URI while a comments view is topmost is passed to it as an
	 * image upload. Every result is also forwarded to the smart flow view and popup before the
	 * switch.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (isCommentViewAtTheTop() && data != null && data.getData() != null) {
			CommentsThreadView commentsView = (CommentsThreadView) mExtraViewContainer
					.getChildAt(mExtraViewContainer.getChildCount() - 1);
			commentsView.uploadImage(data.getData());
		}
		if (mSmartFlowView != null)
			mSmartFlowView.onActivityResult(requestCode, resultCode, data);

		if (mSmartPopupWindow != null) {
			mSmartPopupWindow.onActivityResult(requestCode, resultCode, data);
		}
		switch (requestCode) {
		case ARTICLE_VIEW_REQUEST_CODE:
			switch (resultCode) {
			case RESULT_CANCELED:
				// A cancelled article screen still reports the page the user ended on, which is
				// snapped to the left page of a spread in double mode.
				if (data != null) {
					int pageNumber = data.getIntExtra("page_number",
							mPageNumber);
					if (pageNumber > 1 && !isSinglePageView()) {
						pageNumber -= pageNumber % 2;
					}

					if (pageNumber != mPageNumber) {
						mPageNumber = pageNumber;
						mItem.setCurrentPageNumber(pageNumber);
					}
				}

				Page leftPage = getLeftPage();
				if (leftPage == null) {
					finish();
					return;
				}

				mNewspaperView.setCurrentPage(leftPage);

				// When the article-view setting was changed on the article screen, the article id
				// is handed over statically and the activity recreated; otherwise the page view
				// zooms to the returned article.
				if (isNewArticleView != GApp.sInstance
						.getUserSettings().isNewArticleView()) {
					if (null != data) {
						OPEN_ON_START_ARTICLE_ID = data
								.getStringExtra("com.evsanor.pressreader.android.ArticleId");
					}
					recreate();
				} else {
					if (null != data
							&& data.hasExtra("com.evsanor.pressreader.android.ArticleId")) {
						zoomToArticle(mItem.getLayout().getArticle(
								data.getStringExtra("com.evsanor.pressreader.android.ArticleId")));
					}
				}
				break;
			// Passes the result up and closes.
			case RESULT_NO_MY_LIBRARY_ITEM_SELECTED:
				setResult(resultCode);
				finish();
				return;
			default:
				break;
			}
			break;
		case RADIO_REQUEST_CODE:
			// Jumping to an article from radio shows it in the text view when that is visible, or
			// otherwise moves to its page and zooms.
			if ((resultCode == RESULT_GOTO_ARTICLE)
					&& (mItem.getLayout() != null)) {
				Article a = mItem.getLayout().getArticle(
						data.getStringExtra("article_id"));
				if (a != null) {
					if (mSmartFlowView != null
							&& mSmartFlowView.getVisibility() == View.VISIBLE) {
						showArticle(a);
					} else {
						mNewspaperView.setCurrentPage(a.getPage());
						mNewspaperView.zoomArticle(a);
					}
				}
			}
			break;
		case TOC_VIEW_REQUEST_CODE:
			if (RESULT_NO_MY_LIBRARY_ITEM_SELECTED == resultCode) {
				setResult(resultCode);
				finish();
				return;
			}

			// An OK result from the table of contents brings a page number, snapped for double
			// mode; anything else falls back to the item's stored page.
			if (RESULT_OK == resultCode && data != null) {
				int pageNumber = data.getIntExtra("page_number", mPageNumber);
				if (pageNumber > 1 && !isSinglePageView()) {
					pageNumber -= pageNumber % 2;
				}
				if (pageNumber != mPageNumber) {
					mPageNumber = pageNumber;
					mItem.setCurrentPageNumber(pageNumber);
				}
			} else {
				mPageNumber = mItem.getCurrentPageNumber();
			}
			mNewspaperView.setCurrentPage(getLeftPage());
			break;
		// Request code 511 closes this screen when it returns RESULT_OK.
		case 511:
			if (RESULT_OK == resultCode) {
				finish();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Only the issue id is saved; the page number is restored from the item itself.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(STATE_CURRENT_ISSUE_KEY, mItem.getIssueId());
	}

	/**
	 * On phones in immersive mode the text view is padded for the status bar at the top, and for
	 * the navigation bar on the bottom in portrait or on the right in landscape.
	 */
	private void smartFlowOnLayoutChanged() {
		if (!GlobalConfiguration.isTablet() && isSupportsImmensiveFullScreenMode() && mSmartFlowView != null) {
			((View) mSmartFlowView)
					.setPadding(
							0,
							GlobalConfiguration.getStatusBarHeight(),
							GlobalConfiguration.isPortrait(this) ? 0
									: GlobalConfiguration.getNavBarHeight(),
							GlobalConfiguration.isPortrait(this) ? GlobalConfiguration
									.getNavBarHeight() : 0);
		}
	}

	/**
	 * An open action popup is dismissed and rebuilt 250 ms later so it fits the new configuration.
	 * The media flag brackets configNewspaperView so refreshMediaContent keeps media for the
	 * current page, and open drawers are closed after 250 ms.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		smartFlowOnLayoutChanged();

		if (mActionWindow != null && mActionWindow.isShowing()) {
			mActionWindow.dismiss();
			mActionWindow = null;

			HandlerHolder.getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					showActionDialog();
				}
			}, 250);
		}

		mMediaItemsConfigurationChanged = true;

		configNewspaperView();

		mMediaItemsConfigurationChanged = false;

		mToolTipsDialog.showDelayed(1000);

		if (drawerLayout.isShown()) {
			HandlerHolder.getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					drawerLayout.closeDrawers();
				}
			}, 250);
		}
		onScrollRenderView();
	}

	/**
	 * Double page mode is possible only when the view switcher was built in initNewspaperView,
	 * which happens for large and larger screens.
	 */
	private boolean supportDoublePage() {
		return mNewspaperViewSwitch != null;
	}

	/**
	 * In landscape with a switcher, the per-newspaper saved preference picks the mode; in portrait
	 * the view is always single page and the toggle is hidden.
	 */
	private void configNewspaperView() {
		if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT // landscape
				&& supportDoublePage()) {
			mPageViewToolbar.setDoublePageVisibility(true);
			if (mItem != null
					&& GApp.sInstance.getUserSettings()
							.isNewspaperViewSinglePageMode(mItem.getCid())) {
				switchToSinglePageMode();
			} else {
				switchToDoublePageMode();
			}
		} else { // portrait
			switchToSinglePageMode();
			mPageViewToolbar.setDoublePageVisibility(false);
		}
		mNewspaperViewConfigured = true;
	}

	/**
	 * Returns the render container; getCurrentRenderView returns the BaseRenderView inside it.
	 */
	private NewspaperRenderView getRenderView() {
		return mNewspaperViewSwitch != null ? (NewspaperRenderView) mNewspaperViewSwitch
				.getCurrentView() : mSinglePageRenderView;
	}

	/**
	 * Views are created only once. Large screens get a switcher holding two containers, built with
	 * the flag true and false, and whichever is current decides the mode; smaller screens get a
	 * single container. Every call, including calls after a mode switch, reconfigures the current
	 * view.
	 */
	private void initNewspaperView() {
		if (!mInitViewDone) {
			if (GlobalConfiguration.SCREEN_SIZE >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
				mNewspaperViewSwitch = new ViewSwitcher(this, null);
				mNewspaperViewSwitch.addView(NewspaperRenderView
						.createDoubleView(this, null, true, mController));
				mNewspaperViewSwitch.addView(NewspaperRenderView
						.createDoubleView(this, null, false, mController));
				mWindowContent.addView(mNewspaperViewSwitch, 0);
			} else {
				mSinglePageRenderView = NewspaperRenderView.createDoubleView(
						this, null, false, mController);
				mNewspaperView = mSinglePageRenderView.getCurrent();
				mWindowContent.addView(mSinglePageRenderView, 0);
			}
		}
		mNewspaperView = getCurrentRenderView();
		mInitViewDone = true;

		Configuration config = getResources().getConfiguration();
		// A double page view left current in portrait, or without double page support, is swapped
		// for the other one.
		if (mNewspaperViewSwitch != null
				&& mNewspaperView instanceof DoublePageNewspaperView
				&& ((config.orientation == Configuration.ORIENTATION_PORTRAIT) || !supportDoublePage())) {
			mNewspaperViewSwitch.showNext();
			mNewspaperView = getCurrentRenderView();
		}

		mNewspaperView.setPdf(mController != null);
		mNewspaperView.initPageDisplay();
		mNewspaperView.setBackgroundColor(mItem.getBackgroundColor());
		mNewspaperView.setRightToLeftOrientation(mIsRightToLeftNewspaper);

		mNewspaperView.setController(mController);
		// Scrolling inside the render view starts a new reading-map frame.
		mNewspaperView.setReadingMapListener(new BaseRenderView.ReadingMapListener() {
			@Override
			public void onScroll() {
				initNewFrame();
			}
		});
		mNewspaperView.setListener(createListener());

		// When the toolbar does not auto-hide, the page is padded so it does not sit under the
		// bars: the action bar height plus 2 at the top and the slider sections height plus 2 at
		// the bottom.
		if (!GApp.sInstance.getUserSettings().isSingleTapToggleZoom()) {
			mNewspaperView
					.setPaddingTop(
							getResources()
									.getDimensionPixelOffset(
											R.dimen.abc_action_bar_default_height_material) + 2,
							getResources().getDimensionPixelSize(
									R.dimen.slider_sections_height) + 2);
		}

		mNewspaperView.setVisibility(View.VISIBLE);
	}

	protected NewspaperViewBaseRenderViewListener createListener() {
		return new NewspaperViewBaseRenderViewListener();
	}

	private void updateCurrentPageView() {
		refreshMediaContent();
	}

	/**
	 * Normally every playing item is cancelled and the set cleared. During a configuration change
	 * only items on the current page are kept and notified, and the others are cancelled.
	 */
	private void refreshMediaContent() {
		if (mActiveMediaItems != null && mActiveMediaItems.size() > 0) {
			for (MediaContent mi : mActiveMediaItems) {
				if (!mMediaItemsConfigurationChanged
						|| mi.getPageNumber() != mPageNumber) {
					mi.cancel(mWindowContent);
				} else {
					mi.onConfigurationChanged();
				}
			}
			if (!mMediaItemsConfigurationChanged) {
				mActiveMediaItems.clear();
			}
		}
	}

	/**
	 * Every touch cancels the pending auto-hide. A touch within 64 times DPI of the top, for
	 * example 128 pixels at DPI 2, turns auto-close off, and the panel sees every event.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		HandlerHolder.getHandler().removeCallbacks(mAutoHideRunnable);

		final float finalTopBar = 64 * GlobalConfiguration.DPI;
		if (ev.getY() <= finalTopBar) {
			mAutoCloseToolbar = false;
		}

		mNavigationPanel.onUserTouchEvent(ev);

		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Pauses reading-map time. A SmartPopupWindow popup shows comments itself; otherwise a themed
	 * CommentsThreadView is stacked on the extra container, where back handling and
	 * onActivityResult find it as the topmost child.
	 */
	protected void showArticleComments(final Article article) {
		if (isFinishing())
			return;

		startReadingMapPausingTime();

		if (mSmartPopupWindow instanceof SmartPopupWindow) {
			mSmartPopupWindow.showComments(article, null);
			return;
		}

		final CommentsThreadView commentsView = new CommentsThreadView(
				new ContextThemeWrapper(this,
						R.style.Theme_Pressreader_Light), null);
		commentsView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		commentsView.showArticle(article, null);
		commentsView.setListener(new CommentsThreadView.Listener() {
			@Override
			public void dismiss() {
				mExtraViewContainer.removeView(commentsView);
			}

			@Override
			public void requestPickPhoto() {
				// Picked images come back through onActivityResult under request code 10001 and
				// are routed to the topmost comments view.
				Intent i = new Intent();
				i.setType("image/*");
				i.setAction(Intent.ACTION_PICK);
				i.putExtra("return-data", true);
				try {
					startActivityForResult(i, 10001);
				} catch (ActivityNotFoundException c) {
					Toast.makeText(NewspaperView.this,
							R.string.complete_action_faild, Toast.LENGTH_SHORT)
							.show();
				}
			}

			@Override
			public void updateCommentsCount(Article article) {
				updateArticleCommentsCount(article.getBaseLongArticleId(),
						article.getCommentsCount(), false);
			}

			@Override
			public void openUserChannel(String userChannelId) {
				mExtraViewContainer.removeView(commentsView);
				if (mSmartFlowView != null) {
					mSmartFlowView
							.showUserProfile(SearchDbAdapter.SearchParams
									.createForUserProfile(userChannelId));
					mAutoCloseToolbar = false;
					showActionBar(true);
				}
			}

			@Override
			public void openOpinion(String opinionUserChannelId) {
				mExtraViewContainer.removeView(commentsView);
				if (mSmartFlowView != null) {
					mSmartFlowView.showOpinion(opinionUserChannelId);
				}
			}
		});
		mExtraViewContainer.addView(commentsView);
	}

	protected void showArticlePopupMenu(final Article article, PointF coords,
			final int pageNumber) {
		if (isFinishing())
			return;

		if (mSmartPopupWindow == null)
			return;

		// The listener is rebound on each call so it captures this article and page number.
		mSmartPopupWindow.setArticlePopupListener(new SmartPopupListener() {
			@Override
			public void onTextViewClicked(Article article) {
				showArticle(article);
			}

			@Override
			public void onShareClicked(Sharing.ShareService shareService) {
				Sharing sharing = new Sharing(NewspaperView.this, article);
				if (shareService == null) {
					// Without a chosen service, the selector dialog is shown; a "hide_sharing"
					// string resource that parses as true hides part of it.
					sharing.showSelectorDialog(!Boolean
							.parseBoolean(getString(R.string.hide_sharing)));
				} else {
					sharing.share(shareService);
				}
			}

			@Override
			public void onListenClicked() {
				Intent intent = GApp.sInstance.getPageController().getRadio(
						mItem.getTitle(), mItem.getCid(),
						mItem.getIssueDateString(), mItem.getServiceName(),
						true);
				// The radio starts at the article when there is one, or otherwise at the page.
				if (article != null) {
					intent.putExtra("issue_article_id",
							article.getRadioBaseRegionId());
				} else {
					intent.putExtra("issue_page", pageNumber);
				}
				startActivityForResult(intent, RADIO_REQUEST_CODE);
			}

			// Dismissal resumes reading-map time and removes the highlight set before the popup
			// opened.
			@Override
			public void onDismiss() {
				stopReadingMapPausingTime();
				mNewspaperView.setHighlightCurrentArticle(false, article);
			}

			@Override
			public void onCopyClicked() {
				ArticleUtils.copyClipDataArticle(article);
			}

			@Override
			public void onArticleBookmarked(String articleId, String bookmarkId) {
				updateArticleBookmark(articleId, bookmarkId, true);
			}

			@Override
			public void showUserProfile(SearchDbAdapter.SearchParams params) {
				if (!GApp.sInstance.getUserSettings().isNewArticleView()
						|| mSmartFlowView == null || mItem.isRightToLeft()
						|| mItem.isSmartFlowDisabled()) {
					return;
				}
				mSmartFlowView.showUserProfile(params);
				mAutoCloseToolbar = false;
				showActionBar(true);
			}

			@Override
			public void onUpdateArticleCommentsCount(String articleId,
					int commentsCount) {
				updateArticleCommentsCount(articleId, commentsCount, false);
			}

			@Override
			public void showOpinion(String opinionUserChannelId) {
				if (mSmartFlowView != null) {
					mSmartFlowView.showOpinion(opinionUserChannelId);
				}
			}

			@Override
			public void onPageViewClicked(Article article) {

			}

			@Override
			public void onGalleryPickerRequested() {
				Intent i = new Intent();
				i.setType("image/*");
				i.setAction(Intent.ACTION_PICK);
				i.putExtra("return-data", true);
				try {
					startActivityForResult(i, 10001);
				} catch (ActivityNotFoundException c) {
					Toast.makeText(NewspaperView.this,
							R.string.complete_action_faild, Toast.LENGTH_SHORT)
							.show();
				}
			}

			@Override
			public void showTranslationDialog(Article article, View view) {
				showTranslateMenu(article, view);
			}

			@Override
			public void showCommentView(Article article) {
				showArticleComments(article);
			}

			@Override
			public void searchArticle(SearchDbAdapter.SearchParams params) {
			}
		});

		// The article stays highlighted and reading time is paused while the popup is open. The
		// image base URL comes from the smart flow's image server when there is one, and the
		// translate action follows the base class's translation flag.
		mNewspaperView.setHighlightCurrentArticle(true, article);
		startReadingMapPausingTime();
		String imgUrl = mSmartFlowView != null
				&& mSmartFlowView.getImageServer() != null ? mSmartFlowView
				.getImageServer().getBaseUrl() : null;
		mSmartPopupWindow.getActionConfig().translate = mEnableTranslation;
		mSmartPopupWindow.showArticlePopup(article, (int) coords.x,
				(int) coords.y, imgUrl, pageNumber);
	}

	/**
	 * Dispatches a tapped object by type. Link types are compared ignoring case, and page targets
	 * are snapped to the left page of a spread in double mode before navigating, which happens
	 * only when the page actually changes.
	 */
	private void linkClicked(Object linkObj) {
		if (linkObj instanceof Link) {
			Link link = (Link) linkObj;
			if (link.getType().equalsIgnoreCase("Phone")) {
				try {
					startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts(
							"tel", link.getTarget(), null)));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else if (link.getType().equalsIgnoreCase("Email")) {
				try {
					startActivity(new Intent(Intent.ACTION_SENDTO, Uri
							.fromParts("mailto", link.getTarget(), null)));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else if (link.getType().equalsIgnoreCase("Url")) {
				String url = link.getTarget();
				if (!url.startsWith("http")) {
					url = String.format("http://%s", link.getTarget());
				}
				final String finalUrl = url;
				new AlertDialog.Builder(this)
						.setTitle(R.string.app_name)
						.setMessage(getString(R.string.navigate_external_link, url))
						.setNegativeButton(R.string.btn_no,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(R.string.btn_yes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										try {
											Intent browserIntent = new Intent(
													Intent.ACTION_VIEW);
											browserIntent.setData(Uri.parse(finalUrl));
											startActivity(browserIntent);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}).show();
			} else if (link.getType().equalsIgnoreCase("Page")) {
				try {
					// A non-numeric page target throws and is only logged.
					int pageNumber = Integer.parseInt(link.getTarget());
					if (pageNumber > 1 && !isSinglePageView()) {
						pageNumber -= pageNumber % 2;
					}
					if (pageNumber != mPageNumber) {
						mPageNumber = pageNumber;
						mItem.setCurrentPageNumber(pageNumber);
						mNewspaperView.setCurrentPage(getLeftPage());
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} else if (linkObj instanceof CrossArticleLink) {
			try {
				Article article = ((CrossArticleLink) linkObj).getArticle();
				int pageNumber = article.getPage().getNumber();
				if (pageNumber > 1 && !isSinglePageView()) {
					pageNumber -= pageNumber % 2;
				}

				// Analytics and the zoom into the linked article run only when the page actually
				// changes.
				if (pageNumber != mPageNumber) {
					mPageNumber = pageNumber;
					mItem.setCurrentPageNumber(pageNumber);
					GApp.sInstance.getAnalyticsTracker().replicaPage(
							mItem.getCid(), mItem.getIssueDate(), mPageNumber);
					mNewspaperView.setCurrentPage(getLeftPage());
					mNewspaperView.zoomArticle(article);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (linkObj instanceof CrossPageLink) {
			CrossPageLink link = (CrossPageLink) linkObj;
			try {
				int pageNumber = link.getPageNumber();
				if (pageNumber > 1 && !isSinglePageView()) {
					pageNumber -= pageNumber % 2;
				}

				if (pageNumber != mPageNumber) {
					mPageNumber = pageNumber;
					mItem.setCurrentPageNumber(pageNumber);
					GApp.sInstance.getAnalyticsTracker().replicaPage(
							mItem.getCid(), mItem.getIssueDate(), mPageNumber);
					mNewspaperView.setCurrentPage(getLeftPage());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (linkObj instanceof Article) {
			showArticle((Article) linkObj);
		} else if (linkObj instanceof MediaContent) {
			showMediaContent((MediaContent) linkObj);
		}
	}

	/**
	 * After hiding, focus returns to the render view so key input reaches the page.
	 */
	private void hideToolbar() {
		showActionBar(false);
		if (mNewspaperView != null) {
			mNewspaperView.requestFocus(View.FOCUS_DOWN);
		}
	}

	private void showToolbar() {
		showActionBar(true);
	}

	/**
	 * Uses the item's stored current page, not mPageNumber, as a zero-based index into the layout
	 * pages; null without an item or pages.
	 */
	private Page getLeftPage() {
		if (mItem == null)
			return null;

		IssueLayout layout = mItem.getLayout();
		if (layout == null || layout.getPages() == null) {
			return null;
		}
		return (Page) layout.getPages().get(mItem.getCurrentPageNumber() - 1);
	}

	private boolean isSinglePageView() {
		return mNewspaperView != null && mNewspaperView.isSinglePageMode();
	}

	/**
	 * Back closes layers in a fixed order: the drawer, then the topmost comments view (which may
	 * handle back itself), the page slider, the text view, and playing media. Only when nothing
	 * consumes it does the default back run; the finally block refreshes the UI unless the
	 * activity is finishing.
	 */
	@Override
	public void onBackPressed() {
		try {
			if (drawerLayout.isDrawerOpen(mIsRightToLeftNewspaper ? Gravity.RIGHT : Gravity.LEFT)) {
				drawerLayout.closeDrawers();
			} else if (isCommentViewAtTheTop()) {
				CommentsThreadView commentsView = (CommentsThreadView) mExtraViewContainer
						.getChildAt(mExtraViewContainer.getChildCount() - 1);
				if (!commentsView.handleBackClick())
					mExtraViewContainer
							.removeViewAt(mExtraViewContainer.getChildCount() - 1);
			} else if (mPageSliderView != null && mPageSliderView.isShowing()) { // hiding page slider first
				if (GApp.sInstance.getUserSettings().isSingleTapToggleZoom()) {
					hideToolbar();
				}
				mPageSliderView.show(false);
			} else if (mSmartFlowView != null
					&& mSmartFlowView.getVisibility() == View.VISIBLE) {
				mSmartFlowView.onBackPressed();
			} else if (mActiveMediaItems != null && mActiveMediaItems.size() > 0) {
				// Each media item that consumes back is removed, and the activity closes only if
				// none consumed it.
				boolean handleBackPressed = true;
				for (Iterator<MediaContent> it = mActiveMediaItems.iterator(); it
						.hasNext();) {
					MediaContent mi = it.next();
					if (mi.onBackPressed(mWindowContent)) {
						handleBackPressed = false;
						it.remove();
					}
				}
				if (handleBackPressed) {
					handleBackPressed();
				}
			} else {
				handleBackPressed();
			}
		} finally {
			if (!isFinishing()) {
				updateActions();
				onScrollRenderView();
			}
		}

	}

	/**
	 * True when the last child of the extra container is a comments view; onActivityResult and
	 * onBackPressed rely on this.
	 */
	private boolean isCommentViewAtTheTop() {
		return mExtraViewContainer.getChildCount() > 0
				&& mExtraViewContainer.getChildAt(mExtraViewContainer
						.getChildCount() - 1) instanceof CommentsThreadView;
	}

	private void handleBackPressed() {
		// After more than two page changes the rating check may consume back. An
		// IllegalStateException from the default back handling is swallowed.
		if (mPageChangedCount > 2 && new Rate(this).check()) {
			return;
		}
		try {
			super.onBackPressed();
		} catch (IllegalStateException ex) {

		}
	}

	/**
	 * A non-null article is returned as is. Otherwise it returns the first article of the first
	 * non-empty page searching forward from the current page and then backward; if page 5 is empty
	 * and page 6 has articles, page 6's first article is returned. It returns null if no page has
	 * any.
	 */
	private Article findNonEmptyArticle(Article article) {
		if (article != null) {
			return article;
		}

		for (int i = mPageNumber; i <= mItem.getPagesCount(); i++) {
			List<Article> articles = mItem.getLayout().getPage(i)
					.getArticles();
			if (articles != null && !articles.isEmpty()) {
				return articles.get(0);
			}
		}

		for (int i = mPageNumber; i >= 1; i--) {
			List<Article> articles = mItem.getLayout().getPage(i)
					.getArticles();
			if (articles != null && !articles.isEmpty()) {
				return articles.get(0);
			}
		}

		return article;
	}

	protected void showArticle(Article article) {
		if (mItem.getLayout() == null)
			return;

		boolean articleActionPerformed = false;

		// Text is shown in place when the new article view is on, a smart flow view exists, the
		// issue is left-to-right and smart flow is allowed. Otherwise the article screen is opened
		// with a fallback article when none was given.
		if (GApp.sInstance.getUserSettings().isNewArticleView()
				&& mSmartFlowView != null
				&& !mItem.isRightToLeft()
				&& !mItem.isSmartFlowDisabled()) {
			// A native text view asked for no article shows the current page's content.
			if (mSmartFlowView instanceof NativeSmartFlow && article == null) {
				mSmartFlowView.showArticle(null);
				mSmartFlowView.updatePage(true);
			} else {
				mSmartFlowView.showArticle(article);
			}


			mAutoCloseToolbar = false;

			if (mSmartFlowView instanceof NativeSmartFlow) {
				showActionBar(false);
			} else {
				mAutoCloseToolbar = false;
				showActionBar(true);
			}
			articleActionPerformed = true;
			GApp.sInstance.getAnalyticsTracker().textOpen(mItem.getCid(),
					mItem.getIssueDate());
		} else {
			Article articleNE = findNonEmptyArticle(article);
			if (articleNE != null) {
				startActivityForResult(
						GApp.sInstance.getPageController().getArticleView(
								articleNE.getIssue().getId(),
								articleNE.getLongArticleId()),
								ARTICLE_VIEW_REQUEST_CODE);
				articleActionPerformed = true;
			}
		}
		// The page view is recycled only when text was actually shown or the article screen
		// started.
		if (articleActionPerformed) {
			mNewspaperView.recycle();
		}
	}

	private void showMediaContent(MediaContent mediaItem) {
		switch (mediaItem.getType()) {
		case youtube:
		case video:
			// Videos are tracked with the page they were started on so page changes can cancel
			// them.
			if (mActiveMediaItems == null) {
				mActiveMediaItems = new HashSet<MediaContent>();
			}
			VideoContent videoContent = (VideoContent) mediaItem;
			videoContent.setPageNumber(mPageNumber);
			videoContent.playVideo(this, mWindowContent);
			mActiveMediaItems.add(mediaItem);
			break;
		case imageGallery:
			ArrayList<String> galleryIds = mediaItem.getGalleyLinks();
			// A gallery opens only when it has resource ids.
			if (galleryIds != null && !galleryIds.isEmpty()) {
				Intent gallery = GApp.sInstance.getPageController()
						.getArticleImageGallery();
				gallery.putStringArrayListExtra("resource_ids", galleryIds);
				startActivity(gallery);
			}
			break;
		case webView:
			startActivity(GApp.sInstance.getPageController().getWebViewer(
					mediaItem.getWebViewUrl()));
			break;
		default:
			break;
		}
	}

	/**
	 * Left page of the spread holding mPageNumber, with page 1 alone: 7 and 6 both give 6, and 1
	 * gives 1.
	 */
	public int getLeftPageNumber() {
		if (mPageNumber > 1) {
			return (mPageNumber / 2) * 2;
		} else {
			return mPageNumber;
		}
	}

	/**
	 * The chosen mode is saved per newspaper and read back by configNewspaperView.
	 */
	private void onSinglePageViewBtnClicked() {
		if (isSinglePageView()) {
			return;
		}

		if (mItem != null) {
			GApp.sInstance.getUserSettings().setNewspaperViewSinglePageMode(
					mItem.getCid(), true);
		}
		switchToSinglePageMode();
	}

	private BaseRenderView getCurrentRenderView() {
		return mNewspaperViewSwitch != null ? ((NewspaperRenderView) mNewspaperViewSwitch
				.getCurrentView()).getCurrent() : mNewspaperView;
	}

	/**
	 * The zoom state is captured and the switcher flipped when the current view is not single
	 * page, recycling the old view first. After reinitialisation the saved state's page, or else
	 * mPageNumber, is shown, and mPageNumber follows it.
	 */
	private void switchToSinglePageMode() {
		if (isFinishing())
			return;

		mPageViewToolbar.setDoublePage(false);
		BaseRenderView.RenderViewState state = null;
		if (mNewspaperViewSwitch != null) {
			BaseRenderView view = getCurrentRenderView();
			if (view != null && view.isInZoomMode()) {
				state = view.getRenderViewState();
			}
			if (!(view instanceof SinglePageNewspaperView)) { // is double page ?
				if (mNewspaperView != null) {
					mNewspaperView.recycle();
				}
				mNewspaperViewSwitch.showNext();
			}
		} else if (mNewspaperView != null) {
			if (mNewspaperView.isInZoomMode()) {
				state = mNewspaperView.getRenderViewState();
			}
		}

		initNewspaperView();
		if (mItem.getLayout() != null) {
			if (state == null || state.mPage == null) {
				state = new BaseRenderView.RenderViewState();
				state.mPage = mItem.getLayout().getPage(mPageNumber);
			}
			if (state.mPage != null) {
				mPageNumber = state.mPage.getNumber();
			}

			mNewspaperView.setCurrentPage(state.mPage);
			mNewspaperView.restoreRenderViewState(state);
		}
		updateSearch();
	}

	private void onDoublePageViewBtnClicked() {
		if (!isSinglePageView()) {
			return;
		}

		if (mItem != null) {
			GApp.sInstance.getUserSettings().setNewspaperViewSinglePageMode(
					mItem.getCid(), false);
		}
		switchToDoublePageMode();
	}

	/**
	 * Does nothing without a switcher. The page is snapped to its spread's left page and any zoom
	 * state captured before the flip is restored.
	 */
	private void switchToDoublePageMode() {
		if (isFinishing() || mNewspaperViewSwitch == null)
			return;

		mPageViewToolbar.setDoublePage(true);
		BaseRenderView.RenderViewState state = null;
		BaseRenderView view = getCurrentRenderView();
		if (view != null) {
			if (view.isInZoomMode()) {
				state = view.getRenderViewState();
			}
			if (view.isSinglePageMode()) { // is not double page ?
				if (mNewspaperView != null) {
					mNewspaperView.recycle();
				}
				mNewspaperViewSwitch.showNext();
			}
		}

		initNewspaperView();

		mPageNumber = getLeftPageNumber();

		if (mItem.getLayout() != null) {
			mNewspaperView.setCurrentPage(mItem.getLayout().getPage(mPageNumber));
			if (state != null) {
				mNewspaperView.restoreRenderViewState(state);
			}
		}
		updateSearch();
	}

	/**
	 * Recycles the view and detaches its touch and render listeners.
	 */
	private void recycleView(BaseRenderView view) {
		if (view == null) {
			return;
		}

		view.recycle();

		view.setOnTouchListener(null);
		view.setListener(null);
	}

	/**
	 * The layout listener is removed with the method available on the running API level, 16 and
	 * above using removeOnGlobalLayoutListener.
	 */
	@Override
	protected void onDestroy() {
		if (globalLayoutListener != null) {
			if (Build.VERSION.SDK_INT >= 16) {
				getWindow()
						.getDecorView()
						.getViewTreeObserver()
						.removeOnGlobalLayoutListener(globalLayoutListener);
			} else {
				getWindow()
						.getDecorView()
						.getViewTreeObserver()
						.removeGlobalOnLayoutListener(globalLayoutListener);
			}
		}
		cleanUp();
		recycleView(mNewspaperView);
		this.mNewspaperView = null;
		ViewUtils.destroy(findViewById(R.id.newspaperview_window));
		super.onDestroy();
	}

	/**
	 * Reached from both finish and onDestroy. The comments subscription, controller, proxy and
	 * popup are nulled after release so a second call skips them, and the item's layout and the
	 * static page index are cleared.
	 */
	private void cleanUp() {
		if (mCommentsSubscription != null) {
			mCommentsSubscription.unsubscribe();
			mCommentsSubscription = null;
		}
		subscriptions.clear();
		HandlerHolder.getHandler().removeCallbacks(mAutoHideRunnable);
		if (mToolTipsDialog != null) {
			mToolTipsDialog.clean();
		}
		if (mItem != null) {
			mItem.setLayout(null);
		}
		if (mController != null) {
			mController.release();
			mController = null;
		}
		if (mSignalRProxy != null) {
			mSignalRProxy.recycle();
			mSignalRProxy = null;
		}
		if (mSmartPopupWindow != null) {
			mSmartPopupWindow.destroy();
			mSmartPopupWindow = null;
		}
		if (mPageSliderView != null) {
			mPageSliderView.destroy();
		}
		Page.clearIndex();
	}

	/**
	 * Updates every layout article sharing the id. The smart flow is told too, as a string such as
	 * "{ commentsCounts:[ { artId:'123', count:4 } ] }", unless the update came from it
	 * (isSmartFlow), which avoids echoing the change back.
	 */
	private void updateArticleCommentsCount(String articleId,
			int commentsCount, boolean isSmartFlow) {
		if (mItem.getLayout() == null)
			return;

		for (Article article : mItem.getLayout()
				.getAllArticlesById(articleId)) {
			article.setCommentsCount(commentsCount);
			if (mSmartFlowView != null && !isSmartFlow) {
				mSmartFlowView.updateDynamicArtInfo(String.format(
						"{ commentsCounts:[ { artId:'%s', count:%d } ] }",
						article.getLongArticleId(), commentsCount));
			}
		}
		BaseRenderView view = getCurrentRenderView();
		if (view != null) {
			view.getDisplayBox().addCommentBubbles();
			view.postInvalidate();
		}
	}

	/**
	 * Updates every article with the id. When refreshSmartFlowUI is true, a removal is sent as
	 * bookmarkId:null with action 'removed', and a set id is quoted with action 'added'.
	 */
	private void updateArticleBookmark(String articleId, String bookmarkId,
			boolean refreshSmartFlowUI) {
		if (mItem.getLayout() == null)
			return;

		for (Article article : mItem.getLayout()
				.getAllArticlesById(articleId)) {
			article.setBookmarkId(bookmarkId);
			if (refreshSmartFlowUI && mSmartFlowView != null) {
				mSmartFlowView.updateDynamicArtInfo(String.format(
						"{ bookmark:{artid:%s, bookmarkId:%s, action:'%s'}}",
						article.getLongArticleId(),
						bookmarkId == null ? "null" : String.format("'%s'",
								bookmarkId), bookmarkId == null ? "removed"
								: "added"));
			}
		}
	}

	/**
	 * Cancels any earlier request and does nothing offline. runOnUiThread runs immediately on the
	 * UI thread, so a proxy created there is already set for the check below.
	 */
	public void updateCommentsCount() {
		if (mCommentsSubscription != null) {
			mCommentsSubscription.unsubscribe();
			mCommentsSubscription = null;
		}

		if (!NetworkConnectionManager.isNetworkAvailable())
			return;

		if (mSignalRProxy == null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mSignalRProxy = new SignalRProxy(getBaseContext());
					mSignalRProxy.init(new SignalRProxy.SignalRProxyListener() {
						@Override
						public void onMessage(String artId, String commentsCount) {
							Article a = mItem.getLayout().getArticle(artId);
							if (a != null) {
								a.setCommentsCount(Integer
										.valueOf(commentsCount));
								mNewspaperView.getDisplayBox()
										.addCommentBubbles();
								mNewspaperView.postInvalidate();
							}
						}
					});
				}
			});
		}
		// Pages currently displayed; each source loads counts for these.
		final List<Page> pages = new ArrayList<>();
		for (BasePageDisplay display : mNewspaperView.getDisplayBox()
				.getPageDisplay()) {
			if (display.mPage != null) {
				pages.add(display.mPage);
			}
		}

		List<Observable<?>> observables = new ArrayList<>();
		observables.add(mItem.loadCommentsCountObservable(pages));
		if (mSmartFlowView != null) {
			observables.add(mSmartFlowView.updateCommentsCountObservable(pages));
		}
		if (mSignalRProxy != null) {
			observables.add(mSignalRProxy.commentsCountStream(pages));
		}
		// zip waits for one emission from every source before redrawing bubbles. The subscriber
		// may run off the main thread, so postInvalidate is used, and errors are ignored.
		mCommentsSubscription = Observable.zip(observables,
				new FuncN<List<Page>>() {
					@Override
					public List<Page> call(Object... args) {
						return pages;
					}
				}).subscribeOn(Schedulers.io())
				.subscribe(new Action1<List<Page>>() {
					@Override
					public void call(List<Page> pages) {
						if (mNewspaperView != null) {
							mNewspaperView.getDisplayBox().addCommentBubbles();
							mNewspaperView.postInvalidate();
						}
					}
				}, new Action1<Throwable>() {
					@Override
					public void call(Throwable throwable) {

					}
				});
	}

	/**
	 * The drawer lock is always refreshed; panel tracking runs only on tablets with the panel
	 * enabled. Auto-scroll is turned off only on page 1 of an unzoomed double page view.
	 */
	private void onScrollRenderView() {
		updateDrawerLock();
		if (!GlobalConfiguration.isTablet()) {
			return;
		}

		if (!isPanelEnabled()) {
			return;
		}

		boolean autoScrollEnabled = true;
		if (getCurrentRenderView().isInZoomMode()
				|| getCurrentRenderView().isSinglePageMode() || mPageNumber != 1) {
			autoScrollEnabled = true;
		} else {
			autoScrollEnabled = false;
		}

		mNavigationPanel.setAutoScrollEnabled(autoScrollEnabled);

		float panelX = getCurrentRenderView().getX();

		// On the first spread the panel position comes from the sibling pages and becomes a
		// percentage of the panel width. For left-to-right, with a max width of 400, a panelX of
		// 210 and a delimiter of 10, this gives (210 - 10) / 400 = 0.5.
		if ((mPageNumber == 1 || mPageNumber == 2)
				&& !getCurrentRenderView().isSinglePageMode()
				&& !getCurrentRenderView().isInZoomMode()) {
			DoublePageNewspaperView dpnv = ((DoublePageNewspaperView) getCurrentRenderView());
			if (mPageNumber == 2) {
				if (mIsRightToLeftNewspaper) {
					panelX = dpnv.getSiblingNextX()
							+ dpnv.getSiblingNextWidth();
				} else {
					panelX = dpnv.getSiblingPrevX();
				}
			} else if (mPageNumber == 1 && mIsRightToLeftNewspaper) {
				panelX = dpnv.getDisplayBoxXRight();
			}
			if (mIsRightToLeftNewspaper) {
				mNavigationPanel.doScrollPercent((getCurrentRenderView().getWidth() - panelX)
						/ mNavigationPanel.getMaxWidth());
			} else {
				panelX -= (float) BaseRenderView.DELIMETER_WIDTH;
				mNavigationPanel.doScrollPercent(panelX / mNavigationPanel.getMaxWidth());
			}
			mNavigationPanelX = panelX;
		} else {
			// Elsewhere the panel scrolls by the view's movement since last time, negated for
			// right-to-left, and forced negative when auto-scroll is on.
			if (mNavigationPanelX == null) {
				mNavigationPanelX = panelX + BaseRenderView.DELIMETER_WIDTH;
			}
			float dx = panelX - mNavigationPanelX;
			dx *= mIsRightToLeftNewspaper ? -1 : 1;
			if (autoScrollEnabled) {
				dx = -Math.abs(dx);
			}
			mNavigationPanel.doScrollX(dx);
			mNavigationPanelX = panelX;
		}
	}

	/**
	 * The drawer is locked closed on page 1 of an unzoomed double page view or when the panel is
	 * disabled.
	 */
	private void updateDrawerLock() {
		boolean panelEnabled = isPanelEnabled();
		boolean isNotEmptyArticalList;
		if (mPageNumber != 1 || getCurrentRenderView().isSinglePageMode()
				|| getCurrentRenderView().isInZoomMode()) {
			isNotEmptyArticalList = panelEnabled;
		} else {
			isNotEmptyArticalList = false;
		}

		if (!isNotEmptyArticalList) {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		} else {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		}
	}

	@Override
	public void finish() {
		// Released before super.finish so the controller and subscriptions are freed even before
		// onDestroy.
		cleanUp();
		super.finish();
	}

	@Override
	protected boolean isSupportsLockScreen() {
		return true;
	}

	@Override
	protected boolean isSupportsNavigation() {
		return false;
	}

	/**
	 * Rebuilds action visibility from scratch after hiding everything. Smart-layout actions need
	 * smart info, font actions depend on the kind of visible text view, and the download bar is
	 * raised by getDimensionSize(40) while a tablet slider shows.
	 */
	private void updateActions() {
		mNavigationPanel.hideAllActions();
		boolean enableSmartLayout = mItem != null
				&& mItem.getLayout() != null
				&& mItem.getLayout().containsSmartInfo();

		mNavigationPanel.setActionVisibility(PageViewEvent.Actions.PageView,
				enableSmartLayout);
		mNavigationPanel.setActionVisibility(PageViewEvent.Actions.TextView,
				enableSmartLayout);
		mNavigationPanel.setActionVisibility(PageViewEvent.Actions.Radio,
				mItem.isRadioSupported());
		mNavigationPanel.setActionVisibility(PageViewEvent.Actions.Favorites,
				mNewspaper != null);
		if (mNewspaper != null) {
			mNavigationPanel.setIsFavorite(mNewspaper.isFavorite());
		}

		boolean showPageView = mSmartFlowView == null
				|| mSmartFlowView.getVisibility() != View.VISIBLE;

		if (!showPageView) {
			if (mSmartFlowView instanceof ArticleHtmlWebViewRoot) {
				mNavigationPanel.setActionVisibility(PageViewEvent.Actions.Font, true);
			} else if (mSmartFlowView instanceof NativeSmartFlow) {
				mNavigationPanel.setActionVisibility(PageViewEvent.Actions.FontIncrease,
						true);
				mNavigationPanel.setActionVisibility(PageViewEvent.Actions.FontDecrease, true);
			}
		}

		mPageViewToolbar.setBottomVisibility(enableSmartLayout && showPageView);
		mNavigationPanel.setActionVisibility(PageViewEvent.Actions.More, true);

		mPageViewToolbar.switchToPageViewMode(showPageView);
		mNavigationPanel.switchToPageViewMode(showPageView);

		mPageViewToolbar.setTopVisibility(isShowPageViewToolbar());

		if (!isPanelEnabled()) {
			showNavigationPanel(false);
		}

		if (showPageView
				&& !GApp.sInstance.getUserSettings().isSingleTapToggleZoom()) {
			mPageViewToolbar.show(true);
		}

		updateDrawerLock();

		if (isPanelEnabled() && mNewspaperViewConfigured && !isSinglePageView() && GlobalConfiguration.isTablet()) {
			if (mPageNumber == 1) {
				mNavigationPanel.show(true, 0);
			}
		}
		((ViewGroup.MarginLayoutParams) mProgressBarDownload
				.getLayoutParams()).bottomMargin = GlobalConfiguration
				.getDimensionSize(GlobalConfiguration.isTablet()
						&& mPageSliderView.isShowing() ? 40 : 0);
	}

	/**
	 * Tablets show or hide the docked panel; phones open or close the drawer on the
	 * reading-direction side.
	 */
	private void showNavigationPanel(boolean show) {
		if (GlobalConfiguration.isTablet()) {
			mNavigationPanel.show(show);
		} else {
			if (show) {
				if (!drawerLayout.isDrawerOpen(mIsRightToLeftNewspaper ? Gravity.RIGHT : Gravity.LEFT)) {
					drawerLayout.openDrawer(!mIsRightToLeftNewspaper ? Gravity.LEFT : Gravity.RIGHT);
				}
			} else {
				drawerLayout.closeDrawers();
			}
		}
	}

	private boolean isShowPageViewToolbar() {
		return (mSmartFlowView == null || mSmartFlowView.getVisibility() != View.VISIBLE)
				&& isPanelEnabled();
	}

	/**
	 * While the text view is visible the panel is enabled only on phones; otherwise it is disabled
	 * while the page slider shows.
	 */
	private boolean isPanelEnabled() {
		if (mSmartFlowView != null
				&& mSmartFlowView.getVisibility() == View.VISIBLE) {
			return !GlobalConfiguration.isTablet();
		}
		return !mPageSliderView.isShowing();
	}

	/**
	 * The popup is rebuilt on every call and anchored to the panel's or toolbar's more button.
	 * Translation needs a smart flow view, the new article view, a primary service, translation
	 * enabled and a network, plus either visible text or a smart layout that allows it.
	 */
	private void showActionDialog() {
        final View anchor;
		if (GlobalConfiguration.isTablet()) {
			anchor = mNavigationPanel.getMoreView();
		} else {
			anchor = mPageViewToolbar.getMoreView();
		}
		if (mActionWindow != null) {
			mActionWindow.dismiss();
		}

		mActionWindow = ListPopupWindowEx.createThemed(this);
		List<CommonListItem> popupItems = new ArrayList<CommonListItem>();
		if (mItem.isRadioSupported()) {
			popupItems
					.add(new CommonListItem(
							0,
							R.drawable.i_radio_light,
							GApp.sInstance.getString(R.string.btn_listen),
							null, new CommonListItem.ItemOnClickListener() {
								@Override
								public void onClick(
										final CommonListItem popupItem,
										final int position) {
									mActionWindow.dismiss();
									openRadio();
								}
							}));
		}
		if (mSmartFlowView != null
				&& GApp.sInstance.getUserSettings().isNewArticleView()
				&& ServiceManager.getPrimaryService() != null
				&& mEnableTranslation
				&& NetworkConnectionManager.isNetworkAvailable()
				&& (mSmartFlowView.getVisibility() == View.VISIBLE || (!mItem
						.isSmartFlowDisabled()
						&& mItem.hasSmartLayout() && !mItem
							.isTranslationDisabled())))
			popupItems.add(new CommonListItem(
                    0,
                    R.drawable.am_translate,
                    GApp.sInstance.getString(R.string.translate), null,
                    new CommonListItem.ItemOnClickListener() {
                        @Override
                        public void onClick(
                                final CommonListItem popupItem,
                                final int position) {
                            showTranslateMenu(null, anchor);
                        }
                    }));

		if (mSmartFlowView != null
				&& mSmartFlowView.getVisibility() == View.VISIBLE) {
			if (mSmartFlowView instanceof ArticleHtmlWebViewRoot) {
				popupItems.add(new CommonListItem(
						0,
						R.drawable.am_font,
						GApp.sInstance.getString(R.string.btn_font_size),
						null, new CommonListItem.ItemOnClickListener() {
							@Override
							public void onClick(CommonListItem popupItem,
									int position) {
								dismissActionWindow(mActionWindow);
								mSmartFlowView.showFontMenu();
							}
						}));
			} else if (mSmartFlowView instanceof NativeSmartFlow) {
				popupItems
						.add(new CommonListItem(
								0,
								R.drawable.am_font_increase,
								GApp.sInstance
										.getString(R.string.increase_font),
								null, new CommonListItem.ItemOnClickListener() {
									@Override
									public void onClick(
											CommonListItem popupItem,
											int position) {
										dismissActionWindow(mActionWindow);
										((NativeSmartFlow) mSmartFlowView)
												.increaseFont();
									}
								}));
				popupItems
						.add(new CommonListItem(
								0,
								R.drawable.am_font_decrease,
								GApp.sInstance
										.getString(R.string.decrease_font),
								null, new CommonListItem.ItemOnClickListener() {
									@Override
									public void onClick(
											CommonListItem popupItem,
											int position) {
										dismissActionWindow(mActionWindow);
										((NativeSmartFlow) mSmartFlowView)
												.decreaseFont();
									}
								}));
			}
		}

		addSettingsPopup(mActionWindow, popupItems);

		mActionWindow.setAdapter(new CommonListItem.RoundedListItemBaseAdapter(
				this, popupItems));
		mActionWindow.setAnchorView(anchor);
		mActionWindow.show();
	}

	/**
	 * The text view is shown first when hidden, so its translation menu has an article context.
	 */
	private void showTranslateMenu(Article article, View view) {
		dismissActionWindow(mActionWindow);
		if (mSmartFlowView.getVisibility() != View.VISIBLE) {
			mSmartFlowView.showArticle(article);
		}
		mSmartFlowView.showTranslateMenu(article, view);
	}

	@Override
    protected boolean listenForServiceReachability() {
        return true;
    }

	/**
	 * In text mode the only setting is the smart text toggle. In page mode the settings are smart
	 * zoom, full screen and highlights. These items go through the base class, and a settings
	 * header plus the items are appended to otherItems only when any exist.
	 */
	@Override
    public void addSettingsPopup(final ListPopupWindowEx actionWindow,
			List<CommonListItem> otherItems) {
		List<CommonListItem> popupItems = new ArrayList<CommonListItem>();
		if (mSmartFlowView != null
				&& mSmartFlowView.getVisibility() == View.VISIBLE) {
			// -- Enable Smart Text
			CommonListItem enableSmartText = new CommonListItem(
					0,
					R.drawable.am_smartflow,
					getString(R.string.btn_text_smart), null, false,
					new CommonListItem.ItemOnClickListener() {
						@Override
						public void onClick(
								final CommonListItem popupItem, final int position) {
							dismissActionWindow(actionWindow);

							GApp.sInstance
									.getUserSettings()
									.setNewArticleView(
											!GApp.sInstance.getUserSettings()
													.isNewArticleView());


							// The article reopened after recreate is the text view's article when
							// it is on the current page, or else the first article of the current
							// page.
							Article articleZoom = null;

							Article articleSF = mSmartFlowView.getArticle();
							if (articleSF != null
									&& articleSF.getPage() != null
									&& articleSF.getPage().getNumber() == mItem.getCurrentPageNumber()) {
								articleZoom = articleSF;
							}

							if (articleZoom == null) {
								List<Article> ars = mItem
										.getLayout()
										.getPage(mItem.getCurrentPageNumber())
										.getArticles();
								if (ars != null && !ars.isEmpty()) {
									articleZoom = ars.get(0);
								}
							}
							if (articleZoom != null) {
								OPEN_ON_START_ARTICLE_ID = articleZoom
										.getLongArticleId();
							}
							recreate();
						}
					});
			enableSmartText.setCounter(getString(GApp.sInstance
					.getUserSettings().isNewArticleView() ? R.string.on
					: R.string.off));

			popupItems.add(enableSmartText);
		} else {
			// -- Smart Zoom
			CommonListItem itemSmartZoom = new CommonListItem(
					0,
					R.drawable.am_smartzoom,
					getString(R.string.smart_zoom), null, false,
					new CommonListItem.ItemOnClickListener() {
						@Override
						public void onClick(CommonListItem popupItem, int position) {
							dismissActionWindow(actionWindow);

							GApp.sInstance
									.getUserSettings()
									.setSmartZoomEnabled(
											!GApp.sInstance.getUserSettings()
													.isSmartZoomEnabled());
							BaseRenderView view = getCurrentRenderView();
							if (view != null)
								view.invalidate();
						}
					});
			itemSmartZoom
					.setCounter(getString(GApp.sInstance.getUserSettings()
							.isSmartZoomEnabled() ? R.string.on : R.string.off));
			popupItems.add(itemSmartZoom);
			// -- Full Screen
			CommonListItem fullScrenSwitch = new CommonListItem(
					0,
					R.drawable.am_fullscreen,
					getString(R.string.full_sreen_setting), null, false,  new CommonListItem.ItemOnClickListener() {
					@Override
					public void onClick(CommonListItem popupItem, int position) {
						dismissActionWindow(actionWindow);
						GApp.sInstance
								.getUserSettings()
								.setSingleTapToggleZoom(
										!GApp.sInstance.getUserSettings()
												.isSingleTapToggleZoom());
						// Immersive behaviour and padding are decided at creation, so the full
						// screen toggle recreates the activity.
						recreate();
					}
				});
			fullScrenSwitch
					.setCounter(getString(GApp.sInstance.getUserSettings()
							.isSingleTapToggleZoom() ? R.string.on : R.string.off));
			popupItems.add(fullScrenSwitch);
			// -- Show highlight full screen
			CommonListItem show_article_cycles = new CommonListItem(
					0,
					R.drawable.am_highlight,
					getString(R.string.show_highlights_full_screen), null,
					false, new CommonListItem.ItemOnClickListener() {
						@Override
						public void onClick(
								final CommonListItem popupItem, final int position) {
							dismissActionWindow(actionWindow);

							GApp.sInstance.getUserSettings().setShowHighlightFullScreen(!GApp.sInstance.getUserSettings().getShowHighlightFullScreen());
							BaseRenderView view = getCurrentRenderView();
							if (view != null)
								view.invalidate();
						}
					});
			show_article_cycles.setCounter(getString(GApp.sInstance.getUserSettings().getShowHighlightFullScreen() ? R.string.on : R.string.off));
			popupItems.add(show_article_cycles);
		}

		super.addSettingsPopup(actionWindow, popupItems);

		if (!popupItems.isEmpty()) {
			otherItems.add(new CommonListItem(
			// Newspaper settings header:
					1, 0,
					getString(R.string.main_settings), null, null));
			otherItems.addAll(popupItems);
		}
	}

	/**
	 * On phones the drawer is closed along with the popup.
	 */
	private void dismissActionWindow(final ListPopupWindow actionWindow) {
		if (actionWindow != null)
			actionWindow.dismiss();

		if (!GlobalConfiguration.isTablet()) {
			showNavigationPanel(false);
		}
	}

	private void createTips() {
		mToolTipsDialog = new ToolTipsDialog(this,
				LayoutInflater.from(this).inflate(
						R.layout.tooltip_newspaper, null)) {
			@Override
			protected void prepareTips(List<String> options) {
				// Picks the largest article rectangle across the displayed pages as the tip
				// target; 100 by 50 (5000) beats 80 by 60 (4800). The tip is dropped without a
				// target or smart info, or when locate leaves it invisible.
				mArticleTipsRect = null;
				GApp.sInstance.getUserSettings().loadTips(
						options,
						new String[] { "newspaper_view_highlight_invisibility" });

				if (options
						.contains("newspaper_view_highlight_invisibility")
						&& mItem.getLayout() != null
						&& mItem.getLayout().containsSmartInfo()) {
					getCurrentRenderView().invalidate();
					for (BasePageDisplay pageDisplay : getCurrentRenderView()
							.getDisplayBox().getPageDisplay()) {
						if (pageDisplay == null)
							continue;

						for (RectF rect : pageDisplay.getArticleRectList()) {
							if (mArticleTipsRect == null
									|| mArticleTipsRect.width()
											* mArticleTipsRect.height() < rect
											.width() * rect.height())
								mArticleTipsRect = rect;
						}
					}
				}

				if (mArticleTipsRect == null
						|| mItem == null
						|| mItem.getLayout() == null
						|| !mItem.getLayout().containsSmartInfo()) {
					options.remove("newspaper_view_highlight_invisibility");
				}

				if (options
						.contains("newspaper_view_highlight_invisibility")) {
					View parentView = NewspaperView.this.findViewById(R.id.newspaperview_window);
					ToolTipView tipsHighlight = (ToolTipView) getView()
							.findViewById(R.id.tipsHighlight);

					tipsHighlight.getTextView().setMaxWidth(
							GlobalConfiguration.getDimensionSize(300));
					tipsHighlight.getTextView().setText(
							NewspaperView.this.getString(R.string.tips_newspaperview_highlight)
									+ "\n"
									+ NewspaperView.this.getString(R.string.tips_newspaperview_long_tap));
					// Bounds start just under the action bar (its height minus 5 times DPI) and
					// lose 25 times DPI at the bottom in immersive mode.
					final int offsetY = (int) (NewspaperView.this.getResources()
							.getDimensionPixelOffset(
									R.dimen.abc_action_bar_default_height_material) - 5 * GlobalConfiguration.DPI);
					Rect boundBox = new Rect(0, offsetY, parentView.getWidth(),
							parentView.getHeight());

					if (isSupportsImmensiveFullScreenMode()) {
						boundBox.bottom -= 25 * GlobalConfiguration.DPI;
					}
					ArrayList<Rect> occupiedAreas = new ArrayList<Rect>();

					if (mArticleTipsRect != null) {
						tipsHighlight.locate(occupiedAreas, new Rect(
								(int) mArticleTipsRect.left,
								(int) mArticleTipsRect.top,
								(int) mArticleTipsRect.right,
								(int) mArticleTipsRect.bottom), boundBox);
					}

					if (tipsHighlight.getVisibility() != View.VISIBLE) {
						options.remove("newspaper_view_highlight_invisibility");
					}
				}
			}

			@Override
			protected void configureTips(View tips, List<String> options) {
				ToolTipView tipsHighlight = (ToolTipView) getView()
						.findViewById(R.id.tipsHighlight);

				tipsHighlight
						.setVisibility(options
								.contains("newspaper_view_highlight_invisibility") ? View.VISIBLE
								: View.GONE);
			}

			// No tips while the text view, the page slider or the drawer is showing.
			@Override
			public boolean canShowTips() {
				if (mSmartFlowView != null
						&& mSmartFlowView.getVisibility() == View.VISIBLE) {
					return false;
				}
				if (mPageSliderView.isShowing()) {
					return false;
				}
				if (getIsDrawerShown()) {
					return false;
				}
				return super.canShowTips();
			}
		};
	}

    @Override
    public void showActionBar(boolean show) {
        // System bars follow show only when a smart flow view exists and is hidden; with no smart
        // flow view, or a visible one, they are always shown.
        if (mSmartFlowView != null
                && mSmartFlowView.getVisibility() != View.VISIBLE) {
            showSystemToolbar(show);

		} else {
			showSystemToolbar(true);
        }
        super.showActionBar(show);

        if (!GApp.sInstance.getUserSettings().getShowHighlightFullScreen() && mNewspaperView != null) {
            mNewspaperView.postInvalidate();
        }

        // Showing re-arms the 3000 ms auto-hide. Hiding the page view closes a focused search
        // keyboard, and the page toolbar stays hidden while the slider shows.
        HandlerHolder.getHandler().removeCallbacks(mAutoHideRunnable);
        if (show) {
            HandlerHolder.getHandler().postDelayed(mAutoHideRunnable, 3000);
        } else if (mSmartFlowView == null
                || mSmartFlowView.getVisibility() != View.VISIBLE) {
            if (mSearchView != null && mSearchView.isEditFocused()) {
                mSearchView.hideKeyboard();
            }


		}

		if (mPageSliderView != null && mPageSliderView.isShowing()) {
			show = false;
		}

		if (mPageViewToolbar != null) {
			mPageViewToolbar.show(show);
		}
	}

	/**
	 * The bar is hidden once progress reaches 100.
	 */
	private void updateDownloadProgressBar() {
		if (mItem != null) {
			int progress = mItem.getProgress();
			mProgressBarDownload.setProgress(progress);
			mProgressBarDownload
					.setVisibility(progress >= 100 ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * The toolbar may auto-hide only with single-tap toggle on, and with no tips, text view or
	 * slider showing; on phones also not while the navigation panel is showing.
	 */
	private boolean canHideToolbar() {
		if (mToolTipsDialog != null && mToolTipsDialog.isShowing()) {
			return false;
		}

		if (!GApp.sInstance.getUserSettings().isSingleTapToggleZoom()) {
			return false;
		}

		if (mSmartFlowView != null
				&& mSmartFlowView.getVisibility() == View.VISIBLE) {
			return false;
		}

		if (mPageSliderView != null && mPageSliderView.isShowing()) {
			return false;
		}

		if (GlobalConfiguration.isTablet() || !mNavigationPanel.isShowing()) {
			return true;
		}

		return false;
	}

	public boolean handleOnKeyDown(BaseRenderView.KeyDownParams params) {
		return false;
	}

	private class ArticleHtmlWebViewRootListener extends
			ArticleHtmlWebViewRoot.Listener {
		/**
		 * Hides the text view, returns focus to the page and resyncs the panel.
		 */
		@Override
		public void onBackPressed() {
			mSmartFlowView.hide();
			mNewspaperView.requestFocus(View.FOCUS_DOWN);
			onScrollRenderView();
		}

		@Override
		public void onVisibilityChanged() {
			updateTitle();
			updateActions();
			updateSearch();
		}

		@Override
		public void onPageChanged() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateCurrentPageView();
					onScrollRenderView();
				}
			});
		}

		@Override
		public void onArticleCommentsCountUpdate(final String articleId,
				final int commentsCount) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateArticleCommentsCount(articleId, commentsCount, true);
				}
			});
		}

		@Override
		public void onArticleBookmarked(String articleId, String bookmarkId) {
			updateArticleBookmark(articleId, bookmarkId, false);
		}

		/**
		 * Scrolling up shows the action bar; scrolling down hides it only after scrolling past its
		 * height, so with a 56 pixel bar a downward dy at scrollY 40 keeps it.
		 */
		@Override
		public void onScrollChanged(int dy, int scrollY) {
			if (dy < 0) {
				showActionBar(true);
			} else if (dy > 0
					&& scrollY > getSupportActionBar().getHeight()) {
				showActionBar(false);
			}
		}

		@Override
		public void showCommentsView(Article article) {
			showArticleComments(article);
		}

		@Override
		public void onListen() {
			openRadio();
		}
	}
}
