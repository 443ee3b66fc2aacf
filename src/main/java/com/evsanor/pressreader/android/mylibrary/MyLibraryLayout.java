/*
 * Shows the user's library as a recycler list with a filter list beside it on tablets, or in a
 * popup on phones, along with first-run tooltips and a settings menu. The constructor stores the
 * controllers and a date-ordered filter, then builds the tooltip dialog and schedules it. After
 * that, every change to the main list reloads the filter panel. The list adapter and the filter
 * adapter are each built asynchronously the first time and only refreshed after that. Both of them
 * share mFilter. The tooltip dialog reads both adapters to decide which tips to keep, and it reads
 * the current row and panel geometry to place them.
 */
package com.evsanor.pressreader.android.mylibrary;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.MyLibrary;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.localstore.LocalStoreController;
import com.evsanor.pressreader.android.localstore.LocalStoreDetailedListBase;
import com.evsanor.pressreader.android.localstore.LocalStoreToolBar;
import com.evsanor.pressreader.android.localstore.NewspaperItemViewDownloadInterface;
import com.evsanor.pressreader.android.localstore.NewspapersBaseAdapter;
import com.evsanor.pressreader.android.search.SearchView;
import com.evsanor.pressreader.android.settings.GeneralFragment;
import com.evsanor.pressreader.android.tooltips.ToolTipView;
import com.evsanor.pressreader.android.tooltips.ToolTipsDialog;
import com.evsanor.pressreader.android.view.CommonListItem;
import com.evsanor.pressreader.android.view.ListLayoutRecyclerView;
import com.evsanor.pressreader.android.view.ListPopupWindowEx;

import java.util.List;

/**
 * Relies on state kept by LocalStoreDetailedListBase: mListLayout is the main list,
 * mPanelController holds the filter list, mController is the store controller, and mViewMode and
 * mThumbnailSize drive the list adapter.
 */
public class MyLibraryLayout extends LocalStoreDetailedListBase {
    /**
     * Used for both the tablet filter list and the phone popup list, so the filter rows look the
     * same in both places.
     */
    private final int mFilterListColor = Color.parseColor("#FAFAFA");
    /**
     * This and mListener are assigned the same constructor argument, so any MyLibraryController
     * passed in must also be a MyLibraryListener.
     */
    protected final MyLibraryController mMyLibraryController;
    protected final MyLibraryListener mListener;
    protected ToolTipsDialog mToolTipsDialog;
    /**
     * The same filter object goes to the list adapter and the filter adapter, so a change made
     * through one is seen by the other.
     */
    protected MyLibraryFilter mFilter;
    protected String mTitle;

    public MyLibraryLayout(Context context, AttributeSet attrs,
                           MyLibraryController listener,
                           LocalStoreController controller,
                           String title,
                           String cid) {
        super(context, attrs);

        mTitle = title;
        mListener = listener;
        mMyLibraryController = listener;
        mController = controller;
        mListLayout.setEmptyHint(getContext().getString(R.string.my_library_noitems));

        mPanelController.getList().setBackgroundColor(mFilterListColor);

        mFilter = new MyLibraryFilter(MyLibraryFilter.Mode.OrderDate);
        // Whether cid is empty later decides which first-run tip prepareTips asks for.
        mFilter.cid = cid;

        // The tip dialog must exist before anything calls showDelayed, notifyDataSetChanged or
        // showPopup, all of which use mToolTipsDialog without a null check.
        createTips();
        mToolTipsDialog.showDelayed(0);

        initDone();

        // Tablets keep the filter side panel and add a search stub to it; phones hide the panel
        // and reach the filters through showPopup instead.
        if (GlobalConfiguration.isTablet()) {
            mPanelController.addSearchStub();
        } else {
            findViewById(R.id.filterPanelParent).setVisibility(GONE);
        }

        // Reloading the filter panel on every list change keeps the filter rows in step with what
        // the main list holds.
        mListLayout.setListener(new ListLayoutRecyclerView.Listener() {
            @Override
            public void onChanged() {
                loadFilterPanel();
            }
        });
    }

    @Override
    protected ViewType getViewType() {
        return ViewType.MyLibrary;
    }

    public MyLibraryFilter getFilter() {
        return mFilter;
    }

    @Override
    protected int getPhoneTopMargin() {
        // On phones the content starts below an action bar of standard height.
        return GApp.sInstance.getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material);
    }

    @Override
    protected void loadView() {
        LayoutInflater.from(getContext()).inflate(R.layout.local_store_detailed, this);
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    protected SearchView getSearchView() {
        // Assumes the hosting activity is MyLibrary; any other activity makes this cast throw.
        return ((MyLibrary) GApp.getActivity(getContext())).getSearchView();
    }

    private void createTips() {
        mToolTipsDialog = new ToolTipsDialog(GApp.getActivity(getContext()),
                LayoutInflater.from(getContext()).inflate(R.layout.tooltip_mylibrary, null)) {
            @Override
            protected void prepareTips(List<String> result) {
                // Picks the first-time tip key. If the filter popup is showing, or there is no cid
                // on a tablet, the key is the left panel tip. If a cid is set, it is the purchase
                // advice tip. With no cid on a phone, no key is passed.
                String[] firtsTimeTip = new String[0];
                if (mController.getFilterPopup() != null && mController.getFilterPopup().isShowPopup()) {
                    firtsTimeTip = new String[]{"mylibrary_left_panel_invisibility"};
                } else {
                    if (TextUtils.isEmpty(mFilter.cid)){
                        if (GlobalConfiguration.isTablet()){
                            firtsTimeTip = new String[]{"mylibrary_left_panel_invisibility"};
                        }
                    } else {
                        firtsTimeTip = new String[]{"mylibrary_detailed_purchase_advice_invisibility"};
                    }
                }

                // User settings fill result from these keys; every check below only removes
                // entries.
                GApp.sInstance.getUserSettings().loadTips(result, firtsTimeTip);
                MyLibraryListAdapter adapter = MyLibraryLayout.this.getAdapter();
                // With no list adapter or an empty list, no tip is shown at all.
                if (adapter == null || adapter.getItemCount() == 0) {
                    result.clear();
                }

                // The purchase advice tip needs a virtual item in the main list, and the left
                // panel tip needs one in the filter list.
                if (adapter == null || !adapter.containsVirtual()) {
                    result.remove("mylibrary_detailed_purchase_advice_invisibility");
                }

                MyLibraryFilterAdapter filterAdapter = (MyLibraryFilterAdapter) mPanelController.getList().getAdapter();
                if (filterAdapter == null || !filterAdapter.containsVirtual()) {
                    result.remove("mylibrary_left_panel_invisibility");
                }
            }

            @Override
            protected void configureTips(View root, List<String> list) {
                ToolTipView leftPanel = root.findViewById(R.id.tipsLeftPanel);
                ToolTipView listPanel = root.findViewById(R.id.tipsAdvice);

                leftPanel.setArrowVisibility(false, true, false, false);
                leftPanel.getTextView().setText(R.string.tips_my_library_left_panel);
                leftPanel.setVisibility(list.contains("mylibrary_left_panel_invisibility") ? View.VISIBLE : View.GONE);

                // The holder at layout position 0 is null until the first row is laid out; then
                // the advice tip is hidden and its position is left as it was.
                RecyclerView.ViewHolder viewHolder = mListLayout.getCurrentList().findViewHolderForLayoutPosition(0);
                listPanel.setVisibility(viewHolder != null && list.contains("mylibrary_detailed_purchase_advice_invisibility") ? View.VISIBLE : View.GONE);

                int marginTop = 0;
                if (viewHolder != null) {
                    View view = viewHolder.itemView;
                    // Assumes the row's item view is a ViewGroup whose first child is the
                    // MyLibraryView.
                    MyLibraryView myLibraryView = (MyLibraryView) ((ViewGroup) mListLayout.getCurrentList().findViewHolderForLayoutPosition(0).itemView).getChildAt(0);
                    listPanel.getTextView().setText(R.string.tips_my_library_purchase_advice);

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listPanel.getLayoutParams();
                    boolean isNewsstand = mViewMode == NewspapersBaseAdapter.ViewMode.Newsstand;
                    // The arrow points at the middle of the first thumbnail. For example, with a
                    // row left of 0 and a thumbnail width of 200, this gives 100 plus the scaled
                    // value of 20 in Newsstand mode, or the scaled value of -10 in other modes.
                    params.leftMargin = view.getLeft() + myLibraryView.getThumbnailWidth() / 2 + GlobalConfiguration.getDimensionSize(isNewsstand ? 20 : -10);
                    // Vertically the tip sits at the middle of the row, shifted by the scaled
                    // value of 30 on tablets or -10 on phones.
                    params.topMargin = view.getTop() + view.getHeight() / 2 + GlobalConfiguration.getDimensionSize(GlobalConfiguration.isTablet() ? 30 : -10);

                    listPanel.setArrowVisibility(false, true, false, false);
                    listPanel.setLayoutParams(params);
                }

                // Offset of the left panel tip: height of filter items up to the first virtual one
                final MyLibraryFilterAdapter adapter = (MyLibraryFilterAdapter) mPanelController.getList().getAdapter();
                if (adapter != null) {
                    // Each row adds 48, and a row with a section header adds 22 more. The loop
                    // stops after the first virtual row, including that row. For rows
                    // [section+normal, normal, virtual] the sum is 70+48+48 = 166 scaled units.
                    // With no virtual row, the sum covers every row.
                    for (int i = 0; i < adapter.getItemCount(); i++) {
                        MyLibraryFilterAdapter.Item item = adapter.getItem(i);
                        marginTop += GlobalConfiguration.getDimensionSize(48);

                        if (item.hasSection()) {
                            marginTop += GlobalConfiguration.getDimensionSize(22);
                        }

                        if (item.isVirtual()) {
                            break;
                        }
                    }
                }
                RelativeLayout.LayoutParams params;
                // On tablets the tip is placed just right of the panel list and below the search
                // header. On phones it is aligned to the right edge with its up-arrow on the
                // right, below the action bar.
                if (GlobalConfiguration.isTablet()) {
                    params = (RelativeLayout.LayoutParams) leftPanel.getLayoutParams();
                    params.leftMargin = mPanelController.getList().getWidth() + GlobalConfiguration.getDimensionSize(10);
                    params.topMargin = MyLibraryLayout.this.getResources().getDimensionPixelOffset(R.dimen.search_header_list_item_height) + marginTop;
                    leftPanel.setLayoutParams(params);
                } else {
                    ((LinearLayout.LayoutParams) leftPanel.toolTipArrowUp.getLayoutParams()).gravity = Gravity.RIGHT;
                    params = (RelativeLayout.LayoutParams) leftPanel.getLayoutParams();
                    params.topMargin = MyLibraryLayout.this.getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material) + marginTop;
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    leftPanel.setLayoutParams(params);
                }
            }

            @Override
            public boolean canShowTips() {
                // Tips are suppressed while this view is hidden, while the drawer is open, without
                // a controller, or during edit mode; showDelayed relies on this check.
                return super.canShowTips() && MyLibraryLayout.this.getVisibility() == View.VISIBLE && !getIsDrawerShown() && mMyLibraryController != null && !mMyLibraryController.isEditMode();
            }
        };
    }

    public MyLibraryListAdapter getAdapter() {
        return (MyLibraryListAdapter) mListLayout.getAdapter();
    }

    /**
     * After every data refresh the tips are rescheduled with a delay of 7000, so they show again
     * once the list has had time to settle.
     */
    public void notifyDataSetChanged() {
        MyLibraryListAdapter adapter = getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChangedMY();
        }
        mToolTipsDialog.showDelayed(7000);
    }

    @Override
    public void reload(final boolean force, final boolean reloadFiltersOnly) {
        Activity activity = GApp.getActivity(getContext());
        // Does nothing once the view is destroyed or its activity is gone or finishing, because
        // the async load and the tips need a live activity.
        if (mIsDestroyed || mListLayout == null || activity == null || activity.isFinishing()) {
            return;
        }

        final MyLibraryListAdapter adapter = getAdapter();
        if (adapter != null) {
            // The current view mode is pushed before the reload so that a mode switch takes effect
            // on the existing adapter.
            adapter.setViewMode(mViewMode);
            adapter.reload();
        } else {
            if (mMyLibraryController.getActionMode() != null) {
                mMyLibraryController.getActionMode().setTitle(null);
            }

            // First load: the adapter is built off the listener's call to loadAdapter, and once it
            // is set the listener learns whether the list is empty and the panel attributes are
            // refreshed.
            mListLayout.loadAdapterAsync(new ListLayoutRecyclerView.ListAdapterLoaderListener() {
                @Override
                public RecyclerView.Adapter loadAdapter() {
                    return createMyLibraryListAdapter();
                }

                @Override
                public void onSetAdapter(RecyclerView.Adapter adapter) {
                    if (mListener != null) {
                        mListener.onDatasetChanged(adapter.getItemCount() == 0);
                    }
                    mPanelController.updateMainListAttributes();
                }
            });
        }
    }

    protected MyLibraryListAdapter createMyLibraryListAdapter() {
        return new MyLibraryListAdapter(getContext(), mListLayout.getCurrentList(), mThumbnailSize, mFilter, mMyLibraryController, mViewMode) {
            @Override
            public int getContentHeight() {
                // The content height is the thumbnail height minus the list's vertical padding;
                // for example, 300 - (10 + 10) = 280.
                return mThumbnailSize.getHeight() - (mListLayout.getPaddingTop() + mListLayout.getPaddingBottom());
            }

            @Override
            protected void switchEditMode(boolean on) {
                ((MyLibrary) GApp.getActivity(MyLibraryLayout.this.getContext())).switchEditMode(on);
            }
        };
    }

    @Override
    protected void showPrevious(final int time) {
        // Goes back only when the flipper holds more than one page; on the root page this does
        // nothing.
        ViewFlipper viewFlipper = getActivityViewFlipper();
        if (viewFlipper.getChildCount() > 1) {
            GApp.getActivity(getContext()).onBackPressed();
        }
    }

    @Override
    protected ViewFlipper getActivityViewFlipper() {
        return ((MyLibrary) GApp.getActivity(getContext())).getViewFlipper();
    }

    /**
     * Implemented by the MyLibraryController passed to the constructor, which receives the list's
     * callbacks and filter clicks.
     */
    public interface MyLibraryListener {
        void onDatasetChanged(boolean isEmpty);

        void pauseChange(MyLibraryItem myLibraryGroup, boolean isPause);

        void openItem(MyLibraryGroup myLibraryGroup);

        void addDownloadState(MyLibraryGroup myLibraryGroup, NewspaperItemViewDownloadInterface state);

        void openMore(MyLibraryFilterAdapter.Item item);
    }

    public void showTips(int delay) {
        mToolTipsDialog.showDelayed(delay);
    }

    public void onPause() {
        dismissActionWindow();
    }

    /**
     * The popup is only worth showing when the main list has items and the filter adapter exists
     * and has rows.
     */
    public boolean shouldShowPopup() {
        RecyclerView.Adapter adapter = mListLayout.getAdapter();

        if (adapter == null || adapter.getItemCount() == 0) {
            return false;
        } else {
            MyLibraryFilterAdapter filterAdapter = (MyLibraryFilterAdapter) mPanelController.getList().getAdapter();

            return filterAdapter != null && filterAdapter.getItemCount() != 0;
        }
    }

    public void showPopup() {
        if (!shouldShowPopup()) {
            return;
        }
        // The popup reuses the side panel's filter adapter rather than building a new one, so both
        // lists show the same rows.
        MyLibraryFilterAdapter adapter = (MyLibraryFilterAdapter) mPanelController.getList().getAdapter();

        final ListLayoutRecyclerView list = mController.getFilterPopup().getList();
        list.setBackgroundColor(mFilterListColor);

        // Replaces the listener set in loadFilterPanel. Any click on this shared adapter now
        // closes the popup before opening the item.
        adapter.setListener(new MyLibraryFilterAdapter.Listener() {
            @Override
            public void onItemClick(MyLibraryFilterAdapter.Item item) {
                mController.getFilterPopup().setShowPopup(false);
                mListener.openMore(item);
            }
        });

        list.setAdapter(adapter);

        // Because the popup is now showing, the tips scheduled next will ask for the left panel
        // tip in prepareTips.
        mController.getFilterPopup().setShowPopup(true);

        mToolTipsDialog.showDelayed(0);
    }

    @Override
    protected void addSettingsPopup(List<CommonListItem> options, final ListPopupWindowEx actionWindow) {
        // Only phones get an Edit entry here, and it is disabled when the list is empty or has no
        // adapter.
        if (!GlobalConfiguration.isTablet()) {
            CommonListItem item = new CommonListItem(0, R.drawable.i_edit_dark, getContext().getString(R.string.edit), null, new CommonListItem.ItemOnClickListener() {
                @Override
                public void onClick(CommonListItem listItem, int index) {
                    actionWindow.dismiss();
                    ((MyLibrary) MyLibraryLayout.this.getContext()).switchEditMode(true);
                }
            });
            MyLibraryListAdapter adapter = getAdapter();
            item.setEnabled(adapter != null && adapter.getItemCount() > 0);
            item.setCustomLayoutId(R.layout.menu_list_item_light);
            options.add(item);
        }

        addViewMode(options, actionWindow);
        // A Settings row with no icon and no click listener, placed between the view mode entries
        // and the cleanup entry.
        options.add(new CommonListItem(1, 0, getContext().getString(R.string.main_settings), null, null));
        CommonListItem item = new CommonListItem(0, R.drawable.am_removeissues, getContext().getString(R.string.pref_cleanup), null, false, new CommonListItem.ItemOnClickListener() {
            @Override
            public void onClick(CommonListItem item, int index) {
                actionWindow.dismiss();
                showCleanupDialog();
            }
        });

        // -1 means issues are never cleaned up
        int autoCleanUp = GApp.sInstance.getUserSettings().getAutoCleanUp();
        // The counter shows "never" for -1, or otherwise the number of back issues formatted into
        // keep_back_issues.
        item.setCounter(autoCleanUp == -1 ? getContext().getString(R.string.cleanup_never) : getContext().getString(R.string.keep_back_issues, autoCleanUp));
        item.setCustomLayoutId(R.layout.menu_list_item_light);
        options.add(item);
    }

    private void showCleanupDialog() {
        AlertDialog.Builder builder = GApp.sInstance.getUserNotification().createThemedAlertDialog(getContext());
        builder.setTitle(R.string.pref_cleanup);
        final GeneralFragment.AutoCleanUpPeriods autoCleanUpPeriods = new GeneralFragment.AutoCleanUpPeriods();
        // The checked row is derived from the stored cleanup period, so the dialog opens on the
        // current choice.
        builder.setSingleChoiceItems(autoCleanUpPeriods.getAutoCleanUpStrings(), autoCleanUpPeriods.getAutoCleanUpIndex(GApp.sInstance.getUserSettings().getAutoCleanUp()), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Row 0 means never (-1), and every other row is shifted by one into the periods
                // array; for example, which = 2 stores periods[1].
                int newPeriod = which == 0 ? -1 : autoCleanUpPeriods.getAutoCleanUpPeriods()[which - 1];
                GApp.sInstance.getUserSettings().setAutoCleanUp(newPeriod);
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    protected NewspapersBaseAdapter.ViewMode loadCurrentViewMode() {
        // With no stored choice, tablets default to Grid and phones to GridHorizontal; the choice
        // is kept under its own settings key.
        NewspapersBaseAdapter.ViewMode defMode = GlobalConfiguration.isTablet() ? NewspapersBaseAdapter.ViewMode.Grid : NewspapersBaseAdapter.ViewMode.GridHorizontal;
        return GApp.sInstance.getUserSettings().getNewspapersViewMode("mylibrary_view_mode", defMode);
    }

    @Override
    protected void saveCurrentViewMode(NewspapersBaseAdapter.ViewMode viewMode) {
        GApp.sInstance.getUserSettings().setNewspapersViewMode(viewMode, "mylibrary_view_mode");
    }

    @Override
    protected void onDetachedFromWindow() {
        // The tip dialog is cleaned before the base class detaches, so no pending delayed show
        // outlives this view.
        mToolTipsDialog.clean();
        super.onDetachedFromWindow();
    }

    @Override
    protected void loadFilterPanel() {
        MyLibraryFilterAdapter adapter = (MyLibraryFilterAdapter) mPanelController.getList().getAdapter();

        // The filter adapter is created asynchronously on the first call only. Later calls have it
        // rebuild its rows.
        if (adapter == null) {
            mPanelController.getList().loadAdapterAsync(new ListLayoutRecyclerView.ListAdapterLoaderListener() {
                @Override
                public void onSetAdapter(RecyclerView.Adapter adapter) {
                    super.onSetAdapter(adapter);
                    // Once the filter adapter is set, the panel attributes and the title are
                    // refreshed because both depend on the filter rows.
                    mPanelController.updateMainListAttributes();
                    updateTitle();
                }

                @Override
                public RecyclerView.Adapter loadAdapter() {
                    final MyLibraryFilterAdapter adapter = new MyLibraryFilterAdapter(MyLibraryLayout.this.getContext(), mFilter) {
                        @Override
                        protected void notifyDataSetChangedSupper() {
                            // Every data change in the filter adapter also refreshes the main list
                            // attributes.
                            super.notifyDataSetChangedSupper();
                            mPanelController.updateMainListAttributes();
                        }
                    };

                    adapter.setListener(new MyLibraryFilterAdapter.Listener() {
                        @Override
                        public void onItemClick(MyLibraryFilterAdapter.Item item) {
                            mListener.openMore(item);
                        }
                    });

                    return adapter;
                }
            });
        } else {
            // Later calls keep the existing adapter, its listener and the list position, and only
            // refresh the rows.
            adapter.reloadData();
        }
    }

    @Override
    public void updateTitle() {
        ViewFlipper flipper = getActivityViewFlipper();

        LocalStoreToolBar toolBar = mController.getLocalStoreToolbar();
        // The toolbar is cleared first; its state shows back navigation only when more than one
        // page is stacked in the flipper.
        toolBar.clearTitle();

        toolBar.setState(false, flipper.getChildCount() > 1);

        if (GlobalConfiguration.isTablet()) {
            super.updateTitle();
        } else {
            // On phones the centre title comes from the flipper's current page, which must be a
            // MyLibraryLayout. The more icon shows only on the root page, where the flipper has
            // exactly one child.
            toolBar.setCenterTitle(((MyLibraryLayout) flipper.getCurrentView()).getTitle());
            toolBar.setCenterTitleMoreIconVisibility(flipper.getChildCount() != 1 ? INVISIBLE : VISIBLE);
        }
    }
}
