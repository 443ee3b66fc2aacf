/*
 * Shows an article's images as at most two rows of cropped thumbnails in a vertical LinearLayout.
 * loadImages takes out the top image, splits the rest into portrait and landscape lists, and packs
 * them into ImageGroup rows. addImages then builds one horizontal layout per row and sizes each
 * thumbnail. For each thumbnail it subscribes an observable that fetches a sized file on the io
 * scheduler, decodes and crops it, and sets it on the main thread. The last load's arguments are
 * kept so a later size change can rebuild everything through reload, and mSubscription holds the
 * pending loads so they can be cancelled.
 */
package com.evsanor.pressreader.android.reading.simple;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Image;
import com.evsanor.pressreader.android.core.utils.ArticleImageUtils;

import ep.odyssey.PdfDocumentController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class ArticleImages extends LinearLayout {

    public interface Listener {
        void onImageClick(Image image);
    }

    /**
     * The list from the last loadImages call, with the top image already removed; reload passes
     * this same list back in.
     */
    private List<Image> mImages;
    /**
     * Holds one subscription per thumbnail load. It is replaced rather than reused after
     * unsubscribe, because an unsubscribed CompositeSubscription unsubscribes anything added to it
     * later.
     */
    private CompositeSubscription mSubscription = new CompositeSubscription();
    private Listener mListener;
    private Image mTopImage;
    private PdfDocumentController mPdfController;

    public ArticleImages(Context context, AttributeSet attr) {
        super(context, attr);
        mImages = new ArrayList<>();
        setOrientation(LinearLayout.VERTICAL);
        addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            private boolean mHandledFirstTime;

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The width and height differences are negative, but comparing them still detects
                // a size change; a pure move with the same size is ignored.
                if (top - bottom != oldTop - oldBottom || left - right != oldLeft - oldRight) {
                    // Zero-size layouts, such as while hidden or collapsed, never trigger a
                    // reload.
                    if (right - left > 0 && bottom - top > 0) {
                        // skip the initial layout, only react to later size changes
                        if (!mHandledFirstTime) {
                            mHandledFirstTime = true;
                            return;
                        }
                        // Posting runs reload after the current layout pass, so views are rebuilt
                        // outside it, and it uses the width the view has at that moment.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                reload(getWidth());
                            }
                        });
                    }
                }
            }
        });
    }

    public void setListener(Listener l) {
        mListener = l;
    }

    /**
     * Cancels every pending thumbnail load; views already shown keep their bitmaps.
     */
    public void clear() {
        mSubscription.unsubscribe();
        mSubscription = new CompositeSubscription();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Subclasses can return false to keep loads running after the view leaves the window.
        if (clearOnDetached()) {
            clear();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Picks the widest image, or the largest by width times height. Because the test is a strict
     * less-than, the earliest image wins a tie. An empty list gives null. With bDel set, the
     * chosen image is also taken out of the list.
     */
    private Image findLarge(List<Image> ims, boolean bDel, boolean onlyWidth) {
        Image best = null;

        for (Image i : ims) {
            if (best == null || (onlyWidth ? best.getRect().width < i.getRect().width : (best.getRect().width * best
                .getRect().height < i.getRect().width * i.getRect().height))) {
                best = i;
            }
        }

        if (best != null && bDel) {
            //remove from list
            ims.remove(best);
        }

        return best;
    }

    /**
     * Builds a new list, so later removals never touch the article's own list. Null images and
     * images without a rect are skipped, because the grouping and sizing read getRect.
     */
    private List<Image> getImages(Article art) {
        List<Image> imgs = new ArrayList<>();

        if (art != null) {
            for (Image img : art.getImages()) {
                if (img != null && img.getRect() != null) {
                    imgs.add(img);
                }
            }
        }

        return imgs;
    }

    /**
     * width and height are the size requested from the image loader, which keeps the image's
     * aspect ratio and covers the slot. viewWidth and viewHeight are the slot size the bitmap is
     * finally cropped to.
     */
    public static class ImageInfo {
        public Image image;
        public int width;
        public int height;
        public int viewWidth;
        public int viewHeight;

        public ImageInfo(Image image) {
            this.image = image;
        }
    }

    private static class ImageGroup {
        public List<ImageInfo> images = new ArrayList<>();

        public ImageGroup() {
        }

        public ImageGroup(Image image) {
            images.add(new ImageInfo(image));
        }

        public void addImage(int position, Image image) {
            images.add(position, new ImageInfo(image));
        }

        public void addImage(Image image) {
            images.add(new ImageInfo(image));
        }
    }

    /**
     * Gives the images in row order as currently laid out, so images left out of the two rows are
     * not included. Before any load the list is empty.
     */
    public List<Image> getImages() {
        List<Image> result = new ArrayList<>();
        for (ImageGroup group : imageGroup) {
            for (ImageInfo info : group.images) {
                result.add(info.image);
            }
        }
        return result;
    }

    public void reload(int width) {
        loadImages(mImages, mTopImage, mPdfController, width);
    }

    /**
     * A null article gives an empty list, which only clears the view.
     */
    public void loadImages(Article article, Image topImage, PdfDocumentController pdfController, int width) {
        List<Image> extractedImages = getImages(article);
        loadImages(extractedImages, topImage, pdfController, width);
    }

    /**
     * The rows of the current layout; each load replaces it, and both getImages and addImages read
     * it.
     */
    private List<ImageGroup> imageGroup = new ArrayList<>();

    /**
     * The list passed in is changed in place: the top image is removed from it.
     */
    public void loadImages(List<Image> images, Image topImage, PdfDocumentController pdfController, int width) {
        mImages = images;
        mPdfController = pdfController;
        mTopImage = topImage;

        // Cancels loads from the previous call so their bitmaps don't land in the rebuilt views.
        mSubscription.unsubscribe();
        mSubscription = new CompositeSubscription();

        removeAllViews();
        imageGroup = new ArrayList<>();

        images.remove(topImage);

        // Nothing is drawn when only the top image, or nothing at all, was given.
        if (images.isEmpty()) {
            return;
        }

        // split into portrait (or square) and landscape images
        List<Image> verticalIms = new ArrayList<>();
        List<Image> horizontalIms = new ArrayList<>();

        for (Image image : images) {
            if (image.getRect().height >= image.getRect().width) {
                verticalIms.add(image);
            } else {
                horizontalIms.add(image);
            }
        }

        // build at most three rows; anything past two is dropped below
        while (imageGroup.size() <= 2 && (!verticalIms.isEmpty() || !horizontalIms.isEmpty())) {
            // When only one image is left, the else branch gives it a row of its own.
            if (verticalIms.size() + horizontalIms.size() > 1
                && !(!horizontalIms.isEmpty()
                && verticalIms.size() + horizontalIms.size() > 2
                && imageGroup.size() % 3 == 0
                && imageGroup.size() > 0
                && imageGroup.get(imageGroup
                .size() - 1).images.size() > 1)) {
                // With two images left, a mixed pair is placed landscape first, then portrait.
                // Otherwise the loop fills the row from the portraits and then the landscapes,
                // taking at most two.
                if (verticalIms.size() + horizontalIms.size() <= 2) {
                    ImageGroup group = new ImageGroup();
                    if (horizontalIms.size() > 0 && verticalIms.size() > 0) {
                        group.addImage(horizontalIms.remove(0));
                        group.addImage(verticalIms.remove(0));
                    }
                    for (int i = 0; i < 2 && group.images.size() < 2; i++) {
                        if (!verticalIms.isEmpty()) {
                            group.addImage(verticalIms.remove(0));
                        } else if (!horizontalIms.isEmpty()) {
                            group.addImage(horizontalIms.remove(0));
                        }
                    }
                    imageGroup.add(group);
                } else if (verticalIms.size() >= 3) {
                    ImageGroup group = new ImageGroup();
                    group.addImage(findLarge(verticalIms, true, true));
                    group.addImage(0, verticalIms.remove(0));
                    group.addImage(2, verticalIms.remove(0));
                    imageGroup.add(group);
                } else if (horizontalIms.size() >= 2) {
                    ImageGroup group = new ImageGroup();
                    group.addImage(horizontalIms.remove(0));
                    group.addImage(horizontalIms.remove(0));
                    imageGroup.add(group);
                } else if (verticalIms.size() + horizontalIms.size() > 1) {
                    ImageGroup group = new ImageGroup();
                    if (!horizontalIms.isEmpty()) {
                        group.addImage(horizontalIms.remove(0));
                    }
                    if (!verticalIms.isEmpty()) {
                        group.addImage(verticalIms.remove(0));
                    }
                    if (group.images.size() < 2) {
                        if (!verticalIms.isEmpty()) {
                            group.addImage(verticalIms.remove(0));
                        }
                    }
                    imageGroup.add(group);
                }
            } else {
                // Prefers the largest landscape by area; only when none are left does it use the
                // largest portrait.
                imageGroup.add(
                    new ImageGroup(findLarge(!horizontalIms.isEmpty() ? horizontalIms : verticalIms, true, false)));
            }
        }

        // A third row may have been built. Dropping it leaves its images uncounted, so they add to
        // the "+N" badge.
        while (imageGroup.size() > 2) {
            imageGroup.remove(imageGroup.size() - 1);
        }

        // The count passed here excludes the top image, because it was already removed from
        // images.
        addImages(width, images.size(), pdfController);
    }

    private void addImages(int width, int totalNumberOfImages, PdfDocumentController pdfController) {
        Point screenSize = GlobalConfiguration.getAppUsableScreenSize(getContext());

        // Counts the thumbnails placed so far across all rows, for the "+N" badge. For example, 7
        // portraits form rows of 3, 3 and 1. The last row is dropped, so after 6 placed the badge
        // shows "+1".
        int iterator = 0;
        for (int g = 0; g < imageGroup.size(); g++) {
            final ImageGroup group = imageGroup.get(g);

            LinearLayout gLayout = new LinearLayout(getContext(), null);
            gLayout.setOrientation(LinearLayout.HORIZONTAL);
            addView(gLayout);

            for (int i = 0; i < group.images.size(); i++) {
                iterator++;
                View imElem = LayoutInflater.from(getContext()).inflate(R.layout.article_image_thumbnail, null);
                ImageView image = (ImageView) imElem.findViewById(R.id.image);

                // the last thumbnail shows how many images were left out
                if (i == group.images.size() - 1 && g == imageGroup.size() - 1 && iterator < totalNumberOfImages) {
                    ((TextView) imElem.findViewById(R.id.txtCount)).setText("+" + String.valueOf(totalNumberOfImages - iterator));
                    imElem.findViewById(R.id.more).setVisibility(View.VISIBLE);

                    TextView txtMoreLink = (TextView) imElem.findViewById(R.id.txtMore);
                    txtMoreLink.setText(getResources().getString(R.string.navigation_more).toLowerCase());
                }
                final ImageInfo imageInfo = group.images.get(i);
                final Image gImage = imageInfo.image;
                // The tag links the view to its Image both for clicks and for findViewWithTag when
                // the bitmap arrives.
                image.setTag(gImage);

                int spacing = GlobalConfiguration.getDimensionSize(5);
                int imHeight = GlobalConfiguration.getDimensionSize(103);
                // Splits the width evenly after the gaps between thumbnails. For example, a width
                // of 1000 with three images gives (1000 - 2 × spacing) / 3 each.
                int imWidth = (width - (group.images.size() - 1) * spacing) / group.images.size();

                // The middle thumbnail of three gains twice the 10 size that each side one loses,
                // so the row's total width stays the same.
                if (group.images.size() == 3) {
                    if (i == 1) {
                        imWidth += GlobalConfiguration.getDimensionSize(10) * 2;
                    } else {
                        imWidth -= GlobalConfiguration.getDimensionSize(10);
                    }
                }

                // A lone image spans the full width, with its height taken from its aspect ratio.
                // The height is capped at 90% of the usable screen height, or at 25% for images
                // more than three times wider than tall.
                if (group.images.size() == 1) {
                    imHeight = (int) (1.f * width * gImage.getRect().height / gImage.getRect().width);
                    imHeight = Math.min(imHeight, (int) (screenSize.y * .9f));
                    imWidth = width;
                    if (1.0f * gImage.getRect().width / gImage.getRect().height > 3f) {
                        imHeight = Math.min(imHeight, (int) (screenSize.y * .25f));
                    }
                }

                // The requested size first fits the slot's width. If that comes out shorter than
                // the slot, it is scaled up to the slot's height so the image covers the slot on
                // both axes. For example, a 300×200 slot with a 400×200 rect gives 300×150, which
                // becomes 400×200.
                imageInfo.width = imWidth;
                imageInfo.height = (int) (1.f * imageInfo.width * gImage.getRect().height / gImage.getRect().width);
                if (imageInfo.height < imHeight) {
                    imageInfo.height = imHeight;
                    imageInfo.width = (int) (1.f * imageInfo.height * gImage.getRect().width / gImage.getRect().height);
                }

                imageInfo.viewHeight = imHeight;
                imageInfo.viewWidth = imWidth;

                LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(imWidth, imHeight);
                if (i > 0) {
                    lparams.leftMargin = spacing;
                }
                lparams.topMargin = spacing;

                addThumbnailView(gLayout, imElem, lparams);

                // Clicks are wired only if a listener was set before this load; a later
                // setListener takes effect on the next load or reload.
                if (mListener != null) {
                    image.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mListener != null) {
                                mListener.onImageClick((Image) v.getTag());
                            }
                        }
                    });
                }

                // The work runs on the io scheduler and the result is delivered on the main
                // thread, where views may be touched.
                Observable<Bitmap> obs = loadImageObservable(imageInfo, pdfController);
                mSubscription.add(
                    obs.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Bitmap>() {
                            @Override
                            public void call(Bitmap bmp) {
                                // The view is looked up by tag when the bitmap arrives. If the
                                // views were rebuilt since, the lookup finds nothing and
                                // setImageBitmap ignores the null view.
                                ImageView image = (ImageView) findViewWithTag(imageInfo.image);
                                setImageBitmap(image, bmp);
                            }
                        })
                );
            }
        }
    }

    /**
     * A hook that lets subclasses change how a thumbnail is added to its row.
     */
    protected void addThumbnailView(ViewGroup groupLayout, View thumbView, LinearLayout.LayoutParams lparams) {
        groupLayout.addView(thumbView, lparams);
    }

    private Observable<Bitmap> loadImageObservable(final ImageInfo imageInfo, final PdfDocumentController pdfController) {
        return Observable.create(new Observable.OnSubscribe<Bitmap>() {
            @Override
            public void call(Subscriber<? super Bitmap> subscriber) {
                // Checks for unsubscription before decoding and before cropping, so cancelled
                // loads skip the costly steps. Any Throwable is printed and whatever bitmap exists
                // at that point, possibly null, is still emitted. If cropping throws, the decoded
                // but uncropped bitmap is emitted.
                Image gImage = imageInfo.image;
                Bitmap bmp = null;
                try {
                    // checkImageBySize changes imageInfo in place, so the clamped size is also
                    // what stays stored on it.
                    ImageInfo imageInfoActual = checkImageBySize(imageInfo);
                    File file = getImageBySize(imageInfoActual, gImage, pdfController);
                    if (subscriber.isUnsubscribed()) {
                        return;
                    }
                    // A missing or empty file leaves bmp null, and the null is passed on and
                    // ignored by setImageBitmap.
                    if (file != null && file.exists() && file.length() > 0) {
                        bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
                        if (subscriber.isUnsubscribed()) {
                            return;
                        }
                        if (bmp != null) {
                            bmp = resizeAndCropImage(bmp, imageInfo.viewWidth, imageInfo.viewHeight);
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onNext(bmp);
                }
            }
        });
    }

    /**
     * Null views and null bitmaps are ignored, so a failed or orphaned load leaves the thumbnail
     * unchanged.
     */
    protected void setImageBitmap(ImageView image, Bitmap bmp) {
        if (image != null && bmp != null) {
            image.setImageBitmap(bmp);
        }
    }

    /**
     * Scales by the larger of the two ratios so both sides reach at least the target size, then
     * extractThumbnail crops the centre to the exact size and recycles the scaled copy. For
     * example, 800×400 into 300×200 uses max(0.375, 0.5) = 0.5, giving 400×200, which is cropped
     * to 300×200.
     */
    private Bitmap resizeAndCropImage(Bitmap source, int newWidth, int newHeight) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        Matrix matrix = new Matrix();

        float aspectRatioX = (float) newWidth / sourceWidth;
        float aspectRatioY = (float) newHeight / sourceHeight;
        float aspectRatio = Math.max(aspectRatioX, aspectRatioY);

        matrix.postScale(aspectRatio, aspectRatio);

        Bitmap scaled = Bitmap.createBitmap(source,
            0,
            0,
            sourceWidth,
            sourceHeight, matrix, false);
        return ThumbnailUtils.extractThumbnail(scaled,
            newWidth, newHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    /**
     * The width is capped at the real screen width. A height above twice the screen height is set
     * to the screen height, without keeping the aspect ratio; for example, on a 1080×1920 screen a
     * height of 4000 becomes 1920.
     */
    protected ImageInfo checkImageBySize(ImageInfo imageInfo) {
        Point screenSize = GlobalConfiguration.getRealScreenSize(getContext());
        if (imageInfo.width > screenSize.x) {
            imageInfo.width = screenSize.x;
        }

        if (imageInfo.height > screenSize.y * 2) {
            imageInfo.height = screenSize.y;
        }

        return imageInfo;
    }

    /**
     * Runs on the io thread; subclasses can override it to fetch the file another way.
     */
    protected File getImageBySize(ImageInfo imageInfo, Image gImage, PdfDocumentController pdfController) {
        return ArticleImageUtils.createImageBySize(pdfController, gImage, imageInfo.width, imageInfo.height);
    }

    protected boolean clearOnDetached() {
        return true;
    }
}
