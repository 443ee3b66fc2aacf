/*
 * A horizontal sliding navigation panel for the newspaper viewer. It inflates its layout, wires
 * its buttons so that clicks post PageViewEvent, back or exit actions, and fills the issue
 * calendar, first from the local library and then from a background request. setItem runs
 * initView, so the views and the mItem used elsewhere exist only after that call. The position is
 * the view's translationX: 0 is fully shown and plus or minus getMaxWidth() is fully hidden. That
 * value is set directly, through an ObjectAnimator on the MyAnimation proxy, or by drag deltas.
 * mMoveAnimator is shared by every positioning path, and each path cancels it first so two moves
 * never overlap.
 */
package com.evsanor.pressreader.android.newspaperview;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.evsanor.pressreader.android.BaseActivity;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.catalog.IssueDateInfo;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.net.PRRequests;
import com.evsanor.pressreader.android.search.SearchView;
import com.evsanor.pressreader.android.view.CalendarView;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class NewspaperViewNavigationPanel extends LinearLayout {

    /**
     * Proxy target for the "scrollX" animations; its setter moves this panel.
     */
    private final MyAnimation myAnimation = new MyAnimation();
    /**
     * Starts true, so doScrollX ignores drags until the first onUserTouchEvent clears it; nothing
     * in this class sets it back to true.
     */
    private boolean mLockScroll = true;
    /**
     * When false, autoScroll cancels any running move and starts no hide animation.
     */
    private boolean mAutoScrollEnabled;
    /**
     * True from a touch event until ACTION_UP or ACTION_CANCEL; while it is set, doScrollX does
     * not start auto-hiding.
     */
    private boolean mIsTouching;

    private ImageView mFavorite;
    private CalendarView mCalendarView;
    private TextView mTitle;

    private View mRadio;
    private View mFont;
    private View mFontIncrease;
    private View mFontDecrease;
    private View mMore;
    /**
     * The five optional action buttons that hideAllActions hides together; the page/text toggles
     * and favourite are not included.
     */
    private View[] mAllActions;

    private View mPageView;
    private View mTextView;
    /**
     * Selection indicators for the two reading modes; switchToPageViewMode keeps exactly one of
     * them visible.
     */
    private View mPageViewSelected;
    private View mTextViewSelected;

    /**
     * The single running move animation, or null; it is cancelled and cleared before any new
     * positioning and on detach.
     */
    private ObjectAnimator mMoveAnimator;
    private SearchView mSearchView;
    /**
     * Pending issue-date request; each loadDates call replaces it and detaching cancels it.
     */
    private Subscription mDatesSubscription;

    /**
     * Issue shown in the viewer; its right-to-left flag decides on which side the panel hides and
     * which back button is used.
     */
    private MyLibraryItem mItem;

    // Target of the "scrollX" property animation; the setter is looked up by reflection.
    @Keep
    private class MyAnimation {

        /**
         * Applies the animated value to the outer panel's translation, not to the proxy, so
         * animations drive the same state that isShowing reads.
         */
        public void setScrollX(float x) {
            setTranslationX(x);
        }
    }

    /**
     * Builds no child views here; the layout is inflated only when setItem calls initView.
     */
    public NewspaperViewNavigationPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Requires mItem to be set, because the tablet back button is chosen by the item's direction.
     */
    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.newspaper_view_navigation_panel, this);

        // Tablets get a black background and phones get a colour resource.
        setBackgroundColor(GlobalConfiguration.isTablet() ? Color.BLACK :
                getResources().getColor(R.color.newspaper_view_navigation_panel_phone_bg));

        {
            View v = findViewById(R.id.statusDummy);
            v.getLayoutParams().height = GlobalConfiguration.getStatusBarHeight();
            // Sized to the status bar height, and shown only on tablets whose user setting enables
            // single-tap zoom toggling.
            v.setVisibility(GlobalConfiguration.isTablet() && GApp.sInstance.getUserSettings().isSingleTapToggleZoom() ? VISIBLE : GONE);
        }

        {
            View v = findViewById(R.id.topTablet);
            v.setVisibility(GlobalConfiguration.isTablet() ? VISIBLE : GONE);
        }


        if (GlobalConfiguration.isTablet()) {
            // Right-to-left items use the mirrored back button; either way a click forwards to the
            // activity's back handling.
            ImageView v = (ImageView) findViewById(mItem.isRightToLeft() ? R.id.backRight : R.id.back);
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    GApp.getActivity(getContext()).onBackPressed();
                }
            });
            // The icon is tinted white to match the dark panel.
            v.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            v.setVisibility(VISIBLE);
        }

        if (GlobalConfiguration.isTablet()) {
            mSearchView = (SearchView) findViewById(R.id.search);
            // The search view exists only on tablets; on phones mSearchView stays null, which
            // show() checks before clearing focus.
            mSearchView.inflate();
        }

        mCalendarView = (CalendarView) findViewById(R.id.calendarView);

        if (GlobalConfiguration.isTablet()) {
            mTitle = (TextView) findViewById(R.id.txtTitle);
            mTitle.setVisibility(VISIBLE);
        } else {
            // On phones the title sits inside a bar whose click acts as back.
            mTitle = (TextView) findViewById(R.id.txtTitlePhone);
            {
                View v = findViewById(R.id.titlePhone);
                v.setVisibility(VISIBLE);

                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GApp.getActivity(getContext()).onBackPressed();
                    }
                });
            }

        }

        mRadio = findViewById(R.id.radio);
        mRadio.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEvent(PageViewEvent.Actions.Radio);
            }
        });

        mFavorite = (ImageView) findViewById(R.id.favorite);

        mFont = findViewById(R.id.font);
        mFont.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEvent(PageViewEvent.Actions.Font);
            }
        });

        mFontIncrease = findViewById(R.id.font_increase);
        mFontIncrease.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEvent(PageViewEvent.Actions.FontIncrease);
            }
        });

        mFontDecrease = findViewById(R.id.font_decrease);
        mFontDecrease.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEvent(PageViewEvent.Actions.FontDecrease);
            }
        });

        mMore = findViewById(R.id.more);
        mMore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEvent(PageViewEvent.Actions.More);
            }
        });

        // hideAllActions iterates only this array, so a new action button must be added here to be
        // hidden with the others.
        mAllActions = new View[]{mRadio, mFont, mFontDecrease, mFontIncrease, mMore};

        mPageView = findViewById(R.id.pageView);
        mTextView = findViewById(R.id.textView);

        mPageViewSelected = findViewById(R.id.pageViewSelected);
        mTextViewSelected = findViewById(R.id.textViewSelected);

        View exitButton = findViewById(R.id.exit_pr);
        // Visibility and label come from app configuration; a click posts an ExitEvent on the bus
        // rather than closing anything directly.
        exitButton.setVisibility(GApp.sInstance.getAppConfiguration().isShowExitButton() ? VISIBLE : GONE);
        exitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                GApp.sInstance.getBus().postEvent(new BaseActivity.ExitEvent());
            }
        });
        TextView textView = (TextView) exitButton.findViewById(R.id.exit_pr_text);
        textView.setText(GApp.sInstance.getAppConfiguration().getExitButtonText());

        ((ImageView) findViewById(R.id.icPageView)).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        ((ImageView) findViewById(R.id.icTextView)).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        // Initial state: every optional action is hidden and page mode is selected; later the
        // favourite icon is emptied and the panel snaps hidden.
        hideAllActions();
        switchToPageViewMode(true);
        mPageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Updates the indicator locally, then posts the event so listeners can switch the
                // reading mode.
                switchToPageViewMode(true);
                sendEvent(PageViewEvent.Actions.PageView);
            }
        });

        mTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                switchToPageViewMode(false);
                sendEvent(PageViewEvent.Actions.TextView);
            }
        });

        mFavorite.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEvent(PageViewEvent.Actions.Favorites);
            }
        });

        setIsFavorite(false);
        // A zero duration places the panel off-screen at once, with no animation.
        show(false, 0);
    }

    public CalendarView getCalendarView() {
        return mCalendarView;
    }

    public void setIsFavorite(boolean isFavorite) {
        mFavorite.setImageResource(isFavorite ? R.drawable.ic_favorite_white : R.drawable.ic_favorite_empty_white);
    }

    public boolean isShowing() {
        // Only an exact 0 counts as showing, so a panel that is mid-drag or mid-animation reports
        // false.
        return getTranslationX() == 0;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // On phones the hidden offset equals the screen width; after a layout change, a hidden
        // panel is snapped again to the current width so no strip stays visible.
        if (changed) {
            if (!GlobalConfiguration.isTablet()) {
                if (!isShowing()) {
                    show(false, 0);
                }
            }
        }
    }

    private void sendEvent(PageViewEvent.Actions actions) {
        GApp.sInstance.getBus().postEvent(new PageViewEvent(actions));
    }

    /**
     * Changes only the indicators; the click handlers post the event themselves.
     */
    public void switchToPageViewMode(boolean isPageView) {
        mPageViewSelected.setVisibility(isPageView ? VISIBLE : INVISIBLE);
        mTextViewSelected.setVisibility(isPageView ? INVISIBLE : VISIBLE);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void hideAllActions() {
        for (View action : mAllActions) {
            action.setVisibility(GONE);
        }
    }

    /**
     * Visible maps to VISIBLE and otherwise to GONE; Title, PageSlider, PageMode and Favorites
     * match no branch and are ignored.
     */
    public void setActionVisibility(PageViewEvent.Actions actions, boolean isVisible) {
        if (PageViewEvent.Actions.Radio.equals(actions)) {
            mRadio.setVisibility(isVisible ? VISIBLE : GONE);
        } else if (PageViewEvent.Actions.Font.equals(actions)) {
            mFont.setVisibility(isVisible ? VISIBLE : GONE);
        } else if (PageViewEvent.Actions.FontIncrease.equals(actions)) {
            mFontIncrease.setVisibility(isVisible ? VISIBLE : GONE);
        } else if (PageViewEvent.Actions.FontDecrease.equals(actions)) {
            mFontDecrease.setVisibility(isVisible ? VISIBLE : GONE);
        } else if (PageViewEvent.Actions.More.equals(actions)) {
            mMore.setVisibility(isVisible ? VISIBLE : GONE);
        } else if (PageViewEvent.Actions.PageView.equals(actions)) {
            mPageView.setVisibility(isVisible ? VISIBLE : GONE);
        } else if (PageViewEvent.Actions.TextView.equals(actions)) {
            mTextView.setVisibility(isVisible ? VISIBLE : GONE);
        }
    }

    /**
     * Builds the views, then fills the calendar immediately with dates of local library items that
     * share this item's cid, before the network list arrives.
     */
    public void setItem(MyLibraryItem item) {
        mItem = item;
        initView();

        List<IssueDateInfo> dates = new ArrayList<>();
        for (MyLibraryItem myLibraryItem : GApp.sInstance.getMyLibraryCatalog().findItemsByCid(item.getCid())) {
            dates.add(new IssueDateInfo(myLibraryItem.getIssueDate()));
        }
        mCalendarView.setData(item.getIssueDate(), dates, null);
        mCalendarView.updateView();

        loadDates();
    }

    private void loadDates() {
        // Cancels an earlier request so its late result cannot overwrite newer data.
        if (mDatesSubscription != null && !mDatesSubscription.isUnsubscribed()) {
            mDatesSubscription.unsubscribe();
        }

        // The request runs on the io scheduler and its result is delivered on the main thread,
        // because it updates the calendar view.
        mDatesSubscription = loadDatesObservable(mItem.getCid(), ServiceManager.getByName(mItem.getServiceName())).
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Action1<List<IssueDateInfo>>() {
                    @Override
                    public void call(List<IssueDateInfo> issueDateInfos) {
                        // A null or empty result falls back to local library dates; failures
                        // arrive here as an empty list.
                        if (issueDateInfos == null || issueDateInfos.isEmpty()) {
                            issueDateInfos = new ArrayList<>();
                            for (MyLibraryItem myLibraryItem : GApp.sInstance.getMyLibraryCatalog().findItemsByCid(mItem.getCid())) {
                                issueDateInfos.add(new IssueDateInfo(myLibraryItem.getIssueDate()));
                            }
                        }

                        mCalendarView.setData(mItem.getIssueDate(), issueDateInfos, null);
                        mCalendarView.updateView();
                    }
                });
    }

    /**
     * Wraps the blocking request in an observable that emits exactly one list; any Throwable
     * becomes an empty list, so subscribers never see onError, and onCompleted is never sent.
     */
    private Observable<List<IssueDateInfo>> loadDatesObservable(final String cid, final Service service) {
        return Observable.create(new Observable.OnSubscribe<List<IssueDateInfo>>() {
            @Override
            public void call(Subscriber<? super List<IssueDateInfo>> subscriber) {
                try {
                    List<IssueDateInfo> result = PRRequests.getIssueDates(cid, service);
                    // Skips delivery if the request was cancelled while the call was blocking.
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onNext(result);
                    }
                } catch (Throwable e) {
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onNext(new ArrayList<IssueDateInfo>());
                    }
                }
            }
        });
    }

    public SearchView getSearchView() {
        return mSearchView;
    }

    public View getMoreView() {
        return mMore;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the request and the animation so that no callback touches the panel after it has
        // left the window.
        if (mDatesSubscription != null) {
            if (!mDatesSubscription.isUnsubscribed()) {
                mDatesSubscription.unsubscribe();
            }
            mDatesSubscription = null;
        }

        if (mMoveAnimator != null) {
            mMoveAnimator.cancel();
            mMoveAnimator = null;
        }

        super.onDetachedFromWindow();
    }

    /**
     * Animates over 200 ms.
     */
    public void show(boolean show) {
        show(show, 200);
    }

    /**
     * The target is 0 to show, or the hidden offset: +width for right-to-left and -width
     * otherwise, e.g. -400 for width 400. It animates from the current translation, snaps when
     * duration is not positive, and does nothing if already at the target. Hiding also clears
     * search focus.
     */
    public void show(boolean show, int duration) {
        if (mMoveAnimator != null) {
            mMoveAnimator.cancel();
            mMoveAnimator = null;
        }

        int width = getMaxWidth();

        float to = show ? 0 : (mItem.isRightToLeft() ? width : -width);
        if (getTranslationX() != to) {
            if (duration > 0) {
                mMoveAnimator = ObjectAnimator.ofFloat(myAnimation, "scrollX", getTranslationX(), to);
                mMoveAnimator.setDuration(duration).setInterpolator(new DecelerateInterpolator());
                mMoveAnimator.start();
            } else {
                setTranslationX(to);
            }
        }

        if (!show) {
            if (mSearchView != null) {
                mSearchView.clearFocus();
            }
        }
    }

    /**
     * Read once when the class loads, from application resources.
     */
    private static final int sWidth = GApp.sInstance.getResources().
            getDimensionPixelOffset(R.dimen.newspaper_view_navigation_panel_width);

    /**
     * Tablets use the fixed panel dimension; phones use the full real screen width, so a hidden
     * phone panel lies entirely off-screen.
     */
    public int getMaxWidth() {

        if (GlobalConfiguration.isTablet()) {
            return sWidth;
        }

        return GlobalConfiguration.getRealScreenSize(getContext()).x;
    }

    /**
     * Maps a clamped 0..1 fraction to a position and hands doScrollX the delta that lands exactly
     * there. For example, with width 400 and 0.25 left-to-right, the target is -400 + 100 = -300.
     * It also makes the panel visible first and is subject to the same scroll lock.
     */
    public void doScrollPercent(float percent) {

        percent = Math.max(0, Math.min(1, percent));
        setVisibility(VISIBLE);

        if (mMoveAnimator != null) {
            mMoveAnimator.cancel();
            mMoveAnimator = null;
        }

        int width = getMaxWidth();

        float newPosition = -width + width * percent;

        // With diff = target + current, doScrollX computes current - diff = -target, e.g. 300,
        // which mirrors the left-to-right position.
        if (mItem.isRightToLeft()) {
            doScrollX(newPosition + getTranslationX());
        } else {
            doScrollX(newPosition - getTranslationX());
        }
    }

    /**
     * A positive diff always moves toward shown. Left-to-right adds diff and clamps into [-width,
     * 0]; right-to-left subtracts it and clamps into [0, width]. For example, width 400
     * left-to-right at -100 with diff 250 gives 150, clamped to 0. Calls are ignored until a touch
     * unlocks scrolling.
     */
    public void doScrollX(float diff) {

        if (mMoveAnimator != null) {
            mMoveAnimator.cancel();
            mMoveAnimator = null;
        }

        if (mLockScroll) {
            return;
        }

        int width = getMaxWidth();

        if (mItem.isRightToLeft()) {
            float newPosition = getTranslationX() - diff;
            if (newPosition < 0) {
                newPosition = 0;
            } else {
                newPosition = Math.min(width, newPosition);
            }

            setTranslationX(newPosition);
        } else {
            float newPosition = getTranslationX() + diff;
            if (newPosition > 0) {
                newPosition = 0;
            } else {
                newPosition = Math.max(-width, newPosition);
            }

            setTranslationX(newPosition);
        }

        // Moves that arrive outside a finger gesture are followed by the auto-hide check at once.
        if (!mIsTouching) {
            autoScroll();
        }
    }

    /**
     * Runs when enabled and the panel is not already fully hidden. It animates to the hidden
     * offset over 200 ms after a 200 ms delay. Any running move is cancelled even when auto-scroll
     * is disabled.
     */
    private void autoScroll() {

        int width = getMaxWidth();

        if (mMoveAnimator != null) {
            mMoveAnimator.cancel();
            mMoveAnimator = null;
        }

        if (!mAutoScrollEnabled) {
            return;
        }

        if (mItem.isRightToLeft()) {
            // Exact comparison: a panel that is even slightly off the hidden offset gets animated.
            if (getTranslationX() == width) {
                return;
            }
        } else {
            if (getTranslationX() == -width) {
                return;
            }
        }

        mMoveAnimator = ObjectAnimator.ofFloat(myAnimation, "scrollX", getTranslationX(), mItem.isRightToLeft() ? width : -width);
        mMoveAnimator.setDuration(200).setInterpolator(new DecelerateInterpolator());
        mMoveAnimator.setStartDelay(200);
        mMoveAnimator.start();
    }

    public void setAutoScrollEnabled(boolean autoScrollEnabled) {
        mAutoScrollEnabled = autoScrollEnabled;
    }

    /**
     * Any event unlocks scrolling and marks a touch in progress; only ACTION_UP or ACTION_CANCEL
     * ends it and triggers the auto-hide check.
     */
    public void onUserTouchEvent(MotionEvent event) {

        mLockScroll = false;
        mIsTouching = true;

        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {

            mIsTouching = false;
            autoScroll();
        }
    }
}
