/*
 * Toolbar view for the local store screens that inflates its own layout and adapts to tablet or
 * phone, changing the back and more buttons, icon tints, background and, on phones, the status bar
 * colour. Edit, more, home and centre title clicks go to protected hooks that subclasses override,
 * while back clicks call the hosting activity's onBackPressed. setState switches between the home
 * and nested looks. Views added to the title area are followed by a scroll to its right end.
 */
package com.evsanor.pressreader.android.localstore;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;

public class LocalStoreToolBar extends RelativeLayout {
    /**
     * These hooks do nothing by default; subclasses override them to act on the matching click.
     */
    protected void onEditClick() {}
    protected void onMoreClick(View v) {}
    protected void onHomeClick() {}
    protected void onTitleCenterClick() {}
    private ViewGroup mTitle;
    private TextView mTitleCenter;
    private ImageView mTitleCenterIcon;
    private ImageView mTitleMore;
    private View mTitleCenterParent;
    private ViewGroup mIconsLeft;
    private HorizontalScrollView mTitleScroll;
    private View mMore;
    private View mLine;
    private ImageView mEdit;
    private ImageView mBack;
    private ImageView mHome;

    public LocalStoreToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.local_store_toolbar, this);

        mLine = findViewById(R.id.toolbar_line);
        mTitle = findViewById(R.id.toolbar_title);
        mTitleCenter = findViewById(R.id.titleCenter);
        mIconsLeft = findViewById(R.id.toolbar_icons_left);
        // Tablets and phones use different view ids for the back and more buttons, so only the
        // ones for the current device class are wired up.
        mBack = findViewById(GlobalConfiguration.isTablet() ? R.id.toolbar_back_tablet : R.id.toolbar_back);
        mMore = findViewById(GlobalConfiguration.isTablet() ? R.id.moreTablet : R.id.morePhoneParent);
        mTitleScroll = findViewById(R.id.toolbar_titleScroll);
        mHome = findViewById(R.id.toolbar_home_tablet);
        mEdit = findViewById(R.id.editTablet);
        mTitleMore = findViewById(R.id.titleMore);

        // The home button is shown only on tablets.
        mHome.setVisibility(GlobalConfiguration.isTablet() ? View.VISIBLE : View.GONE);

        mBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                GApp.getActivity(getContext()).onBackPressed();
            }
        });

        mEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onEditClick();
            }
        });

        mTitleCenterIcon = findViewById(R.id.titleCenterIcon);
        // The centre title arrow is tinted white on both device classes.
        mTitleCenterIcon.setColorFilter(Color.WHITE, Mode.SRC_ATOP);
        mTitleCenterParent = findViewById(R.id.titleCenterParent);
        mTitleCenterParent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onTitleCenterClick();
            }
        });

        // On tablets the toolbar background is transparent, so icons are tinted black; on phones
        // they are white over the toolbar_bg colour.
        mBack.setColorFilter(GlobalConfiguration.isTablet() ? Color.BLACK : Color.WHITE, Mode.SRC_ATOP);

        ((ImageView) findViewById(GlobalConfiguration.isTablet() ? R.id.moreTablet : R.id.more)).setColorFilter(GlobalConfiguration.isTablet() ? Color.BLACK : Color.WHITE, Mode.SRC_ATOP);
        mHome.setColorFilter(GlobalConfiguration.isTablet() ? Color.BLACK : Color.WHITE, Mode.SRC_ATOP);
        mEdit.setColorFilter(Color.BLACK, Mode.SRC_ATOP);

        // Starts in the home state with back hidden, which clears the title and hides the more
        // button.
        setState(true, false);

        findViewById(R.id.localStoreToolbarRoot).setBackgroundColor(GlobalConfiguration.isTablet() ? Color.TRANSPARENT : getResources().getColor(R.color.toolbar_bg));

        // Window.setStatusBarColor exists only from Lollipop, which is why this runs only on that
        // version or later.
        if (!GlobalConfiguration.isTablet() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            GApp.getActivity(getContext()).getWindow().setStatusBarColor(getResources().getColor(R.color.toolbar_bg));

        mMore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onMoreClick(mMore);
            }
        });

        // The back button's parent container triggers the same back action as the button itself.
        findViewById(R.id.backParent).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                GApp.getActivity(getContext()).onBackPressed();
            }
        });

        mHome.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onHomeClick();
            }
        });
    }

    public void setHotSpotVisibility(boolean visible) {
        findViewById(R.id.hotSpotParent).setVisibility(visible ? VISIBLE : GONE);
    }

    public View getMoreView() {
        return mMore;
    }

    public void setEditVisibility(boolean visible) {
        mEdit.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setEditEnabled(boolean enable) {
        // Only the tint changes here; the click listener stays attached and still calls
        // onEditClick.
        mEdit.setColorFilter(enable ? Color.BLACK : getResources().getColor(R.color.menu_list_item_text_disabled), Mode.SRC_ATOP);
    }

    public void clearTitle() {
        mTitle.removeAllViews();
        mTitleCenter.setText("");
    }

    public void addTitleView(View v) {
        mTitle.addView(v);
        scrollTitleRight();
    }

    public void setCenterTitle(String title) {
        mTitleCenter.setText(title);
    }

    public void setCenterTitleMoreIconVisibility(int visibility) {
        mTitleMore.setVisibility(visibility);
    }

    /**
     * The translation is the larger of x + 8 dp and the home button's right edge + 8 dp, so the
     * title stays to the right of the home button. getRight() is 0 before the home button has been
     * laid out.
     */
    public void setTitleLeftMargin(float x) {
        x = Math.max(x + GlobalConfiguration.getDimensionSize(8), mHome.getRight() + GlobalConfiguration.getDimensionSize(8));

        mTitle.setTranslationX(x);
        mIconsLeft.setTranslationX(x);
    }

    private void scrollTitleRight() {
        // The scroll runs 100 ms later rather than right away, after the newly added view has had
        // a chance to be laid out. Any Throwable from it is dropped.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    mTitleScroll.fullScroll(View.FOCUS_RIGHT);
                } catch (Throwable t) {}
            }}, 100);
    }

    public void setHomeButtonAlpha(float alpha) {
        mHome.setAlpha(alpha);
    }

    public void setState(boolean isHome, boolean backVisible) {
        // The divider line shows only on tablets outside the home state.
        mLine.setVisibility((isHome || !GlobalConfiguration.isTablet()) ? INVISIBLE : VISIBLE);
        // INVISIBLE keeps the back button's space in the layout, unlike GONE.
        mBack.setVisibility(backVisible ? VISIBLE : INVISIBLE);
        if (isHome) {
            clearTitle();
        }
        mMore.setVisibility(isHome ? GONE : VISIBLE);

        ((MarginLayoutParams) mTitleCenterParent.getLayoutParams()).leftMargin = GlobalConfiguration.getDimensionSize(backVisible ? 61 : 14);
    }

    public void showTitleArrow(boolean show) {
        mTitleCenterIcon.setVisibility(show ? VISIBLE : GONE);
    }
}
