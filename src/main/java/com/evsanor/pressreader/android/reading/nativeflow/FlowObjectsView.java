/*
 * Shows a scrolling list of flow objects in a RecyclerView for one mode of the article flow. It
 * also manages the toolbar, search view, optional bottom bar, translation disclaimer and an
 * overflow action menu around that list. The constructor inflates the layout and wires every
 * listener. Two scroll listeners do the main work: one turns the settled visible articles into a
 * reading-map frame and reports the active article to the NativeSmartFlow, and the other lets a
 * ToolbarCoordinator colour and slide the toolbar and bottom views. Each load method replaces
 * mAdapter with a new FlowAdapter over a different data provider, so one must run before
 * translate, reload or updateFontSize touch the adapter. onShow, onHide and detaching drive the
 * reading-map timing.
 */
package com.evsanor.pressreader.android.reading.nativeflow;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.ReadingMapHelper;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.analytics.readingmap.model.ArticleFrame;
import com.evsanor.pressreader.android.core.analytics.readingmap.model.ReadingMapEntity;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.logger.Timber;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.resources.TranslationLanguages;
import com.evsanor.pressreader.android.newspaperview.PageViewEvent;
import com.evsanor.pressreader.android.opinion.CreateOpinionView;
import com.evsanor.pressreader.android.opinion.Opinion;
import com.evsanor.pressreader.android.reading.nativeflow.adapters.CollectionDataProvider;
import com.evsanor.pressreader.android.reading.nativeflow.adapters.IssueDataProvider;
import com.evsanor.pressreader.android.reading.nativeflow.adapters.OpinionDataProvider;
import com.evsanor.pressreader.android.reading.nativeflow.adapters.ProfileDataProvider;
import com.evsanor.pressreader.android.reading.nativeflow.adapters.SearchDataProvider;
import com.evsanor.pressreader.android.reading.nativeflow.blocks.FlowArticleView;
import com.evsanor.pressreader.android.reading.nativeflow.blocks.FlowObject;
import com.evsanor.pressreader.android.reading.nativeflow.dialog.CollectionsDialog;
import com.evsanor.pressreader.android.reading.nativeflow.model.Label;
import com.evsanor.pressreader.android.reading.nativeflow.views.ArticlePreviewLayoutManager;
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.FlowAdapter;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;
import com.evsanor.pressreader.android.search.SearchDbAdapter;
import com.evsanor.pressreader.android.search.SearchView;
import com.evsanor.pressreader.android.view.CommonListItem;
import com.evsanor.pressreader.android.view.ListPopupWindowEx;
import com.evsanor.pressreader.android.view.RecyclerViewEx;
import com.evsanor.pressreader.android.view.ToolbarCoordinator;
import com.evsanor.pressreader.android.view.paging.PaginationOnScrollListener;

import ep.odyssey.PdfDocumentController;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class FlowObjectsView extends FrameLayout implements TranslatableView {

    /**
     * Exposed publicly; every load method attaches a fresh adapter to it, and detaching sets its
     * adapter back to null.
     */
    public RecyclerViewEx mRecyclerView;
    /**
     * Null until a load method runs; replaced each time a load method is called, and the
     * translation and font actions always act on the current one.
     */
    public FlowAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    /**
     * Assigned only by loadMylibraryItem; in SmartFlow mode showActionMenu reads it to decide
     * whether to offer the listen item.
     */
    public MyLibraryItem mMylibraryItem;
    /**
     * The popup currently shown, if any; showActionMenu dismisses it before building a new one so
     * only one menu is open at a time.
     */
    private ListPopupWindowEx mActionWindow;
    /**
     * Receives a new frame each time scrolling settles. It is assigned later in the constructor,
     * but the scroll listener reads it only from callbacks that run after construction.
     */
    private final ReadingMapHelper mReadingMapHelper;
    private final Toolbar mToolbar;
    private final TextView spinner;
    private final ImageView mHomeIcon;
    /**
     * Set from outside through updateTranslationStatus; together with network availability it
     * decides whether the Translate item appears.
     */
    private boolean mIsTranslationAvailable;
    /**
     * Drawer container looked up in the activity window; it can be null, and when present the
     * disclaimer is offset by the navigation bar height instead of the bottom bar height.
     */
    private View mDrawer;
    private SearchView mSearchView;
    private final View mHomeParent;
    private final ImageView mMenuMore;
    private ArticleHtmlController.Mode mMode;
    private final View mBottomBar;
    private final View mToolbarToc;
    private PdfDocumentController mPdfDocumentController;
    private FlowListener mListener;
    private ArticlePreviewLayoutManager mArticlePreviewLayoutManager;
    private View mToolbarBackgroundView;
    private View mTranslationDisclaimer;
    /**
     * When true, a back press inside the search view is forwarded to the listener's back().
     */
    private boolean mHomeAsBack;

    /**
     * Passed to CreateOpinionView in onAddOpinionView. The no-argument constructor binds it to the
     * looper of the thread that builds this view.
     */
    private final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // a newly created opinion is reported back here and opened
            if (msg.what == 100006 && msg.obj instanceof Opinion) {
                mSmartFlowView.showOpinion(((Opinion) msg.obj).webName);
            }

            super.handleMessage(msg);
        }
    };
    /**
     * Host flow view: it receives the last displayed article, is the parent for the create-opinion
     * overlay and is handed to the search view.
     */
    private NativeSmartFlow mSmartFlowView;


    public FlowObjectsView(NativeSmartFlow aSmartFlowView,
                           ArticleHtmlController.Mode mode,
                           Context context,
                           FlowListener aListener,
                           PdfDocumentController aPdfDocumentController,
                           ArticlePreviewLayoutManager aArticlePreviewLayoutManager) {
        super(context);

        // Inflated without attaching and then added explicitly, so the inflated root becomes the
        // single child of this FrameLayout.
        addView(LayoutInflater.from(getContext()).inflate(R.layout.article_flow, this, false));

        final View addOpinionIcon = findViewById(R.id.add_opinion_icon);
        // The add-opinion button is shown only in Opinion mode.
        addOpinionIcon.setVisibility(mode.equals(ArticleHtmlController.Mode.Opinion) ? View.VISIBLE : View.GONE);
        addOpinionIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddOpinionView();
            }
        });

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // Zero insets and padding let the custom toolbar content reach both edges.
        mToolbar.setContentInsetsAbsolute(0, 0);
        mToolbar.setPadding(0, 0, 0, 0);
        spinner = (TextView) mToolbar.findViewById(R.id.toolbar_spinner);

        mToolbarBackgroundView = findViewById(R.id.toolbarBackgroundView);
        mRecyclerView = (RecyclerViewEx)findViewById(R.id.list);

        mHomeIcon = (ImageView) findViewById(R.id.homeIcon);
        mMenuMore = (ImageView) findViewById(R.id.more);
        mHomeParent = findViewById(R.id.homeParent);

        mSmartFlowView = aSmartFlowView;

        mSearchView = (SearchView) findViewById(R.id.articleFlowSearchView);
        mSearchView.setSmartFlowView(mSmartFlowView);
        ViewGroup tintParent = (ViewGroup) findViewById(R.id.searchTintParent);
        // The search view's tint overlay lives in a separate parent so it can cover content
        // outside the search view itself.
        tintParent.addView(mSearchView.createTint());

        mSearchView.setListener(new SearchView.Listener() {
            @Override
            public void onExpanded(boolean isExpanded) {
                // On phones only, the toolbar strip is tinted while the search is expanded with
                // the text field focused, and is transparent otherwise.
                if (!GlobalConfiguration.isTablet()) {
                    mToolbarBackgroundView.setBackgroundColor(isExpanded && mSearchView.isEditFocused() ? getResources().getColor(R.color.search_tint_color) : Color.TRANSPARENT);
                }
            }

            @Override
            public void onBackPressed() {
                // True after the constructor's setHomeIcon call; loadProfile with an empty id
                // turns it off.
                if (mHomeAsBack && aListener != null) {
                    aListener.back();
                }
            }
        });

        mBottomBar = findViewById(R.id.bottom);
        // The bottom bar exists only in SmartFlow mode; in every other mode it is hidden and gets
        // no handlers.
        if (mode != ArticleHtmlController.Mode.SmartFlow) {
            mBottomBar.setVisibility(View.GONE);
        } else {
            mBottomBar.findViewById(R.id.pageView).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    GApp.sInstance.getBus().postEvent(new PageViewEvent(PageViewEvent.Actions.PageView));
                }
            });
            mBottomBar.findViewById(R.id.textView).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            // The text-view icon and its label are tinted with the same colour.
            final int color = getResources().getColor(R.color.pressreader_main_green);
            ImageView txtImage = (ImageView) mBottomBar.findViewById(R.id.icTextView);
            ((ImageView) txtImage).setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            ((TextView) mBottomBar.findViewById(R.id.txtTextView)).setTextColor(color);
        }

        mListener = aListener;
        mArticlePreviewLayoutManager = aArticlePreviewLayoutManager;
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Builds reading-map data from what is on screen each time scrolling comes to rest.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            // Reused buffer holding the articles seen in the latest settled frame; it is cleared
            // at the start of each pass.
            private final List<Article> mArticles = new ArrayList<>();

            @Override
            public void onScrollStateChanged(RecyclerView aRecyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    try {
                        mArticles.clear();
                        // The first fully visible item becomes the active article when it is an
                        // article.
                        final int firstCompletelyVisiblePosition = mLayoutManager.findFirstCompletelyVisibleItemPosition();
                        int firstVisiblePosition = mLayoutManager.findFirstVisibleItemPosition();
                        int lastVisiblePosition = mLayoutManager.findLastVisibleItemPosition();

                        // A position of -1 means nothing is laid out, so no frame is recorded.
                        if (firstVisiblePosition == -1 || lastVisiblePosition == -1)
                            return;

                        Article activeArticle = null;
                        ArticleFrame frame = new ArticleFrame();

                        int listHeight = mRecyclerView.getHeight();
                        for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
                            FlowObject currentObject = mAdapter.getItemAtPosition(i);
                            if (currentObject instanceof FlowArticleView) {
                                View currentView = mLayoutManager.findViewByPosition(i);
                                // Visibility is measured against the list height, not the item
                                // height. With listHeight 1000 and an item 400 tall: at top 100 it
                                // gives 0.4; at top -100 it gives (400-100)/1000 = 0.3; at top 800
                                // the bottom overflows, giving (1000-800)/1000 = 0.2.
                                float partVisibility = 1.0f * currentView.getHeight() / listHeight;

                                if (currentView.getTop() < 0) {
                                    partVisibility = 1.0f * (currentView.getHeight() + currentView.getTop()) / listHeight;
                                } else if (currentView.getHeight() + currentView.getTop() > listHeight) {
                                    partVisibility = 1.0f * (listHeight - currentView.getTop()) / listHeight;
                                }

                                // Every article item view is expected to contain a description
                                // TextView; a failure here falls into the catch below.
                                TextView description = (TextView) currentView
                                        .findViewById(R.id.description);
                                Layout layout = description.getLayout();
                                float scrolled = 0f;

                                Article article = ((FlowArticleView) currentObject).getArticle();
                                mArticles.add(article);
                                if (firstCompletelyVisiblePosition == i) {
                                    activeArticle = article;
                                }

                                if (layout != null) {
                                    // Fraction of the text that the description shows: the end
                                    // offset of its last laid-out line divided by the article's
                                    // text length. For example, 300 of 1200 characters gives 0.25.
                                    // Without a layout it stays 0.
                                    scrolled = (1.0f * layout.getLineEnd(layout.getLineCount() - 1)) / article.getTextLength();
                                }

                                // Capped at 1 because the shown text can exceed the counted
                                // length.
                                scrolled = Math.min(1.0f, scrolled);

                                // The item index is stored relative to the first visible position,
                                // so the topmost visible item is 0.
                                frame.addItem(
                                        article.getBaseLongArticleId(),
                                        i - firstVisiblePosition,
                                        partVisibility,
                                        scrolled,
                                        false,
                                        article.getLanguageIso(),
                                        article.getOriginalLanguageIso());
                            }
                        }

                        // Each settled scroll replaces the previous frame and restarts its playing
                        // time.
                        mReadingMapHelper.setNewFrame(frame);
                        mReadingMapHelper.startReadingMapPlayingTime();

                        // If no article is fully visible, the middle one of the visible articles
                        // is used: 3 articles give index 1, and 2 articles also give index (int)
                        // 1.0 = 1.
                        if (activeArticle == null && !mArticles.isEmpty()) {
                            activeArticle = mArticles.get((int)(mArticles.size() / 2f));
                        }

                        // activeArticle is still null when no article is visible at all.
                        mSmartFlowView.setLastArticleDisplayed(FlowObjectsView.this, activeArticle);
                    } catch (Exception e) {
                        Timber.w("NativeSmartFlowView", e);
                    }
                }
            }
        });
        mRecyclerView.addOnScrollListener(new PaginationOnScrollListener());

        mMode = mode;
        mPdfDocumentController = aPdfDocumentController;

        // The reading-map entity is created for the current mode.
        mReadingMapHelper = new ReadingMapHelper(ReadingMapEntity.createNativeFlowEntity(mMode));
        mMenuMore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showActionMenu(view);
            }
        });

        // Opinion and Profile share the zero padding; the missing break is harmless because this
        // is the last case.
        switch (mode) {
            case Opinion:
            case Profile:
                mRecyclerView.setPadding(0, 0, 0, 0);
        }

        // By default the home control is a back arrow that also makes the search view's back press
        // act as back.
        setHomeIcon(R.drawable.ic_arrow_back_black_24dp, true, true, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (aListener != null)
                    aListener.back();
            }
        });

        // Found through the activity's decor view, not this view's tree, so it is null when the
        // activity has no drawer container.
        mDrawer = GApp.getActivity(context).getWindow().getDecorView().getRootView().findViewById(R.id.drawer_container);

        mTranslationDisclaimer = findViewById(R.id.translation_disclaimer);

        // Views the ToolbarCoordinator moves along with the toolbar; the branches below remove
        // whichever entry does not apply.
        final List<View> bottomBars = new LinkedList<View>() {
            {
                add(mDrawer);
                add(mBottomBar);
                add(mTranslationDisclaimer);
            }
        };

        if (mDrawer != null) {
            // With a drawer present, the disclaimer's offset tag is minus the navigation bar
            // height, and the bottom bar is not coordinated.
            mTranslationDisclaimer.setTag(R.id.translation_disclaimer_id, -getResources().getDimensionPixelSize(R.dimen.navigation_bar_height));
            bottomBars.remove(mBottomBar);
        } else {
            if (mBottomBar.getVisibility() == View.VISIBLE) {
                // Heights are known only after layout, so the tags are set on the first global
                // layout, and the listener removes itself so this runs once.
                mBottomBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        mBottomBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        // Stores the same size of 4 that getBottomBarHeight subtracts.
                        mBottomBar.setTag(R.id.bottom_panel_id, GlobalConfiguration.getDimensionSize(4));
                        mTranslationDisclaimer.setTag(R.id.translation_disclaimer_id, -getBottomBarHeight());
                    }
                });

                bottomBars.remove(mDrawer);
            }
        }

        // Showing the original hides the disclaimer, clears the translation in the provider and
        // reloads in place with no completion action.
        TextView originalBtn = (TextView) mTranslationDisclaimer.findViewById(R.id.show_original);
        originalBtn.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        originalBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mTranslationDisclaimer.setVisibility(View.GONE);
                mAdapter.getProvider().showOriginal();
                reload(null);
            }
        });

        View info = mTranslationDisclaimer.findViewById(R.id.translated_info);
        info.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                GApp.sInstance.getUserNotification()
                        .createAlertDialog(getContext(), null, getContext().getString(R.string.translation_disclaimer))
                        .show();
            }
        });

        // Feeds the current vertical scroll offset to the ToolbarCoordinator on every scroll and
        // state change.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            private ToolbarCoordinator coordinator = new ToolbarCoordinator(mToolbar, bottomBars) {

                @Override
                protected void onPostColorizeToolbar(int currentColor) {
                    // Keeps the menu, home and search icons in the colour the coordinator has just
                    // given the toolbar.
                    mMenuMore.setColorFilter(currentColor, PorterDuff.Mode.SRC_ATOP);
                    mHomeIcon.setColorFilter(currentColor, PorterDuff.Mode.SRC_ATOP);
                    mSearchView.setSearchIcon(currentColor);
                }

                @Override
                protected int getMarginTop() {
                    // Profile and Opinion pages report a top margin of 180 size units to the
                    // coordinator; other modes report none.
                    return mMode == ArticleHtmlController.Mode.Profile || mMode == ArticleHtmlController.Mode.Opinion ? GlobalConfiguration.getDimensionSize(180) : 0;
                }
            };

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                coordinator.onScrollStateChanged(newState, recyclerView.computeVerticalScrollOffset());
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                coordinator.onScrolled(recyclerView.computeVerticalScrollOffset(), dy);
            }
        });

        mToolbarToc = mToolbar.findViewById(R.id.toolbar_toc);

        // Rebinds every item when this view changes size, for example when its width changes.
        addOnLayoutChangeListener(new OnLayoutChangeListener() {

            private boolean mHandledFirstTime;

            @Override
            public void onLayoutChange(View v,
                                       int left,
                                       int top,
                                       int right,
                                       int bottom,
                                       int oldLeft,
                                       int oldTop,
                                       int oldRight,
                                       int oldBottom) {
                // Only a change in width or height counts; a pure move with the same size is
                // ignored.
                if (top - bottom != oldTop - oldBottom || left - right != oldLeft - oldRight) {
                    // Zero or negative sizes are skipped, so they do not use up the first-time
                    // flag.
                    if (right - left <= 0 || bottom - top <= 0) {
                        return;
                    }

                    // The first real size is skipped because the adapter binds at that size
                    // anyway.
                    if (!mHandledFirstTime) {
                        mHandledFirstTime = true;
                        return;
                    }

                    // Posted so the rebind runs after the current layout pass instead of inside
                    // it.
                    post(new Runnable() {
                        public void run() {
                            if (mRecyclerView.getAdapter() != null) {
                                mRecyclerView.getAdapter().notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Users with no primary service, or with only a device account, are sent to authorization.
     * Otherwise a CreateOpinionView is overlaid on the host flow view and reports back through
     * mHandler.
     */
    private void onAddOpinionView() {

        Service primaryService = ServiceManager.getPrimaryService();
        if (primaryService == null || primaryService.isDeviceAccount()) {
            getContext().startActivity(GApp.sInstance.getPageController().getAuthorization());
        } else {
            ViewGroup parentView = mSmartFlowView;
            CreateOpinionView view = new CreateOpinionView(getContext());
            view.init(parentView, mHandler);
            parentView.addView(view);
        }
    }

    public SearchView getSearchView() {
        return mSearchView;
    }

    /**
     * aNeedAdd sets the search view's left margin: true gives 12 size units, and false gives 44 +
     * 12 = 56 units to leave room for the home control.
     */
    private void setHomeIcon(@DrawableRes int aIcon,
                             boolean aNeedAdd,
                             boolean aHomeAsBack,
                             final OnClickListener aListener) {

        mHomeAsBack = aHomeAsBack;

        mHomeIcon.setImageResource(aIcon);

        mHomeParent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                aListener.onClick(v);

            }
        });

        MarginLayoutParams layoutParams = (MarginLayoutParams) mSearchView.getLayoutParams();
        layoutParams.leftMargin = (aNeedAdd ? 0 : GlobalConfiguration.getDimensionSize(44))
                + GlobalConfiguration.getDimensionSize(12);
    }

    /**
     * The menu is rebuilt on every open. Listen appears only in SmartFlow mode when the loaded
     * item supports radio, which requires loadMylibraryItem to have run. Translate appears only
     * when translation is available and the network is up. The settings header and font row are
     * always added.
     */
    private void showActionMenu(View v) {
        if (mActionWindow != null) {
            mActionWindow.dismiss();
        }

        mActionWindow = ListPopupWindowEx.createThemed(getContext());

        List<CommonListItem> items = new ArrayList<CommonListItem>();
        if (mMode == ArticleHtmlController.Mode.SmartFlow && mMylibraryItem.isRadioSupported()) {
            items.add(new CommonListItem(0, R.drawable.i_radio_light,
                    GApp.sInstance.getString(R.string.btn_listen),
                    null, new CommonListItem.ItemOnClickListener() {
                @Override
                public void onClick(CommonListItem item, int position) {
                    mActionWindow.dismiss();

                    if (mListener != null)
                        mListener.showRadio();
                }
            }));
        }

        if (mIsTranslationAvailable && NetworkConnectionManager.isNetworkAvailable()) {
            items.add(new CommonListItem(0, R.drawable.am_translate,
                    GApp.sInstance.getString(R.string.translate),
                    null, new CommonListItem.ItemOnClickListener() {
                @Override
                public void onClick(CommonListItem item, int position) {
                    mActionWindow.dismiss();

                    mListener.showTranslationDialog();
                }
            }));
        }

        // Type 1 with no icon or click handler serves as the settings section header.
        items.add(new CommonListItem(1, 0, getContext().getString(R.string.main_settings), null, null));
        items.add(new FontSettingItem());

        mActionWindow.setAdapter(new CommonListItem.RoundedListItemBaseAdapter(getContext(), items));
        mActionWindow.setAnchorView(v);
        mActionWindow.show();
    }

    /**
     * Issue mode: the adapter reads the issue layout, a title tap posts a Title page-view event,
     * and the table-of-contents button is shown and posts a PageSlider event.
     */
    public void loadMylibraryItem(MyLibraryItem aMyLibraryItem) {
        mMylibraryItem = aMyLibraryItem;

        mAdapter = new FlowAdapter(new IssueDataProvider(aMyLibraryItem.getLayout()),
                mListener, mPdfDocumentController, mArticlePreviewLayoutManager, mMode);

        mRecyclerView.setAdapter(mAdapter);

        setTitle(aMyLibraryItem.getTitle(), new OnClickListener() {
            @Override
            public void onClick(View v) {
                GApp.sInstance.getBus().postEvent(
                        new PageViewEvent(PageViewEvent.Actions.Title));
            }
        });

        mToolbarToc.setVisibility(View.VISIBLE);
        mToolbarToc.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                GApp.sInstance.getBus().postEvent(
                        new PageViewEvent(PageViewEvent.Actions.PageSlider));
            }
        });
    }

    public void loadSearchResults(SearchDbAdapter.SearchParams aParams) {
        // The query text is filled in without submitting it, and the search view stays collapsed
        // when that text is empty.
        mSearchView.setQuery(aParams.getText(), false);
        mAdapter = new FlowAdapter(new SearchDataProvider(aParams),
                mListener, mPdfDocumentController, mArticlePreviewLayoutManager, mMode);
        mRecyclerView.setAdapter(mAdapter);
        setTitle(getContext().getString(R.string.search_results), null);
        mSearchView.setIconified(TextUtils.isEmpty(aParams.getText()));
    }

    /**
     * An empty title is made INVISIBLE rather than GONE, so the toolbar keeps its layout; a null
     * listener makes taps do nothing.
     */
    private void setTitle(String aTitle, final OnClickListener aListener) {
        spinner.setText(aTitle);
        spinner.setVisibility(TextUtils.isEmpty(aTitle) ? INVISIBLE : VISIBLE);
        spinner.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (aListener != null) {
                    aListener.onClick(v);
                }
            }
        });
    }

    public void readingStatStartStop(boolean isStart) {
        mReadingMapHelper.readingStatStartStop(isStart);
    }

    public void onShow() {
        mReadingMapHelper.startReadingMapPlayingTime();
    }

    public void onHide() {
        mReadingMapHelper.finish();
    }

    /**
     * Finishes the reading map and detaches the adapter so the list lets go of its item views.
     */
    @Override
    protected void onDetachedFromWindow() {
        mReadingMapHelper.finish();
        mRecyclerView.setAdapter(null);
        super.onDetachedFromWindow();
    }

    /**
     * Rebinds all items with the new size; it needs a loaded adapter.
     */
    public void updateFontSize() {
        mRecyclerView.getAdapter().notifyDataSetChanged();
    }

    public ArticleHtmlController.Mode getMode() {
        return mMode;
    }

    /**
     * An empty id switches the home control to a settings icon that opens accounts and no longer
     * acts as back. The toolbar turns transparent and the list loses its padding.
     */
    public void loadProfile(final String aProfileId) {
        if (TextUtils.isEmpty(aProfileId)) {
            setHomeIcon(R.drawable.lm_settings, false, false, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    getContext().startActivity(GApp.sInstance.getPageController().getAccounts());
                }
            });
        }

        mToolbar.setBackgroundResource(R.color.transparent);
        mRecyclerView.setPadding(0, 0, 0, 0);

        mAdapter = new FlowAdapter(new ProfileDataProvider(aProfileId),
                mListener, mPdfDocumentController, mArticlePreviewLayoutManager, mMode);

        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(new PaginationOnScrollListener());
    }

    /**
     * Same setup as the profile view, but fed by the opinion with this alias.
     */
    public void loadOpinion(final String aOpinionAlias) {
        mToolbar.setBackgroundResource(R.color.transparent);
        mRecyclerView.setPadding(0, 0, 0, 0);

        mAdapter = new FlowAdapter(new OpinionDataProvider(aOpinionAlias),
                mListener, mPdfDocumentController, mArticlePreviewLayoutManager, mMode);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(new PaginationOnScrollListener());
    }

    /**
     * Sets the target language on the provider, then reloads in place. Only when the reload
     * completes does it show the disclaimer with the language's display name in the default locale
     * (for example "de" shows as "German" in an English locale). It then lifts the disclaimer
     * above the drawer or bottom bar and resets that bar to its shown position.
     */
    @Override
    public void translate(final TranslationLanguages.Translation aTranslation) {
        mAdapter.getProvider().setTranslation(aTranslation.name2ISO);
        reload(new Runnable() {
            @Override
            public void run() {
                mTranslationDisclaimer.setVisibility(View.VISIBLE);
                TextView translatedInto = (TextView) findViewById(R.id.translated_into);
                String language = new Locale(aTranslation.name2ISO).getDisplayLanguage(Locale.getDefault());
                translatedInto.setText(GApp.sInstance.getString(R.string.translated_into, language));

                if (mDrawer != null) {
                    mTranslationDisclaimer.setTranslationY(-getResources().getDimensionPixelSize(R.dimen.navigation_bar_height));
                    mDrawer.setTranslationY(0);
                }

                if (mBottomBar.getVisibility() == View.VISIBLE) {
                    mTranslationDisclaimer.setTranslationY(-getBottomBarHeight());
                    mBottomBar.setTranslationY(0);
                }
            }
        });
    }

    /**
     * The visible bottom bar height: its measured height minus the same 4-unit size stored in its
     * tag.
     */
    private int getBottomBarHeight() {
        return mBottomBar.getHeight() - GlobalConfiguration.getDimensionSize(4);
    }

    public void updateTranslationStatus(boolean aAvailable) {
        mIsTranslationAvailable = aAvailable;
    }

    /**
     * Keeps the reading position: the first visible item is noted before the adapter reloads, and
     * the list scrolls back to it.
     */
    private void reload(Runnable aOnComplete) {
        int position = ((LinearLayoutManager) mRecyclerView.getLayoutManager())
                .findFirstVisibleItemPosition();
        mAdapter.reloadAndDo(aOnComplete);
        mRecyclerView.getLayoutManager().scrollToPosition(position);
    }

    /**
     * Menu row with a seek bar centred on its midpoint plus increase and decrease buttons. The
     * offset from the centre mirrors the stored text scale.
     */
    public class FontSettingItem extends CommonListItem {
        public FontSettingItem() {
            this.mType = 0;


            setCustomLayoutId(R.layout.native_smartflow_fontsetting);
            setOnBind(new OnItemBind() {
                @Override
                public void bind(View v) {
                    final SeekBar seeker = (SeekBar) v.findViewById(R.id.am_font_current);
                    seeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser) {
                                // The offset is measured from the centre. With max 8 the centre is
                                // (8+1)/2 = 4; dragging to 7 gives diff 3. With a stored scale of
                                // 1 this is above the scale, so the font grows by one step.
                                int diff = progress - ((seeker.getMax() + 1) / 2);
                                if (diff < GApp.sInstance.getUserSettings().getTextViewScaleNative()) {
                                    FlowObjectsView.this.mListener.decreaseFont();
                                } else if (diff > GApp.sInstance.getUserSettings().getTextViewScaleNative()) {
                                    FlowObjectsView.this.mListener.increaseFont();
                                }
                                // Snaps the bar back to centre plus the real stored scale, so each
                                // drag event moves at most one step. A programmatic setProgress
                                // reports fromUser false, so it does not trigger this handler
                                // again.
                                seeker.setProgress(((seeker.getMax() + 1) / 2) + GApp.sInstance
                                        .getUserSettings().getTextViewScaleNative());
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    });
                    v.findViewById(R.id.am_font_increase).setOnClickListener(
                            new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    FlowObjectsView.this.mListener.increaseFont();
                                    seeker.setProgress(((seeker.getMax() + 1) / 2) + GApp.sInstance
                                            .getUserSettings().getTextViewScaleNative());
                                }
                            });
                    v.findViewById(R.id.am_font_decrease).setOnClickListener(
                            new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    FlowObjectsView.this.mListener.decreaseFont();
                                    seeker.setProgress(((seeker.getMax() + 1) / 2) + GApp.sInstance
                                            .getUserSettings().getTextViewScaleNative());
                                }
                            });

                    seeker.setProgress(((seeker.getMax() + 1) / 2) + GApp.sInstance
                            .getUserSettings().getTextViewScaleNative());
                }
            });
        }
    }

    /**
     * With no label given, the label named "all" is preferred, falling back to the first label. An
     * empty list leaves it null, and the title then uses the "all" string. Choosing a label in the
     * dialog calls this method again, which builds a new adapter for that label.
     */
    public void loadCollections(final String profileId, final List<Label> collections, Label aLabel) {
        if (aLabel == null) {
            for (Label label : collections) {
                if (aLabel == null)
                    aLabel = label;
                if (label.getId().equals("all")) {
                    aLabel = label;
                    break;
                }
            }
        }

        mAdapter = new FlowAdapter(
                new CollectionDataProvider(profileId, aLabel),
                mListener,
                mPdfDocumentController,
                mArticlePreviewLayoutManager,
                mMode);

        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(new PaginationOnScrollListener());
        setTitle(aLabel != null ? aLabel.getName() : getResources().getString(R.string.all), new OnClickListener() {
            @Override
            public void onClick(View v) {
                new CollectionsDialog(mRecyclerView.getContext(), ServiceManager.getPrimaryService(), collections)
                        .setOnSelected(new CollectionsDialog.OnSelectedListener() {
                    @Override
                    public void onSelected(Label label) {
                        loadCollections(profileId, collections, label);
                    }
                })
                        .show();
            }
        });
    }

    /**
     * Slides the drawer down by the navigation bar height and drops the disclaimer to the bottom
     * edge in its place.
     */
    public void hideBottomNavigationBar() {
        if (mDrawer != null) {
            mDrawer.setTranslationY(getResources().getDimensionPixelSize(R.dimen.navigation_bar_height));
        }

        mTranslationDisclaimer.setTranslationY(0);
    }
}
