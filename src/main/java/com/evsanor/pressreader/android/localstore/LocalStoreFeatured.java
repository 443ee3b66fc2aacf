/*
 * Builds the featured block of the local store from an inflated layout that holds a top list, a
 * filter strip, a grid, a bottom grid and a row of progress dots, and hands the four lists to
 * callers to fill. On phones the filter strip and grid are hidden, the top list becomes a gallery
 * and the dot row is shown; on tablets the dot row is hidden. Each scroll-state change of the top
 * list calls updateProgress, which finds the item nearest the list start, sizes the dot row to the
 * item count capped by how many dots fit across the screen, and marks one dot as selected.
 */
package com.evsanor.pressreader.android.localstore;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.view.ListLayoutRecyclerView;
import com.evsanor.pressreader.android.view.RecyclerViewGallery;

import java.util.ArrayList;
import java.util.List;

public class LocalStoreFeatured extends LinearLayout {

    private ListLayoutRecyclerView mTop;
    private ViewGroup mTopProgress;
    private ListLayoutRecyclerView mFilter;
    private ListLayoutRecyclerView mGrid;
    /**
     * Adapter position the dots last showed; -1 means none, so the next call with two or more
     * items rebuilds the dots.
     */
    private int mPosition = -1;
    private View mTopProgressShadow;
    /**
     * Fade running on the shadow under the dots, kept so a later change of visibility can cancel
     * it first.
     */
    private ObjectAnimator mAnimatorShadow;
    /**
     * Measured width of one dot, cached on first use by getProgressMaxCount; 0 until then.
     */
    private int mProgressDotWidth;
    private ListLayoutRecyclerView mGridBottom;

    public LocalStoreFeatured(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.local_store_featured, this);

        mTop = (ListLayoutRecyclerView) findViewById(R.id.top);
        mTopProgress = (ViewGroup) findViewById(R.id.topProgress);
        mFilter = (ListLayoutRecyclerView) findViewById(R.id.filter);
        mGrid = (ListLayoutRecyclerView) findViewById(R.id.grid);
        mTopProgressShadow = findViewById(R.id.topProgressShadow);
        mGridBottom = (ListLayoutRecyclerView) findViewById(R.id.gridBottom);

        // Orientation 0 is horizontal, so the filter strip scrolls sideways in normal order.
        mFilter.getCurrentList().setLayoutManager(new LinearLayoutManager(getContext(), 0, false));

        if (!GlobalConfiguration.isTablet()) {
            mFilter.setVisibility(GONE);
            mGrid.setVisibility(GONE);

            // updateProgress casts the top list's layout manager to GridLayoutManager, so any list
            // set here must use one.
            mTop.setList(new RecyclerViewGallery(getContext(), null));
        }

        mTopProgress.setVisibility(GlobalConfiguration.isTablet() ? GONE : VISIBLE);

        // Dots refresh only when the scroll state changes, not on every scrolled pixel.
        mTop.getCurrentList().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                updateProgress();
            }
        });
    }

    /**
     * Screen width divided by one dot's width, e.g. a 1080-pixel screen and 24-pixel dots give 45
     * dots.
     */
    private int getProgressMaxCount() {
        if (mProgressDotWidth == 0) {
            ProgressDot pd = new ProgressDot(getContext(), null);
            pd.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // Measure specs of 0 are UNSPECIFIED, so the throwaway dot reports its natural
            // wrap-content width.
            pd.measure(0,0);
            mProgressDotWidth = pd.getMeasuredWidth();
        }

        Point screenSize = GlobalConfiguration.getRealScreenSize(getContext());
        return screenSize.x / mProgressDotWidth;
    }

    /**
     * With no adapter or fewer than two items the dots are cleared and mPosition reset; otherwise
     * the item nearest the start is found and the dots rebuilt when needed. On phones the shadow
     * then tracks whether there are any items at all.
     */
    public void updateProgress() {
        RecyclerView.Adapter adapter = mTop.getAdapter();
        if (adapter == null || adapter.getItemCount() <= 1) {
            mPosition = -1;
            mTopProgress.removeAllViews();
        } else if (adapter != null) {
            // Prefer the first fully visible item; if it has no bound view holder, fall back to
            // the first partly visible one.
            int actualFirstItem = ((GridLayoutManager) mTop.getCurrentList().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
            if (mTop.getCurrentList().findViewHolderForAdapterPosition(actualFirstItem) == null)
                actualFirstItem = ((GridLayoutManager) mTop.getCurrentList().getLayoutManager()).findFirstVisibleItemPosition();

            if (actualFirstItem != -1) {
                RecyclerView.ViewHolder actualFirstItemView = null;

                // Pick the nearby item whose left edge is closest to the list start
                List<Integer> items = new ArrayList<>();

                // Candidates are tried in this order, centre first, so among holders with equally
                // close left edges the later one wins because of <=.
                items.add(actualFirstItem);
                items.add(actualFirstItem - 1);
                items.add(actualFirstItem + 1);
                items.add(actualFirstItem - 2);
                items.add(actualFirstItem + 2);

                // Positions with no bound holder, such as -1 or past the end, return null and are
                // skipped; a left edge of exactly 0 ends the search at once.
                for (int pos : items) {
                    RecyclerView.ViewHolder vh = mTop.getCurrentList().findViewHolderForAdapterPosition(pos);
                    if (vh != null && (actualFirstItemView == null || Math.abs(vh.itemView.getLeft()) <= Math.abs(actualFirstItemView.itemView.getLeft()))) {
                        actualFirstItemView = vh;
                        actualFirstItem = pos;

                        if (actualFirstItemView.itemView.getLeft() == 0) {
                            break;
                        }
                    }
                }
            }

            // Rebuild when a new valid position was found or the dot count no longer equals
            // min(item count, dots that fit), for example after the adapter grows or the screen
            // width changes.
            if ((actualFirstItem >= 0 && actualFirstItem != mPosition)
                    || mTopProgress.getChildCount() != Math.min(adapter.getItemCount(), getProgressMaxCount())) {
                // A position of -1 is stored as 0 so the index math below stays non-negative.
                mPosition = Math.max(0, actualFirstItem);

                while (mTopProgress.getChildCount() < Math.min(adapter.getItemCount(), getProgressMaxCount())) {
                    ProgressDot progressDot = new ProgressDot(getContext(), null);
                    // The margin is set after addView because the dot only gets layout params once
                    // added; the cast needs the dot row to be a LinearLayout.
                    mTopProgress.addView(progressDot);
                    ((LinearLayout.LayoutParams) progressDot.getLayoutParams()).bottomMargin = GlobalConfiguration.getDimensionSize(12);
                }

                // Extra dots are removed from the end.
                while (mTopProgress.getChildCount() > Math.min(adapter.getItemCount(), getProgressMaxCount())) {
                    mTopProgress.removeViewAt(mTopProgress.getChildCount() - 1);
                }

                // Maps the position proportionally onto the dots, capped at the last one: with 60
                // items and 45 dots, position 30 gives round(22.5) = 23 and position 59 gives
                // round(44.25) = 44.
                int selectedIndex = Math.min(mTopProgress.getChildCount() - 1,
                        Math.round(mPosition * mTopProgress.getChildCount() * 1.0f / adapter.getItemCount()));

                for (int i = 0; i < mTopProgress.getChildCount(); i++)
                    ((LocalStoreFeatured.ProgressDot) mTopProgress.getChildAt(i)).setSelectedDot(selectedIndex == i);
            }
        }

        // The shadow is invisible with zero items and visible otherwise; only a change sets it and
        // restarts a 600 ms alpha fade from 0 to 1, cancelling any fade still running.
        if (!GlobalConfiguration.isTablet()) {
            int vis = (adapter == null || adapter.getItemCount() <= 0) ? INVISIBLE : VISIBLE;
            if (vis != mTopProgressShadow.getVisibility()) {
                if (mAnimatorShadow != null) {
                    mAnimatorShadow.cancel();
                }
                mTopProgressShadow.setVisibility(vis);
                mAnimatorShadow = ObjectAnimator.ofFloat(mTopProgressShadow, "alpha", 0f,
                        1f);
                mAnimatorShadow.setDuration(600);
                mAnimatorShadow.start();
            }
        }
    }

    public ListLayoutRecyclerView getFilterView() {
        return mFilter;
    }

    public ListLayoutRecyclerView getTopView() {
        return mTop;
    }

    public ListLayoutRecyclerView getGridView() {
        return mGrid;
    }

    public ListLayoutRecyclerView getGridBottomView() {
        return mGridBottom;
    }

    /**
     * One dot made of two stacked views that are cross-faded by alpha; it starts unselected, with
     * the selected view transparent.
     */
    private class ProgressDot extends RelativeLayout {
        private View mDotSelected;
        private View mDotUnSelected;
        private boolean mSelected;

        public ProgressDot(Context context, AttributeSet attrs) {
            super(context, attrs);

            LayoutInflater.from(context).inflate(R.layout.progress_dot, this);

            mDotSelected = findViewById(R.id.dotSelected);
            mDotUnSelected = findViewById(R.id.dotUnSelected);

            mDotSelected.setAlpha(0f);
        }

        /**
         * Animates only on a real change, so repeated calls with the same value do nothing.
         */
        public void setSelectedDot(boolean selected) {
            if (mSelected != selected) {
                mSelected = selected;
                mDotSelected.animate().alpha(mSelected ? 1 : 0);
                mDotUnSelected.animate().alpha(mSelected ? 0 : 1);
            }
        }
    }
}
