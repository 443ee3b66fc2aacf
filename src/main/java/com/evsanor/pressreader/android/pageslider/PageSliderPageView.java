/*
 * Displays one page thumbnail with its page number, a current-page marker, a tint and a
 * placeholder logo. build assigns the page, sizes the view from the thumbnail width, marks
 * selection from the controller's page range and starts an image load. A load either takes a
 * bitmap from the controller's cache or subscribes to the controller's observable, with results
 * applied on the main thread. mLoadImageSubscription holds the single load in progress, and
 * cancelLoadImage ends it. build must run with a non-null page before loadImage or buildSelection,
 * since they rely on the controller and range it stores.
 */
package com.evsanor.pressreader.android.pageslider;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.graphics.PageBitmapLoader;
import com.evsanor.pressreader.android.core.layout.Page;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class PageSliderPageView extends LinearLayout {

    /**
     * Read once from app resources when the class loads. It is used both to measure thumbnail
     * widths and to request bitmaps.
     */
    public static final int sImageHeight = GApp.sInstance.getResources().getDimensionPixelOffset(R.dimen.slider_item_image_height);

    private final View pageSliderRoot;
    public final View imagesLayout;
    public final View viewSliderCurrent;
    public final TextView txtSliderPageNumber;
    public final ImageView imagePageSliderPreview;
    private View imagePageSliderPreviewTint;
    private View logo;

    private PageSliderController mPageSliderController;
    private Subscription mLoadImageSubscription;

    public Page page;
    private int imageWidth;
    private boolean mLoadingImage;
    private int[] pageListRange;

    public int getImageWidth() {
        return imageWidth;
    }

    /**
     * Asks for the thumbnail's size at sImageHeight and returns its width. When no size is
     * available, it falls back to the slider_item_width dimension.
     */
    public static int getThumbnailImageWidth(Page page) {
        BitmapFactory.Options options = PageBitmapLoader.getThumbnailBitmapSize(page.getLayout().getMyLibraryItem(), page.getNumber(), 0, sImageHeight);
        if (null == options) {
            return GApp.sInstance.getResources().getDimensionPixelSize(R.dimen.slider_item_width);
        } else {
            return options.outWidth;
        }
    }

    public PageSliderPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.page_slider_page, this);
        pageSliderRoot = findViewById(R.id.pageSliderRoot);
        imagesLayout = findViewById(R.id.imageParent);
        viewSliderCurrent = findViewById(R.id.viewSliderCurrent);
        txtSliderPageNumber = (TextView) findViewById(R.id.txtPageNumber);
        imagePageSliderPreview = (ImageView) findViewById(R.id.imagePreview);
        imagePageSliderPreviewTint = findViewById(R.id.imageTint);
        logo = findViewById(R.id.logo);
    }

    public void build(PageSliderController controller, Page page, Page currentPage) {
        // The previous page is kept so the code can tell whether this bind changes the page.
        Page lastPage = this.page;
        this.page = page;
        this.setVisibility(this.page == null ? View.GONE : View.VISIBLE);
        // A null page collapses the view to GONE, zeroes its width and cancels any load. It
        // returns before touching the controller.
        if (this.page == null) {
            imageWidth = 0;
            cancelLoadImage();
            return;
        }
        mPageSliderController = controller;
        pageListRange = mPageSliderController.getPageListRange(page);
        txtSliderPageNumber.setGravity(page.getLayout().isRightToLeft() ?
                Gravity.RIGHT
                : Gravity.LEFT);
        imageWidth = getThumbnailImageWidth(this.page);
        pageSliderRoot.getLayoutParams().width = imageWidth;
        // The page name is written into the number label only on tablets.
        if (GlobalConfiguration.isTablet()) {
            txtSliderPageNumber.setText(page.getName());
        }
        buildSelection(currentPage);
        // The logo width is the smaller of the image width minus a small margin and a fixed cap.
        // For example, with an image width of 80 and those sizes resolving to 15 and 90, the logo
        // gets 65.
        logo.getLayoutParams().width = Math.min(imageWidth - GlobalConfiguration.getDimensionSize(10), GlobalConfiguration.getDimensionSize(60));
        // The bitmap is cleared only when the page changed, so rebinding the same page keeps the
        // image already shown.
        if(lastPage == null || !lastPage.equals(page)) {
            cancelLoadImage();
            imagePageSliderPreview.setImageBitmap(null);
        }

        // This is a non-forced load, so it does nothing while a live subscription already exists.
        loadImage(true);
    }

    public void loadImage(boolean load) {
        loadImage(load, false);
    }

    public boolean isLoadingImage() {
        return mLoadingImage;
    }

    /**
     * With load set, the loading flag turns on. force always restarts the load. Otherwise a load
     * starts only when no subscription is active: a cache hit is shown at once, and a miss starts
     * a load. With load clear, the flag turns off and any load is cancelled. Nothing else in this
     * class clears the flag.
     */
    public void loadImage(boolean load, boolean force) {
        if (page == null) {
            return;
        }
        if (load) {
            mLoadingImage = true;
            if (force) {
                doLoadImage();
            } else if (mLoadImageSubscription == null || mLoadImageSubscription.isUnsubscribed()) {
                PageSliderController.BitmapCache cached = mPageSliderController.getBitmapCache(page);
                if (cached != null) {
                    setImage(cached);
                } else {
                    doLoadImage();
                }
            }
        } else {
            mLoadingImage = false;
            cancelLoadImage();
        }
    }

    private void doLoadImage() {
        // Cancelling first keeps at most one subscription alive. observeOn sends the result to the
        // main thread because setImage touches views.
        cancelLoadImage();
        mLoadImageSubscription = mPageSliderController.loadImageObservable(page, sImageHeight).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<PageSliderController.BitmapCache>() {
            @Override
            public void call(PageSliderController.BitmapCache bitmap) {
                setImage(bitmap);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
            }
        });
    }

    /**
     * The tint appears when the cache entry asks for it. The logo shows when the entry is a dummy
     * or has no bitmap.
     */
    private void setImage(PageSliderController.BitmapCache cached) {
        imagePageSliderPreview.setImageBitmap(cached.bitmap);
        imagePageSliderPreviewTint.setVisibility(cached.tint ? View.VISIBLE : View.INVISIBLE);
        logo.setVisibility((cached.dummy || cached.bitmap == null) ? View.VISIBLE : View.INVISIBLE);
    }

    public void cancelLoadImage() {
        if (mLoadImageSubscription != null) {
            mLoadImageSubscription.unsubscribe();
        }
        // Nulling the field lets loadImage's null check treat the view as idle.
        mLoadImageSubscription = null;
    }

    public void buildSelection(Page currentPage) {
        // The marker shows when the current page number lies between the first and last entries of
        // the range, inclusive. For example, with the range {4, 5}, page 5 is selected and page 6
        // is not.
        boolean isSelected = currentPage.getNumber() >= pageListRange[0] && currentPage.getNumber() <= pageListRange[pageListRange.length - 1];
        viewSliderCurrent.setVisibility(isSelected ? VISIBLE : INVISIBLE);
    }
}
