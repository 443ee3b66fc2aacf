/*
 * Drives a side filter panel that slides sideways by changing its translationX, from minus the
 * menu width (hidden) to 0 (fully shown). Drags go through scrollBy, and autoScroll snaps a partly
 * shown panel to the nearer edge, either at once or through a delayed Handler message that starts
 * a 400 ms animator. Every move passes through MyAnimation.setScrollX, which also informs the
 * Listener. Most sizing and snapping happens only on tablets.
 */
package com.evsanor.pressreader.android.localstore;

import android.animation.ObjectAnimator;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Filterable;

import androidx.annotation.Keep;
import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.view.ListLayoutRecyclerView;

public class FilterPanelController {
    public static final float COLLAPSE_FACTOR = .8f;
    private FilterPanelView mFilterPanelView;
    private final LocalStoreThumbnailSize mThumbnailSize;
    private Listener mListener;
    private boolean mContainsSearch;
    private ListLayoutRecyclerView mMainListLayout;
    private boolean mFilterPanelSupport = true;
    private final int START_ANIMATION = 10000;
    /**
     * A Handler built without a Looper binds to the thread that creates the controller.
     * START_ANIMATION messages carry the Integer target translation in obj.
     */
    private final Handler mHandler = new Handler() {
        public void dispatchMessage(Message msg) {
            if (msg.what == START_ANIMATION) {
                if (null != mMoveAnimator) {
                    mMoveAnimator.cancel();
                    mMoveAnimator = null;
                }

                float start = mFilterPanelView.getTranslationX();
                Integer end = (Integer) msg.obj;

                if (null != mMainListLayout) {
                    // If the main list's first item is laid out and its left edge lies between 0
                    // and the menu width plus getDimensionSize(20), the target is forced to 0. The
                    // panel then opens instead of hiding.
                    RecyclerView.ViewHolder viewHolder = mMainListLayout.getCurrentList().findViewHolderForLayoutPosition(0);
                    if (null != viewHolder && viewHolder.itemView.getLeft() >= 0
                            && viewHolder.itemView.getLeft() <= mThumbnailSize.getMenuWidth() + GlobalConfiguration.getDimensionSize(20)) {
                        end = 0;
                    }
                }
                if (end.floatValue() != start) {
                    // Animates the property "scrollX" on myAnimation, which ObjectAnimator
                    // resolves to MyAnimation.setScrollX by reflection; nothing is started when
                    // the panel already sits at the target.
                    mMoveAnimator = ObjectAnimator.ofFloat(myAnimation, "scrollX",
                            new float[]{start, end});

                    mMoveAnimator.setDuration(400).setInterpolator(new DecelerateInterpolator());

                    mMoveAnimator.start();
                }
            }
            super.dispatchMessage(msg);
        }
    };
    private final MyAnimation myAnimation = new MyAnimation();
    private ObjectAnimator mMoveAnimator;

    public FilterPanelController(FilterPanelView filterPanelView, LocalStoreThumbnailSize thumbnailSize, ListLayoutRecyclerView mainListLayout) {
        mFilterPanelView = filterPanelView;
        mThumbnailSize = thumbnailSize;
        mMainListLayout = mainListLayout;
        // On tablets the panel is menu-width wide with left padding equal to the navigation bar
        // width. The inner list gets the width left over, so a 320 menu with a 64 bar gives 256.
        if (GlobalConfiguration.isTablet()) {
            mFilterPanelView.getLayoutParams().width = mThumbnailSize.getMenuWidth();
            mFilterPanelView.setPadding(
                    GApp.sInstance.getResources().getDimensionPixelOffset(R.dimen.navigation_bar_width),
                    0, 0, 0);
            mFilterPanelView.getListLayout().getCurrentList().getLayoutParams().width = mThumbnailSize.getMenuWidth() - GApp.sInstance.getResources().getDimensionPixelOffset(R.dimen.navigation_bar_width);
            mFilterPanelView.getListLayout().setVisibility(View.VISIBLE);
            mFilterPanelView.getListLayout2().setVisibility(View.VISIBLE);
        }
    }

    @Deprecated
    public int getListIndex() {
        return mFilterPanelView.getSwitcher().getDisplayedChild();
    }

    @Deprecated
    public void showList(int index, String searchFilter) {
        // Does nothing when the requested child is already shown, so the filter runs only on an
        // actual switch to index 1. The second list's adapter must implement Filterable, or the
        // cast throws.
        if (index != mFilterPanelView.getSwitcher().getDisplayedChild()) {
            mFilterPanelView.getSwitcher().setDisplayedChild(index);

            if (index == 1) {
                ListLayoutRecyclerView secondList = mFilterPanelView.getListLayout2();
                ((Filterable) secondList.getAdapter()).getFilter().filter(searchFilter);

            }
        }
    }

    public void initDone() {

    }

    public boolean isVisible() {
        // True while any part of the panel is on screen, that is, whenever it is not translated
        // all the way to -menuWidth.
        return mFilterPanelView.getTranslationX() > -mThumbnailSize.getMenuWidth();
    }

    public FilterPanelView getFilterPanelView() {
        return mFilterPanelView;
    }

    public ListLayoutRecyclerView getList() {
        return mFilterPanelView.getListLayout();
    }

    public ListLayoutRecyclerView getList2() {
        return mFilterPanelView.getListLayout2();
    }

    public void addSearchStub() {
        mContainsSearch = true;
        mFilterPanelView.setHeaderVisibility(View.VISIBLE);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public interface Adapter {
        void setFirstItemLeftMargin(int margin);
    }

    public interface Listener {
        void moveList(float translationX, int menuWidth);
    }

    public void hideFilterPanel() {
        // Disables the panel: on the next updateMainListAttributes call the first list is hidden
        // and the main list margin drops to 0.
        mFilterPanelSupport = false;
    }

    public void scrollBy(float x) {
        // Clamps the result to [-menuWidth, 0]. For example, with menu width 300, translation -100
        // and x -250, the sum -350 becomes -300.
        float translationX = Math.max(Math.min(0, mFilterPanelView.getTranslationX() + x), -mThumbnailSize.getMenuWidth());
        myAnimation.setScrollX(translationX);
    }

    public void cancelAnimation() {
        mHandler.removeMessages(START_ANIMATION);
        if (null != mMoveAnimator) {
            mMoveAnimator.cancel();
            mMoveAnimator = null;
        }
    }

    public void onLayoutChanged() {
        cancelAnimation();
        if (GlobalConfiguration.isTablet()) {
            int menuWidth = mThumbnailSize.getMenuWidth();
            if (menuWidth != mFilterPanelView.getLayoutParams().width) {
                mFilterPanelView.getLayoutParams().width = menuWidth;
                mFilterPanelView.getListLayout().getCurrentList().getLayoutParams().width = menuWidth - GApp.sInstance.getResources().getDimensionPixelOffset(R.dimen.navigation_bar_width);
            }
        }
    }

    @Keep
    private class MyAnimation {
        public void setScrollX(float value) {
            mFilterPanelView.setTranslationX(value);
            if (null != mListener)
                mListener.moveList(value, mThumbnailSize.getMenuWidth());
        }
    }

    public void updateMainListAttributes() {
        RecyclerView.Adapter adapter = mFilterPanelView.getListLayout().getAdapter();
        if (adapter == null) return;
        // With no search stub, an empty adapter hides the first list. A search stub shows it even
        // when empty, unless hideFilterPanel was called.
        mFilterPanelView.getListLayout().setVisibility((mContainsSearch || adapter.getItemCount() > 0) && mFilterPanelSupport ? View.VISIBLE : View.GONE);
        if (null != mMainListLayout) {
            RecyclerView.Adapter adapterTmp = mMainListLayout.getAdapter();
            if (null != adapterTmp)
                ((Adapter) adapterTmp).setFirstItemLeftMargin(GlobalConfiguration.isTablet() && mFilterPanelSupport ? mThumbnailSize.getMenuWidth() : 0);
        }
        // On phones the whole panel's visibility follows the first list's item count alone.
        if (!GlobalConfiguration.isTablet())
            mFilterPanelView.setVisibility(adapter != null && adapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
    }

    public void autoScroll(int delayMillis, boolean forceExpand, boolean force) {
        if (!GlobalConfiguration.isTablet()) {
            return;
        }
        cancelAnimation();
        float currentPosition = mFilterPanelView.getTranslationX();
        // Acts only when expansion is forced and the panel is not already at 0, or when the panel
        // is partly shown, strictly between -menuWidth and 0.
        if ((forceExpand && currentPosition != 0) ||
                (currentPosition < 0 && ((currentPosition + mThumbnailSize.getMenuWidth()) > 0))) {
            // Snaps to the nearer edge. With menu width 300, position -100 leaves 200 showing,
            // which is above 150, so the target is 0. Position -200 leaves 100 showing and targets
            // -300.
            int target = forceExpand || (currentPosition + mThumbnailSize.getMenuWidth()) > (mThumbnailSize.getMenuWidth() / 2f) ? 0 : -mThumbnailSize.getMenuWidth();

            // force schedules the animated path after delayMillis; otherwise the panel jumps to
            // the target without animation.
            if (force) {
                mHandler.sendMessageDelayed(Message.obtain(mHandler, START_ANIMATION, target), delayMillis);
            } else {
                myAnimation.setScrollX(target);
            }

        }
    }
}
