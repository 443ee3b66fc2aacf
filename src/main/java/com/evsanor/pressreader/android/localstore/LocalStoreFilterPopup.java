/*
 * Shows a popup with a title and a vertical list that slides up from below the display when shown
 * and slides back down when hidden. It starts GONE; setShowPopup(true) makes it visible and
 * animates translationY from the display height to 0, while setShowPopup(false) animates from the
 * current offset down to the display height and sets GONE when that animation ends. Tapping the
 * title bar hides it.
 */
package com.evsanor.pressreader.android.localstore;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.view.ListLayoutRecyclerView;

public class LocalStoreFilterPopup extends RelativeLayout {
    private boolean mIsShow;
    private TextView mTxtTitle;
    /**
     * Slide in progress, or null; kept so a new show or hide call can cancel it.
     */
    private ObjectAnimator mTranslationY;
    private ListLayoutRecyclerView mList;

    public LocalStoreFilterPopup(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.local_store_filter_popup, this);

        setVisibility(View.GONE);

        mTxtTitle = (TextView) findViewById(R.id.txtTitle);
        mList = (ListLayoutRecyclerView) findViewById(R.id.list);

        RecyclerView.LayoutManager layoutMgr = new LinearLayoutManager(getContext(),
                RecyclerView.VERTICAL, false);

        mList.getCurrentList().setLayoutManager(layoutMgr);

        findViewById(R.id.titleLayout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setShowPopup(false);
            }
        });

        // An empty click listener makes the popup clickable, so taps on it are consumed and do not
        // reach views behind it.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    public void setTitle(String title) {
        mTxtTitle.setText(title);
    }

    public ListLayoutRecyclerView getList() {
        return mList;
    }

    public boolean isShowPopup() {
        return mIsShow;
    }

    public void setShowPopup(boolean isShow) {
        // Cancelling an unfinished hide still fires its onAnimationEnd and sets GONE, which is why
        // showing sets VISIBLE again below.
        if (mTranslationY != null) {
            mTranslationY.cancel();
            mTranslationY = null;
        }

        mIsShow = isShow;

        WindowManager windowManager =  (WindowManager)  getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // The display height in pixels is the off-screen offset used in both directions.
        display.getMetrics(displayMetrics);

        if (mIsShow) {
            // Must be visible before the slide starts, or the animation would not be drawn.
            setVisibility(View.VISIBLE);
            mTranslationY = ObjectAnimator.ofFloat(this, "translationY", displayMetrics.heightPixels, 0);
        } else {
            // Hiding starts from the current translationY, so a popup stopped mid-slide continues
            // from where it is instead of jumping.
            mTranslationY = ObjectAnimator.ofFloat(this, "translationY", getTranslationY(), displayMetrics.heightPixels);
            mTranslationY.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    LocalStoreFilterPopup.this.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        }
        mTranslationY.setInterpolator(new AccelerateDecelerateInterpolator());
        mTranslationY.setDuration(300);
        mTranslationY.start();
    }

    /**
     * Each call adds one more decoration to the list.
     */
    public void addMarginOnLastItem() {
        // Add margin for last item on RecyclerView. Because we must pass NavigationBar
        getList().getCurrentList().addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Offsets are reset to zero for every item, then only the last adapter position
                // gets bottom padding equal to LocalStoreThumbnailSize.getNavigationBarHeight().
                outRect.set(0, 0, 0, 0);

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
                // With an empty adapter the target is -1, which matches no item.
                if (params.getViewLayoutPosition() == parent.getAdapter().getItemCount() - 1) {
                    outRect.set(0, 0, 0, LocalStoreThumbnailSize.getNavigationBarHeight());
                }
            }
        });
    }
}
