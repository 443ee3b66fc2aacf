/*
 * Hosts a stack of reading screens inside one FrameLayout, where the last child is the visible top
 * and the one that answers to back, mode and reading-stat calls. The stack holds list views
 * (FlowObjectsView in SmartFlow, Search, Profile, Opinion or Bookmarks mode), ArticleDetailsView
 * pages and AddCommentViewFlow editors. Pushing goes through addView, and popping goes through
 * onBackPressed with a slide-down animation. Actions from the children come back in through three
 * listeners: the FlowListener built in init, an ArticleDetailsView.Listener per article, and a
 * SmartPopupListener per popup. Outward events go to the ArticleHtmlWebViewRoot.Listener. Shared
 * state includes the show/hide animation flags, a lazily filled translation-language cache and the
 * user's languages, which are loaded once.
 */
package com.evsanor.pressreader.android.reading.nativeflow;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.ServiceReachability;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Image;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.net.IssueService;
import com.evsanor.pressreader.android.core.net.UserService;
import com.evsanor.pressreader.android.core.resources.ResourceUrlDownloader;
import com.evsanor.pressreader.android.core.resources.TranslationLanguages;
import com.evsanor.pressreader.android.core.utils.HttpLocalWebServerImages;
import com.evsanor.pressreader.android.mylibrary.MyLibraryController;
import com.evsanor.pressreader.android.mylibrary.NewspaperInfo;
import com.evsanor.pressreader.android.reading.SmartFlowView;
import com.evsanor.pressreader.android.reading.SmartPopup;
import com.evsanor.pressreader.android.reading.SmartPopupActionsConfig;
import com.evsanor.pressreader.android.reading.SmartPopupBuilder;
import com.evsanor.pressreader.android.reading.SmartPopupListener;
import com.evsanor.pressreader.android.reading.nativeflow.adapters.ProfileDataProvider;
import com.evsanor.pressreader.android.reading.nativeflow.blocks.FlowArticleView;
import com.evsanor.pressreader.android.reading.nativeflow.blocks.FlowSectionView;
import com.evsanor.pressreader.android.reading.nativeflow.comments.AddCommentView;
import com.evsanor.pressreader.android.reading.nativeflow.comments.AddCommentViewFlow;
import com.evsanor.pressreader.android.reading.nativeflow.model.Comment;
import com.evsanor.pressreader.android.reading.nativeflow.model.Label;
import com.evsanor.pressreader.android.reading.nativeflow.views.ArticleFontSizeManager;
import com.evsanor.pressreader.android.reading.nativeflow.views.ArticlePreviewLayoutManager;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlWebViewRoot;
import com.evsanor.pressreader.android.search.SearchDbAdapter;
import com.evsanor.pressreader.android.search.SearchView;
import com.evsanor.pressreader.android.tooltips.ToolTipView;
import com.evsanor.pressreader.android.tooltips.ToolTipsDialog;

import ep.odyssey.PdfDocumentController;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class NativeSmartFlow extends FrameLayout implements SmartFlowView {

    /**
     * Fade-in length in milliseconds, used only by show(). The fade-out in hide(boolean, boolean)
     * runs for 100 ms instead.
     */
    private static final int ANIMATION_DURATION = 500;
    /**
     * True while the fade-in runs. Both show() and hide(boolean, boolean) return early while this
     * flag or startedHandleHide is set, so a second call made during either animation is dropped,
     * not queued.
     */
    private boolean startedHandleShow;
    private boolean startedHandleHide;
    /**
     * Kept so that any FlowObjectsView pushed later gets the same state in addView. It also
     * decides whether the default popup offers the translate action.
     */
    private boolean mIsTranslationEnabled;
    private ArticleHtmlWebViewRoot.Listener listener;
    /**
     * Article passed to the outward listener's onHide. It is replaced by showArticle and by
     * setLastArticleDisplayed when the caller is still the top view.
     */
    private Article mLastArticleDisplayed;
    /**
     * Set only by openProfile with a null id. Every openProfile call and onDetachedFromWindow end
     * and clear it, so at most one account-change subscription is live.
     */
    private Subscription mAccountChangedSubscription;
    /**
     * Created in init and handed to every FlowObjectsView built afterwards. Views pushed before
     * init receive null.
     */
    private FlowListener mInternalListener;
    /**
     * Holds the user-settings request from loadLanguageSettings, and onDetachedFromWindow
     * unsubscribes it. In RxJava 1, anything added to a CompositeSubscription after it has been
     * unsubscribed is unsubscribed at once.
     */
    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();
    /**
     * Base language codes taken from the user settings. It stays null until the first response
     * arrives, and loadLanguageSettings fetches only while it is null.
     */
    private Set<String> mUsedLanguages;
    /**
     * Reset to null both by dismissProgressDialog and by the dialog's own cancel listener, so a
     * later dismiss after a user cancel does nothing.
     */
    protected volatile Dialog mProgressDialog;
    /**
     * Built on the first showTranslateMenu call from the "translation" object of the settings
     * config and reused for the life of this view.
     */
    private TranslationLanguages mTranslationLanguages;
    private PdfDocumentController mPdfDocumentController;
    /**
     * The most recently built popup, overwritten by every createSmartPopup call. Only this one is
     * forwarded onActivityResult.
     */
    private SmartPopup smartPopupWindow;
    private ToolTipsDialog mToolTipsDialog;
    /**
     * Assigned only in init for SmartFlow mode. showTranslateMenu reads its language in SmartFlow
     * mode, and openRadioActivity uses its issue when no article is given.
     */
    private MyLibraryItem mMyLibraryItem;
    private MyLibraryController myLibraryController;
    /**
     * One instance is shared by every FlowObjectsView this view creates. It is resized from layout
     * changes, not per child.
     */
    private ArticlePreviewLayoutManager mArticlePreviewLayoutManager;

    public NativeSmartFlow(@NonNull Context context) {
        // Wrapping the context in the light theme makes every child inflated with getContext() use
        // that theme, whatever the host activity's theme is. Each constructor does the same and
        // then calls initImageResolver.
        super(new ContextThemeWrapper(context, com.evsanor.pressreader.android.R.style.Theme_Pressreader_Light));
        initImageResolver();
    }

    public NativeSmartFlow(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(new ContextThemeWrapper(context, com.evsanor.pressreader.android.R.style.Theme_Pressreader_Light), attrs);
        initImageResolver();
    }

    public NativeSmartFlow(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(new ContextThemeWrapper(context, com.evsanor.pressreader.android.R.style.Theme_Pressreader_Light), attrs, defStyleAttr);
        initImageResolver();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public NativeSmartFlow(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(new ContextThemeWrapper(context, com.evsanor.pressreader.android.R.style.Theme_Pressreader_Light), attrs, defStyleAttr, defStyleRes);
        initImageResolver();
    }

    private void initImageResolver() {
        // This runs from the constructor before any layout, so getWidth() and getHeight() are
        // still 0 here. The real size arrives through the layout-change listener below.
        mArticlePreviewLayoutManager = new ArticlePreviewLayoutManager(
            getWidth(), getHeight());
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Both sides are negated sizes (top - bottom is minus the height), so this fires
                // only when the width or height changes, not on a pure move. Example: going from
                // (0,0,100,200) to (10,0,110,200) gives -200 = -200 and -100 = -100, so the call
                // is skipped.
                if (top - bottom != oldTop - oldBottom || left - right != oldLeft - oldRight) {
                    int width = right - left;
                    // A collapsed layout with zero width or height never reaches init, so the
                    // manager keeps its last usable size.
                    if (width > 0) {
                        int height = bottom - top;
                        if (height > 0) {
                            mArticlePreviewLayoutManager.init(width, height);
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds the base SmartFlow list for the library item, pushes it and loads it, then tells the
     * outward listener the flow is ready. init calls this only in SmartFlow mode.
     */
    private void loadData(final MyLibraryItem mylibraryItem) {

        FlowObjectsView flowObjectsView = new FlowObjectsView(this,
            ArticleHtmlController.Mode.SmartFlow, getContext(),
            mInternalListener, mPdfDocumentController,
            mArticlePreviewLayoutManager);
        // The view is pushed before loading so that the addView override has already applied the
        // translation state and the search-submit hook.
        addView(flowObjectsView);
        flowObjectsView.loadMylibraryItem(mylibraryItem);
        if (listener != null)
            listener.onScriptReady();
    }

    private void show() {
        // If a fade in either direction is running, the call is ignored rather than reversing the
        // animation.
        if (!startedHandleShow && !startedHandleHide) {
            // Only a hidden view is faded in. The top list gets onShow first, and a call on a view
            // that is already visible does nothing, even for a freshly pushed child.
            if (getVisibility() != View.VISIBLE) {
                View lastChild = getLastChild();
                if (lastChild instanceof FlowObjectsView) {
                    ((FlowObjectsView) lastChild).onShow();
                }

                startedHandleShow = true;
                // Visibility must be VISIBLE before the alpha animation starts, or the fade would
                // not be drawn. The outward listener is told right after.
                setVisibility(View.VISIBLE);
                if (listener != null)
                    listener.onVisibilityChanged();
                AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setDuration(ANIMATION_DURATION);
                anim.setInterpolator(new LinearInterpolator());
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        startedHandleShow = false;
                        // Focus is requested only once the fade ends, so key events such as back
                        // reach this view after it is fully shown.
                        requestFocus();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                // Cancels any animation still attached to this view so the new fade starts from
                // alpha 0.
                clearAnimation();
                startAnimation(anim);
            }
        }
    }

    /**
     * Builds the one-tip tooltip dialog from R.layout.tooltip_sf but does not show it, since
     * callers call showDelayed. The tooltip's position is left to the FindTipsAnchorView callback,
     * because the article case and the list case anchor it differently.
     */
    private void createTips(final FindTipsAnchorView findViewAnchor) {
        mToolTipsDialog = new ToolTipsDialog(GApp.getActivity(getContext()), LayoutInflater.from(getContext()).inflate(R.layout.tooltip_sf, null)) {
            @Override
            protected void prepareTips(List<String> tips) {
                // This key is the same one showArticle checks with isShowTips before building the
                // dialog.
                tips.add("native_smartflow_switch_pageview_invisibility");
            }

            @Override
            protected void configureTips(View root, List<String> tips) {
                ToolTipView menuTooltip = (ToolTipView) root.findViewById(R.id.tipsActionMenu);
                View tipsExpandGesture = root.findViewById(R.id.tipsExpandGesture);
                // Only the action-menu tooltip is used, so the expand-gesture hint in the shared
                // layout is hidden.
                tipsExpandGesture.setVisibility(View.GONE);
                menuTooltip.getTextView().setText(R.string.tips_sf_action_menu);
                menuTooltip.setArrowVisibility(false, true, false, false, 5);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) menuTooltip.getLayoutParams();
                // The callback changes these RelativeLayout params in place, and that is how the
                // tooltip gets its rule and top margin.
                findViewAnchor.findAnchorView(params);
            }
        };
    }

    @Override
    public void onBackPressed() {
        onBackPressed(true);
    }

    /**
     * Pops the top screen. With addComment true, a top AddCommentViewFlow may consume the back
     * press through handleBackClick. hideAddCommentView passes false so the editor closes without
     * being asked. With one child or none, back is passed to the outward listener.
     */
    public void onBackPressed(boolean addComment) {
        if (getChildCount() > 1) {
            final View viewToRemove = getChildAt(getChildCount() - 1);
            if (addComment) {
                if (viewToRemove instanceof AddCommentViewFlow && ((AddCommentViewFlow) viewToRemove).handleBackClick()) {
                    return;
                }
            }
            dismissDown(viewToRemove);
            // removeView runs only when the slide animation ends, so the top view still counts
            // here and the screen being revealed sits at index childCount - 2. Its reading stats
            // restart at once.
            readingStartStopOnView(getChildAt(getChildCount() - 2), true);
        } else {
            // A single non-SmartFlow screen, such as a lone search or profile list, is removed so
            // the container is left empty. A SmartFlow base list is kept, since it is loaded only
            // once in init. With no children getMode is null, but the count check stops any
            // removal.
            if (getMode() != ArticleHtmlController.Mode.SmartFlow && getChildCount() == 1) {
                removeViewAt(0);
            }
            if (listener != null) {
                listener.onBackPressed();
            }
        }

    }

    @Override
    public void addView(View child) {
        // Every push first stops reading stats on the current top, since the new child is about to
        // cover it. Only this one-argument addView overload does this.
        readingStatStartStop(false);
        if (child instanceof FlowObjectsView) {
            final FlowObjectsView flowObjectsView = (FlowObjectsView) child;
            // New list views get the container's translation state and have search submits
            // rerouted to showSearch, which either reuses a top Search list or pushes a new one.
            flowObjectsView.updateTranslationStatus(mIsTranslationEnabled);
            flowObjectsView.getSearchView().setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    showSearch(new SearchDbAdapter.SearchParams(query));
                    // Returning true marks the submit as handled by this listener.
                    return true;
                }
            });
        }
        super.addView(child);
    }

    private void dismissDown(final View view) {
        // Slides the view from its resting place down by this container's height, so it ends just
        // below the bottom edge. The view is removed when the 350 ms animation ends. A cancelled
        // animation leaves it in place.
        ObjectAnimator translateAnimator = ObjectAnimator.ofFloat(view, "translationY", 0, getHeight());

        translateAnimator.setDuration(350).setInterpolator(new AccelerateInterpolator());

        translateAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                removeView(view);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        AnimatorSet set = new AnimatorSet();
        set.play(translateAnimator);
        set.start();
    }

    @Override
    public void showArticle(final Article article) {
        // Records the article, fades the container in and, for a non-null article, scrolls the
        // SmartFlow list to it and pushes a detail page. A null article only fades in. In both
        // cases the switch-to-page-view tip can be shown, anchored differently.
        this.mLastArticleDisplayed = article;
        show();
        if (article != null) {
            // Passing the article makes updatePage scroll the SmartFlow list to that article's
            // item, so it is in view when the detail page is popped.
            updatePage(false, article);
            showArticle(article, null);
            if (GApp.sInstance.getUserSettings().isShowTips("native_smartflow_switch_pageview_invisibility")) {
                createTips(new FindTipsAnchorView() {
                    @Override
                    public void findAnchorView(RelativeLayout.LayoutParams params) {
                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        Resources res = getResources();
                        final int resId = R.dimen.abc_action_bar_default_height_material;
                        int actionBarHeight = res
                            .getDimensionPixelOffset(resId);
                        // The tip sits at the right edge, near the bottom of the action bar. The
                        // margin is the action bar height minus 5 times GlobalConfiguration.DPI,
                        // truncated to int: 112 px with DPI 2.0 gives 102.
                        params.topMargin = (int) (actionBarHeight - 5 * GlobalConfiguration.DPI);
                    }
                });
                mToolTipsDialog.showDelayed(500);
            }
        } else if (GApp.sInstance.getUserSettings().isShowTips("native_smartflow_switch_pageview_invisibility")) {
            createTips(new FindTipsAnchorView() {
                @Override
                public void findAnchorView(RelativeLayout.LayoutParams params) {
                    View lastChild = getLastChild();
                    if (lastChild instanceof FlowObjectsView) {
                        FlowObjectsView flowObjectsView = (FlowObjectsView) lastChild;
                        int firstVisibleItemPosition = ((LinearLayoutManager) flowObjectsView.mRecyclerView.getLayoutManager())
                                .findFirstCompletelyVisibleItemPosition();
                        // Layout position 0 is never used as the anchor; the item at position 1 is
                        // used in its place.
                        if (firstVisibleItemPosition == 0) firstVisibleItemPosition = 1;
                        RecyclerView.ViewHolder vh = flowObjectsView.mRecyclerView.findViewHolderForLayoutPosition(firstVisibleItemPosition);
                        if (vh != null && vh.itemView.findViewById(R.id.image_contextMenu)!=null) {
                            // Puts the tip just under the item's context-menu icon: item top plus
                            // icon height, minus a 5-unit dimension. Example: top 300, icon 48,
                            // dimension 10 gives 338. With no holder or no icon the params are
                            // left as they are.
                            params.topMargin = vh.itemView.getTop()
                                    + vh.itemView.findViewById(R.id.image_contextMenu)
                                    .getHeight()
                                    - GlobalConfiguration.getDimensionSize(5);
                            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        }
                    }
                }
            });
            mToolTipsDialog.showDelayed(100);
        }
    }

    @Override
    public void updateDynamicArtInfo(String articleId) {
        // articleId is not used. The whole adapter of the top list is refreshed, and nothing
        // happens when the top is not a list.
        View lastChild = getLastChild();
        if (lastChild instanceof FlowObjectsView) {
            ((FlowObjectsView) lastChild).mAdapter.notifyDataSetChanged();
        }
    }

    protected void initProgressDialog() {
        // A dialog that is already showing is reused, so nested requests (for example a config
        // fetch followed by a popup fetch) do not stack dialogs.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            return;
        }

        mProgressDialog = GApp.sInstance.getUserNotification()
            .showProgressDialog(getContext(), "",
                    GApp.sInstance.getResources().getString(
                R.string.dlg_processing), true, true, null);
        // The dialog can be cancelled by touch, and the cancel listener clears the field so later
        // dismiss calls find null and do nothing.
        mProgressDialog.setCanceledOnTouchOutside(true);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                mProgressDialog = null;
            }
        });
    }

    protected void dismissProgressDialog() {
        // Can be called any number of times: after the first call the field is null and the method
        // returns without effect.
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mProgressDialog = null;
        }
    }

    /**
     * Returns true when there is no network, after showing a long toast. Callers therefore carry
     * on only when it returns false.
     */
    private boolean checkInternet() {
        if (!NetworkConnectionManager.isNetworkAvailable()) {
            Toast.makeText(getContext(), GApp.sInstance.getString(R.string.error_problem_internet_connection), Toast.LENGTH_LONG)
                .show();
            return true;
        }
        return false;
    }

    @Override
    public void showTranslateMenu(Article article, View contextMenuAnchor) {
        if (mTranslationLanguages == null) {
            ResourceUrlDownloader resourceUrlDownloader = GApp.sInstance.getResourceUrlDownloader();
            JsonElement settingsConfigJson = resourceUrlDownloader.getSettingsConfigJson();
            if (settingsConfigJson == null) {
                    initProgressDialog();
                    resourceUrlDownloader.getSettingsConfigAsync()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribe(new Subscriber<Void>() {
                                @Override
                                public void onCompleted() {
                                    dismissProgressDialog();
                                }

                                @Override
                                public void onError(Throwable throwable) {
                                    dismissProgressDialog();
                                }

                                @Override
                                public void onNext(Void aVoid) {
                                    // Unsubscribing before retrying means onCompleted is not
                                    // delivered afterwards, so the retry is the last thing this
                                    // subscriber does.
                                    unsubscribe();
                                    dismissProgressDialog();
                                    showTranslateMenu(article, contextMenuAnchor);
                                }
                            });

                    // Returns without showing anything; the dialog appears only from the retry in
                    // onNext. If the fetch fails, onError only closes the progress dialog.
                    return;
            }
            // Casts the config root to a JsonObject and reads its "translation" member as an
            // object. Each step throws if the shape differs.
            mTranslationLanguages = new TranslationLanguages(((JsonObject) settingsConfigJson).get("translation").getAsJsonObject());
        }

        final TranslationLanguages.Translation translation;

        if (getMode() == ArticleHtmlController.Mode.SmartFlow) {
            // In SmartFlow mode the library item's language is used. That item is set in init,
            // which is the only place that creates a SmartFlow list.
            translation = mTranslationLanguages.get(mMyLibraryItem.getLanguageIso());
        } else {
            if (getLastChild() instanceof ArticleDetailsView) {
                Article currentArticle = ((ArticleDetailsView) getLastChild()).getArticle();
                // An open article is translated from its own original language, whatever list lies
                // beneath it.
                translation = mTranslationLanguages.get(currentArticle.getOriginalLanguageIso());
            } else {
                // For other lists, a group is built from the user's languages. The set drops
                // duplicates, and languages with no entry in the table are skipped.
                Set<TranslationLanguages.Translation> translations = new HashSet<>();
                if (mUsedLanguages != null) {
                    for (String lang : mUsedLanguages) {
                        TranslationLanguages.Translation translationItem = mTranslationLanguages.get(lang);
                        if (translationItem != null) {
                            translations.add(translationItem);
                        }
                    }
                }
                if (!translations.isEmpty()) {
                    translation = new TranslationLanguages.GroupTranslation(translations);
                } else {
                    // Null when user languages have not loaded yet or none of them is in the
                    // table. The language-not-supported toast is shown in that case.
                    translation = null;
                }
            }
        }

        if (translation != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.languages)
                    .setItems(translation.getDisplayTranslations(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The tapped index goes straight into availableTranslations, so that
                            // list and getDisplayTranslations must line up position for position.
                            TranslationLanguages.Translation selection = translation.availableTranslations.get(which);
                            View lastChild = getLastChild();
                            if (lastChild instanceof TranslatableView) {
                                // When the menu was opened for an article from a list, the article
                                // page is pushed first and getLastChild is read again. The
                                // translation then applies to the new page rather than the list.
                                if (article != null && lastChild instanceof FlowObjectsView) {
                                    showArticle(article, null);
                                }
                                ((TranslatableView) getLastChild()).translate(selection);
                            }
                        }
                    });
            builder.create().show();
        } else {
            Toast.makeText(getContext(), R.string.language_not_supported, Toast.LENGTH_LONG)
                    .show();
        }
    }

    @Override
    public void hide() {
        // The top list gets onHide before the container's own fade-out, which uses the non-fast,
        // no-stop variant.
        View lastChild = getLastChild();
        if (lastChild instanceof FlowObjectsView) {
            ((FlowObjectsView) lastChild).onHide();
        }
        hide(false, false);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Ends the account-change subscription and the language request, and cleans the tooltip
        // dialog, so none of them call back into a detached view.
        if (mAccountChangedSubscription != null
                && !mAccountChangedSubscription.isUnsubscribed()) {
            mAccountChangedSubscription.unsubscribe();
        }
        mAccountChangedSubscription = null;
        mCompositeSubscription.unsubscribe();

        if(mToolTipsDialog != null) {
            mToolTipsDialog.clean();
        }

        super.onDetachedFromWindow();
    }

    void setLastArticleDisplayed(View oldLastChild,
            Article articleDisplayed) {
        // Only updates when the caller's view is still on top. A late callback from a screen that
        // has since been covered cannot overwrite the current article.
        if (getLastChild() == oldLastChild) {
            mLastArticleDisplayed = articleDisplayed;
        }
    }

    @Override
    public void hide(boolean fast, boolean needStop) {
        // The soft keyboard is hidden on every call, even when the hide itself is then ignored
        // because an animation is running.
        View viewFocus = GApp.getActivity(getContext())
            .getCurrentFocus();
        if (viewFocus != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(viewFocus
                .getWindowToken(), 0);
        }

        if (startedHandleHide || startedHandleShow) {
            return;
        }
        // The outward listener hears onHide before any animation starts, with the fast and
        // needStop flags passed through.
        startedHandleHide = true;
        if (listener != null)
            listener.onHide(mLastArticleDisplayed, fast, needStop);

        if (!fast) {
            AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
            // The fade-out takes 100 ms against the 500 ms fade-in. The visibility change and the
            // second listener call wait for its end.
            anim.setDuration(100);
            anim.setInterpolator(new LinearInterpolator());
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    startedHandleHide = false;
                    // GONE, not INVISIBLE, so the container takes no layout space, and the next
                    // show() passes its not-visible check.
                    setVisibility(View.GONE);
                    if (listener != null)
                        listener.onVisibilityChanged();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            clearAnimation();
            startAnimation(anim);
        } else {
            // A fast hide plays no animation and does not change visibility here. It only clears
            // the flag straight away.
            startedHandleHide = false;
        }
    }

    @Override
    public void showSearch(SearchDbAdapter.SearchParams searchParams) {
        // Reuses a Search list already on top, or else pushes a new one, then loads the results.
        // User languages are fetched once, for the translation menu.
        addFlowObjectsViewIfNeeded(ArticleHtmlController.Mode.Search).loadSearchResults(searchParams);
        show();
        loadLanguageSettings();
    }

    @Override
    public void openProfile(final String profileId) {
        // Any earlier account-change subscription is ended first, so only the latest openProfile
        // call can rebuild the stack.
        if (mAccountChangedSubscription != null
                && !mAccountChangedSubscription.isUnsubscribed()) {
            mAccountChangedSubscription.unsubscribe();
        }
        mAccountChangedSubscription = null;

        // A null id stands for the current account's profile. When the primary account changes,
        // the whole stack is cleared and a fresh profile view is built, so the screen follows the
        // new account.
        if (profileId == null) {
            mAccountChangedSubscription = GApp.sInstance
                    .getBus()
                    .observerFor(ServiceReachability.PrimaryAccountChanged.class)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            new Action1<ServiceReachability.PrimaryAccountChanged>() {
                                @Override
                                public void call(
                                        ServiceReachability.PrimaryAccountChanged accountChanged) {
                                    // Clears every screen, including any SmartFlow base list,
                                    // before the rebuilt profile view is pushed.
                                    removeAllViews();
                                    addProfileView(profileId);
                                }
                            }
                    );
        }
        View lastChild = getLastChild();
        if (lastChild instanceof FlowObjectsView) {
            FlowObjectsView flowObjectsView = (FlowObjectsView) lastChild;
            if (flowObjectsView.getMode() == ArticleHtmlController.Mode.Profile
                    && ((ProfileDataProvider) flowObjectsView.mAdapter
                    .getProvider())
                    .isTheSameProfile(profileId)) {
                return;
            }
        }
        addProfileView(profileId);
    }

    private void addProfileView(String profileId) {
        // Always pushes a new Profile list, even if another one is deeper in the stack, then fades
        // in and fetches user languages.
        FlowObjectsView flowObjectsView = new FlowObjectsView(this,
                ArticleHtmlController.Mode.Profile, getContext(),
                mInternalListener, mPdfDocumentController,
                mArticlePreviewLayoutManager);
        addView(flowObjectsView);
        flowObjectsView.loadProfile(profileId);
        show();
        loadLanguageSettings();
    }

    private void loadLanguageSettings() {
        // Fetches only while mUsedLanguages is null. Once any response arrives the set exists, and
        // later calls do nothing.
        if (mUsedLanguages == null) {

            mCompositeSubscription.add(UserService.userSettings().observeOn(
                    AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<JsonElement>() {
                        @Override
                        public void onCompleted() {
                            // Both end paths close whatever progress dialog is showing, through
                            // the shared dismissProgressDialog.
                            dismissProgressDialog();
                        }

                        @Override
                        public void onError(Throwable error) {
                            dismissProgressDialog();
                        }

                        @Override
                        public void onNext(JsonElement response) {
                            // The set is created fresh, so it is non-null from here on even if the
                            // JSON has no locales.
                            mUsedLanguages  = new HashSet<>();
                            JsonObject jsonResponse = response
                                    .getAsJsonObject();
                            if (jsonResponse.has("DefaultLocales")) {
                                JsonArray jsonLocales = jsonResponse.getAsJsonArray("DefaultLocales");
                                for (int i = 0; i < jsonLocales.size(); i++) {
                                    // Keeps only the part before the first hyphen. "fr-CA" becomes
                                    // "fr", and "en-US" and "en-GB" both collapse to "en" in the
                                    // set.
                                    mUsedLanguages.add(jsonLocales.get(i).getAsString().split("\\-")[0]);
                                }
                            } else {
                                // With no DefaultLocales key, English is the only language.
                                mUsedLanguages.add("en");
                            }
                        }
                    }));
        }
    }

    @Override
    public void switchToMode(ArticleHtmlController.Mode mode, SearchDbAdapter.SearchParams params) {
        // Only Search and Profile switch screens; every other mode is ignored. For Profile, params
        // may be null, which opens the current account's profile.
        switch (mode) {
            case Search:
                showSearch(params);
                break;
            case Profile:
                showUserProfile(params);
                break;
            default:
                break;
        }
    }

    @Override
    public void updateTranslationStatus(boolean show) {
        // Stored first so that lists pushed later pick up the flag in addView. Every list already
        // in the stack, covered or not, is then updated.
        mIsTranslationEnabled = show;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof FlowObjectsView) {
                ((FlowObjectsView) child).updateTranslationStatus(show);
            }
        }
    }

    @Override
    public void updatePage(boolean smooth) {
        updatePage(smooth, null);
    }

    public void updatePage(boolean smooth, Article previewArt) {

        if (getMode() == ArticleHtmlController.Mode.SmartFlow) {
            FlowObjectsView lastChild = (FlowObjectsView) getLastChild();
            int topPosition = -1;
            // Without a preview article, the target is the first item, in list order, whose page
            // number is at least the current page. Example: current page 5, items section p3,
            // article p4, section p6 picks the p6 section.
            int topPage = lastChild.mMylibraryItem.getCurrentPageNumber();
            // item view types: 1 is a section, 2 is an article
            for (int position = 0; position < lastChild.mAdapter
                    .getItemCount(); position++) {
                int viewType = lastChild.mAdapter.getItemViewType(position);
                if (previewArt != null) {
                    if (viewType == 2
                            && ((FlowArticleView) lastChild.mAdapter
                                    .getItemAtPosition(position))
                                    .getArticle() == previewArt) {
                        topPosition = position;
                        break;
                    }
                } else if (viewType == 1) {
                    FlowSectionView sectionView = (FlowSectionView) lastChild.mAdapter
                            .getItemAtPosition(position);
                    if (sectionView.getPageNumber() >= topPage) {
                        topPosition = position;
                        break;
                    }
                } else if (viewType == 2) {
                    ((FlowArticleView) lastChild.mAdapter
                            .getItemAtPosition(position)).getArticle()
                            .getPage();
                    if (((FlowArticleView) lastChild.mAdapter
                            .getItemAtPosition(position)).getPageNumber() >= topPage) {
                        topPosition = position;
                        break;
                    }

                }
            }
            // -1 means no item matched, and the list keeps its scroll position.
            if (topPosition >= 0) {
                final RecyclerView.LayoutManager layoutManager = lastChild.mRecyclerView
                    .getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    ((LinearLayoutManager) layoutManager)
                        .scrollToPositionWithOffset(topPosition, 0);
                } else {
                    layoutManager.scrollToPosition(topPosition);
                }
            }
        }
    }

    @Nullable
    @Override
    public ArticleHtmlController.Mode getMode() {
        // Null when the stack is empty or the top is not a list, such as an article page or
        // comment editor. Callers that compare modes treat that as no mode.
        View lastChild = getLastChild();
        if (lastChild instanceof FlowObjectsView) {
            return ((FlowObjectsView) lastChild).getMode();
        }
        return null;
    }

    @Nullable
    private View getLastChild() {
        if (getChildCount() > 0) {
            return getChildAt(getChildCount() - 1);
        }
        return null;
    }

    @Override
    public void init(ArticleHtmlController.Mode mode, ViewGroup webContainer,
            MyLibraryController myLibraryController, final MyLibraryItem mylibraryItem) {

        // Stores the library controller used by showPageView, then builds the listener that every
        // later FlowObjectsView receives. Only SmartFlow mode loads content here; other modes
        // leave the stack empty until a show call.
        this.myLibraryController = myLibraryController;
        mInternalListener = new FlowListener() {

            @Override
            public void showArticle(Article article, Image imageToDisplayFirst) {

                // The list's bottom navigation bar is hidden before the article page covers the
                // list.
                View lastChild = getLastChild();
                if(lastChild instanceof FlowObjectsView){
                    ((FlowObjectsView)lastChild).hideBottomNavigationBar();
                }

                NativeSmartFlow.this.showArticle(article,
                        imageToDisplayFirst);
            }

            @Override
            public void showContextMenu(Article article, View contextMenuAnchor) {
                // Context-menu popups open at 0,0 relative to the given anchor and request the
                // translate action.
                showArticlePopup(article, 0, 0, true, contextMenuAnchor);
            }

            @Override
            public void decreaseFont() {
                NativeSmartFlow.this.decreaseFont();
            }

            @Override
            public void increaseFont() {
                NativeSmartFlow.this.increaseFont();

            }

            @Override
            public void back() {
                NativeSmartFlow.this.onBackPressed();
            }

            @Override
            public void showUser(String user) {
                NativeSmartFlow.this.openProfile(user);
            }

            @Override
            public void showOpinion(String opinionId) {
                NativeSmartFlow.this.showOpinion(opinionId);
            }

            @Override
            public void showTranslationDialog() {
                // With a null article, the menu translates whatever is on top and pushes no
                // article page.
                showTranslateMenu(null, null);
            }

            @Override
            public void showCollections(String articleId, List<Label> labels, Label currentLabel) {
                NativeSmartFlow.this.showCollections(articleId, labels, currentLabel);
            }

            @Override
            public void showRadio() {
                openRadioActivity(null);
            }

            @Override
            public void showArticleComments(Article article, String commentId) {
                // checkInternet returns true when offline, so comments open only with a network.
                if (!checkInternet()) {
                    showComments(article, commentId);
                }
            }

        };

        if(mode == ArticleHtmlController.Mode.SmartFlow){
            loadData(mylibraryItem);
            // Assigned after loadData, so the library item is not yet set while the SmartFlow list
            // loads.
            this.mMyLibraryItem = mylibraryItem;
        }
    }

    private void showCollections(String articleId, List<Label> labels, Label currentLabel) {
        // Always pushes a new Bookmarks list for the article's labels, then fades the container
        // in.
        FlowObjectsView flowObjectsView = new FlowObjectsView(this,
                ArticleHtmlController.Mode.Bookmarks, getContext(),
                mInternalListener, mPdfDocumentController,
                mArticlePreviewLayoutManager);
        addView(flowObjectsView);
        flowObjectsView.loadCollections(articleId, labels, currentLabel);
        show();
    }

    private void showComments(Article article, String argument) {
        // Builds a popup only to reach its comments screen. This also replaces smartPopupWindow,
        // so activity results now go to this popup.
        if (!checkInternet()) {
            SmartPopup popup = createSmartPopup(article);
            popup.showComments(article, argument);
        }
    }

    @Override
    public void setPdfController(
            PdfDocumentController pdfDocumentController) {
        mPdfDocumentController = pdfDocumentController;
    }

    @Override
    public void setListener(ArticleHtmlWebViewRoot.Listener listener) {
        this.listener = listener;
    }

    @Override
    public void readingStatStartStop(boolean start) {
        // Starts or stops reading stats on the current top only.
        readingStartStopOnView(getLastChild(), start);
    }

    private void readingStartStopOnView(View view, boolean start) {
        // Only article pages and lists track reading time. Any other child, or an empty stack
        // (null), is ignored.
        if (view instanceof ArticleDetailsView) {
            ((ArticleDetailsView) view).readingStatStartStop(start);
        } else if (view instanceof FlowObjectsView) {
            ((FlowObjectsView) view).readingStatStartStop(start);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The latest popup sees every result first, whatever the request code.
        if (smartPopupWindow != null) {
            smartPopupWindow.onActivityResult(requestCode, resultCode, data);
        }

        // 10001 is the code requestPickPhoto uses. The picked image URI goes to an AddCommentView
        // found inside the top screen, and only when more than one screen is stacked.
        if (requestCode == 10001 && data != null && data.getData() != null) {
            if (getChildCount() > 1) {
                View viewToRemove = getChildAt(getChildCount() - 1)
                    .findViewById(R.id.add_comment_view);
                if (viewToRemove != null
                    && viewToRemove instanceof AddCommentView) {
                    ((AddCommentView) viewToRemove).uploadImage(data.getData());
                }
            }
        }

    }

    @Override
    public void hideAllDialogs() {
    }

    @Override
    public void requestActiveControlCoordinates() {

    }

    @Override
    public void resumeTimers() {

    }

    @Override
    public void setMyLibraryClickFinish(boolean myLibraryClickFinish) {

    }

    @Override
    public void setMyLibraryController(MyLibraryController myLibraryController) {

    }

    @Override
    public void showFontMenu() {

    }

    @Override
    public void showRadio() {

    }

    @Override
    public void showUserProfile(SearchDbAdapter.SearchParams params) {
        // The profile id is read from the "profileId" data parameter. With null params the id
        // stays null, and openProfile treats that as the current account.
        String profileId = null;
        if (params != null) {
            profileId = params.getDataParameter("profileId");
        }
        openProfile(profileId);
    }

    @Override
    public void showOpinion(String opinionId) {
        // Reuses an Opinion list on top or pushes a new one, then loads the opinion, fades in and
        // fetches user languages.
        addFlowObjectsViewIfNeeded(ArticleHtmlController.Mode.Opinion)
                .loadOpinion(opinionId);
        show();
        loadLanguageSettings();
    }

    private FlowObjectsView addFlowObjectsViewIfNeeded(ArticleHtmlController.Mode mode) {
        // Reuses only the top list, and only when its mode matches. Example: a stack of SmartFlow,
        // Search and an article page, followed by showSearch, pushes a second Search list rather
        // than going back to the first.
        View lastChild = getLastChild();
        FlowObjectsView flowObjectsView;
        if (lastChild instanceof FlowObjectsView) {
            flowObjectsView = (FlowObjectsView) lastChild;
            if (flowObjectsView.getMode() == mode) {
                return flowObjectsView;
            }
        }
        flowObjectsView = new FlowObjectsView(this, mode, getContext(),
                mInternalListener, mPdfDocumentController,
                mArticlePreviewLayoutManager);
        addView(flowObjectsView);
        return flowObjectsView;
    }

    @Override
    public Article getArticle() {
        return null;
    }

    private void showArticle(final Article article, Image imageToDisplayFirst){
        this.mLastArticleDisplayed = article;
        // Every call pushes a new article page. The PDF controller is set before the article is
        // loaded, and the page's listener routes long-press, comments, bookmarks, radio and
        // profile actions back into this container.
        ArticleDetailsView articleDetailsView = new ArticleDetailsView(getContext(), null);
        addView(articleDetailsView);
        articleDetailsView.setPdfController(mPdfDocumentController);
        articleDetailsView.showArticle(article, getArticleService(article), null, imageToDisplayFirst);
        articleDetailsView.setListener(new ArticleDetailsView.Listener() {

            @Override
            public void longPress(int x, int y, View bottomNavView) {
                // A long press opens the article popup at the press point, with the bottom
                // navigation view as anchor and translation requested.
                showArticlePopup(article, x, y, true, bottomNavView);
            }

            @Override
            public void onScrollChanged(int left, int top) {
                listener.onScrollChanged(left, top);
            }

            @Override
            public void addCommentsView() {
                if(!checkInternet()){
                    listener.showCommentsView(article);
                }
            }

            @Override
            public void showPageView() {
                NativeSmartFlow.this.showPageView(article);
            }

            @Override
            public void showBookmarkDialog() {
                SmartPopup popup = createSmartPopup(article);
                popup.showBookmarksDialog(article, article.getPage().getNumber());
            }

            @Override
            public void showAddCommentView(Comment commentToEdit, int pointerY) {
                if (!checkInternet()) {
                    // The comment editor comes from the article page but is pushed on the
                    // container's stack, above the page. Back goes to it first through
                    // handleBackClick.
                    AddCommentViewFlow addCommentViewFlow = articleDetailsView.initAddCommentView(commentToEdit, pointerY);
                    addView(addCommentViewFlow);
                }
            }

            @Override
            public void hideAddCommentView() {
                // false keeps the editor from intercepting this pop, so it is always removed.
                onBackPressed(false);
            }

            @Override
            public void requestPickPhoto() {
                NativeSmartFlow.this.requestPickPhoto();
            }

            @Override
            public void listen() {
                openRadioActivity(article);
            }

            @Override
            public void showUserProfile(SearchDbAdapter.SearchParams params) {
                NativeSmartFlow.this.showUserProfile(params);
            }

            @Override
            public void showOpinion(String opinionId) {
                NativeSmartFlow.this.showOpinion(opinionId);
            }

            @Override
            public void showProgressDialog(boolean show) {
                if (show) {
                    // Both calls go through the shared dialog field, so a request from an article
                    // page reuses an open dialog.
                    NativeSmartFlow.this.initProgressDialog();
                } else {
                    NativeSmartFlow.this.dismissProgressDialog();
                }
            }
        });
        articleDetailsView.show();
    }

    private void showPageView(Article article) {
        // The outward listener is told with needStop true before this container decides how to
        // show the page.
        listener.onHide(article, false, true);
        ArticleHtmlController.Mode lastMode = null;
        if (!(getLastChild() instanceof FlowObjectsView)) {
            // the mode of the bottom-most flow view wins
            for (int i = getChildCount() - 1; i >= 0; i--) {
                View lastChild = getChildAt(i);
                if (lastChild instanceof FlowObjectsView) {
                    lastMode = ((FlowObjectsView) lastChild).getMode();
                }
            }
        } else {
            // When the top is a list, its own mode decides. When it is not, the loop above finds
            // the lowest list in the stack.
            lastMode = getMode();
        }

        if (lastMode == ArticleHtmlController.Mode.SmartFlow) {
            // Over a SmartFlow base, hiding the container shows the page view again.
            hide();
        } else if (myLibraryController != null) {
            // Any other mode opens the article's issue through the library controller, positioned
            // at this article. Without a controller nothing more happens after onHide.
            NewspaperInfo newspaperInfo = NewspaperInfo.fromIssue(article.getIssue().getId());
            newspaperInfo.articleId = article.getLongArticleId();
            myLibraryController.openNewspaper(newspaperInfo, true);
        }

    }

    private void showArticlePopup(Article article, int x, int y, boolean requestTranslation, View contextMenuAnchor) {
        // Issues from a virtual library item need an actions config. A cached file named by the
        // issue id under the "restrictions" cache directory is tried first, and then the web
        // config is fetched with a progress dialog.
        if (article.getIssue() != null
                && article.getIssue().getMyLibraryItem() != null
                && article.getIssue().getMyLibraryItem().isVirtual()) {
            File file = new File(DataStorageHelper.getCacheDir("restrictions"), article.getIssue().getId());
            SmartPopupActionsConfig config = SmartPopupActionsConfig.createInstance(file, article.getIssue().getMyLibraryItem(), getArticleService(article));
            if (config != null) {
                showArticlePopup(config, article, contextMenuAnchor, x, y);
            } else {
                initProgressDialog();
                IssueService.getWebConfigForIssue(article.getIssue().getId(), article.getIssue().getMyLibraryItem(), getArticleService(article))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<SmartPopupActionsConfig>() {
                            @Override
                            public void onCompleted() {
                                dismissProgressDialog();
                                // Reached only when the stream completes without a value, because
                                // onNext unsubscribes first. Completion or an error falls back to
                                // the default popup, so exactly one popup appears.
                                showArticlePopupWithDefaultConfig(article, x, y, requestTranslation, contextMenuAnchor);
                            }

                            @Override
                            public void onError(Throwable e) {
                                dismissProgressDialog();
                                showArticlePopupWithDefaultConfig(article, x, y, requestTranslation, contextMenuAnchor);
                            }

                            @Override
                            public void onNext(SmartPopupActionsConfig webConfigAction) {
                                // Unsubscribing here keeps onCompleted from also showing the
                                // default popup after this one.
                                unsubscribe();
                                dismissProgressDialog();
                                showArticlePopup(webConfigAction, article, contextMenuAnchor, x, y);
                            }
                        });
            }
        } else {
            showArticlePopupWithDefaultConfig(article, x, y, requestTranslation, contextMenuAnchor);
        }
    }

    private void showArticlePopup(SmartPopupActionsConfig config, Article article, View contextMenuAnchor, int x, int y) {
        // Articles without a page are skipped, since the popup needs a page number. Nothing is
        // shown for them.
        if (article.getPage() != null) {
            SmartPopup popup = createSmartPopup(article, config);
            popup.setAnchor(contextMenuAnchor);
            popup.showArticlePopup(article, x, y, null, article.getPage().getNumber());
        }
    }

    private void showArticlePopupWithDefaultConfig(Article article, int x, int y, boolean requestTranslation, View contextMenuAnchor) {
        if (article.getPage() != null) {
            SmartPopup popup = createSmartPopup(article);
            // The translate action appears only when the caller asked for it and translation is
            // enabled for the container.
            popup.getActionConfig().translate = requestTranslation && mIsTranslationEnabled;
            popup.setAnchor(contextMenuAnchor);
            popup.showArticlePopup(article, x, y, null, article.getPage().getNumber());
        }
    }

    private SmartPopup createSmartPopup(Article article) {
        return createSmartPopup(article, null);
    }

    private SmartPopup createSmartPopup(final Article article, SmartPopupActionsConfig config) {
        // Builds the popup's callbacks, then stores the popup in smartPopupWindow, replacing any
        // earlier one, so only the newest popup gets activity results.
        SmartPopupListener listener = new SmartPopupListener() {
            @Override
            public void onListenClicked() {
                openRadioActivity(article);
            }

            @Override
            public void onTextViewClicked(Article articleDisplayed) {
                // The qualified name is needed because the local variable named listener hides the
                // outward listener field.
                NativeSmartFlow.this.listener.onHide(articleDisplayed, false, true);
                // Only SmartFlow mode hides the container for the text view. Other modes stay
                // visible after onHide.
                if (getMode() == ArticleHtmlController.Mode.SmartFlow) {
                    NativeSmartFlow.this.hide();
                }
            }

            @Override
            public void onArticleBookmarked(String bookmarkId, String articleId) {}

            @Override
            public void showCommentView(Article article) {
                showComments(article, null);
            }

            @Override
            public void onPageViewClicked(Article article) {
                NativeSmartFlow.this.showPageView(article);
            }

            @Override
            public void searchArticle(SearchDbAdapter.SearchParams params) {
                showSearch(params);
            }

            @Override
            public void showUserProfile(SearchDbAdapter.SearchParams params) {
                NativeSmartFlow.this.showUserProfile(params);
            }

            @Override
            public void onUpdateArticleCommentsCount(String nativeID, int count) {
                // Every screen is refreshed, covered ones included. Lists redraw their whole
                // adapter and article pages call updateView, so counts match when screens are
                // revealed.
                for (int i = 0; i < getChildCount(); i++) {
                    View lastChild = getChildAt(i);
                    if (lastChild instanceof FlowObjectsView) {
                        ((FlowObjectsView) lastChild).mRecyclerView.getAdapter().notifyDataSetChanged();
                    } else if (lastChild instanceof ArticleDetailsView) {
                        ((ArticleDetailsView) lastChild).updateView();
                    }
                }
            }

            @Override
            public void showOpinion(String opinionId) {
                NativeSmartFlow.this.showOpinion(opinionId);
            }

            @Override
            public void onGalleryPickerRequested() {
                NativeSmartFlow.this.requestPickPhoto();
            }

            @Override
            public void showTranslationDialog(Article article, View bottomNavView) {
                NativeSmartFlow.this.showTranslateMenu(article, bottomNavView);
            }
        };
        smartPopupWindow = new SmartPopupBuilder(GApp.getActivity(getContext()))
                .setService(getArticleService(article))
                .setIssue(article.getIssue())
                .setConfig(config)
                .setListener(listener)
                .build();

        return smartPopupWindow;
    }

    private Service getArticleService(Article article) {
        // The service name comes from the issue's library item. A missing issue or item leaves it
        // null, and ServiceManager.getByNameOrDefault is then given null.
        String serviceName = null;
        if (article.getIssue() != null && article.getIssue().getMyLibraryItem()!=null) {
            serviceName = article.getIssue().getMyLibraryItem().getServiceName();
        }
        return ServiceManager.getByNameOrDefault(serviceName);
    }

    private void openRadioActivity(Article article) {
        Intent intent = null;
        // Without an article, the radio opens for the library item's issue at its current page.
        // With an article, it opens for that article's issue and radio region. The single &
        // evaluates both operands, which gives the same result here.
        if (article == null & mMyLibraryItem != null) {
            Issue issue = mMyLibraryItem.getIssue();
            intent = GApp.sInstance.getPageController().getRadio(
                    issue.getTitle(), issue.getCid(), issue.getDateString(),
                ServiceManager.getPrimaryService().getName(), false);
            intent.putExtra("issue_page",
                    mMyLibraryItem.getCurrentPageNumber());
        } else if (article != null) {
            Issue issue = article.getIssue();
            intent = GApp.sInstance.getPageController().getRadio(
                    issue.getTitle(), issue.getCid(), issue.getDateString(),
                ServiceManager.getPrimaryService().getName(), false);
            intent.putExtra("issue_article_id", article.getRadioBaseRegionId());
        }
        // A null article with no library item builds no intent, so nothing starts.
        if (intent != null) {
            getContext().startActivity(intent);
        }
    }

    protected void requestPickPhoto() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        // ACTION_PICK for images with request code 10001, which onActivityResult matches. When no
        // app can handle it, a short failure toast is shown instead.
        intent.putExtra("return-data", true);
        try {
            GApp.getActivity(getContext()).startActivityForResult(intent,
                    10001);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(GApp.getActivity(getContext()),
                    R.string.complete_action_faild, Toast.LENGTH_SHORT).show();
        }

    }

    public void increaseFont() {
        // Views are redrawn only when the size manager reports a change. A false return leaves
        // every screen as it is.
        if (ArticleFontSizeManager.increaseFontSize()) {
            updateAllFontSize();
        }
    }

    public void decreaseFont() {
        if (ArticleFontSizeManager.decreaseFontSize()) {
            updateAllFontSize();
        }
    }

    private void updateAllFontSize() {
        // Every child is updated, not just the top, so covered screens already show the new size
        // when revealed.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ArticleDetailsView) {
                ((ArticleDetailsView) child).updateFontSize();
            } else if (child instanceof FlowObjectsView) {
                ((FlowObjectsView) child).updateFontSize();
            }
        }

    }

    @Override
    public HttpLocalWebServerImages getImageServer() {
        return null;
    }

    @Override
    public Observable<List<Page>> updateCommentsCountObservable(List<Page> pages) {
        return null;
    }


    /**
     * Lets each caller of createTips set the tooltip's rules and margins on the given params
     * before the dialog is shown.
     */
    private interface FindTipsAnchorView {
        void findAnchorView(RelativeLayout.LayoutParams params);
    }
}
