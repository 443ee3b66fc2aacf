/*
 * Pages through a list of article images, one full-screen page each, showing caption, byline and a
 * "page x of n" index over a TouchImageView. Bitmaps come from a caller-owned LruCache. A missing
 * bitmap is rendered by ArticleImageUtils on the app thread pool, decoded, cached, and its page is
 * then found by tag and rebound on the main handler. A single tap toggles a full-screen state that
 * hides the text overlay and is reported through onFullScreenChanged. Detaching sets a finished
 * flag that makes pending loads stop.
 */
package com.evsanor.pressreader.android.reading.simple;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.collection.LruCache;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.layout.Image;
import com.evsanor.pressreader.android.core.utils.ArticleImageUtils;
import com.evsanor.pressreader.android.view.FontUtil;
import com.evsanor.pressreader.android.view.TouchImageView;

import ep.odyssey.PdfDocumentController;

import java.io.File;
import java.util.List;

public class ArticleGallery extends ViewPager {
    /**
     * One flag for the whole gallery; each page reads it when it is bound.
     */
    private boolean mFullScreen;
    /**
     * Nothing here resets this flag, so after clear or detach every later load stops early.
     */
    private boolean mIsFinished;
    protected PdfDocumentController mPdfController;

    public ArticleGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    @Override
    protected void onDetachedFromWindow() {
        clear();
        super.onDetachedFromWindow();
    }

    private int getImageMaxWidth() {
        // A visible frame of zero width falls back to the full display width; getImageMaxHeight
        // does the same for height.
        int width = getDisplayRectangle().width();
        if (width == 0)
            width = getResources().getDisplayMetrics().widthPixels;
        return width;
    }

    @NonNull
    private Rect getDisplayRectangle() {
        Rect rect = new Rect();
        Window window = GApp.getActivity(getContext()).getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        return rect;
    }

    private int getImageMaxHeight() {
        int height = getDisplayRectangle().height();
        if (height == 0)
            height = getResources().getDisplayMetrics().heightPixels;
        return height;
    }

    /**
     * Background loads check this between steps, and also stop once the hosting activity is
     * finishing.
     */
    private boolean isFinished() {
        if (mIsFinished)
            return true;
        if (GApp.getActivity(getContext()).isFinishing())
            return true;
        return false;
    }

    public void clear() {
        mIsFinished = true;
    }

    public void showImages(final List<Image> images, final Image currentImage,
                           final LruCache<Image, Bitmap> bitmapCache, final PdfDocumentController pdfController) {
        showImages(images, currentImage, bitmapCache, pdfController, true);
    }

    /**
     * isZoomEnabled is only passed to the image renderer; each call installs a new adapter that
     * captures these arguments.
     */
    public void showImages(final List<Image> images, final Image currentImage,
                           final LruCache<Image, Bitmap> bitmapCache, final PdfDocumentController pdfController, final boolean isZoomEnabled) {
        mPdfController = pdfController;

        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            private void bindData(View galleryItemView, Image image) {

                TouchImageView touchImageView = galleryItemView.findViewById(R.id.image);
                touchImageView.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent event) {
                        // Returns false after toggling, so the tap is not reported as consumed.
                        ArticleGallery.this.onSingleTap(galleryItemView);
                        return false;
                    }


                    @Override
                    public boolean onDoubleTap(MotionEvent event) {
                        return false;
                    }

                    @Override
                    public boolean onDoubleTapEvent(MotionEvent event) {
                        return false;
                    }
                });
                TextView title = galleryItemView.findViewById(R.id.title);
                TextView index = galleryItemView.findViewById(R.id.index);
                TextView author = galleryItemView.findViewById(R.id.author);
                ProgressBar progressBar = galleryItemView.findViewById(R.id.progressBar);
                View dataLayout = galleryItemView.findViewById(R.id.dataLayout);

                dataLayout.setVisibility(mFullScreen ? INVISIBLE : VISIBLE);

                // The index is 1-based: the third of five images gets the arguments 3 and 5.
                // indexOf uses equals, so equal images show the first match's index.
                index.setText(GApp.sInstance.getString(R.string.title_page, images.indexOf(image) + 1, getCount()));
                index.setVisibility(getCount() > 1 ? VISIBLE : INVISIBLE);

                author.setText("");
                if (image.getByline() != null)
                    author.setText(image.getByline().getText());

                title.setText("");
                if (image.getCaption() != null)
                    title.setText(image.getCaption().getText());

                // The tag lets the background loader find this page again with findViewWithTag.
                galleryItemView.setTag(image);

                Bitmap bitmap = bitmapCache.get(image);
                // The spinner shows until a bitmap is cached; a null bitmap also clears any image
                // left on the view.
                progressBar.setVisibility(bitmap == null ? VISIBLE : GONE);
                touchImageView.setImageBitmap(bitmap);
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int position) {
                final View galleryItemView = LayoutInflater.from(getContext()).inflate(R.layout.article_gallery_item, container, false);

                ((TextView) galleryItemView.findViewById(R.id.title)).setTypeface(FontUtil.TYPEFACE_MEDIUM);
                ((TextView) galleryItemView.findViewById(R.id.index)).setTypeface(FontUtil.TYPEFACE_REGULAR);
                ((TextView) galleryItemView.findViewById(R.id.author)).setTypeface(FontUtil.TYPEFACE_REGULAR);

                final Image image = images.get(position);
                bindData(galleryItemView, image);

                int maxHeight = getImageMaxHeight();
                final int maxWidth = getImageMaxWidth();
                // Scales the height to the maximum width while keeping the image's aspect ratio. A
                // 1080-wide screen and a 400x300 rect give 810, which is then capped at the
                // maximum height.
                int height = (int) (1.0f * maxWidth * image.getRect().height / image.getRect().width);
                if (height > maxHeight)
                    height = maxHeight;

                if (bitmapCache.get(image) == null) {
                    final int thumbnailHeight = height;
                    GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("Load thumbnail") {
                        @Override
                        public void run() {
                            // Checked before rendering, after it, after decoding and again on the
                            // main thread, so a closed gallery stops at the next checkpoint.
                            if (isFinished())
                                return;

                            File imageFile = ArticleImageUtils.createImageBySize(mPdfController, image, maxWidth, thumbnailHeight, isZoomEnabled);

                            if (isFinished())
                                return;

                            // A missing or empty file is skipped without a retry, and the spinner
                            // stays.
                            if (imageFile != null && imageFile.exists() && imageFile.length() != 0) {
                                try {
                                    final Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                                    if (bitmap == null || isFinished()) {
                                        return;
                                    }
                                    bitmapCache.put(image, bitmap);
                                    // Views may only be touched on the main thread; by then the
                                    // page may have been destroyed, so the lookup can return null.
                                    HandlerHolder.getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (isFinished())
                                                return;

                                            final View galleryItemView = findViewWithTag(image);
                                            if (galleryItemView != null) {
                                                bindData(galleryItemView, image);
                                            }
                                        }
                                    });
                                } catch (OutOfMemoryError e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }

                container.addView(galleryItemView);
                return galleryItemView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

        });
        // If currentImage is not in the list, indexOf gives -1, which ViewPager clamps to the
        // first page.
        setCurrentItem(images.indexOf(currentImage));
    }

    private void onSingleTap(View galleryItemView) {
        mFullScreen = !mFullScreen;
        // Only the tapped page changes at once; other pages that already exist keep their overlay
        // until bindData runs for them again.
        galleryItemView.findViewById(R.id.dataLayout).setVisibility(mFullScreen ? INVISIBLE : VISIBLE);
        onFullScreenChanged(mFullScreen);
    }

    /**
     * Empty hook for subclasses, called after every toggle with the new state.
     */
    protected void onFullScreenChanged(boolean fullScreen) {

    }

}
