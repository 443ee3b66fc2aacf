/*
 * Computes layout metrics for the local store's newspaper covers from a screen size: how many
 * covers fit per column or row, the cover size, and the item size in list mode. The constructor
 * reads the default display's pixel size and runs calculateThumbnailSize once, and callers can run
 * it again with a new width and height. Tablets divide the usable height into a column count, and
 * phones split the width into two covers. getSpanCount maps a view mode to a span count built from
 * these fields and never returns less than 1.
 */
package com.evsanor.pressreader.android.localstore;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;

public class LocalStoreThumbnailSize {
    /**
     * These static sizes are read from app resources when the class loads, so GApp.sInstance must
     * already be set by then.
     */
    private static final int NAVIGATION_BAR_WIDTH = GApp.sInstance.getResources().getDimensionPixelOffset(R.dimen.navigation_bar_width);
    private static final int NAVIGATION_BAR_HEIGHT = GApp.sInstance.getResources().getDimensionPixelOffset(R.dimen.navigation_bar_height);
    /**
     * The menu width is the navigation bar width plus one menu list item width.
     */
    private static final int MENU_WIDTH = NAVIGATION_BAR_WIDTH
            + GApp.sInstance.getResources().getDimensionPixelOffset(R.dimen.menu_list_item_width);
    /**
     * Only used by getTabletCount, where it allows one extra cover per column.
     */
    private boolean mHub;
    private int mHeight;
    private int mWidth;
    private int mCountInRow;
    private int mCountInColumn;
    /**
     * Tablets only: one more than mCountInColumn, for the smaller cover grid.
     */
    private int mCountInColumnSmall;
    private int mThumbnailWidthListMode;
    private int mHeightListMode;
    protected int mThumbnailWidth;
    private int mThumbnailHeightSmall;
    /**
     * Set once in the constructor to 16 dp on tablets and 14 dp on phones, scaled by DPI; the
     * phone branch subtracts it from both sides of the width.
     */
    private final int mDetailsPaddingHorizontal;
    private boolean mIsLandscape;
    private boolean mIsInitDone;

    public LocalStoreThumbnailSize() {
        this(true);
    }

    public LocalStoreThumbnailSize(boolean hub) {
        mHub = hub;

        if (GlobalConfiguration.isTablet()) {
            mDetailsPaddingHorizontal = (int) (16.0f * GlobalConfiguration.DPI);
        } else {
            mDetailsPaddingHorizontal = (int) (14.0f * GlobalConfiguration.DPI);
        }

        Display display = ((WindowManager) GApp.sInstance.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);

        mIsLandscape = dm.widthPixels >= dm.heightPixels;

        calculateThumbnailSize(dm.widthPixels, dm.heightPixels);
        // calculateThumbnailSize has just set this to true, so getIsInitDone reports false until a
        // caller runs calculateThumbnailSize again.
        mIsInitDone = false;
    }

    public static int getNavigationBarWidth() {
        return NAVIGATION_BAR_WIDTH;
    }

    public static int getNavigationBarHeight() {
        return NAVIGATION_BAR_HEIGHT;
    }

    public int getCountInColumn() {
        return mCountInColumn;
    }

    public int getCountInRow() {
        return mCountInRow;
    }

    public int getThumbnailHeight() {
        return mThumbnailWidth;
    }

    public int getThumbnailWidth() {
        return mThumbnailWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getThumbnailHeightSmall() {
        return mThumbnailHeightSmall;
    }

    /**
     * Adds one to the count only for a hub layout in portrait on a small tablet with DPI at most
     * 1.5 and an aspect ratio under 1.4. For example, 768x1024 gives 1.33 and gets the extra
     * cover, while 800x1280 gives 1.6 and does not.
     */
    private int getTabletCount(int width, int height, int defaultCount) {
        if (mHub && !mIsLandscape
                && GlobalConfiguration.DPI <= 1.5f
                && GlobalConfiguration.isTabletSmall()
                && Math.max(width, height) / (float) Math.min(width, height) < 1.4f) {
            defaultCount += 1;
        }

        return defaultCount;
    }

    public void calculateThumbnailSize(int w, int h) {
        mIsInitDone = true;

        mIsLandscape = w >= h;

        mHeight = h;
        mWidth = w;

        // The shadow drawable's content padding is added around each cover, so it is included in
        // the slot size.
        Drawable d = GApp.sInstance.getResources().getDrawable(R.drawable.issue_shadow);
        Rect padding = LocalStoreNewspaperView.getContentPadding(d);

        if (GlobalConfiguration.isTablet()) {
            // Usable height is the screen height minus 44 dp. For example, h=1200 at DPI 1.5
            // leaves 1134.
            float height = h - 44f * GlobalConfiguration.DPI;
            // The count truncates toward zero. If getDimensionSize(190) returned 285, then 1134 /
            // 285 = 3.98 gives 3.
            int count = (int) (height / GlobalConfiguration.getDimensionSize(190));
            count = getTabletCount(w, h, count);
            count = Math.min(6, count);
            // The count ends between 2 and 6 inclusive, and landscape (w >= h) caps it at 3.
            count = Math.max(2, w >= h ? Math.min(3, count) : count);

            Drawable d2 = GApp.sInstance.getResources().getDrawable(R.drawable.shadow2);
            Rect smallCoversPadding = LocalStoreNewspaperView.getContentPadding(d2);

            mCountInColumn = count;
            // Each of the count slots holds one cover plus its top and bottom padding. With height
            // 1134, padding 10 and 10, and count 3: 1154 / 3 = 384.67, minus 20 = 364.
            mThumbnailWidth = (int) (
                    (padding.top + height + padding.bottom) / mCountInColumn
                            - padding.top - padding.bottom);

            // The small grid fits one more cover per column and uses shadow2's padding in place of
            // the regular shadow padding.
            mCountInColumnSmall = count + 1;
            mThumbnailHeightSmall = (int) (
                    (smallCoversPadding.top + height + smallCoversPadding.bottom) / mCountInColumnSmall
                            - smallCoversPadding.top - smallCoversPadding.bottom);

            float sliderHeight = height * 1f;
            // List item height is the usable height split into at least 2 equal rows, with the row
            // count taken from how many getDimensionSize(124) units fit.
            mHeightListMode = (int)(sliderHeight / Math.max(2, (int) (height / GlobalConfiguration.getDimensionSize(124))));
            mThumbnailWidthListMode = mHeightListMode - GlobalConfiguration.getDimensionSize(14);
        } else {
            mCountInRow = 2;

            // On phones, width excludes the details padding on both sides and the shadow's
            // horizontal padding. For example, w=1080, padding 42 and 42, shadow 10 and 10 gives
            // 976, and 976 / 2 = 488 per cover.
            float width = w - mDetailsPaddingHorizontal * 2
                    - (padding.left + padding.right);
            mThumbnailWidth = (int) (width / mCountInRow * 1.0f);

            mThumbnailWidthListMode = GlobalConfiguration.getDimensionSize(75);
            mHeightListMode = mThumbnailWidthListMode + GlobalConfiguration.getDimensionSize(14);
        }
    }

    public int getHeightListMode() {
        return mHeightListMode;
    }

    public int getMenuWidth() {
        return getMenuWidth(getWidth(), getHeight());
    }

    /**
     * On tablets, a non-positive width or height falls back to the default display's pixel size.
     * Portrait (height >= width) then takes 44 dp off MENU_WIDTH. Phones always get MENU_WIDTH.
     */
    public static int getMenuWidth(int width, int height) {
        if (GlobalConfiguration.isTablet()) {
            if (width <= 0 || height <= 0) {
                Display display = ((WindowManager) GApp.sInstance.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                DisplayMetrics dm = new DisplayMetrics();
                display.getMetrics(dm);
                width = dm.widthPixels;
                height = dm.heightPixels;
            }

            if (height >= width) {
                return (int) (MENU_WIDTH - 44 * GlobalConfiguration.DPI);
            }
        }

        return MENU_WIDTH;
    }

    public int getDetailsPaddingHorizontal() {
        return mDetailsPaddingHorizontal;
    }

    public int getCountInColumnSmall() {
        return mCountInColumnSmall;
    }

    public boolean getIsInitDone() {
        return mIsInitDone;
    }

    public boolean getIsLandscape() {
        return mIsLandscape;
    }

    public int getThumbnailWidthListMode() {
        return mThumbnailWidthListMode;
    }

    public int getSpanCount(NewspapersBaseAdapter.ViewMode mode) {
        int maxItems = getSpanCountInternal(mode);
        // A count below 1 is reported to the crash service as a handled exception, together with
        // the mode and size, before being clamped to 1.
        if (maxItems < 1) {
            GApp.sInstance.getCrashReportService().sendHandledException(
                    new RuntimeException("MaxItemsGroup=" + maxItems + " ViewMode=" + mode + " Height=" + getHeight() + " Width=" + getWidth()));
        }
        return Math.max(1, maxItems);
    }

    private int getSpanCountInternal(NewspapersBaseAdapter.ViewMode mode) {
        if (NewspapersBaseAdapter.ViewMode.Newsstand.equals(mode)) {
            // Newsstand shows 1 in landscape and 2 in portrait, regardless of the computed counts.
            return getIsLandscape() ? 1 : 2;
        }
        else if (NewspapersBaseAdapter.ViewMode.Grid.equals(mode)) {
            return getCountInColumn();
        }
        else if (NewspapersBaseAdapter.ViewMode.GridSmall.equals(mode)) {
            return getCountInColumnSmall();
        }
        else if (NewspapersBaseAdapter.ViewMode.List.equals(mode)) {
            if (GlobalConfiguration.isTablet()) {
                // Truncates: a height of 1200 with a list item height of 283 gives 4.
                return (int) (getHeight() * 1.0 / getHeightListMode());
            } else {
                return 1;
            }
        }

        // Any other mode falls through to mCountInRow, which only the phone branch of
        // calculateThumbnailSize assigns.
        return getCountInRow();
    }

    @Override
    public String toString() {
        return "Height=" + mHeight + " Width=" + mWidth + " Hub=" + mHub;
    }
}
