/*
 * Provides the shared base for a store detail screen: a newspaper RecyclerView with a grid layout
 * manager whose span count follows the view mode and the measured size, plus a filter panel whose
 * position follows list scrolling. The constructor inflates the subclass layout, restores the
 * saved view mode, and wires the layout manager, item decoration, panel controller, layout and
 * touch listeners, and a bus subscription for view-mode changes. Each size change recomputes
 * thumbnail sizes and span count, then reloads through the subclass. Scroll deltas move the panel
 * on tablets, where the list is horizontal, and go to the controller's scroll listener on phones,
 * where it is vertical. Detaching unsubscribes, clears the adapter, cancels the reload task and
 * shuts down image loading.
 */
package com.evsanor.pressreader.android.localstore;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.search.SearchView;
import com.evsanor.pressreader.android.view.CommonListItem;
import com.evsanor.pressreader.android.view.ListLayoutRecyclerView;
import com.evsanor.pressreader.android.view.ListPopupWindowEx;
import com.evsanor.pressreader.android.view.RecyclerViewEx;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

public abstract class LocalStoreDetailedListBase extends LinearLayout {

    /**
     * Separator placed, padded with one space on each side, between the breadcrumb titles that
     * updateTitle builds on tablets.
     */
    public static final String TITLE_SPLITTER = "/";

    /**
     * Owned by this view and shut down in onDetachedFromWindow.
     */
    protected final ImageLoaderManager mImageLoaderManager = new ImageLoaderManager("LocalStoreDetailedListBase");
    /**
     * Recalculated from the measured width and height on every size change. It supplies the span
     * count for each mode, the menu width and the details padding.
     */
    protected final LocalStoreThumbnailSize mThumbnailSize = new LocalStoreThumbnailSize(false);
    protected final ListLayoutRecyclerView mListLayout;
    /**
     * Padding of the large carousel shadow. Its right side is the gallery spacing in Newsstand
     * mode, and its left side feeds the Newsstand first-item margin and the overlap offset in the
     * item decoration.
     */
    protected final Rect mViewContentPaddingLarge;
    /**
     * Set to true on detach and never reset here.
     */
    protected boolean mIsDestroyed;
    /**
     * Cancelled and cleared by cancelReloadTask, which also runs on detach.
     */
    protected AsyncTask<Void, Void, Object> mReloadAsyncTask;
    /**
     * Dereferenced without a null check by getLocalStoreToolbar and by the phone scroll path, so
     * it must have a value before either runs.
     */
    protected LocalStoreController mController;
    /**
     * Read from loadCurrentViewMode in the constructor and changed only by changeViewMode, which
     * also persists it. It drives the span count, gallery mode and item offsets.
     */
    protected NewspapersBaseAdapter.ViewMode mViewMode;

    protected FilterPanelController mPanelController;

    /**
     * Details padding minus the small shadow's left inset, clamped at zero. For example, padding
     * 24 and inset 6 give 18, while inset 30 gives 0.
     */
    protected int mParentPaddingHorizontal;
    /**
     * On detach this is replaced with a fresh instance, because an unsubscribed
     * CompositeSubscription immediately unsubscribes anything added to it later.
     */
    protected CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * At most one settings popup is kept. Any earlier one is dismissed before a new one is shown.
     */
    private ListPopupWindowEx mActionWindow;
    /**
     * True from any touch on the list until ACTION_UP or ACTION_CANCEL. The scroll listener reads
     * it to tell a finger drag from scrolling that continues after release.
     */
    private boolean mIsTouching;
    /**
     * A single instance, so the remove-then-add pairs in the layout listener never register it
     * twice.
     */
    private final MyOnScrollListener mOnScrollListener = new MyOnScrollListener();

    /**
     * Kind of screen. A view-mode event only applies to instances whose getViewType matches.
     */
    public enum ViewType {
        LocalStore,
        MyLibrary
    }

    /**
     * Sent over the app bus so every attached list of the same ViewType switches mode together,
     * including the list that sent it.
     */
    private static class ChangeViewModeEvent {
        public final NewspapersBaseAdapter.ViewMode viewMode;
        public final ViewType viewType;

        public ChangeViewModeEvent(NewspapersBaseAdapter.ViewMode viewMode, ViewType viewType) {
            this.viewMode = viewMode;
            this.viewType = viewType;
        }
    }

    /**
     * loadView must run first because the findViewById calls below look up views it creates.
     * mViewMode is set before configureListView because updateViewMode dereferences it.
     */
    public LocalStoreDetailedListBase(Context context, AttributeSet attr) {
        super(context, attr);
        loadView();
        mViewMode = loadCurrentViewMode();

        final Drawable dLarge = getResources().getDrawable(R.drawable.carousel_shadow);
        mViewContentPaddingLarge = NewspaperItemView.getContentPadding(dLarge);
        mListLayout = findViewById(R.id.ls);
        // Starts with one span. The real count is set after the first layout, once the size is
        // known.
        MyGridManager gridLayoutManager = new MyGridManager(getContext(), 1);
        // The list's axis must match the scroll offset that onScrolled reads: horizontal on
        // tablets, vertical on phones.
        gridLayoutManager.setOrientation(GlobalConfiguration.isTablet() ? LinearLayoutManager.HORIZONTAL : LinearLayoutManager.VERTICAL);

        mListLayout.getCurrentList().setLayoutManager(gridLayoutManager);
        mListLayout.getCurrentList().addItemDecoration(new LocalStoreItemDecoration());

        final FilterPanelView filterPanelView = findViewById(R.id.filterPanel);
        mPanelController = new FilterPanelController(filterPanelView, mThumbnailSize, mListLayout);

        configureListView();

        // On tablets, a main-list refresh runs whenever the panel list changes, and a 44-unit
        // blank header sits at the start of the list.
        if (GlobalConfiguration.isTablet()) {
            MarginLayoutParams llp = (MarginLayoutParams) mListLayout.getLayoutParams();
            llp.topMargin = GlobalConfiguration.getDimensionSize(8);
            mPanelController.getList().setListener(new ListLayoutRecyclerView.Listener() {
                @Override
                public void onChanged() {
                    mPanelController.updateMainListAttributes();
                }
            });

            // A new View has no layout params until it is added to a parent, so its height is set
            // after addHeader.
            final View view = new View(getContext(), null);
            mListLayout.addHeader(view);
            view.getLayoutParams().height = GlobalConfiguration.getDimensionSize(44);

        } else {
            // On phones the panel list scrolls horizontally while the main list scrolls
            // vertically.
            mPanelController.getList().getCurrentList().setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        }

        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(final View v, final int left, final int top, int right, final int bottom, final int oldLeft, int oldTop,
                                       final int oldRight, final int oldBottom) {
                // Compares sizes rather than positions, so a view that only moves does no work.
                if (top - bottom == oldTop - oldBottom && left - right == oldLeft - oldRight) {
                    return;
                }
                // On tablets, two 44-unit strips are subtracted from the height; they match the
                // 44-unit header spacer and the 44-unit bottom padding set in configureListView.
                int otherHeight = 0;
                if (GlobalConfiguration.isTablet()) {
                    otherHeight += GlobalConfiguration.getDimensionSize(44) * 2;
                }

                final int width = right - left;
                final int height = bottom - top - otherHeight;
                // A zero or negative area would give meaningless thumbnail sizes, so it is skipped
                // until a real size arrives.
                if (width <= 0 || height <= 0) {
                    return;
                }
                // Detached so the reload and scrolling that follow do not move the panel. It is
                // attached again 200 ms later.
                mListLayout.getCurrentList().removeOnScrollListener(mOnScrollListener);
                // Posted so that the layout params and span count change after the current layout
                // pass, causing a new layout instead of altering this one.
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (mPanelController != null) {
                            mPanelController.cancelAnimation();
                        }

                        // Must run before getMenuWidth and getSpanCount are read below, since both
                        // come from this calculation.
                        mThumbnailSize.calculateThumbnailSize(width, height);
                        if (GlobalConfiguration.isTablet()) {
                            MarginLayoutParams llp = (MarginLayoutParams) mListLayout.getStateParent().getLayoutParams();
                            // Shifts the list right by the panel menu width. updateToolbar uses
                            // the same value for the title margin, so the two stay aligned.
                            llp.leftMargin = mThumbnailSize.getMenuWidth();
                        }
                        ((MyGridManager) mListLayout.getCurrentList().getLayoutManager()).setSpanCount(mThumbnailSize.getSpanCount(mViewMode));

                        mPanelController.onLayoutChanged();
                        reload(false, true);
                        fixPanelPosition();
                        updateToolbar();

                        if (mPanelController != null && mPanelController.getList().getAdapter() != null) {
                            mPanelController.getList().getAdapter().notifyDataSetChanged();
                        }

                        // Removing before adding leaves exactly one registration even if several
                        // layout changes posted this runnable. The panel is then snapped with
                        // animation, not forced.
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mListLayout.getCurrentList().removeOnScrollListener(mOnScrollListener);
                                mListLayout.getCurrentList().addOnScrollListener(mOnScrollListener);
                                mPanelController.autoScroll(0, true, false);
                            }
                        }, 200);
                    }
                });
            }
        });

        // Returns false so the RecyclerView still handles every event. On release or cancel, a
        // forced panel auto scroll is scheduled after 100 ms.
        mListLayout.getCurrentList().setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mIsTouching = true;
                int motionEvent = event.getAction();
                switch (motionEvent) {
                    case (MotionEvent.ACTION_UP):
                    case (MotionEvent.ACTION_CANCEL):
                        mIsTouching = false;
                        mOnScrollListener.autoScroll(100, false, true);
                        break;
                }
                return false;
            }
        });

        // Every instance receives every ChangeViewModeEvent and keeps only those for its own
        // ViewType.
        subscriptions.add(GApp.sInstance.getBus().observerFor(ChangeViewModeEvent.class)
                .subscribe(new Action1<ChangeViewModeEvent>() {
                    @Override
                    public void call(ChangeViewModeEvent event) {
                        if (getViewType().equals(event.viewType)) {
                            changeViewMode(event.viewMode);
                        }
                    }
                }));
    }

    /**
     * Auto scrolls the panel at once, animated and forced, on tablets only. On phones it does
     * nothing.
     */
    public void showPanel() {
        mOnScrollListener.autoScroll(0, true, true);
    }

    /**
     * Lets callers apply the last recorded scroll deltas as if a scroll had just happened.
     */
    public void invokeOnScrollChanged() {
        mOnScrollListener.invokeOnScrollChanged();
    }

    public FilterPanelController getFilterPanelController() {
        return mPanelController;
    }

    /**
     * Applies gallery mode for the current view mode. On tablets it also reserves 44 units of
     * bottom padding, which the layout listener subtracts from the usable height.
     */
    private void configureListView() {
        final Drawable dSmall = getResources().getDrawable(R.drawable.issue_shadow);
        final Rect rectShadow = NewspaperItemView.getContentPadding(dSmall);
        updateViewMode();

        if (GlobalConfiguration.isTablet()) {
            mParentPaddingHorizontal = Math.max(0, mThumbnailSize.getDetailsPaddingHorizontal() - rectShadow.left);
            mListLayout.setPadding(mListLayout.getPaddingLeft(), mListLayout.getPaddingTop(), mListLayout.getPaddingRight(), GlobalConfiguration.getDimensionSize(44));
        } else {
            mParentPaddingHorizontal = Math.max(0, mThumbnailSize.getDetailsPaddingHorizontal() - rectShadow.left);
        }
    }

    protected abstract void loadView();

    /**
     * Called by subclasses once their content is ready. It initializes the panel controller, has
     * the subclass fill the filter panel, then aligns the toolbar title.
     */
    protected void initDone() {
        mPanelController.initDone();
        loadFilterPanel();
        updateToolbar();
    }

    protected abstract void loadFilterPanel();

    /**
     * If the search field holds focus and this view does not, the first down or up event hides the
     * keyboard, asks for focus here and is consumed, so the tap does not reach the list.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                if (!hasFocus()) {
                    SearchView searchView = getSearchView();
                    if (searchView != null && searchView.isEditFocused()) {
                        searchView.hideKeyboard();
                        requestFocus();

                        return true;
                    }
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    protected abstract SearchView getSearchView();

    protected LocalStoreToolBar getLocalStoreToolbar() {
        return mController.getLocalStoreToolbar();
    }

    /**
     * Subclasses override this to add a top offset to the first row on phones; the default adds
     * nothing.
     */
    protected int getPhoneTopMargin() {
        return 0;
    }

    /**
     * On tablets the title is shifted by the panel menu width to line up with the list, whose left
     * margin uses the same value.
     */
    protected void updateToolbar() {
        if (GlobalConfiguration.isTablet()) {
            getLocalStoreToolbar().setTitleLeftMargin(mThumbnailSize.getMenuWidth());
        }
    }

    protected abstract NewspapersBaseAdapter.ViewMode loadCurrentViewMode();

    /**
     * Gallery mode is on only in Newsstand mode, with the large shadow's right padding as its
     * spacing.
     */
    protected void updateViewMode() {
        ((RecyclerViewEx) mListLayout.getCurrentList()).setGalleryMode(mViewMode.equals(NewspapersBaseAdapter.ViewMode.Newsstand), mViewContentPaddingLarge.right);
    }

    /**
     * The adapter is detached before it is cleared so the list stops showing its items. The reload
     * task and image loader are stopped after the list is shut down.
     */
    @Override
    protected void onDetachedFromWindow() {
        subscriptions.unsubscribe();
        subscriptions = new CompositeSubscription();

        // The cast requires the adapter to be a NewspapersBaseAdapter or null.
        NewspapersBaseAdapter adapter = (NewspapersBaseAdapter) mListLayout.getAdapter();
        if (adapter != null) {
            mListLayout.setAdapter(null);
            adapter.clear();
        }
        mIsDestroyed = true;
        if (mListLayout != null) {
            mListLayout.shutdown();
        }

        cancelReloadTask();

        if (mImageLoaderManager != null) {
            mImageLoaderManager.shutdown();
        }
        super.onDetachedFromWindow();
    }

    /**
     * cancel(true) may interrupt a running task. The field is cleared either way, so calling this
     * twice is harmless.
     */
    protected void cancelReloadTask() {
        if (mReloadAsyncTask != null) {
            mReloadAsyncTask.cancel(true);
        }
        mReloadAsyncTask = null;
    }

    /**
     * Implemented by subclasses. In this class every call passes keepFirstItem false and reload
     * true.
     */
    public abstract void reload(final boolean keepFirstItem, final boolean reload);

    protected abstract void saveCurrentViewMode(NewspapersBaseAdapter.ViewMode mode);

    protected abstract ViewType getViewType();

    /**
     * Posts rather than applying the mode directly, so this list changes through its own
     * subscription along with every other list of the same type.
     */
    private void onChangeViewModeClick(NewspapersBaseAdapter.ViewMode mode) {
        GApp.sInstance.getBus().postEvent(new ChangeViewModeEvent(mode, getViewType()));
    }

    /**
     * Does nothing if the mode is unchanged. Otherwise it saves the mode, resets the span count
     * and gallery mode, reloads, then repositions and snaps the panel.
     */
    private void changeViewMode(NewspapersBaseAdapter.ViewMode mode) {
        if (!mViewMode.equals(mode)) {
            mViewMode = mode;
            saveCurrentViewMode(mViewMode);
            ((MyGridManager) mListLayout.getCurrentList().getLayoutManager()).setSpanCount(mThumbnailSize.getSpanCount(mViewMode));
            updateViewMode();
            reload(false, true);
            fixPanelPosition();
            mOnScrollListener.autoScroll(0, true, false);
        }
    }

    /**
     * Tablet only. When items exist and the first visible position is 0 or 1, the list snaps to
     * position 0. For example, a first visible position of 1 scrolls back to 0, while 5 is left
     * alone.
     */
    protected void fixPanelPosition() {
        if (!GlobalConfiguration.isTablet()) {
            return;
        }
        if (mListLayout.getAdapter() != null && mListLayout.getAdapter().getItemCount() > 0 && ((MyGridManager) mListLayout.getCurrentList().getLayoutManager()).findFirstVisibleItemPosition() <= 1) {
            mListLayout.getCurrentList().scrollToPosition(0);

        }
    }

    /**
     * Adds an item labelled with the view string, then one item per mode, marking the current mode
     * as selected. Tablets offer four modes and phones two. Each click dismisses the popup and
     * posts the mode event.
     */
    protected void addViewMode(List<CommonListItem> list, final ListPopupWindowEx popupWindow) {
        list.add(new CommonListItem(1, 0, getContext().getString(R.string.view), null, null));
        if (GlobalConfiguration.isTablet()) {
            list.add(new CommonListItem(0, R.drawable.am_view_list, getContext().getString(R.string.list), null,
                    NewspapersBaseAdapter.ViewMode.List.equals(mViewMode), new CommonListItem.ItemOnClickListener() {
                @Override
                public void onClick(CommonListItem item, int position) {
                    popupWindow.dismiss();
                    onChangeViewModeClick(NewspapersBaseAdapter.ViewMode.List);
                }
            }));
            list.add(new CommonListItem(0, R.drawable.am_view_smallgrid, getContext().getString(R.string.small_grid), null,
                    NewspapersBaseAdapter.ViewMode.GridSmall.equals(mViewMode), new CommonListItem.ItemOnClickListener() {
                @Override
                public void onClick(CommonListItem item, int position) {
                    popupWindow.dismiss();
                    onChangeViewModeClick(NewspapersBaseAdapter.ViewMode.GridSmall);
                }
            }));
            list.add(new CommonListItem(0, R.drawable.am_view_grid, getContext().getString(R.string.grid), null,
                    NewspapersBaseAdapter.ViewMode.Grid.equals(mViewMode), new CommonListItem.ItemOnClickListener() {
                @Override
                public void onClick(CommonListItem item, int position) {
                    popupWindow.dismiss();
                    onChangeViewModeClick(NewspapersBaseAdapter.ViewMode.Grid);
                }
            }));
            list.add(new CommonListItem(0, R.drawable.am_view_newsstand,
                    getContext().getString(R.string.newsstand), null,
                    NewspapersBaseAdapter.ViewMode.Newsstand.equals(mViewMode), new CommonListItem.ItemOnClickListener() {
                @Override
                public void onClick(CommonListItem item, int position) {
                    popupWindow.dismiss();
                    onChangeViewModeClick(NewspapersBaseAdapter.ViewMode.Newsstand);
                }
            }));
        } else {
            list.add(new CommonListItem(0, R.drawable.am_view_list, getContext().getString(R.string.list), null,
                    NewspapersBaseAdapter.ViewMode.List.equals(mViewMode), new CommonListItem.ItemOnClickListener() {
                @Override
                public void onClick(CommonListItem item, int position) {
                    popupWindow.dismiss();
                    onChangeViewModeClick(NewspapersBaseAdapter.ViewMode.List);
                }
            }));

            // On phones the grid entry maps to GridHorizontal, not Grid.
            list.add(new CommonListItem(0, R.drawable.am_view_grid, getContext().getString(R.string.grid), null,
                    NewspapersBaseAdapter.ViewMode.GridHorizontal.equals(mViewMode), new CommonListItem.ItemOnClickListener() {
                @Override
                public void onClick(CommonListItem item, int position) {
                    popupWindow.dismiss();
                    onChangeViewModeClick(NewspapersBaseAdapter.ViewMode.GridHorizontal);
                }
            }));
        }

    }

    /**
     * Any open popup is dismissed first. The subclass fills the items through addSettingsPopup,
     * and a radio adapter displays them.
     */
    public void showSettingsPopup(View anchor) {
        if (mActionWindow != null) {
            mActionWindow.dismiss();
            mActionWindow = null;
        }
        mActionWindow = ListPopupWindowEx.createThemed(getContext());
        List<CommonListItem> list = new ArrayList<CommonListItem>();
        addSettingsPopup(list, mActionWindow);


        mActionWindow.setAdapter((new CommonListItem.RadioListItemBaseAdapter(getContext(),
                list)));
        mActionWindow.setAnchorView(anchor);
        mActionWindow.show();
    }

    protected abstract void addSettingsPopup(List<CommonListItem> list, ListPopupWindowEx popupWindow);

    public abstract String getTitle();

    /**
     * On tablets, builds a breadcrumb from every ViewFlipper child with a non-empty title;
     * clicking a title calls showPrevious with that child's index. On phones it shows only the
     * current child's title, centred.
     */
    public void updateTitle() {
        int i;
        final ViewFlipper flipper = getActivityViewFlipper();
        // The second argument is true whenever the flipper holds more than one view.
        getLocalStoreToolbar().setState(false, flipper.getChildCount() > 1);

        if (GlobalConfiguration.isTablet()) {
            getLocalStoreToolbar().clearTitle();
            int resId = R.drawable.abc_item_background_holo_dark;

            final TypedValue outValue = new TypedValue();
            // Uses the theme's borderless ripple if it resolves, and otherwise the fallback
            // background.
            if (getContext().getTheme().resolveAttribute(R.attr.selectableItemBackgroundBorderless, outValue, true)) {
                resId = outValue.resourceId;
            }
            // Counts the titles added so far, so a separator goes only before the second and later
            // ones. For example, titles A, empty, C give "A / C".
            int visibleCount = 0;
            for (i = 0; i < flipper.getChildCount(); i++) {
                final View view = flipper.getChildAt(i);
                final String title = getViewTitle(view);
                if (!TextUtils.isEmpty(title)) {
                    if (visibleCount > 0) {
                        TextView textView = new TextView(getContext());

                        textView.setText(" " + TITLE_SPLITTER + " ");
                        textView.setTextColor(getResources().getColor(R.color.grey_dark));

                        textView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
                        textView.setGravity(Gravity.CENTER);
                        getLocalStoreToolbar().addTitleView(textView);
                    }
                    visibleCount++;
                    TextView button = new TextView(getContext());
                    button.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
                    button.setBackgroundResource(resId);
                    button.setGravity(Gravity.CENTER);
                    button.setTextAppearance(getContext(), R.style.TextAppearance_AppCompat_Widget_ActionBar_Title);
                    // The last flipper child's title is grey and all earlier ones are black.
                    button.setTextColor((i == flipper.getChildCount() - 1) ? Color.parseColor("#A8A8A8") : getResources().getColor(R.color.black));

                    button.setPadding(getResources().getDimensionPixelOffset(R.dimen.default_padding), 0, getResources().getDimensionPixelOffset(R.dimen.default_padding), 0);
                    button.setTypeface(button.getTypeface(), Typeface.NORMAL);
                    button.setTextSize(12f);
                    button.setText(title.toUpperCase());
                    // The tag holds the flipper index, not the title's position, so skipping empty
                    // titles does not shift the index. In the A, empty, C example, C carries tag
                    // 2.
                    button.setTag(i);
                    button.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showPrevious((Integer) v.getTag());
                        }
                    });
                    getLocalStoreToolbar().addTitleView(button);
                }
            }

        } else {
            getLocalStoreToolbar().clearTitle();
            getLocalStoreToolbar().setCenterTitle(getViewTitle(getActivityViewFlipper().getCurrentView()));
        }

    }

    /**
     * Only these two view types have titles; any other flipper child makes updateTitle throw.
     */
    protected String getViewTitle(View view) {
        if (view instanceof LocalStoreDetailedListBase) {
            final LocalStoreDetailedListBase v = (LocalStoreDetailedListBase) view;
            return v.getTitle();
        } else if (view instanceof LocalStoreListBase) {
            final LocalStoreListBase v = (LocalStoreListBase) view;
            return v.getTitle();
        }
        throw new RuntimeException("Not implemented");
    }

    protected abstract void showPrevious(int index);

    protected abstract ViewFlipper getActivityViewFlipper();

    /**
     * Safe to call when no popup is open.
     */
    protected void dismissActionWindow() {
        if (mActionWindow != null) {
            mActionWindow.dismiss();
            mActionWindow = null;
        }
    }

    /**
     * Subclasses can override this to hide search; the default is true.
     */
    protected boolean isShowSearch() {
        return true;
    }

    /**
     * Records the latest scroll deltas and the offset along the list's axis, then decides whether
     * to forward them to the panel on tablets or the controller on phones.
     */
    private class MyOnScrollListener extends RecyclerView.OnScrollListener {

        /**
         * Current scroll offset: horizontal on tablets, vertical on phones.
         */
        private int mScroll;
        private int mDx, mDy;

        public void invokeOnScrollChanged() {
            if (GlobalConfiguration.isTablet()) {
                final RecyclerView.Adapter adapter = mListLayout.getAdapter();
                // The fit check runs only for adapters with fewer than 100 items. Larger lists
                // always pass their delta through.
                if (adapter != null && adapter.getItemCount() < 100) {
                    int w = 0;
                    for (int i = 0; i < mListLayout.getCurrentList().getChildCount(); i++) {
                        View child = mListLayout.getCurrentList().getChildAt(i);
                        if (child != null && child.getWidth() > 0) {
                            w = child.getWidth();
                            break;
                        }
                    }
                    // Keep the filter panel in place when the list content hardly exceeds the visible width
                    if (adapter.getItemCount() > 2 && w > 0) {
                        // Example: 10 items in 2 spans with a child width of 200 give 5 × 200 =
                        // 1000. With a list width of 900 the limit is 1100, so the delta is
                        // dropped. The division is integer, so 11 items also give 5 columns.
                        if (adapter.getItemCount() / ((MyGridManager) mListLayout.getCurrentList().getLayoutManager()).getSpanCount() * w <= mListLayout.getWidth() + w) {
                            mDx = 0;
                        }
                    } else {
                        // With two or fewer items, or no measured child, the delta is always
                        // dropped.
                        mDx = 0;
                    }

                }

                if (mPanelController != null) {
                    // The panel moves opposite to the list at 0.8 of its speed. For example, dx 50
                    // gives scrollBy(-40).
                    mPanelController.scrollBy(-(mDx * 0.8f));
                }
                // Each delta is cleared once used, so another call without a new scroll applies
                // zero.
                mDx = 0;
            } else {
                if (mController.getScrollListener() != null) {
                    mController.getScrollListener().onScrollChanged(LocalStoreDetailedListBase.this, 0, mDy);

                }
                mDy = 0;
            }
        }

        /**
         * Tablet only, because only tablets move the filter panel.
         */
        private void autoScroll(int delay, final boolean animation, boolean force) {
            if (GlobalConfiguration.isTablet()) {
                mPanelController.autoScroll(delay, animation, force);
            }
        }

        /**
         * On tablets, past the menu width plus 100 units, a leftward scroll is not forwarded while
         * the panel is hidden, unless automatic accordion display is on and no finger is down. On
         * phones, past 200 units, an upward drag with a finger down is not forwarded unless the
         * navigation bar is visible.
         */
        @Override
        public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
            mDx = dx;
            mDy = dy;

            if (GlobalConfiguration.isTablet()) {
                mScroll = mListLayout.getCurrentList().computeHorizontalScrollOffset();
            } else {
                mScroll = mListLayout.getCurrentList().computeVerticalScrollOffset();
            }

            boolean invoke;
            if (GlobalConfiguration.isTablet()) {
                if (mScroll > (mThumbnailSize.getMenuWidth() + GlobalConfiguration.getDimensionSize(100))) {
                    boolean autoScroll = (GApp.sInstance.getUserSettings().isShowAccordionAutomatically() && !mIsTouching);
                    if (dx < 0 && !autoScroll && !(mPanelController != null && mPanelController.isVisible())) {
                        invoke = false;
                    } else {
                        invoke = true;
                    }
                } else {
                    invoke = true;
                }
            } else {
                if (mScroll > GlobalConfiguration.getDimensionSize(200) && mIsTouching && dy < 0) {
                    invoke = false;
                } else {
                    invoke = true;
                }
                if (mController.getNavigationBarLayout().isVisible()) {
                    invoke = true;
                }
            }

            if (invoke) {
                // A forced, non-animated panel auto scroll is scheduled after 300 ms, then the
                // deltas are applied.
                autoScroll(300, false, true);
                invokeOnScrollChanged();
            }
        }
    }

    /**
     * Sets per-item offsets from the item's column and row, depending on device type and view
     * mode.
     */
    private class LocalStoreItemDecoration extends RecyclerView.ItemDecoration {

        private final Rect rectShadow;

        {
            // Loaded once per decoration instance. The small shadow's left inset is subtracted in
            // the margins below.
            final Drawable d = GApp.sInstance.getResources().getDrawable(R.drawable.issue_shadow);
            rectShadow = LocalStoreNewspaperView.getContentPadding(d);
        }

        /**
         * Starts from the adapter's margin and, on tablets, adds 36 units minus the shadow's left
         * inset; the large shadow is used in Newsstand mode. For example, 0 plus 72 px minus 8
         * gives 64.
         */
        private int getFirstItemLeftMargin() {
            int padding = ((NewspapersBaseAdapter) mListLayout.getAdapter()).getFirstItemLeftMargin();
            if (GlobalConfiguration.isTablet()) {
                int sField = GlobalConfiguration.getDimensionSize(36);
                if (NewspapersBaseAdapter.ViewMode.Newsstand.equals(mViewMode)) {
                    padding += sField - mViewContentPaddingLarge.left;
                } else {
                    padding += sField - rectShadow.left;
                }
            }
            return padding;
        }

        private void prepareLayout(Rect r, boolean isFirstColumn, boolean isLastColumn, boolean isFirstRow, boolean isLastRow) {
            // The Rect is reused across items, so it is reset first and each field is then set or
            // added to.
            r.set(0, 0, 0, 0);

            if (GlobalConfiguration.isTablet()) {
                if (isLastColumn) {
                    r.right = GlobalConfiguration.getDimensionSize(20);
                }

                r.left = (isFirstColumn) ? getFirstItemLeftMargin() : 0;

                // In List mode on tablets only the first-column left margin and last-column right
                // margin apply.
                if (mViewMode.equals(NewspapersBaseAdapter.ViewMode.List)) {
                    return;
                }
                if (mViewMode.equals(NewspapersBaseAdapter.ViewMode.Newsstand) && !isFirstColumn) {
                    // Pulls each later column left so gallery items overlap. For example, a
                    // spacing magnitude of 10 with shadow paddings of 12 and 12 gives a left
                    // offset of -34.
                    r.left = -(Math.abs(NewspapersBaseAdapter.GALLERY_SPACING) + mViewContentPaddingLarge.left + mViewContentPaddingLarge.right);
                }

            } else {
                if (mViewMode.equals(NewspapersBaseAdapter.ViewMode.GridHorizontal)) {
                    if (isFirstColumn) {
                        r.left = mThumbnailSize.getDetailsPaddingHorizontal() - rectShadow.left;
                    }
                } else if (mViewMode.equals(NewspapersBaseAdapter.ViewMode.List)) {
                    // A 1-unit gap between list rows. The first-row margin below is added on top
                    // of it.
                    r.top = GlobalConfiguration.getDimensionSize(1);
                }

                if (isFirstRow) {
                    r.top += getPhoneTopMargin();
                }
                if (isLastRow) {
                    // The last row gets bottom space equal to the navigation bar height.
                    r.bottom += LocalStoreThumbnailSize.getNavigationBarHeight();
                }
            }
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // The first row is positions below the span count. The last row is positions in the
            // same row as the last item. For example, 9 items in 3 spans: rows 0–2 and 6–8.
            final int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
            // The adapter must be set and be a NewspapersBaseAdapter whenever items are laid out.
            final int itemCount = mListLayout.getAdapter().getItemCount();

            GridLayoutManager layoutManager = (GridLayoutManager) mListLayout.getCurrentList().getLayoutManager();

            NewspapersBaseAdapter adapter = (NewspapersBaseAdapter) mListLayout.getAdapter();

            // Column edges come from the adapter, and row edges come from integer division by the
            // span count.
            prepareLayout(outRect, adapter.isFirstColumn(position), adapter.isLastColumn(position), position < layoutManager.getSpanCount(),
                    position / layoutManager.getSpanCount() == (itemCount - 1) / layoutManager.getSpanCount());
        }
    }

    /**
     * Adds no behaviour. The casts in this class expect the list's layout manager to be of this
     * type.
     */
    class MyGridManager extends LocalStoreNewspapersListAdapter.LocalStoreGridLayoutManager {
        public MyGridManager(Context context, int spanCount) {
            super(context, spanCount);
        }
    }

}
