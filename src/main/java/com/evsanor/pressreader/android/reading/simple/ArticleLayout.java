package com.evsanor.pressreader.android.reading.simple;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.collection.LruCache;
import androidx.palette.graphics.Palette;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Image;
import com.evsanor.pressreader.android.core.utils.ArticleImageUtils;
import com.evsanor.pressreader.android.view.FontUtil;
import com.evsanor.pressreader.android.view.ViewUtils;

import java.io.File;
import java.util.List;

@Deprecated
public class ArticleLayout extends ArticleLayoutBase {

    private TextView mTitle;
    private TextView mSubTitle;
    private TextView mAuthor;
    private TextView mText;
    private ArticleImages mArticleImages;
    private Service mService;

    private View toolBarExtra;
    private ImageView mImage;
    private TextView mImageTitle;
    private View statusBarBackground;

    /**
     * Holds at most 20 bitmaps, keyed by Image. The top-image task puts the bitmap without the
     * overlay here, onImageClick hands it to the gallery, and onDetachedFromWindow clears it.
     */
    private LruCache<Image, Bitmap> mImageCache = new LruCache<Image, Bitmap>(20);

    /**
     * mTask builds the body text and mTask2 renders the top image. showArticle cancels both before
     * starting new ones, and detaching cancels them too.
     */
    private AsyncTask<Void, Void, Void> mTask;
    private AsyncTask<Void, Void, Void> mTask2;

    private ScrollView scrollView;

    // ignore long click after scroll
    private long scrollChangedTime;

    /**
     * Order matters here. The scroll view is added before the status strip, so the FrameLayout
     * draws the strip on top of the content. The findViewById calls work only after the inflated
     * layout has been added as a descendant.
     */
    public ArticleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        final View layoutView = LayoutInflater.from(context).inflate(R.layout.article_layout, null);

        final GestureDetector detector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                if (mListener != null) {
                    // For example, if a scroll or overscroll stamped time t, a long press at t+600
                    // ms is dropped and one at t+1500 ms is reported.
                    if (Math.abs(scrollChangedTime - System.currentTimeMillis()) > 1000) // ignore long click after scroll
                        mListener.longPress((int)e.getX(), (int)e.getY());
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                scrollChangedTime = System.currentTimeMillis();
                return super.onScroll(e1, e2, distanceX, distanceY);
            }
        });

        // Every scroll change or overscroll refreshes scrollChangedTime, which is what gates long
        // presses. A scroll change also re-tints the status strip and forwards the offsets to the
        // listener.
        scrollView = new ScrollView(getContext(), null) {
            @Override
            protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
                scrollChangedTime = System.currentTimeMillis();
                super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
            }

            @Override
            protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                super.onScrollChanged(l, t, oldl, oldt);

                scrollChangedTime = System.currentTimeMillis();
                setStatusBarAlpha(t);

                if (mListener != null)
                    mListener.scrollChanged(l, t, oldl, oldt);
            }

            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                // Every intercepted event passes through the gesture detector. When the detector
                // reports it handled, the scroll view takes the gesture from its children;
                // otherwise normal interception applies.
                if (detector.onTouchEvent(ev))
                    return true;

                return super.onInterceptTouchEvent(ev);
            }
        };
        scrollView.addView(layoutView);
        addView(scrollView);

        statusBarBackground = new View(getContext(), null);
        statusBarBackground.setVisibility(GONE);
        int color = Color.parseColor("#7f7f7f");
        // Uses the theme's colorPrimaryDark, or a gray when the attribute array is empty. The
        // array is recycled in finally even if reading the colour throws.
        TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(new int[] {R.attr.colorPrimaryDark} );
        try {
            if (typedArray != null && typedArray.length() > 0)
                statusBarBackground.setBackgroundColor(typedArray.getColor(0, color));
            else
                statusBarBackground.setBackgroundColor(color);
        } finally {
            if (typedArray != null)
                typedArray.recycle();
        }
        addView(statusBarBackground);
        // The layout params exist only after addView, so the height must be set here. The strip is
        // shown only on API 19 and above.
        statusBarBackground.getLayoutParams().height = getStatusBarHeight();
        statusBarBackground.setVisibility(Build.VERSION.SDK_INT >= 19 ? View.VISIBLE : View.GONE);

        toolBarExtra = findViewById(R.id.toolBarExtra);

        mImage = (ImageView) findViewById(R.id.image);
        mImageTitle = (TextView) findViewById(R.id.imageTitle);

        mTitle = (TextView) findViewById(R.id.title);
        mSubTitle = (TextView) findViewById(R.id.subTitle);
        mAuthor = (TextView) findViewById(R.id.author);
        mText = (TextView) findViewById(R.id.text);

        mArticleImages = (ArticleImages)findViewById(R.id.articleImages);

        mImageTitle.setTypeface(FontUtil.TYPEFACE_MEDIUM);
        mTitle.setTypeface(FontUtil.TYPEFACE_MEDIUM);
        mSubTitle.setTypeface(FontUtil.TYPEFACE_REGULAR);
        mAuthor.setTypeface(FontUtil.TYPEFACE_LIGHT);
        mText.setTypeface(FontUtil.TYPEFACE_LIGHT);

        // Adds extra spacing of 5 × GlobalConfiguration.DPI pixels on top of the normal line
        // height, with the multiplier left at 1.
        mText.setLineSpacing(5 * GlobalConfiguration.DPI, 1.0f);

        mArticleImages.setListener(new ArticleImages.Listener() {
            @Override
            public void onImageClick(Image image) {
                ArticleLayout.this.onImageClick(image);
            }
        });

        mImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the top image that showArticle set. When it is null, onImageClick
                // returns without doing anything.
                onImageClick((Image)v.getTag());
            }
        });

        updateFontSize();
    }

    @Override
    public int getTopImageHeight() {
        // Returns the height showArticle computed for the image, or 0 when the image is hidden.
        return mImage.getVisibility() == View.VISIBLE ? mImage.getLayoutParams().height : 0;
    }

    /**
     * The strip is opaque when there is no top image or it has scrolled off. It stays at 0.5 while
     * the visible part of the image is at least as tall as the strip, and ramps linearly toward 1
     * below that. Example: strip 24, image 300, scrollY 288 → 12 px visible → alpha 1 − 12×0.5/24
     * = 0.75.
     */
    private void setStatusBarAlpha(int scrollY) {
        if (mImage.getVisibility() != View.VISIBLE || scrollY >= mImage.getLayoutParams().height) {
            statusBarBackground.setAlpha(1.0f);
            return;
        }

        float measuredHeight = mImage.getLayoutParams().height - scrollY;
        if (measuredHeight >= statusBarBackground.getLayoutParams().height) {
            statusBarBackground.setAlpha(0.5f);
            return;
        }

        statusBarBackground.setAlpha(1.0f - measuredHeight * 0.5f / statusBarBackground.getLayoutParams().height);
    }

    @Override
    public void updateFontSize() {
        // Scales 1 to 5 map to offsets 0 to 20 sp, and values below 1 clamp to 0. Example: scale 3
        // → 10, giving title 40 sp and body text 24 sp.
        int scale = Math.max(0, (mCurrentScale - 1) * 5); //0, 5, 10, 15, 20

        mImageTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30 + scale);
        mSubTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17 + scale);
        mAuthor.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12 + scale);
        mText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14 + scale);
    }

    @Override
    public void scrollToTop() {
        scrollView.scrollTo(0,0);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mTask != null) {
            // cancel(false) lets a running background step finish. onPostExecute also checks
            // isCancelled, so it does not touch the views.
            mTask.cancel(false);
            mTask = null;
        }

        if (mTask2 != null) {
            mTask2.cancel(false);
            mTask2 = null;
        }

        mArticleImages.clear();
        ViewUtils.clearCache(mImageCache);
        super.onDetachedFromWindow();
    }

    /**
     * Takes the width of the activity window's visible frame. That width is 0 before layout, so it
     * falls back to the display width.
     */
    private int getImageMaxWidth() {
        Rect rect = new Rect();
        Window window = GApp.getActivity(getContext()).getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        int w = rect.width();
        if (w == 0)
            w = getResources().getDisplayMetrics().widthPixels;

        return w;
    }

    @Override
    public void showArticle(Article article, Service service, String pdfName, final Image topImage) {

        // Computed once and captured by both tasks and by the image-strip width below.
        final int imageWidth = getImageMaxWidth();

        // cancel(true) may interrupt the old workers. Their onPostExecute bails out on
        // isCancelled, so stale text or images never reach the views.
        if (mTask != null)
            mTask.cancel(true);

        if (mTask2 != null)
            mTask2.cancel(true);

        // Kept invisible until the text task finishes, so the inline images appear together with
        // the body text.
        mArticleImages.setVisibility(INVISIBLE);

        mArticle = article;
        mService = service;
        mImageUrl = pdfName;
        mTopImage = topImage;

        // Each header view is cleared and hidden first, then shown only for non-empty text, so a
        // reused view never keeps a previous article's values.
        mTitle.setText("");
        mTitle.setVisibility(GONE);
        if (mArticle.getTitle() != null && mArticle.getTitle().getText() != null && !TextUtils.isEmpty(mArticle.getTitle().getText())) {
            mTitle.setText(mArticle.getTitle().getText());
            mTitle.setVisibility(VISIBLE);
        }

        mSubTitle.setText("");
        mSubTitle.setVisibility(GONE);
        if (mArticle.getSubtitle() != null && mArticle.getSubtitle().getText() != null && !TextUtils.isEmpty(mArticle.getSubtitle().getText())) {
            mSubTitle.setText(mArticle.getSubtitle().getText());
            mSubTitle.setVisibility(VISIBLE);
        }

        mAuthor.setText("");
        mAuthor.setVisibility(GONE);
        if (mArticle.getCopyright() != null && !TextUtils.isEmpty(mArticle.getCopyright().getText())) {
            mAuthor.setText(mArticle.getCopyright().getText());
            mAuthor.setVisibility(VISIBLE);
        }

        mTask = new AsyncTask<Void, Void, Void>() {

            // Filled on the worker thread and read on the UI thread in onPostExecute, after
            // doInBackground has returned.
            StringBuffer data = new StringBuffer();

            @Override
            protected void onPostExecute(Void result) {
                if (isCancelled())
                    return;

                mText.setText(data.toString());

                mArticleImages.setVisibility(VISIBLE);
            }

            @Override
            protected Void doInBackground(Void... params) {
                if (isCancelled())
                    return null;
                try {
                    // Any failure while reading lines is swallowed, and whatever was appended up
                    // to that point is still shown.
                    for(String textLine : mArticle.getTextLines()) {
                        data.append(textLine).append("\n");
                        if (isCancelled())
                            break;
                    }
                } catch(Throwable e) {
                    // ignored
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        mImageTitle.setVisibility(View.GONE);
        mImageTitle.setText("");
        mImage.setVisibility(View.GONE);
        mImage.setImageBitmap(null);
        // The tag is the single source of the top image, read by the click handler and by mTask2.
        mImage.setTag(topImage);

        if (topImage != null) {
            // Keeps the image's aspect ratio at full width, capped at 45% of the screen height.
            // Example: rect 400×300 at width 1080 → 810. A 1920 px screen allows 864, so 810
            // stays.
            int height = (int) (imageWidth * 1.0f * topImage.getRect().height / topImage.getRect().width);
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            // max 45% of screen height
            height = (int) Math.min(height, metrics.heightPixels * 0.45f);
            mImage.setVisibility(View.VISIBLE);
            mImage.getLayoutParams().height = height;
            mImage.requestLayout();
        }

        // A new article starts at scroll position 0, so the strip alpha is reset for that
        // position.
        setStatusBarAlpha(0);

        if (mImage.getTag() != null) {
            toolBarExtra.setVisibility(GONE);
            mImage.setVisibility(View.VISIBLE);
            // The capped height is captured so that onPostExecute scales the bitmap to the same
            // box the view was given.
            final int maxHeight = mImage.getLayoutParams().height;

            mTask2 = new AsyncTask<Void, Void, Void>() {
                private Bitmap bitmap;
                private Bitmap bitmapOriginal;

                @Override
                protected void onPostExecute(Void result) {
                    if (isCancelled())
                        return;

                    Image image = (Image)mImage.getTag();
                    if (image.getCaption() != null) {
                        mImageTitle.setVisibility(View.VISIBLE);
                        mImageTitle.setText(image.getCaption().getText());
                    }

                    mImage.setScaleType(ImageView.ScaleType.MATRIX);
                    Matrix matrix = new Matrix();

                    if (bitmap != null) {
                        // If the bitmap is smaller than the box in either direction, x and y are
                        // scaled independently to fill imageWidth × maxHeight, which can change
                        // its proportions. Otherwise the MATRIX scale type draws it at natural
                        // size from the top-left, cropping the rest.
                        if (bitmap.getWidth() < imageWidth || bitmap.getHeight() < maxHeight)
                            matrix.preScale(1.0f * imageWidth / bitmap.getWidth(), 1.0f * maxHeight / bitmap.getHeight());
                        else
                            matrix.preScale(1.0f, 1.0f);

                        // The cache receives the decoded bitmap without the overlay, for use by
                        // the gallery.
                        if (bitmapOriginal != null)
                            mImageCache.put((Image)mImage.getTag(), bitmapOriginal);
                    }

                    mImage.setImageMatrix(matrix);
                    mImage.setImageBitmap(bitmap);
                }

                @Override
                protected Void doInBackground(Void... params) {
                    if (isCancelled())
                        return null;
                    Image image = (Image)mImage.getTag();
                    if (image == null)
                        return null;

                    // The render size keeps the rect's aspect at full width, with the height
                    // capped at 2400 px and the width shrunk to match. Example: width 1080, rect
                    // 100×300 → height 3240 → width 100×2400/300 = 800, height 2400.
                    int height = (int) (imageWidth * 1.0f * image.getRect().height / image.getRect().width);
                    int width = imageWidth;

                    if (height > 2400) {
                        width = (int) (image.getRect().width * 1.0f * 2400 / image.getRect().height);
                        height = 2400;
                    }

                    File imageFile = ArticleImageUtils.createImageBySize(mPdfController, image, width, height);
                    // With no file, bitmap stays null, and onPostExecute then shows the caption
                    // (if any) over an empty image.
                    if (imageFile == null)
                        return null;

                    if (isCancelled())
                        return null;

                    bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                    bitmapOriginal = bitmap;

                    if (bitmap != null) {
                        try {
                            boolean gradient = false;
                            boolean useBackground = false;
                            // Compares the decoded width with the image's rect width. Example:
                            // rect width 200 decoded at 1080 gives 5.4, which is at least 4, so
                            // the overlay uses the palette's dark vibrant colour instead of black.
                            float ratio = 1.0f * bitmap.getWidth() / image.getRect().width;
                            if (ratio >= 4f)
                                useBackground = true;

                            if (image.getCaption() != null && !TextUtils.isEmpty(image.getCaption().getText()))
                                gradient = true;

                            int color = Color.BLACK;
                            if (useBackground) {
                                color = Palette.generate(bitmap).getDarkVibrantColor(Color.BLACK);
                                gradient = true;
                            }

                            // darken the image when its top part is light
                            if (!gradient) {
                                // Samples the top strip, up to getDimensionSize(100) pixels tall.
                                // The overlay is applied if the light muted or light vibrant
                                // swatch there has a lightness of at least 0.5.
                                int h = Math.min(bitmap.getHeight(), GlobalConfiguration.getDimensionSize(100));
                                Bitmap b = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), h);
                                Palette palette = Palette.generate(b);
                                Palette.Swatch swatch = palette.getLightMutedSwatch();
                                if (swatch != null && (gradient || swatch.getHsl()[2] >= 0.5f))
                                    gradient = true;

                                swatch = palette.getLightVibrantSwatch();
                                if (swatch != null && (gradient || swatch.getHsl()[2] >= 0.5f))
                                    gradient = true;
                            }

                            if (gradient) {
                                // The bitmap is copied into a new RGB_565 bitmap, and the whole
                                // canvas is then filled with the chosen colour at alpha 50 of 255.
                                Bitmap bitmap2 = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
                                Canvas canvas = new Canvas(bitmap2);
                                Paint paint = new Paint();
                                paint.setAntiAlias(true);
                                canvas.drawBitmap(bitmap, 0, 0, paint);

                                paint = new Paint();
                                paint.setAntiAlias(true);
                                paint.setColor(color);
                                paint.setAlpha(50);
                                paint.setStyle(Paint.Style.FILL);
                                canvas.drawPaint(paint);

                                bitmap = bitmap2;
                            }
                        } catch (Throwable e) {
                            // On any failure the task keeps whatever bitmap it had reached,
                            // usually the one without the overlay.
                            e.printStackTrace();
                        }
                    }

                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // With no top image, the extra toolbar space is shown instead. On KitKat and above its
            // height is 44 dimension units plus the status bar height.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                toolBarExtra.getLayoutParams().height = GlobalConfiguration.getDimensionSize(44) + getStatusBarHeight();
            toolBarExtra.setVisibility(View.VISIBLE);

            mImage.setVisibility(View.GONE);
        }

        // The inline images get the window width minus 20 dimension units of margin on each side.
        mArticleImages.loadImages(mArticle, mTopImage, mPdfController, imageWidth - GlobalConfiguration.getDimensionSize(20)*2);

        scrollView.requestLayout();
    }

    private int getStatusBarHeight() {
        return GlobalConfiguration.getStatusBarHeight();
    }

    @Override
    public void updateView() {
        // Replays the last arguments. showArticle must have run before, because it dereferences
        // mArticle.
        showArticle(mArticle, mService, mImageUrl, mTopImage);
    }

    /**
     * Shows a full-screen black dialog with the inline images, with the top image put first when
     * the list lacks it. Dismissing the dialog clears the gallery.
     */
    private void onImageClick(Image image) {
        if (image == null)
            return;

        final Dialog dialog = new Dialog(getContext(), android.R.style.Theme_Black_NoTitleBar);

        final ArticleGallery articleGallery = new ArticleGallery(getContext(), null);
        dialog.setContentView(articleGallery);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                articleGallery.clear();
            }
        });

        List<Image> images = mArticleImages.getImages();
        if (mTopImage != null && !images.contains(mTopImage))
            images.add(0, mTopImage);

        articleGallery.showImages(images, image, mImageCache, mPdfController);
        dialog.show();
    }
}
