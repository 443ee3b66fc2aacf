/*
 * Hosts the HTML article reader: a toolbar with a search box and an action menu above a WebView
 * whose content is driven by an ArticleHtmlController. Calls such as showArticle, showSearch,
 * showUserProfile and showOpinion switch the controller's mode and then fade this view in over an
 * underlying view group, while hide pauses the controller, notifies the Listener and fades this
 * view back out. Controller callbacks arrive through ArticleHtmlController.Listener and are mostly
 * passed on to the registered Listener, often posted to a handler first. Two flags keep a show and
 * a hide from overlapping, and init must run before the other calls, since most public methods do
 * nothing or return null while no controller is set. A tooltip dialog is placed using element
 * positions that the controller reports after a delayed request.
 */
package com.evsanor.pressreader.android.reading.smartflow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.evsanor.pressreader.android.BaseActivity;
import com.evsanor.pressreader.android.BaseNavigationBarActivity;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.sharing.Sharing;
import com.evsanor.pressreader.android.core.utils.HttpLocalWebServerImages;
import com.evsanor.pressreader.android.mylibrary.MyLibraryController;
import com.evsanor.pressreader.android.reading.SmartFlowView;
import com.evsanor.pressreader.android.search.SearchController;
import com.evsanor.pressreader.android.search.SearchDbAdapter;
import com.evsanor.pressreader.android.search.SearchView;
import com.evsanor.pressreader.android.tooltips.ToolTipView;
import com.evsanor.pressreader.android.tooltips.ToolTipsDialog;
import com.evsanor.pressreader.android.view.CommonListItem;
import com.evsanor.pressreader.android.view.ListPopupWindowEx;

import ep.odyssey.PdfDocumentController;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;

/**
 * Acts both as the visible container and as the controller's listener, so the controller it
 * creates in init reports load, title, page, tooltip and bookmark events straight back here.
 */
public class ArticleHtmlWebViewRoot extends LinearLayout implements SmartFlowView, ArticleHtmlController.Listener {

    /**
     * Length in milliseconds of both the fade-in in show and the fade-out in hide.
     */
    private static final int ANIMATION_DURATION = 500;

    /**
     * Every callback has an empty body, so a subclass overrides only the events it needs; calls
     * through a null listener field are skipped at each call site.
     */
    public static abstract class Listener {

        public void showCommentsView(Article article) {}
        public void updateTitleBar(String text, boolean isWithMenu) {}
        public void onPageChanged() {}
        public void onTextViewReady() {}
        public void onScriptReady() {}
        public void onBackPressed() {}
        public void onArticleCommentsCountUpdate(String articleId, int count) {}
        public void onArticleBookmarked(String articleId, String bookmark) {}
        public void onVisibilityChanged() {}
        public void onListen() {}
        public void onScrollChanged(int stateY, int deltaY) {}

        public void onHide(Article article, boolean isMainMenuMode, boolean isFromZoom) {}
    }


    /**
     * Inflates the layout into this view, wires the search box, the overflow button and the title,
     * then builds the tooltip dialog; the context must be an Activity because createTips casts it.
     */
    public ArticleHtmlWebViewRoot(Context context, AttributeSet attrs) {
        super(context, attrs);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.article_view_html, this, true);

        toolBar = (Toolbar) view.findViewById(R.id.toolbar);

        mSearchView = (SearchView) view.findViewById(R.id.articleFlowSearchView);
        mSearchView.setIconifiedByDefault(true);
        mSearchView.restoreText();
        // Each keystroke in the search box is sent to the controller as the highlight text, so
        // matches in the page update while typing; before init the controller is null and the text
        // is ignored.
        mSearchView.getTextView().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mController != null) {
                    mController.setHighlight(s + "");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mSearchView.setSmartFlowView(this);
        // A submitted search switches the reader into Search mode, shows it titled as search
        // results, and returns true so the search controller treats the query as handled.
        mSearchView.getController().setListener(new SearchController.SearchListener() {
            @Override
            public boolean searchText(SearchDbAdapter.SearchParams searchParams) {
                showSearch(searchParams);
                mTitle.setText(R.string.search_results);
                mSearchView.restoreText();
                return true;
            }
        });

        // Closes any open controller dialog first so the action popup does not stack on top of it.
        view.findViewById(R.id.more).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAllDialogs();
                showActionDialog(v);
            }
        });

        mTitle = (TextView) view.findViewById(R.id.toolbar_spinner);
        mTitle.setVisibility(VISIBLE);
        // Tapping the title opens the controller's main menu; updateTitleBar adds a dropdown arrow
        // when that menu applies.
        mTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getArticleController().showMainMenu();
            }
        });

        // The layout was inflated with this view as its parent, so the WebView can be looked up on
        // this view directly.
        mWebView = (WebView) findViewById(R.id.article_html_webView);

        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Built last because the tooltip dialog's callbacks read mController and mTipsLocation,
        // which are filled in later by init and the tooltip requests.
        createTips();
    }

    /**
     * Defines which tips are shown and where: prepareTips trims the saved tip list to those that
     * apply now, configureTips positions the remaining tip views, and canShowTips blocks display
     * while this view is hidden or the drawer is open.
     */
    private void createTips() {
        mToolTipsDialog = new ToolTipsDialog((Activity)getContext(),
                                             LayoutInflater.from(getContext()).inflate(R.layout.tooltip_sf, null)) {
            @Override
            protected void prepareTips(List<String> tips) {
                // Loads the saved tip keys for this screen, then drops each tip whose target
                // cannot be shown: the action menu before the controller is ready, the page-view
                // switch outside SmartFlow mode, and the bookmark and expand tips when no matching
                // element positions were reported.
                GApp.sInstance.getUserSettings().loadTips(tips, ArticleHtmlController.TIPS_SETTINGS);
                if (!mController.isReady()) {
                    tips.remove("smartflow_action_menu_invisibility");
                }

                if (mController.getMode() != ArticleHtmlController.Mode.SmartFlow) {
                    tips.remove("smartflow_switch_pageview_invisibility");
                }

                if (mTipsLocation.bookmark.isEmpty()) {
                    tips.remove("smartflow_bookmark_invisibility");
                }

                if (mTipsLocation.readmore.isEmpty()) {
                    tips.remove("smartflow_expand_gestures_invisibility");
                }
            }

            @Override
            protected void configureTips(final View tipsRoot, List<String> tipsToShow) {
                List<Rect> avoidRects = new ArrayList<>();
                // Tips are kept below the action bar: the guard line sits at the action bar height
                // minus 5 units scaled by GlobalConfiguration.DPI.
                int guardOffsetY = (int)(ArticleHtmlWebViewRoot.this.getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material) - 5.f * GlobalConfiguration.DPI);
                final ToolTipView tipsExpandGesture = (ToolTipView) tipsRoot.findViewById(R.id.tipsExpandGesture);
                final ToolTipView tipsActionMenu = (ToolTipView) tipsRoot.findViewById(R.id.tipsActionMenu);

                tipsActionMenu.getTextView().setText(R.string.tips_sf_action_menu);
                tipsActionMenu.setVisibility(tipsToShow.contains("smartflow_action_menu_invisibility") ? VISIBLE : GONE);

                tipsExpandGesture.getTextView().setText(R.string.tips_sf_expand_gestures);
                tipsExpandGesture.setVisibility(tipsToShow.contains("smartflow_expand_gestures_invisibility") ? VISIBLE : GONE);

                int realWidth = GlobalConfiguration.getRealScreenSize(ArticleHtmlWebViewRoot.this.getContext()).x;
                // The usable area runs from the guard line to this view's height plus one action
                // bar height, across the full physical screen width.
                Rect screen = new Rect(0, guardOffsetY, realWidth, ArticleHtmlWebViewRoot.this.getHeight() + ArticleHtmlWebViewRoot.this.getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material));
                // A zero-size anchor point 5 scaled units inside the right edge at the guard line,
                // so the action-menu tip points at the top-right overflow button.
                Rect contentRect = new Rect((int)(realWidth - 5.f * GlobalConfiguration.DPI), guardOffsetY, 0, 0);
                contentRect.right = contentRect.left;
                contentRect.bottom = contentRect.top;

                // A square of 120 scaled units in the bottom-left corner that no tip may cover.
                Rect transz = new Rect(0, (int)(screen.bottom - 120.f * GlobalConfiguration.DPI), (int)(120.f * GlobalConfiguration.DPI), screen.bottom);
                avoidRects.add(transz);

                tipsActionMenu.locate(avoidRects, contentRect, screen);
                // Element rectangles come from page content, so each one is shifted right by the
                // navigation bar width to match screen coordinates; the rectangles in
                // mTipsLocation are changed in place.
                int offsetX = ArticleHtmlWebViewRoot.this.getResources().getDimensionPixelOffset(R.dimen.navigation_bar_width);
                // Tries each read-more rectangle in turn, placing the tip at the top or bottom
                // end, and stops at the first one where locate leaves the tip visible.
                for (Rect rect : mTipsLocation.readmore) {
                    rect.left += offsetX;
                    rect.right += offsetX;
                    fixOutOfScreenOffset(realWidth, rect);
                    tipsExpandGesture.locate(avoidRects, rect, screen, new ToolTipView.LocationEnum[]{ToolTipView.LocationEnum.TopEnd, ToolTipView.LocationEnum.BottomEnd});
                    if (tipsExpandGesture.getVisibility() == VISIBLE) {
                        break;
                    }
                }
            }

            // Slides a rectangle left by its overhang so its right edge sits on the screen edge,
            // keeping its width; e.g. realWidth 1080 and a rect from 1000 to 1200 gives delta 120
            // and a rect from 880 to 1080.
            private void fixOutOfScreenOffset(int realWidth, Rect rect) {
                if (rect.right > realWidth) {
                    int delta = rect.right - realWidth;
                    rect.left -= delta;
                    rect.right -= delta;
                }
            }

            // Tips stay hidden while this reader is not visible or the navigation drawer is shown;
            // otherwise the base dialog decides.
            @Override
            public boolean canShowTips() {
                if (ArticleHtmlWebViewRoot.this.getVisibility() != VISIBLE) {
                    return false;
                }

                if (getIsDrawerShown()) {
                    return false;
                }

                return super.canShowTips();
            }
        };
    }

    public ArticleHtmlController getArticleController() {
        return mController;
    }

    /**
     * Storing the controller starts its load at once, so its listener must already be set, as init
     * does.
     */
    private void setArticleController(ArticleHtmlController mArticleController) {
        this.mController = mArticleController;

        if (mController != null) {
            mController.invokeStartLoad();
        }
    }

    public void requestActiveControlCoordinates() {
        if(mController != null) {
            mController.requestActiveControlCoordinates();
        }
    }

    public void setMyLibraryClickFinish(boolean b) {
        mMyLibraryClickFinish = b;
    }

    public void openProfile(String userId) {
        if (mController != null) {
            mController.openProfile(userId);
        }
    }

    public void showRadio() {
        if (mController != null) {
            mController.showRadio();
        }
    }

    /**
     * The title is updated even when no controller exists yet.
     */
    public void switchToMode(ArticleHtmlController.Mode mode, SearchDbAdapter.SearchParams params) {
        if (mController != null) {
            mController.switchToMode(mode, params);
        }

        setTitle(mode);
    }

    /**
     * Only Bookmarks, Monitors, TopNews and Profile get a fixed title here; in any other mode the
     * title stays as it is until the controller sends one through updateTitleBar.
     */
    private void setTitle(ArticleHtmlController.Mode mode) {
        if (mode.equals(ArticleHtmlController.Mode.Bookmarks)) {
            mTitle.setText(R.string.bookmarks);
        } else if (mode.equals(ArticleHtmlController.Mode.Monitors)) {
            mTitle.setText(R.string.monitors);
        } else if (mode.equals(ArticleHtmlController.Mode.TopNews)) {
            mTitle.setText(R.string.newsfeed);
        } else if (mode.equals(ArticleHtmlController.Mode.Profile)) {
            mTitle.setText(R.string.profile);
        }
    }

    public void updateTranslationStatus(boolean enableTranslation){
        mEnableTranslation = enableTranslation;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Recycles the controller and drops it so the null checks in the other methods turn later
        // calls into no-ops.
        if (mController != null) {
            mController.recycle();
            mController = null;
        }
        if (mWebView != null) {
            mWebView.setWebViewClient(null);
            // Detaching the client and loading an empty page stops the WebView from calling back
            // into this view after it leaves the window.
            mWebView.loadDataWithBaseURL("about:blank", "", "text/html", "utf-8", null);
            mWebView = null;
        }
        // Cancels a pending tooltip-element request so it cannot run against a detached view; the
        // listener and view group are cleared so pending posts skip them.
        mToolTipsDialog.clean();
        HandlerHolder.getHandler().removeCallbacks(mGetTooltipElementsRunnable);
        listener = null;

        viewGroup = null;
        super.onDetachedFromWindow();
    }

    /**
     * Must be called before the other controller-backed methods: it stores the library controller,
     * picks the view group this reader fades over, and creates and starts the article controller
     * in the given mode.
     */
    public void init(ArticleHtmlController.Mode mode, final ViewGroup viewGroup, MyLibraryController myLibraryController, MyLibraryItem myLibraryItem) {
        // Set first because the controller subclass below reads this field whenever it needs the
        // library controller.
        setMyLibraryController(myLibraryController);

        this.viewGroup = viewGroup;
        // Without a supplied group a detached LinearLayout stands in, so show and hide can still
        // toggle its visibility without null checks.
        if(this.viewGroup == null){
            this.viewGroup = new LinearLayout(getContext());
        }

        // Keeps animation drawing caches on both views so the alpha fades do not rebuild them on
        // every run.
        this.viewGroup.setPersistentDrawingCache(PERSISTENT_ANIMATION_CACHE);
        getView().setPersistentDrawingCache(PERSISTENT_ANIMATION_CACHE);

        ArticleHtmlController articleController = new ArticleHtmlController(mWebView, myLibraryItem, mode) {
            @Override
            protected MyLibraryController getMyLibraryController() {
                return ArticleHtmlWebViewRoot.this.mMyLibraryController;
            }
        };
        // The listener is attached before setArticleController starts the load, so callbacks from
        // the very start of loading reach this view.
        articleController.setListener(this);
        setArticleController(articleController);

        setTitle(mode);
    }

    public void setPdfController(PdfDocumentController pdfController) {
        if (mController != null) {
            mController.setPdfController(pdfController);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void readingStatStartStop(boolean start) {
        if (mController != null) {
            mController.readingStatStartStop(start);
        }
    }

    public void resumeTimers() {
        if (mController != null) {
            mController.resumeTimers();
        }
    }

    public void setMyLibraryController(MyLibraryController mMyLibraryController) {
        this.mMyLibraryController = mMyLibraryController;
    }

    public void hideAllDialogs() {
        if (mController != null) {
            mController.hideAllDialogs();
        }
    }

    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        if (mController != null) {
            mController.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void hide() {
        hide(false, false);
    }

    /**
     * Closes the keyboard, then, if no show or hide is running, pauses the controller and after
     * 300 ms tells the listener and fades this view out over 500 ms; in main-menu mode, or without
     * a view group, no fade runs and this view stays visible.
     */
    public void hide(final boolean isMainMenuMode, final boolean isFromClick) {
        // The keyboard is hidden even when the method then returns early, so escape or back always
        // dismisses it.
        View focused = ((Activity)getContext()).getCurrentFocus();
        if (focused != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }

        if (mController == null) {
            return;
        }

        // A hide during a running show or hide is dropped; startedHandleHide stays set until the
        // fade ends, so repeated calls cannot queue several fades.
        if (startedHandleHide || startedHandleShow) {
            return;
        }

        mController.pause(true);
        startedHandleHide = true;
        // The article is captured now, before the delay, so onHide receives the article that was
        // open when hide was called.
        final Article article = mController.getArticle();

        postDelayed(new Runnable() {
            @Override
            public void run() {
                if(listener != null) {
                    listener.onHide(article, isMainMenuMode, isFromClick);
                }

                // The underlying group is made visible before this view fades out, so it shows
                // through as the alpha drops.
                if(!isMainMenuMode && viewGroup != null) {
                    viewGroup.setVisibility(VISIBLE);
                    AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
                    alphaAnimation.setDuration(ANIMATION_DURATION);
                    alphaAnimation.setInterpolator(new LinearInterpolator());
                    alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Only after the fade ends is this view set invisible and the flag
                            // cleared, allowing the next show or hide.
                            startedHandleHide = false;
                            getView().setVisibility(INVISIBLE);
                            if (listener != null) {
                                listener.onVisibilityChanged();
                            }

                            mController.hideAllDialogs();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    getView().clearAnimation();
                    getView().startAnimation(alphaAnimation);
                }

                else{
                    // Without a fade nothing will clear the flag later, so it is cleared here.
                    startedHandleHide = false;
                }
            }
        }, 300);
    }

    /**
     * Opening an article starts a fresh navigation history and SmartFlow mode with the article
     * carried in the search params, then fades the reader in.
     */
    public void showArticle(Article article) {
        if (mController == null) {
            return;
        }

        SearchDbAdapter.SearchParams searchParams = new SearchDbAdapter.SearchParams();
        searchParams.setArticle(article);
        mController.clearHistory();
        mController.switchToMode(ArticleHtmlController.Mode.SmartFlow, searchParams);
        show();
    }

    public void updateDynamicArtInfo(String articleId) {
        if (mController != null) {
            mController.updateDynamicArtInfo(articleId);
        }
    }

    /**
     * Returns null when no controller is set, so callers must check before subscribing.
     */
    public Observable<List<Page>> updateCommentsCountObservable(List<Page> pages) {

        if (mController != null) {
            return mController.updateCommentsCountObservable(pages);
        }

        return null;
    }

    public void showFontMenu() {
        if (mController != null) {
            mController.showFontMenu();
        }
    }

    public void showTranslateMenu(Article article, View v) {
        if (mController != null) {
            mController.showTranslateMenu();
        }
    }

    @Override
    public void updateSearchText(String mText) {

    }

    public Article getArticle() {
        if (mController != null) {
            return mController.getArticle();
        }
        return null;
    }

    /**
     * Switches to Search mode and shows the reader; history is cleared only when the reader was
     * hidden, so a search from an open reader keeps the earlier pages reachable through back.
     */
    public void showSearch(SearchDbAdapter.SearchParams searchParam) {
        if (mController == null) {
            return;
        }

        if (getView().getVisibility() != View.VISIBLE) {
            mController.clearHistory();
        }

        mController.switchToMode(ArticleHtmlController.Mode.Search, searchParam);
        show();

        // The query is put back into the search box without submitting, so the search listener
        // does not fire again.
        mSearchView.setQuery(searchParam.getText(), false);
    }

    public HttpLocalWebServerImages getImageServer() {
        if (mController != null) {
            return mController.getImageServer();
        }
        return null;
    }

    /**
     * Same visibility-based history rule as showSearch, then Profile mode with the given params.
     */
    public void showUserProfile(SearchDbAdapter.SearchParams param) {
        if (mController == null) {
            return;
        }

        if (getView().getVisibility() != View.VISIBLE) {
            mController.clearHistory();
        }

        mController.switchToMode(ArticleHtmlController.Mode.Profile, param);
        show();
    }

    /**
     * Passes the URL to Opinion mode under the opinion key; if building the JSON params throws,
     * the error is printed and the mode and visibility stay unchanged.
     */
    public void showOpinion(String url) {
        if (mController == null) {
            return;
        }

        if (getView().getVisibility() != View.VISIBLE) {
            mController.clearHistory();
        }

        try {
            mController.switchToMode(ArticleHtmlController.Mode.Opinion, new SearchDbAdapter.SearchParams().extend(new JSONObject().putOpt("opinion", url)));
            show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fades this view in over the underlying group; it does nothing while another show or hide
     * runs, when already visible, or before init.
     */
    private void show() {
        if (startedHandleShow || startedHandleHide) {
            return;
        }

        if (getView().getVisibility() == VISIBLE) {
            return;
        }

        if (mController == null) {
            return;
        }

        startedHandleShow = true;
        // The controller is resumed and visibility set before the fade starts, so the listener
        // sees the new state at once and the content is live during the fade.
        mController.pause(false);

        getView().setVisibility(VISIBLE);
        if (listener != null) {
            listener.onVisibilityChanged();
        }

        AlphaAnimation alphaAnimation = new AlphaAnimation(0.f, 1.f);
        alphaAnimation.setDuration(ANIMATION_DURATION);
        alphaAnimation.setInterpolator(new LinearInterpolator());
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                startedHandleShow = false;
                // Once fully opaque, the group underneath is hidden and the WebView takes focus so
                // keys such as escape reach this view tree.
                viewGroup.setVisibility(INVISIBLE);
                mWebView.requestFocus();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        getView().clearAnimation();
        getView().startAnimation(alphaAnimation);
    }

    public void updatePage(boolean hasLayout) {
        if (mController != null){
            mController.updatePage(hasLayout);
        }
    }

    public ArticleHtmlController.Mode getMode() {
        if(mController != null){
            return mController.getMode();
        }

        return null;
    }

    /**
     * With no service given, a chooser dialog is shown; its flag is the inverse of the
     * hide_sharing string resource parsed as a boolean.
     */
    @Override
    public void onShareClick(Sharing.ShareService shareService, Article article) {
        Sharing sharing = new Sharing((Activity) getContext(), article);
        if (null == shareService) {
            boolean isWhiteLabel = !Boolean.parseBoolean(getContext().getString(R.string.hide_sharing));
            sharing.showSelectorDialog(isWhiteLabel);
        } else {
            sharing.share(shareService);
        }
    }

    /**
     * Posted to the handler created with this view, so the action bar change runs on that
     * handler's thread whichever thread the controller reports from.
     */
    @Override
    public void onContentClick(final boolean isShown) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isShown) {
                    showToolbar();
                } else {
                    hideToolbar();
                }
            }
        });
    }

    @Override
    public void onModeChanged(ArticleHtmlController.Mode mode) {

    }

    @Override
    public void onPageChanged() {
        if (mController != null && listener != null) {
            listener.onPageChanged();
        }
    }

    /**
     * A preview click hides the reader without main-menu mode, so the fade runs, and passes on
     * whether it came from zoom.
     */
    @Override
    public void onPreviewClick(boolean isViewArticleFromZoom) {
        hide(false, isViewArticleFromZoom);
    }

    /**
     * Builds the radio intent from the article's issue library item and adds the article's radio
     * region id under issue_article_id so playback can start at this article.
     */
    @Override
    public void onListenClick(Article article) {
        MyLibraryItem item = article.getIssue().getMyLibraryItem();
        Intent intent = GApp.sInstance.getPageController().getRadio(item.getTitle(), item.getCid(), item.getIssueDateString(), item.getServiceName(), false);
        intent.putExtra("issue_article_id", article.getRadioBaseRegionId());
        getContext().startActivity(intent);
    }

    /**
     * Only a BaseNavigationBarActivity host has an action bar to toggle; any other host is left
     * unchanged.
     */
    private void hideToolbar() {
        Activity activity = GApp.getActivity(getContext());
        if (activity instanceof BaseNavigationBarActivity) {
            ((BaseNavigationBarActivity) activity).showActionBar(false);
        }
    }

    private void showToolbar() {
        Activity activity = GApp.getActivity(getContext());
        if (activity instanceof BaseNavigationBarActivity) {
            ((BaseNavigationBarActivity) activity).showActionBar(true);
        }
    }

    /**
     * Clears the known tip positions, cancels any pending request, and if at least one tip setting
     * is enabled asks the controller for element positions 7 seconds later; the answer arrives in
     * onTipsLocationReceived.
     */
    private void getTooltipElements() {
        mTipsLocation = new ArticleHtmlController.TipsLocation();

        HandlerHolder.getHandler().removeCallbacks(mGetTooltipElementsRunnable);
        boolean tipEnabled = false;

        // Any single enabled tip is enough to schedule the request.
        for (String tip : ArticleHtmlController.TIPS_SETTINGS) {
            if (GApp.sInstance.getUserSettings().isShowTips(tip)) {
                tipEnabled = true;
                break;
            }
        }

        if (tipEnabled) {
            mGetTooltipElementsRunnable = new Runnable() {
                @Override
                public void run() {
                    // Conditions are checked when the delay ends, since the activity may be
                    // finishing, this view hidden, or the controller gone or not ready by then.
                    if (!((Activity)getContext()).isFinishing()
                            && getVisibility() == VISIBLE
                            && mController != null
                            && mController.isReady()) {
                        mController.getTooltipElements();
                    }
                }
            };
            HandlerHolder.getHandler().postDelayed(mGetTooltipElementsRunnable, 7000);
        }
    }

    @Override
    public void onTextViewReady() {
        if (listener != null) {
            listener.onTextViewReady();
        }

        getTooltipElements();
    }

    /**
     * On a real layout change while visible, tip positions are reset and re-requested, and an open
     * action popup is rebuilt so it anchors to the moved button.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Unchanged layouts and a hidden reader skip the tip and popup work.
        if (!changed || getView().getVisibility() != VISIBLE) {
            return;
        }
        mTipsLocation = new ArticleHtmlController.TipsLocation();
        // Shows the tips after 100 ms with the emptied positions, so only tips that need no page
        // element survive prepareTips until new positions arrive.
        mToolTipsDialog.showDelayed(100);

        getTooltipElements();

        if (mActionWindow != null && mActionWindow.isShowing()) {
            View v = mActionWindow.getAnchorView();
            mActionWindow.dismiss();
            showActionDialog(v);
        }
    }


    public void onBackPressed() {
        if (mController != null) {
            mController.onBackPressed();
        }
    }


    /**
     * Posted through HandlerHolder's handler before touching the title view; the dropdown arrow
     * marks that tapping the title opens the main menu.
     */
    @Override
    public void updateTitleBar(final String title, final boolean supportMainMenu) {
        HandlerHolder.getHandler().post(new Runnable() {
            @Override
            public void run() {
                mTitle.setText(title);

                if (supportMainMenu) {
                    mTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_dropdown_arrow_semi), null);
                } else {
                    mTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }

                if (listener != null) {
                    listener.updateTitleBar(title, supportMainMenu);
                }
            }
        });
    }

    /**
     * Escape hides the reader, using mMyLibraryClickFinish as the main-menu flag; with its default
     * of true, no fade runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_ESCAPE:
                hide(mMyLibraryClickFinish, false);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stores the reported positions on the handler's thread and shows the tips at once, so
     * configureTips places them with these rectangles.
     */
    @Override
    public void onTipsLocationReceived(final ArticleHtmlController.TipsLocation locations) {
        HandlerHolder.getHandler().post(new Runnable() {
            @Override
            public void run() {
                mTipsLocation = locations;
                mToolTipsDialog.showDelayed(0);
            }
        });
    }

    @Override
    public void onArticleCommentsCountUpdate(String articleId, int commentsCount) {
        if (listener != null) {
            listener.onArticleCommentsCountUpdate(articleId, commentsCount);
        }
    }

    @Override
    public void onArticleBookmarked(String articleId, String border) {
        if (listener != null) {
            listener.onArticleBookmarked(articleId, border);
        }
    }

    /**
     * Moves this view up when the active control reaches past the visible window height. E.g. top
     * 900, height 200 and a screen height of 1000 give a bottom of 1100, which fits in height, so
     * setTop(-100) lifts its bottom to the screen edge; a control taller than the screen is
     * instead lifted so its top meets the view's top.
     */
    @Override
    public void updatePositionToFitActiveControl(int top, int height){
        int activeControlTop = GlobalConfiguration.getDimensionSize(top);
        int activeControlHeight = GlobalConfiguration.getDimensionSize(height);
        int offsetActiveControl = activeControlTop + activeControlHeight;
        try {
            // Errors here, such as a non-Activity context, are printed and the position left
            // unchanged.
            Rect rect = new Rect();
            ((Activity) getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            int screenHeight = rect.bottom - rect.top;
            if (offsetActiveControl >= screenHeight) {
                if (activeControlHeight > screenHeight) {
                    setTop(-activeControlTop);
                } else {
                    setTop(screenHeight - offsetActiveControl);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onScriptReady() {
        if (listener != null) {
            listener.onScriptReady();
        }
    }

    /**
     * The controller reports back with no history left; the host is told as a back press so it can
     * close or leave the reader.
     */
    @Override
    public void onBackNoHistory() {
        if (listener != null) {
            listener.onBackPressed();
        }
    }

    public Toolbar getToolBar() {
        return toolBar;
    }

    public TextView getTitleView() {
        return mTitle;
    }


    /**
     * Builds the overflow popup each time from the current state: font size always, listen when
     * allowed, translate when enabled and online, and any settings entries the host BaseActivity
     * adds, anchored to the given view.
     */
    private void showActionDialog(View v) {
        mActionWindow = ListPopupWindowEx.createThemed(getContext());
        java.util.List<CommonListItem> items = new ArrayList<>();

        CommonListItem fontSize = new CommonListItem(0, R.drawable.am_font,
                GApp.sInstance.getString(R.string.btn_font_size), null, new CommonListItem.ItemOnClickListener() {
            @Override
            public void onClick(CommonListItem item, int index) {
                mActionWindow.dismiss();
                showFontMenu();
            }
        });
        items.add(fontSize);

        // Since && binds tighter than ||, listening is offered either in SmartFlow mode for a
        // radio-capable item, or when the network is up and offline service is not reported
        // available.
        boolean canListen = (mController.getMode() == ArticleHtmlController.Mode.SmartFlow
                && mController.mItem.isRadioSupported()
                || NetworkConnectionManager.isNetworkAvailable() && !GApp.sInstance.getServiceReachability().isOfflineAvailable());

        if (canListen) {
            CommonListItem listen = new CommonListItem(0, R.drawable.i_radio_light,
                    GApp.sInstance.getString(R.string.btn_listen), null, new CommonListItem.ItemOnClickListener() {
                @Override
                public void onClick(CommonListItem item, int index) {
                    mActionWindow.dismiss();
                    // In SmartFlow the host handles listening through the listener; other modes
                    // open the radio through the controller.
                    if (mController.getMode() == ArticleHtmlController.Mode.SmartFlow) {
                        if (listener != null) {
                            listener.onListen();
                        }
                    } else {
                        showRadio();
                    }
                }
            });
            items.add(listen);
        }

        if (mEnableTranslation && NetworkConnectionManager.isNetworkAvailable()) {
            CommonListItem translate = new CommonListItem(0, R.drawable.am_translate,
                    GApp.sInstance.getString(R.string.translate), null, new CommonListItem.ItemOnClickListener() {
                @Override
                public void onClick(CommonListItem item, int index) {
                    mActionWindow.dismiss();
                    // The network is checked again on click because it may drop between building
                    // the menu and the tap.
                    if (NetworkConnectionManager.isNetworkAvailable()) {
                        showTranslateMenu(null, v);
                    } else {
                        Toast.makeText(getContext(), getContext().getString(R.string.error_problem_internet_connection), Toast.LENGTH_LONG).show();
                    }
                }
            });
            items.add(translate);
        }

        if (getContext() instanceof BaseActivity) {
            ((BaseActivity)getContext()).addSettingsPopup(mActionWindow, items);
        }

        CommonListItem.RoundedListItemBaseAdapter adapter = new CommonListItem.RoundedListItemBaseAdapter(getContext(), items);
        mActionWindow.setAdapter(adapter);
        mActionWindow.setAnchorView(v);
        mActionWindow.show();
    }

    /**
     * Returns this view itself, so getView().setVisibility changes this reader's own visibility.
     */
    private ViewGroup getView() {
        return this;
    }

    /**
     * Public host callback target; set through setListener and cleared on detach.
     */
    public Listener listener;
    private WebView mWebView;
    private ViewGroup viewGroup;
    private Toolbar toolBar;
    private TextView mTitle;
    private ListPopupWindowEx mActionWindow;
    private ArticleHtmlController.TipsLocation mTipsLocation;
    private ToolTipsDialog mToolTipsDialog;
    private Runnable mGetTooltipElementsRunnable;
    private SearchView mSearchView;
    private ArticleHtmlController mController;
    private MyLibraryController mMyLibraryController;
    /**
     * Guard flags for the show and hide fades, set when a transition starts and cleared when its
     * animation ends; each blocks both directions while set.
     */
    private volatile boolean startedHandleHide;
    private volatile boolean startedHandleShow;

    /**
     * Passed as the main-menu flag when escape hides the reader; true skips the fade.
     */
    private boolean mMyLibraryClickFinish = true;
    private boolean mEnableTranslation;

    /**
     * Bound to the looper of the thread that creates this view, and used to run toolbar changes
     * from controller callbacks.
     */
    private final Handler mHandler = new Handler();
}
