/*
 * Backs a RecyclerView of newspaper thumbnails in one of five view modes, leaving item data,
 * binding and the load-more check to subclasses. The constructor stores the thumbnail sizing, the
 * image loader and a bitmap LRU cache, and the cache is emptied when the adapter is detached.
 * prepareView fills the image parameters for the current mode, using getMaxItemsInGroup and, in
 * Newsstand mode, getContentHeight, which a subclass must override. Library state and download
 * clicks go through getMyLibraryController, which returns null here, so those features do nothing
 * unless a subclass supplies a controller. The column checks require the RecyclerView to use a
 * GridLayoutManager.
 */
package com.evsanor.pressreader.android.localstore;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import androidx.collection.LruCache;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.mylibrary.MyLibraryController;
import com.evsanor.pressreader.android.mylibrary.MyLibraryGroup;
import com.evsanor.pressreader.android.view.ViewUtils;

import java.util.Date;

public abstract class NewspapersBaseAdapter extends com.evsanor.pressreader.android.view.RecyclerViewAdapter<NewspapersBaseAdapter.NewspapersViewHolder>
        implements FilterPanelController.Adapter {

    protected final Context mContext;

    public enum ViewMode {
        List, GridHorizontal, GridSmall, Grid, Newsstand
    }

    public class NewspapersViewHolder extends com.evsanor.pressreader.android.view.RecyclerViewAdapter.ViewHolderEx {
        public final NewspaperItemView newspaperItemView;

        public NewspapersViewHolder(View v, NewspaperItemView itemView) {
            super(v);
            newspaperItemView = itemView;
        }

        @Override
        public void clean() {
            newspaperItemView.cleanup();
        }
    }

    /**
     * Negative: 28 dp scaled by DPI; getNewstandViewWidth uses only its absolute value.
     */
    public static final int GALLERY_SPACING = -(int)(28 * GlobalConfiguration.DPI);

    protected final ImageLoaderManager mImgLoader;
    protected final LocalStoreThumbnailSize mThumbnailSize;

    protected RecyclerView mRecycleView;
    /**
     * With the default entry size of 1, cacheSize caps the number of bitmaps, not bytes.
     */
    protected final LruCache<String, Bitmap> mImageCache;

    protected ViewMode mViewMode;
    private int mFirstItemLeftMargin;

    public NewspapersBaseAdapter(Context context, RecyclerView recyclerView, LocalStoreThumbnailSize thumbnailSize, ImageLoaderManager imgLoader, int cacheSize, ViewMode viewMode) {
        mContext = context;
        mImgLoader = imgLoader;
        mThumbnailSize = thumbnailSize;
        mViewMode = viewMode;
        mRecycleView = recyclerView;
        mImageCache = new LruCache<>(cacheSize);
        // Stable ids make RecyclerView depend on subclasses returning a fixed, unique getItemId
        // for each item.
        setHasStableIds(true);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Cached bitmaps are released before the base class handles the detach.
        clear();
        super.onDetachedFromRecyclerView(recyclerView);
    }


    public abstract boolean hasMore();

    public boolean isHub() {
        return false;
    }

    public int getFirstItemLeftMargin() {
        return mFirstItemLeftMargin;
    }

    @Override
    public void setFirstItemLeftMargin(int leftMargin) {
        // Rebinding everything only on a real change avoids a full refresh when the same margin is
        // set again.
        if (mFirstItemLeftMargin != leftMargin) {
            mFirstItemLeftMargin = leftMargin;
            notifyDataSetChanged();
        }
    }

    /**
     * Example: SCREEN_SIZE 4, landscape, width 1000, DPI 1 gives scale 3.6; 1000-22=978, +2.6*28
     * gives 1050 after truncation, /3.6 gives 291, which is then snapped to the nearest supported
     * width. On SCREEN_SIZE 3 or less, the result is also capped by 70% of the height, snapped the
     * same way.
     */
    private int getNewstandViewWidth() {
        float sceenSize = GlobalConfiguration.SCREEN_SIZE > 3 && mThumbnailSize.getIsLandscape() ? 4.f : 3;
        float scale = sceenSize - 0.4f;
        int largeSpance = (int) (mThumbnailSize.getWidth() - 22 * GlobalConfiguration.DPI);
        largeSpance += (scale - 1) * Math.abs(GALLERY_SPACING);
        largeSpance = (int) (largeSpance * 1.f / scale);
        largeSpance = ImageLoaderManager.ImageSizeResolver.findNearestByWidth(largeSpance);
        if (GlobalConfiguration.SCREEN_SIZE <= 3) {
            return Math.min(largeSpance, ImageLoaderManager.ImageSizeResolver.findNearestByWidth((int)(mThumbnailSize.getHeight() * 0.7f)));
        } else {
            return largeSpance;
        }
    }

    public int getContentHeight() {
        // Newsstand mode in prepareView calls this, so a subclass using that mode must override
        // it.
        throw new RuntimeException("Not implemented");
    }

    /**
     * No notify happens here, so callers must refresh the list themselves.
     */
    public void setViewMode(final ViewMode viewMode) {
        mViewMode = viewMode;
    }

    protected void clear() {
        if (mImageCache != null) {
            ViewUtils.clearCache(mImageCache);
        }
    }

    protected int getShadowResourceId(final ViewMode mode) {
        if (mode.equals(ViewMode.List)) {
            return 0;
        } else if (mode.equals(ViewMode.GridSmall)) {
            return R.drawable.shadow2;
        } else if (mode.equals(ViewMode.Newsstand)) {
            return R.drawable.carousel_shadow;
        } else {
            return R.drawable.issue_shadow;
        }
    }

    protected void prepareView(final ImageLoaderManager.NewspapersThumbnailParams imgParams, final NewspaperItemView itemView, final ViewMode mode) {
        itemView.setShadow(getShadowResourceId(mode));

        // Newsstand splits the content height among the items of a group and takes 22 dp for each
        // gap; e.g. 1000 px, 2 items, DPI 2 gives 500-44=456.
        if (ViewMode.Newsstand.equals(mode)) {
            imgParams.width = getNewstandViewWidth();
            imgParams.heightView = getContentHeight() / getMaxItemsInGroup();
            if (getMaxItemsInGroup() > 1) {
                imgParams.heightView -= 22 * GlobalConfiguration.DPI * (getMaxItemsInGroup() - 1);
            }
            imgParams.scale = ImageLoaderManager.Scale.None;
        } else {
            imgParams.scale = ImageLoaderManager.Scale.Width;
            if (ViewMode.GridSmall.equals(mode)) {
                imgParams.heightView = mThumbnailSize.getThumbnailHeightSmall();
                // GridSmall width is 94% of the small thumbnail height.
                imgParams.width = (int) (imgParams.heightView * 0.94f);
            } else if (ViewMode.List.equals(mode)) {
                imgParams.heightView = mThumbnailSize.getHeightListMode();
                if (GlobalConfiguration.isTablet()) {
                    // Tablet list text width is clamped to at most the 440 dimension, then to at
                    // least three thumbnail widths; the lower bound is applied last, so it wins if
                    // the two conflict.
                    int maxViewWidth = GlobalConfiguration.getDimensionSize(440);
                    imgParams.widthView = mThumbnailSize.getWidth() - mThumbnailSize.getThumbnailWidthListMode() - mThumbnailSize.getMenuWidth() - GlobalConfiguration.getDimensionSize(44);
                    imgParams.widthView = Math.min(maxViewWidth, imgParams.widthView);
                    imgParams.widthView = Math.max(mThumbnailSize.getThumbnailWidthListMode() * 3, imgParams.widthView);
                } else {
                    imgParams.widthView = mThumbnailSize.getWidth();
                }
                imgParams.width = mThumbnailSize.getThumbnailWidthListMode();
                // Returning here keeps widthView from being overwritten by the image width below.
                return;
            } else {
                imgParams.width = mThumbnailSize.getThumbnailWidth();
                imgParams.heightView = mThumbnailSize.getThumbnailHeight();
            }
        }
        // In the other modes, the view is exactly as wide as the image.
        imgParams.widthView = imgParams.width;
    }

    /**
     * Landscape newsstand shows 1 item per group and portrait shows 2; GridHorizontal falls
     * through to the row count.
     */
    public int getMaxItemsInGroup() {
        if (ViewMode.Newsstand.equals(mViewMode)) {
            return mThumbnailSize.getIsLandscape() ? 1 : 2;
        } else if (ViewMode.Grid.equals(mViewMode)) {
            return mThumbnailSize.getCountInColumn();
        } else if (ViewMode.GridSmall.equals(mViewMode)) {
            return mThumbnailSize.getCountInColumnSmall();
        } else if (ViewMode.List.equals(mViewMode)) {
            return 1;
        } else {
            return mThumbnailSize.getCountInRow();
        }
    }


    /**
     * The default reports nothing as in the cloud; subclasses override it.
     */
    protected boolean isInCloud(Newspaper newspaper) {
        return false;
    }

    protected void bindItemToMyLibrary(NewspaperItemView view, Newspaper newspaper, Date publishDate) {
        view.setInCloud(isInCloud(newspaper));
        MyLibraryController controller = getMyLibraryController();
        if (controller == null) {
            view.setMyLibraryGroupItem(null);
        } else {
            // The catalog is searched only when a publish date is given; otherwise the view gets a
            // null group, but it is still registered with the controller.
            MyLibraryItem localItem = publishDate != null ?
                    GApp.sInstance.getMyLibraryCatalog().findItem(newspaper.getCid(), publishDate) : null;
            MyLibraryGroup group = localItem != null ? new MyLibraryGroup(localItem) : null;
            view.setMyLibraryGroupItem(group);
            // The group is read back from the view so that the controller registers whatever the
            // view stored.
            controller.addDownloadState(view.getMyLibraryGroupItem(), view);
        }
    }

    /**
     * Clicks are ignored when no controller is supplied.
     */
    protected void downloadItemClick(View view, Newspaper newspaper, Date publishDate, Service service, int catalogType) {
        MyLibraryController controller = getMyLibraryController();
        if (controller != null) {
            controller.itemClick(view, newspaper, publishDate, service, catalogType);
        }
    }

    public boolean isFirstColumn(int index) {
        // Requires a GridLayoutManager; any other layout manager fails this cast.
        GridLayoutManager layoutManager = (GridLayoutManager) mRecycleView.getLayoutManager();
        int orientation = layoutManager.getOrientation();
        // Vertical grids fill rows, so the column is index mod span; horizontal grids fill
        // columns, so it is index / span. With span 3 and index 4, the vertical check gives 1 and
        // the horizontal check gives column 1, so neither counts as first.
        if (orientation == RecyclerView.VERTICAL) {
            return index % layoutManager.getSpanCount() == 0;
        } else {
            return index / layoutManager.getSpanCount() == 0;
        }
    }

    public boolean isLastColumn(int index) {
        GridLayoutManager layoutManager = (GridLayoutManager) mRecycleView.getLayoutManager();
        int orientation = layoutManager.getOrientation();
        if (orientation == RecyclerView.VERTICAL) {
            // Last in row or last
            return (index + 1) % layoutManager.getSpanCount() == 0 || index == getItemCount() - 1;
        } else {
            // An item is last if it shares the final column; e.g. span 3 with 8 items puts index 7
            // in column 2, so indices 6 and 7 match.
            return index / layoutManager.getSpanCount() == (getItemCount() - 1) / layoutManager.getSpanCount();
        }
    }

    /**
     * Returning null turns off the library binding and download clicks.
     */
    protected MyLibraryController getMyLibraryController() {
        return null;
    }
}
