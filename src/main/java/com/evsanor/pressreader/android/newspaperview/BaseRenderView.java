/*
 * Draws one or two newspaper pages inside a custom view and turns touch, key and fling input into
 * scroll, zoom and page-change animations. Position lives in the shared fields mX, mY and
 * mCurrentScale. The nested Animation subclasses change these fields frame by frame, either
 * through scroll() or by direct assignment, while subclasses supply the display box, page
 * switching and gesture setup through the abstract methods. Two page-display variants draw the
 * content: one composes preview bitmaps, a split background and cell bitmaps from a zoom archive;
 * the other renders PDF slices on background schedulers into 2048-pixel tiles and caches slow
 * renders on disk as PNG files. Listener callbacks report taps, long taps, focus changes and
 * scroll progress, and reading-map scroll reports are throttled to one per two seconds.
 */
package com.evsanor.pressreader.android.newspaperview;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

import androidx.appcompat.app.AlertDialog;

import com.evsanor.pressreader.android.BaseActivity;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.NewspaperView;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.analytics.readingmap.model.NewspaperFrame;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.graphics.PageBitmapLoader;
import com.evsanor.pressreader.android.core.graphics.PageCellsManager;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Expunge;
import com.evsanor.pressreader.android.core.layout.Image;
import com.evsanor.pressreader.android.core.layout.LayoutRect;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.utils.FileUtil;
import com.evsanor.pressreader.android.core.utils.KeyCodes;

import ep.odyssey.PdfDocument;
import ep.odyssey.PdfDocumentController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Represents the area that holds one or two newspaper pages
 *
 */
public abstract class BaseRenderView extends View {

    /**
     * Duration in milliseconds of ScrollAnimation, which adjustPosition and keyboard article
     * navigation use; FastScrollAnimation scales it for multi-page jumps.
     */
    protected static final int SCROLL_ANIMATION_DURATION = 500;
    /**
     * Length of the overscroll glow animation, which runs on the parent view.
     */
    protected static final int EDGE_ANIMATION_DURATION = 1000;
    /**
     * Length of FlingAnimation; fullScreenChangeMode also blocks touch input for this long.
     */
    protected static final int FLING_ANIMATION_DURATION = 1500;
    /**
     * Minimum gap in milliseconds between two reading-map scroll reports in
     * onScrollPositionChanged.
     */
    protected static final int READINGMAP_SCROLL_REPORT_DURATION = 2000;
    protected final static int ZOOM_ANIMATION_DURATION = 500;
    /**
     * Upper bound of the horizontal drag that turns the page; adjustPosition uses the smaller of
     * this and a quarter of the view width.
     */
    protected static final int SCROLL_NEXT_MIN_SHIFT = GlobalConfiguration.getDimensionSize(200);
    /**
     * Divisor of the view width for the page-turn threshold: with an 800 px view, the threshold is
     * min(SCROLL_NEXT_MIN_SHIFT, 200).
     */
    protected static final int SCROLL_NEXT_PART_OF_SCREEN = 4;
    /**
     * Largest scale that pinch zoom and the "in" zoom step can reach.
     */
    protected static final float MAX_AVAILABLE_ZOOM = GlobalConfiguration.getDimensionSize(10);
    /**
     * Fast-scroll velocities below this move exactly one page; at or above it, the page count
     * comes from the velocity.
     */
    public static final int FAST_SCROLL_VELOCITY_THRESHOLD = 8000;
    private static final float ZOOM_TRANSITION_THRESHOLD = 0.5f;

    /**
     * Gap between neighbouring page views. FastScrollAnimation adds it to the page width, and
     * showNext/showPrev add it to the travel distance.
     */
    public static final int DELIMETER_WIDTH = GlobalConfiguration.getDimensionSize(12);
    /**
     * Margin used as the zoom-out target of mVerticalMargin and as padding in page units when an
     * article is aligned to the view edge.
     */
    protected static final int VERTICAL_MAX_MARGIN = 10;

    /**
     * Long taps are refused within this many milliseconds of a scale start or of a scroll-position
     * change.
     */
    private static final long ARTICLE_LONG_TAP_TIMEOUT = 600;
    /**
     * Relative tolerance: a scale within 10% of the fit-width scale counts as fit width.
     */
    protected static final float ZOOM_FIT_WIDTH_THRESHOLD = 0.1f;

    protected final Paint mPaint = new Paint();
    /**
     * Bitmap filtering smooths scaled previews and fallback crops that are drawn far from their
     * native size.
     */
    protected final Paint mPaintFilter = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Watermark paint, set up in the constructor as nearly transparent black text.
     */
    protected final Paint mPaintWaterMark = new Paint();
    /**
     * Fill for the current article's rectangles in drawHighlightCurrentArticle.
     */
    private final Paint mPaintHighlightArticle = new Paint();

    private final Paint mBackgroundPaint = new Paint();
    private final Paint whitespace = new Paint();
    /**
     * Master switch for touch and key input. Zoom animations clear it, and their end listeners or
     * disableOnTouchEvents set it again.
     */
    protected boolean mProcessOnTouchEvents = true;
    private Listener mListener;
    /**
     * Cleared while an animation runs and set again when it ends or is cleared;
     * PageDisplayPDF.draw requests new tiles only while it is true.
     */
    private boolean mCanUpdateTitles = true;
    /**
     * Background color passed to the PDF renderer when a page slice or a full page is rendered.
     */
    private int mBackgroundColor = Color.WHITE;

    private int mWhitespaceColor = Color.LTGRAY;
    private Paint mWhitespacePaint = new Paint();

    /**
     * Edge length in pixels of a PDF render tile. Render viewports and tile grids are aligned to
     * multiples of it.
     */
    private static final int TILE_SIZE = 2048;
    private static final int MAX_TEXTURE_SIZE = 2048;
    /**
     * The zoom background bitmap is split into a ZOOM_BG_PARTS by ZOOM_BG_PARTS grid, that is 3x3
     * crops.
     */
    private static final int ZOOM_BG_PARTS = 3;
    /**
     * Single-thread scheduler shared by every instance; each PDF page display subscribes its
     * tile-state stream on it.
     */
    private static Scheduler scheduler = Schedulers.from(Executors.newSingleThreadExecutor());

    /**
     * Pinch handling: keeps the focus point fixed on screen while zooming, clamps the scale to the
     * display box's minimum and MAX_AVAILABLE_ZOOM, and on release may snap to fit width.
     */
    protected class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // A pinch that starts outside the page area is refused, so no scale events follow for
            // that gesture.
            if (!getDisplayBox().checkGestureInsideView(detector.getFocusX(), detector.getFocusY())) {
                return false;
            }
            setIsScaling(true);

            return super.onScaleBegin(detector);
        }

        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
            setIsScaling(false);
            adjustPosition(getDisplayBox(), false, true);
            // Touch input is ignored for 128 ms after the pinch ends, so the remaining pointer
            // events of the gesture are not processed by the touch listener.
            disableOnTouchEvents(128);

            // The scale reached by the pinch is stored per publication and read back later by
            // getSavedZoom.
            saveZoom(mCurrentScale);

            // Only scales below 110% of fit width are checked for fit-width mode; larger zooms
            // leave mIsFitWidth unchanged.
            if (mCurrentScale < getDisplayBox().getFitWidthScale() * (1 + ZOOM_FIT_WIDTH_THRESHOLD)) {
                // Fit-width mode applies only when fit width differs from the minimum scale by at
                // least 10% and the current scale lies within 10% of fit width. Example: fit 2.0,
                // min 1.0, current 2.1 gives 0.5 ≥ 0.1 and 0.05 < 0.1, so fit width applies.
                boolean isFitWidth = !(Math.abs(getDisplayBox().getFitWidthScale() - getDisplayBox().getMinScale()) / getDisplayBox().getFitWidthScale() < ZOOM_FIT_WIDTH_THRESHOLD)
                        && (Math.abs(getDisplayBox().getFitWidthScale() - mCurrentScale) / getDisplayBox().getFitWidthScale() < ZOOM_FIT_WIDTH_THRESHOLD);
                if (isFitWidth != mIsFitWidth) {
                    mIsFitWidth = isFitWidth;
                    saveFitWidth(mIsFitWidth);
                }

                if (isFitWidth) {
                    // The snap uses an absolute difference below 0.1 in scale units, not the
                    // relative one above. A match removes the stored zoom and animates to x 0 at
                    // exactly the fit-width scale.
                    if (Math.abs(mCurrentScale - getDisplayBox().getFitWidthScale()) < ZOOM_FIT_WIDTH_THRESHOLD) {
                        setIsScaling(true);
                        mProcessOnTouchEvents = false;
                        clearAnimation();
                        saveZoom(0);
                        Animation anim = new ZoomAnimation(0, mY, getDisplayBox().getFitWidthScale());
                        anim.setDuration(ZOOM_ANIMATION_DURATION);
                        anim.setInterpolator(new DecelerateInterpolator());
                        anim.setAnimationListener(new AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                setIsScaling(false);
                                mProcessOnTouchEvents = true;
                                // Gestures are rebuilt only after the snap animation has finished,
                                // because input stays blocked while it runs.
                                initGestures();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        startAnimation(anim);
                    }
                }
            }
        }

        public boolean onScale(ScaleGestureDetector detector) {
            // Scales are multiplied by the detector factor each event, so the pinch accumulates
            // from the scale at its start.
            float newScale = mCurrentScale * detector.getScaleFactor();

            // At either bound the scale is clamped without scrolling, so the focus point can drift
            // while the fingers keep pinching past the limit.
            if (newScale < getDisplayBox().getMinScale()) {
                mCurrentScale = getDisplayBox().getMinScale();
            } else if (newScale > MAX_AVAILABLE_ZOOM) {
                mCurrentScale = MAX_AVAILABLE_ZOOM;
            } else {
                // Keeps the content point under the focus stationary: the new mX is focus minus
                // (focus minus mX) times new/old. Example: focus 500, mX -100, scale 2 to 2.2
                // gives 600×1.1=660, new mX -160, dx -60.
                float dx = detector.getFocusX() - (detector.getFocusX() - mX) * newScale / mCurrentScale - mX;
                float dy = detector.getFocusY() - (detector.getFocusY() - mY) * newScale / mCurrentScale - mY;

                mCurrentScale = newScale;
                scroll(dx, dy);
            }

            invalidate();
            return true;
        }
    }

    /**
     * Order of dispatch for touch input: scale detector, then gesture detector, then an ACTION_UP
     * snap.
     */
    protected class TouchEventListener implements OnTouchListener {

        public TouchEventListener() {
            setIsScaling(false);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false while input is disabled lets the event pass to other handlers.
            if (!mProcessOnTouchEvents) {
                return false;
            }

            // The scale detector sees every event, even those the gesture detector consumes, so it
            // can track pointer count.
            if (mScaleGestureDetector != null) {
                mScaleGestureDetector.onTouchEvent(event);
            }

            if (mGestureDetector != null && mGestureDetector.onTouchEvent(event)) {
                return true;
            }

            // On finger lift the position snaps back to a valid place. In zoom mode page swipes
            // are ignored, so a drag past the edge does not turn the page.
            if (event.getAction() == MotionEvent.ACTION_UP && adjustPosition(getDisplayBox(), false, isInZoomMode())) {
                return true;
            }

            return false;
        }
    }

    /**
     * Overscroll glow offset: starts at ±100 px by the sign of each velocity component and decays
     * to zero. Each frame multiplies the current value by (1 − t), so the decay compounds faster
     * than linear.
     */
    protected class EdgeAnimation extends Animation {
        private static final int MAX_OFFSET = 100;

        public EdgeAnimation(float xVelocity, float yVelocity) {
            // A zero velocity counts as negative and yields -100.
            mEdgeAnimationX = xVelocity > 0 ? MAX_OFFSET : -MAX_OFFSET;
            mEdgeAnimationY = yVelocity > 0 ? MAX_OFFSET : -MAX_OFFSET;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            float frac = 1 - interpolatedTime;
            mEdgeAnimationX *= frac;
            mEdgeAnimationY *= frac;
            BaseRenderView.this.invalidate();
        }
    }

    /**
     * Render request for one PDF page: a page number, a viewport in scaled page pixels, the scale,
     * and the tiles cut from the rendered viewport.
     */
    public static class TileState {
        public final int mPageNumber;
        public final Rect mViewport;
        public final float mScale;
        public final List<Tile> mTiles = new ArrayList<>();

        public TileState(int number, Rect viewport, float scale) {
            mPageNumber = number;
            mViewport = viewport;
            mScale = scale;
        }

        /**
         * Frees every tile bitmap and empties the list; the state must not be drawn afterwards.
         */
        public void recycle() {
            for (Tile tile : mTiles) {
                if (tile.mBitmap != null) {
                    tile.mBitmap.recycle();
                }
            }
            mTiles.clear();
        }

        /**
         * Equality ignores the tile list, so two requests for the same page, scale and viewport
         * are duplicates even when their tiles differ. updateTiles and the render subscriber use
         * this to drop repeats.
         */
        public boolean equals(Object o) {
            if (o == null || !(o instanceof TileState)) {
                return false;
            }
            TileState state = (TileState) o;

            return mPageNumber == state.mPageNumber && mScale == state.mScale
                    && mViewport.equals(state.mViewport);
        }

        @Override
        public String toString() {
            return String.format("Page %d %s", mPageNumber, mViewport);
        }

        /**
         * Returns true as soon as one tile lacks a live bitmap, so a partly rendered state counts
         * as empty. An empty tile list returns false.
         */
        public boolean isEmpty() {
            for (Tile tile : mTiles) {
                if (tile.mBitmap == null || tile.mBitmap.isRecycled()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * One square region of a rendered page, in scaled page pixels, with the bitmap cut for it; the
     * bitmap stays null until rendering fills it.
     */
    protected static class Tile {
        public Bitmap mBitmap;
        private final Rect mRect;

        public Tile(Rect rect) {
            mRect = rect;
        }

        public Rect getRect() {
            return mRect;
        }
    }

    /**
     * Target position and scale for setScale, in the same coordinates as mX, mY and mCurrentScale.
     */
    public static class ScaleParams {
        public float x;
        public float y;
        public float scale;
    }

    /**
     * Callbacks to the hosting screen. The page-change, scroll, long-tap and key-focus paths call
     * it without a null check, so a listener must be set before input arrives.
     */
    public interface Listener {
        void beforePageChanged();

        void onPageClicked(Page page);

        void onArticleLongTap(Article item, PointF point, int pageNumber);

        void onArticleChangeFocus(BasePageDisplay pageDisplay, boolean smartZoom, boolean scrollToView,
                                  boolean invert, boolean down);

        void onLinkClicked(Object object);

        void onScroll(float x);

        void onPageChanged(Page page);

        void onCommentClicked(Article article);
    }

    /**
     * Receives throttled scroll notifications for reading-map reporting; it may be unset.
     */
    public interface ReadingMapListener {

        /**
         * Invokes when user scroll to some position that should be reported
         */
        void onScroll();
    }

    /**
     * Interpolates mX, mY, mCurrentScale and mVerticalMargin from their values at construction to
     * the targets. Build it right before starting it, because the start values are captured in the
     * constructor.
     */
    protected class ZoomAnimation extends Animation {

        private final float mNewMx;
        private final float mNewMy;
        private final float mNewScale;
        private final float mOldMx;
        private final float mOldMy;
        private final float mOldScale;
        private float mOldVerticalMargin;
        private final float mNewVerticalMargin;
        private float extraTopPaddingDiff;

        public ZoomAnimation(float newMx, float newMy, float newScale) {
            super();
            mNewMx = newMx;
            mNewMy = newMy;
            mNewScale = newScale;
            mOldMx = mX;
            mOldMy = mY;
            mOldScale = mCurrentScale;
            // Zooming out animates the margin toward VERTICAL_MAX_MARGIN; zooming in animates it
            // toward 0.
            mNewVerticalMargin = newScale < mCurrentScale ? VERTICAL_MAX_MARGIN : 0;
            // Difference between the centering pads of the current page at the target and at the
            // start scale, applied gradually while zooming out.
            extraTopPaddingDiff = getExtraPaddingTop(mCurrentPage, mNewScale) - getExtraPaddingTop(mCurrentPage, mCurrentScale);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // On the final frame the targets are assigned exactly, so interpolation rounding
            // cannot leave the view slightly off target.
            if (interpolatedTime == 1) {
                mX = mNewMx;
                mY = mNewMy;
                mCurrentScale = mNewScale;
                mVerticalMargin = mNewVerticalMargin;
            } else {
                mX = mOldMx + (mNewMx - mOldMx) * interpolatedTime;
                mY = mOldMy + (mNewMy - mOldMy) * interpolatedTime;
                mCurrentScale = mOldScale + (mNewScale - mOldScale) * interpolatedTime;
                mVerticalMargin = mOldVerticalMargin + (mNewVerticalMargin - mOldVerticalMargin) * interpolatedTime;
                float extraTopPadding = getExtraPaddingTop(mCurrentPage, mCurrentScale);
                // While the scale is still above the target, mY gets the proportional share of the
                // padding difference, minus the padding for the scale reached in this frame.
                if (mNewScale < mCurrentScale) {
                    mY += extraTopPaddingDiff * interpolatedTime;
                    mY -= extraTopPadding;
                }
            }
            // Each frame counts as a scroll, which refreshes the long-tap timer and reports the
            // position to the listeners.
            onScrollPositionChanged();
            BaseRenderView.this.invalidate();
        }
    }


    /**
     * Moves the content by a fixed total (dx, dy) over SCROLL_ANIMATION_DURATION. Each frame
     * applies only the fraction gained since the last frame, so the steps add up to the full path
     * whatever the interpolator; clamping inside scroll can stop it earlier.
     */
    protected class ScrollAnimation extends Animation {

        private final float dx;
        private final float dy;
        private float lastInterpolatedTime;

        public ScrollAnimation(float sectionOfTheWholePathX, float sectionOfTheWholePathY) {
            super();
            dx = sectionOfTheWholePathX;
            dy = sectionOfTheWholePathY;
            setDuration(SCROLL_ANIMATION_DURATION);
            lastInterpolatedTime = 0.f;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Example: when interpolated time goes from 0.3 to 0.5, this frame scrolls 20% of dx
            // and dy.
            float partOfTheFull = interpolatedTime - lastInterpolatedTime;
            lastInterpolatedTime = interpolatedTime;
            scroll(dx * partOfTheFull, dy * partOfTheFull);
        }
    }

    /**
     * Treats the velocities as the total distance to travel over the animation, applied in
     * increments and clamped frame by frame to the page bounds.
     */
    protected class FlingAnimation extends Animation {

        private final float vx;
        private final float vy;
        private float lastInterpolatedTime;

        public FlingAnimation(float vx, float vy) {
            super();
            this.vx = vx;
            this.vy = vy;
            lastInterpolatedTime = 0.f;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {

            // Nothing moves without a current page, because its height is needed for the vertical
            // clamp.
            if (mCurrentPage == null) {
                return;
            }

            float partOfTheFull = interpolatedTime - lastInterpolatedTime;
            lastInterpolatedTime = interpolatedTime;
            int displayWidth = getWidth();
            int displayHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            float displayBoxWidth = getDisplayBoxWidth();
            float currentPageHeight = mCurrentPage.getRect().height * mCurrentScale;
            // Horizontal movement is zero when the box fits the view; otherwise mX stays in [width
            // − boxWidth, 0]. Example: width 1000, box 1500, mX -400, dx -200 gives -600 < -500,
            // so dx becomes -100.
            float dx = vx * partOfTheFull;
            //adjust horizontal scroll
            if (displayBoxWidth <= displayWidth) {
                dx = 0;
            } else if (mX + dx > 0) {
                dx = -mX;
            } else if (mX + dx < displayWidth - displayBoxWidth) {
                dx = displayWidth - displayBoxWidth - mX;
            }
            //adjust vertical scroll
            float dy = vy * partOfTheFull;
            // Vertical clamp keeps mY in [displayHeight − pageHeight, 0], with the page height
            // scaled by mCurrentScale.
            if (mY + dy > 0) {
                dy = -mY;
            } else if (mY + dy < (displayHeight - currentPageHeight)) {
                dy = displayHeight - currentPageHeight - mY;
            }

            // Steps below one pixel on both axes are skipped, so the tail of the deceleration does
            // not trigger scroll callbacks.
            if (((int)dx) != 0 || ((int)dy) != 0) {
                scroll(dx, dy);
            }
        }
    }

    /**
     * Animated jump across one or more pages after a horizontal fling. The page count comes from
     * the velocity and is limited by the pages left in that direction.
     */
    protected class FastScrollAnimation extends Animation {

        private float mTotalOffset;
        private int mOffset;
        private int mPageWidth;
        private float mLastInterpolatedTime = 0;
        private boolean mScrollForward;
        private int mScrollPageCount;
        private int mScrollPageCountAbs;
        private int mPagesChanged;

        public FastScrollAnimation(float velocity) {
            super();

            // mOffset is still 0 here, so it starts as the distance already scrolled, |mX|.
            mOffset = (int) (mOffset + Math.abs(mX));
            // A negative velocity is a leftward fling, which moves forward through the pages.
            mScrollForward = velocity < 0;
            mPageWidth = DELIMETER_WIDTH + getDisplayBox().getPageViewWidth();
            if (Math.abs(velocity) < FAST_SCROLL_VELOCITY_THRESHOLD) {
                mScrollPageCount = mScrollForward ? -1 : 1;
            } else {
                // Rounds velocity / (4 × page width) to the nearest integer away from zero.
                // Example: velocity -18000 with page width 1000 gives -4.5 − 0.5 = -5 pages;
                // -17000 gives -4.75, truncated to -4.
                mScrollPageCount = (int) ((velocity / (4.0f * mPageWidth)) + (mScrollForward ? -0.5 : 0.5));
            }
            boolean isSinglePageMode = isSinglePageMode();
            if (mScrollForward) {
                // Pages left after the current one; in two-page mode they are halved because each
                // step shows a spread.
                int diff = mCurrentPage.getLayout().getPages().size() - mCurrentPage.getNumber();
                if (!isSinglePageMode) {
                    diff = diff / 2;
                }
                if (Math.abs(mScrollPageCount) > diff) {
                    mScrollPageCount = -diff;
                }
            } else {
                // Going back, the limit is the current page number minus one in single-page mode,
                // or half of it in two-page mode.
                int offset = mCurrentPage.getNumber();
                if (!isSinglePageMode) {
                    offset = offset / 2;
                } else {
                    offset = offset - 1;
                }
                if (Math.abs(mScrollPageCount) > offset) {
                    mScrollPageCount = offset;
                }
            }

            mScrollPageCountAbs = Math.abs(mScrollPageCount);
            // A one-page move uses the subclass's page offset; longer jumps travel count × page
            // width from the current position to the centered rest offset.
            if (mScrollPageCountAbs < 2) {
                mTotalOffset = calculatePageOffset(mScrollForward);
            } else {
                mTotalOffset = -mX + mScrollPageCount * mPageWidth + getDisplayBox().getCenterDx();
            }

            // Duration is 500 ms by default, 750 ms for a two-page jump and 1000 ms for jumps of
            // more than three pages.
            int duration = SCROLL_ANIMATION_DURATION;
            if (mScrollPageCountAbs == 2) {
                duration = (int) (duration * 1.5);
            } else if (mScrollPageCountAbs > 3) {
                duration = 1000;
            }
            setDuration(duration);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            float partOfTheFull = interpolatedTime - mLastInterpolatedTime;
            mLastInterpolatedTime = interpolatedTime;
            float scrollOffset = mTotalOffset * partOfTheFull;

            // Tracks the distance travelled; each time it reaches one page width, a page is
            // counted and the tracker resets.
            mOffset = (int) (mOffset + Math.abs(scrollOffset));
            if (mOffset >= mPageWidth) {

                //Change current page after we passed 1st page as intermediate
                if (mScrollPageCountAbs > 2 && onPageChanged()) {
                    if (mScrollForward) {
                        initSiblingNext();
                    } else {
                        initSiblingPrev();
                    }
                }

                mOffset = 0;
                mPagesChanged++;
            }
            scroll(scrollOffset, 0);
        }

        /**
         * True once a jump of more than two pages has counted as many page crossings as pages
         * requested.
         */
        public boolean isLastPageChanged() {
            return mScrollPageCountAbs > 2 && mPagesChanged == mScrollPageCountAbs;
        }
    }

    /**
     * Horizontal distance of a one-page fast scroll in the given direction, supplied by the
     * subclass.
     */
    protected abstract float calculatePageOffset(boolean scrollForward);

    public abstract PageDisplayView getDisplayBox();
    public abstract boolean isSinglePageMode();
    public abstract void setCurrentPage(Page page, final boolean fromReadingMap);

    protected abstract void initGestures();
    protected abstract void setCurrentPageAnimated(float x, boolean fast);
    protected abstract boolean restoreFitWidth();
    /**
     * Clamps mX after a scroll; its result is what scroll() returns.
     */
    protected abstract boolean updateX();
    protected abstract boolean onPageChanged();
    protected abstract void saveFitWidth(boolean fit);
    protected abstract PageDisplayView getPageDisplayView();
    protected abstract void initSiblingNext(boolean fromReadingMap);
    protected abstract void initSiblingPrev(boolean fromReadingMap);
    /**
     * Pixels per page unit. Together with mX and mY, the offset of the content origin in view
     * pixels, it defines what is visible; updateY keeps mY at or below 0.
     */
    protected float mCurrentScale;
    protected float mX;
    protected float mY;
    /**
     * Deltas of the last scroll() call. The edge-glow methods compare their sizes to pick the
     * axis, and the glow animation takes its direction from their signs.
     */
    protected float mScrollX;
    protected float mScrollY;

    /**
     * Vertical margin animated while zooming
     */
    protected float mVerticalMargin;
    /**
     * Overscroll drawables: a thin line and a glow beneath it, both placed by drawEdge.
     */
    protected final Drawable mBoundLine;
    protected final Drawable mOverscrollGlow;

    /**
     * Current glow offsets, which EdgeAnimation decays and onDraw reads.
     */
    protected float mEdgeAnimationX;
    protected float mEdgeAnimationY;
    protected GestureDetector mGestureDetector;
    protected ScaleGestureDetector mScaleGestureDetector;

    protected Page mCurrentPage;

    /**
     * Time of the last scroll-position change; long taps are refused shortly after it.
     */
    protected long mLastTimeScrollPositionChanged;
    /**
     * Edge flags set and cleared by the glow animation listeners. onDraw paints at most one
     * horizontal and one vertical edge.
     */
    protected boolean mDrawLeftBound;
    protected boolean mDrawTopBound;
    protected boolean mDrawBottomBound;
    protected boolean mDrawRightBound;
    protected boolean mIsRightToLeftOrientation;
    protected PdfDocumentController mController;
    /**
     * PDF cache directory, resolved on first use by getPdfCacheDir.
     */
    private File mPDFCacheDir;
    private long mLastTimeReadingMapReported;
    private ReadingMapListener mReadingMapListener;
    /**
     * Previous key event, used to detect a repeated DPAD up/down press and to tell a long press
     * apart when a delayed link click fires.
     */
    private KeyEvent mPrevEvent;
    protected boolean mIsFitWidth;
    private String mSearchText;
    protected boolean mIsPdf;
    protected boolean mNewPageSelected;
    protected Article mCurrentArticle;
    protected boolean mHighlightCurrentArticle;
    /**
     * True while a pinch or zoom animation runs; lastScalingTime records when scaling last
     * started.
     */
    protected boolean mScaling;
    protected long lastScalingTime;
    private String TAG = getClass().getSimpleName();

    public BaseRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Focus lets the view receive key events for DPAD and Enter navigation.
        setFocusable(true);
        setFocusableInTouchMode(true);
        mBoundLine = getResources().getDrawable(R.drawable.overscroll_edge);
        mOverscrollGlow = getResources().getDrawable(R.drawable.overscroll_glow);

        mPaintHighlightArticle.setColor(GApp.sInstance.getResources().getColor(R.color.highlight_article));
        // Set background color
        mBackgroundPaint.setColor(mBackgroundColor);
        mWhitespacePaint.setColor(mWhitespaceColor);
        whitespace.setColor(Color.WHITE);

        mPaintWaterMark.setColor(Color.BLACK);
        // Alpha 3 out of 255 keeps the watermark nearly invisible.
        mPaintWaterMark.setAlpha(3);
        mPaintWaterMark.setTextSize(50);
    }

    /**
     * Overrides View.getX to return the content offset mX instead of the view's position in its
     * parent.
     */
    public float getX() {
        return mX;
    }

    public void setSearchText(String searchText) {
        mSearchText = searchText;
    }

    /**
     * Calculates the top padding that centers the page vertically when it is shorter than the view
     */
    protected float getExtraPaddingTop(final Page page, final float scale) {
        // Example: measured height 1000 with 100 px of vertical padding and a page 400 high at
        // scale 2 gives (900 − 800)/2 = 50. A page taller than the space gives 0.
        if (page == null) {
            return 0;
        }
        float pageHeightScaled = page.getRect().height * scale;
        float extraPadding = (getMeasuredHeight() - (getPaddingTop() + getPaddingBottom()) - pageHeightScaled) / 2;
        return Math.max(0, extraPadding);
    }

    public void setPaddingTop(int paddingTop, int paddingBottom) {
        // The change in top padding; it is applied to mY only when the content is scrolled further
        // than the new padding.
        int extraPaddingPrev = getPaddingTop() - paddingTop;
        setPadding(0, paddingTop, 0, paddingBottom);
        if (Math.abs(mY) > Math.abs(getPaddingTop())) {
            mY += extraPaddingPrev ;
        }
        // Scales depend on the available height, so they are recalculated before any reset.
        getDisplayBox().recalculateScale();
        // Outside zoom mode the page returns to its default scale, centered horizontally, with mY
        // clamped.
        if (!isInZoomMode()) {
            mCurrentScale = getDisplayBox().getDefaultScale(getDisplayBox().isFitWidth());
            mX = getDisplayBox().getCenterDx();
            updateY();
        }
        invalidate();
    }

    protected void drawWordHiglight(BasePageDisplay pageDisplay, Canvas canvas, Page page, float dx, float dy, float scale) {
        // Search highlights are skipped while scaling, without a page, or without search text;
        // after trimming, terms shorter than 3 characters are ignored too.
        if (isScaling() || page == null || TextUtils.isEmpty(mSearchText)) return;

        String text = mSearchText.trim();
        if (text.length() < 3) {
            return;
        }

        // The page index is created on first use for each page display and kept for later frames.
        if (pageDisplay.mPageIndex == null) {
            pageDisplay.mPageIndex = new PageIndex(this);
        }

        List<RectF> layoutRects = pageDisplay.mPageIndex.filter(page, text);

        if (layoutRects != null && !layoutRects.isEmpty()) {
            HighlightItem item = new HighlightItem(2);

            for (RectF rect : layoutRects) {
                // Matches are in page units; scaling them and adding the draw offset gives canvas
                // coordinates.
                RectF layoutRect = new RectF(dx + rect.left * scale,
                        dy + rect.top * scale,
                        dx + rect.right * scale,
                        dy + rect.bottom * scale);

                item.draw(canvas, layoutRect, scale);
            }
        }
    }

    /**
     * Draws only the overscroll glow. Left takes precedence over right and top over bottom, and
     * the canvas rotations map drawEdge's horizontal band onto each side.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (mDrawLeftBound) {
            canvas.save();
            canvas.translate(0, getHeight());
            canvas.rotate(-90);
            // Glow width follows half the decaying horizontal offset.
            drawEdge(canvas, getPaddingTop(), 0, getHeight() - getPaddingTop() - getPaddingBottom(), (int) mEdgeAnimationX / 2);
            canvas.restore();
        } else if (mDrawRightBound) {
            canvas.save();
            canvas.translate(getWidth() + (int) mEdgeAnimationX / 2, 0);
            canvas.rotate(90);
            drawEdge(canvas, getPaddingTop(), (int) mEdgeAnimationX / 2, getHeight() - getPaddingTop() - getPaddingBottom(), 0);
            canvas.restore();
        }

        if (mDrawTopBound) {
            drawEdge(canvas, 0, getPaddingTop(), getWidth(), getPaddingTop() + (int) mEdgeAnimationY);
        } else if (mDrawBottomBound) {
            canvas.save();
            canvas.translate(getWidth(), getHeight() + (int) mEdgeAnimationY);
            canvas.rotate(-180);
            drawEdge(canvas, 0, getPaddingBottom() + (int) mEdgeAnimationY, getWidth(), getPaddingBottom());
            canvas.restore();
        }
    }

    private void drawEdge(Canvas canvas, int left, int top, int right, int bottom) {
        // The layout params must be MarginLayoutParams; any other type makes this cast throw.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
        //translate into account top-margin
        top -= params.topMargin;

        // The bound line is 10 px high at the top of the glow rectangle.
        final int lineHeight = 10;
        mOverscrollGlow.setBounds(left, top, right, bottom);
        mBoundLine.setBounds(left, top, right, top + lineHeight);
        mOverscrollGlow.draw(canvas);
        mBoundLine.draw(canvas);
    }

    @Override
    protected void onAnimationStart() {
        // Tile updates pause while an animation runs; each hook below restores or clears the flag.
        mCanUpdateTitles = false;
        super.onAnimationStart();
    }

    @Override
    public void clearAnimation() {
        mCanUpdateTitles = true;
        super.clearAnimation();
    }

    @Override
    protected void onAnimationEnd() {
        mCanUpdateTitles = true;
        super.onAnimationEnd();
        // Redraws once the animation ends so PDF tiles can be requested at the final position.
        invalidate();
    }

    @Override
    public void startAnimation(Animation animation) {
        mCanUpdateTitles = false;
        super.startAnimation(animation);
    }

    protected boolean isPdf() {
        return mIsPdf;
    }

    public void setPdf(boolean isPdf) {
        mIsPdf = isPdf;
    }

    protected void handleLongTap(MotionEvent e, Page page, float docX, float docY) {
        // Hit order for each article: title rectangles, then annotation rectangles, then body
        // rectangles. Images are checked only after no article text matched, and the first hit
        // wins. Bounds are inclusive on all sides.
        List<Article> articles = page.getArticles();
        if (articles != null && articles.size() > 0) {
            for (Article article : articles) {
                //check title region first
                if (article.getTitle(false) != null && article.getTitle(false).getRects() != null) {
                    for (LayoutRect rect : article.getTitle(false).getRects()) {
                        if (docX >= rect.x && docX <= rect.x + rect.width &&
                                (docY >= rect.y && docY <= rect.y + rect.height)) {

                            // The point passed on is in view coordinates, while the hit test uses
                            // page units.
                            mListener.onArticleLongTap(article, new PointF(e.getX(), e.getY()), page.getNumber());
                            return;
                        }
                    }
                }

                if (article.getAnnotation() != null && article.getAnnotation().getRects() != null) {
                    for (LayoutRect rect : article.getAnnotation().getRects()) {
                        if (docX >= rect.x && docX <= rect.x + rect.width &&
                                (docY >= rect.y && docY <= rect.y + rect.height)) {

                            mListener.onArticleLongTap(article, new PointF(e.getX(), e.getY()), page.getNumber());
                            return;
                        }
                    }
                }

                for (LayoutRect rect : article.getRects()) {
                    if (docX >= rect.x && docX <= rect.x + rect.width &&
                            (docY >= rect.y && docY <= rect.y + rect.height)) {

                        mListener.onArticleLongTap(article, new PointF(e.getX(), e.getY()), page.getNumber());
                        return;
                    }
                }
            }

            for (Article article : articles) {
                for (Image image : article.getImages()) {
                    if (image.getRect() != null) {
                        LayoutRect rect = image.getRect();
                        if (docX >= rect.x && docX <= rect.x + rect.width &&
                                (docY >= rect.y && docY <= rect.y + rect.height)) {

                            mListener.onArticleLongTap(article, new PointF(e.getX(), e.getY()), page.getNumber());
                            return;
                        }
                    }
                }
            }
        }

        // With no hit, the listener still gets the long tap with a null article.
        mListener.onArticleLongTap(null, new PointF(e.getX(), e.getY()), page.getNumber());
    }

    public void setHighlightCurrentArticle(boolean highlightcurrentArticle, Article currentArticle) {
        mHighlightCurrentArticle = highlightcurrentArticle;
        mCurrentArticle = currentArticle;
        invalidate();
    }

    /**
     * Fills the article's body rectangles and then its annotation rectangles, each scaled from
     * page units and offset to canvas position.
     */
    protected void drawHighlightCurrentArticle(Canvas canvas, float dx, float dy, float scale) {
        if (mHighlightCurrentArticle && mCurrentArticle != null) {
            //draw highlighted article
            if (mCurrentArticle.getRects() != null && mCurrentArticle.getRects().size() > 0) {
                List<LayoutRect> articleRects = mCurrentArticle.getRects();
                if (articleRects.size() > 0) {
                    for (LayoutRect rect : articleRects) {
                        RectF layoutRect = rect.getRectF(scale);
                        layoutRect.offset(dx, dy);
                        canvas.drawRect(layoutRect, mPaintHighlightArticle);
                    }
                }
            }

            if (mCurrentArticle.getAnnotation() != null && mCurrentArticle.getAnnotation().getRects() != null) {
                List<LayoutRect> articleRects = mCurrentArticle.getAnnotation().getRects();
                for (LayoutRect rect : articleRects) {
                    RectF layoutRect = rect.getRectF(scale);
                    layoutRect.offset(dx, dy);
                    canvas.drawRect(layoutRect, mPaintHighlightArticle);
                }
            }
        }
    }

    /**
     * Each call posts its own re-enable, so whichever pending delay expires first turns input back
     * on.
     */
    public void disableOnTouchEvents(long time) {
        mProcessOnTouchEvents = false;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                mProcessOnTouchEvents = true;
            }
        }, time);
    }

    public boolean isRightToLeftOrientation() {
        return mIsRightToLeftOrientation;
    }

    public void setRightToLeftOrientation(boolean rightToLeftOrientation) {
        mIsRightToLeftOrientation = rightToLeftOrientation;
    }

    /**
     * Only the start of scaling is timestamped, so the long-tap guard counts from when scaling
     * began.
     */
    protected void setIsScaling(boolean isScaling) {
        mScaling = isScaling;
        if (isScaling) {
            lastScalingTime = System.currentTimeMillis();
        }
    }

    protected boolean isScaling() {
        return mScaling;
    }

    protected boolean canHandleArticleLongTap() {
        // Long taps are refused while scaling or within 600 ms of a scale start, within 600 ms of
        // a scroll change, and during any running animation.
        if (isScaling() || Math.abs(lastScalingTime - System.currentTimeMillis()) <= ARTICLE_LONG_TAP_TIMEOUT) {
            return false;
        }

        if (Math.abs(mLastTimeScrollPositionChanged - System.currentTimeMillis()) <= ARTICLE_LONG_TAP_TIMEOUT) {
            return false;
        }

        Animation anim = getAnimation();
        if (anim != null && !anim.hasEnded()) {
            return false;
        }
        return true;
    }

    public void setController(PdfDocumentController controller) {
        mController = controller;
    }

    @Override
    public void setBackgroundColor(int color) {
        if (color > 0) {
            mBackgroundColor = color - 0x01000000;
            mBackgroundPaint.setColor(mBackgroundColor);
        }
    }

    /**
     * Invoked when the scroll position of the page is changed either by user ot because of animation
     */
    public void onScrollPositionChanged() {
        // The timestamp is updated on every call, even when no reading-map report is due.
        mLastTimeScrollPositionChanged = System.currentTimeMillis();

        // Throttle example: a report at 0 ms, calls at 1500 ms and 1900 ms report nothing, and a
        // call at 2100 ms reports again.
        if (System.currentTimeMillis() - mLastTimeReadingMapReported > READINGMAP_SCROLL_REPORT_DURATION) {
            if (mReadingMapListener != null) {
                mReadingMapListener.onScroll();
            }
            mLastTimeReadingMapReported = System.currentTimeMillis();
        }
        // The main listener is notified of every change with the new horizontal offset.
        mListener.onScroll(mX);
    }

    public Listener getListener() {
        return mListener;
    }

    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    public void setReadingMapListener(ReadingMapListener listener) {
        this.mReadingMapListener = listener;
    }

    /**
     * Handles single-tap events on the current page
     * @return true if event has been consumed and false otherwise
     */
    protected boolean handleSingleTap(BasePageDisplay pageDisplay, float docX, float docY, boolean checkPageOnly,
                                      boolean processBasePageDisplayItems) {
        // Order: link highlights, then comment bubbles, then a plain page click. Overlays are
        // checked only when the page display has content drawn and the caller asks for them.
        if (processBasePageDisplayItems && pageDisplay.hasAnythingToDraw()) {
            //check is it a tap on link
            if (mListener != null && pageDisplay.mHighlightItems != null) {
                for (HighlightItem item : pageDisplay.mHighlightItems) {
                    //ensure item is active for current Activity
                    if (BasePageDisplay.canDrawItem((BaseActivity)GApp.getActivity(getContext()), item) && item.intersects(docX, docY, mCurrentScale)) {
                        mListener.onLinkClicked(item.getActiveObject());
                        return true;
                    }
                }
            }

            if (mListener != null && pageDisplay.mCommentsBubbles != null) {
                for (CommentsBubble item : pageDisplay.mCommentsBubbles) {
                    //ensure item is active for current Activity
                    if (BasePageDisplay.canDrawItem((BaseActivity)GApp.getActivity(getContext()), item) && item.intersects(docX, docY, mCurrentScale)) {
                        mListener.onCommentClicked((Article) item.getActiveObject());
                        return true;
                    }
                }
            }
        }

        // A plain page click is reported only when checkPageOnly is set; otherwise an unmatched
        // tap returns false.
        if (mListener != null && checkPageOnly) {
            mListener.onPageClicked(pageDisplay.mPage);
            return true;
        }

        return false;
    }

    public void saveZoom(float zoom) {
        // The key holds the class name and the publication id, so each render view class stores
        // its own zoom per publication.
        if (mCurrentPage == null) {
            return;
        }

        SharedPreferences prefs = GApp.sInstance.getUserSettings().getCustom();
        String key = "Zoom" + getClass().getName() + mCurrentPage.getLayout().getMyLibraryItem().getCid();
        // A zero or negative zoom removes the key, so getSavedZoom falls back to the base zoom.
        if (zoom <= 0) {
            prefs.edit().remove(key).apply();
        } else {
            prefs.edit().putFloat(key, zoom).apply();
        }
    }

    public float getSavedZoom() {
        // The base zoom is the screen DPI times the page's first zoom scale divided by 100. A
        // stored value must be positive to be used.
        float zoomBase = GlobalConfiguration.DPI * mCurrentPage.getZoomScales()[0] / 100;
        float scale = zoomBase;

        if (mCurrentPage != null) {
            SharedPreferences prefs = GApp.sInstance.getUserSettings().getCustom();
            scale = prefs.getFloat("Zoom" + getClass().getName() + mCurrentPage.getLayout().getMyLibraryItem().getCid(), zoomBase);
            scale = scale > 0 ? scale : zoomBase;
        }

        // The result is at least 110% of the current scale, so toggling with it always zooms in.
        // Example: stored 2, current 3, and 2.2 < 3 gives 3.3.
        if (1.1 * scale < mCurrentScale) {
            scale = 1.1f * mCurrentScale;
        }

        return scale;
    }

    protected Page getVisiblePage(PageDisplayView box) {
        // Outside zoom mode, or without a page, the current page stands for the visible one.
        if (mCurrentPage == null || !isInZoomMode()) {
            return mCurrentPage;
        }

        // delta is how far the content has moved from the centered rest position.
        int delta = (int)(mX - box.getCenterDx());
        BasePageDisplay[] pageDisplays = box.getPageDisplay();
        BasePageDisplay left = pageDisplays[0];
        BasePageDisplay right = pageDisplays.length > 1 ? pageDisplays[1] : null;

        if (isSinglePageMode()) {
            return left.mPage;
        }

        // The left page counts as visible while the shift stays within its scaled width. The right
        // one counts as visible once the rest of the left page, plus a margin of max(100, 40% of
        // the view width), reaches that width.
        boolean leftVisible = left.mPage != null && Math.abs(delta) <= left.mPage.getRect().width * mCurrentScale;
        boolean rightVisible = left.mPage == null || !leftVisible || Math.abs(delta) + Math.max(100, 0.4f * getWidth()) >= left.mPage.getRect().width * mCurrentScale;

        // The left page wins when only it is visible, or when |mX| lies within 75 scaled units of
        // its right edge. Example: width 1000 at scale 1, view 1000, delta -700: 700+400 ≥ 1000,
        // so the right page wins unless |mX| is within 75 of 1000.
        if (left.mPage != null && (!rightVisible && leftVisible || Math.abs(Math.abs(mX) - left.mPage.getRect().width * mCurrentScale) < 75 * mCurrentScale)) {
            return left.mPage;
        }

        return right.mPage;
    }

    protected boolean adjustPosition(PageDisplayView box, boolean smartZoom, boolean ignorePageSwipe) {
        // deltaX is the current offset minus the rest offset, in whole pixels; positive means the
        // content sits right of where it rests.
        int deltaX = (int)calculateScrollXAdjustment(box);
        int swipe = Math.min(SCROLL_NEXT_MIN_SHIFT, getViewWidth() / SCROLL_NEXT_PART_OF_SCREEN);

        // A drag past the threshold turns the page. Dragging right moves back; dragging left moves
        // forward when the gap at the right edge exceeds the threshold.
        if (!ignorePageSwipe) {
            if (deltaX > 0 && deltaX > swipe) {
                if (showPrev()) {
                    return true;
                }
            } else if (deltaX < 0 && getViewWidth() - (deltaX + box.getPageViewWidth() + 2 * box.getCenterDx()) > swipe)  {
                if (showNext()) {
                    return true;
                }
            }
        }

        Page page = null;
        LayoutRect nearRect = null;
        float dx = 0;
        float dy = 0;

        // Smart zoom aligns to the layout rectangle nearest the visible position, but only in zoom
        // mode with the user setting enabled.
        if (mCurrentPage != null && smartZoom && GApp.sInstance.getUserSettings().isSmartZoomEnabled() && isInZoomMode()) {
            page = getVisiblePage(box);
            PointF location = getPageLocation(page);
            if (page != null) {
                nearRect = page.getNearLayout(this, mCurrentScale, location.x, location.y);
            }
        }

        dx = getAdjustmentX(box, page, nearRect);
        dy = getAdjustmentY();

        // With nothing to correct, the view only redraws and returns false so the caller can
        // handle the event further.
        if ((int)dx == 0 && (int)dy == 0) {
            invalidate();
            return false;
        }

        clearAnimation();
        Animation anim = new ScrollAnimation(dx, dy);
        int duration = SCROLL_ANIMATION_DURATION;
        // Aligning to an article adds 150 ms to the scroll.
        if (nearRect != null) {
            duration += 150;
        }
        anim.setDuration(duration);
        anim.setInterpolator(new DecelerateInterpolator());
        startAnimation(anim);

        return true;
    }

    /**
     * Returns page position in page's coordinates on visible area
     */
    protected PointF getPageLocation(Page page) {
        // Converts the view offset to page units, for use as a position on the visible page. The
        // absolute values assume mX and mY are at or below 0.
        BasePageDisplay[] pageDisplays = getDisplayBox().getPageDisplay();
        BasePageDisplay right = pageDisplays.length > 1 ? pageDisplays[1] : null;

        // With the content at or right of the origin, the left edge of the page is in view.
        if (mX >= 0) {
            return new PointF(0, Math.abs(mY / mCurrentScale));
        } else if (page != null && right != null && right.mPage == page) {
            // For the right page of a spread, the left page's scaled width is added back so x is
            // measured from the right page's own edge.
            PointF location = new PointF(Math.abs((mX + mCurrentPage.getRect().width * mCurrentScale) / mCurrentScale), Math.abs(mY / mCurrentScale));
            return location;
        } else {
            return new PointF(Math.abs(mX / mCurrentScale), Math.abs(mY / mCurrentScale));
        }
    }

    protected float getAdjustmentX(PageDisplayView box, Page page, LayoutRect nearRect) {
        if (mCurrentPage == null) {
            return 0;
        }

        int boxWidth = getViewWidth();
        float deltaX = 0f;

        // Article alignment: the target x puts the rectangle's left edge 5 page units inside the
        // view. Right pages also skip the left page and the margin, and right-to-left layouts
        // align the rectangle's right side about 15 units from the view edge.
        if (page != null && nearRect != null) {
            deltaX = calculateScrollXAdjustment(box);

            // Skipped when the content already rests, or when the offset equals the full overflow
            // of the page view beyond the view width.
            if (deltaX != 0f && Math.abs(deltaX) != Math.abs(box.getPageViewWidth(mCurrentScale) - getWidth())) {
                float dxBase = nearRect.x;
                float rtlOffset = 0;
                if (page.getLayout().isRightToLeft()) {
                    rtlOffset = getWidth() / mCurrentScale - nearRect.width - 15;
                }

                float dx;
                if (page.isLeftPage() || isSinglePageMode()) {
                    dx = -1 * ((dxBase - 5) * mCurrentScale + deltaX) + rtlOffset * mCurrentScale;
                } else {
                    float pageRight = this.mCurrentPage.getRect().width + dxBase - VERTICAL_MAX_MARGIN;
                    dx = -1 * (pageRight * mCurrentScale + deltaX + VERTICAL_MAX_MARGIN) + rtlOffset * mCurrentScale;
                }
                // The alignment is used only when it stays at or left of the rest position and the
                // viewport plus margin still fits in the page view; otherwise the plain bounds
                // check below applies.
                boolean viewportContainsArticle = Math.abs(deltaX + dx) + getWidth() + mCurrentScale * VERTICAL_MAX_MARGIN <= box.getPageViewWidth(mCurrentScale);
                if (dx != 0f && deltaX + dx <= 0 && viewportContainsArticle) {
                    return dx;
                }
            }
        } else {
            deltaX = calculateScrollXAdjustment(box);
        }

        // Content right of its rest position moves back by the full difference.
        if (deltaX > 0) {
            return -deltaX;
        }

        float dx = 0;

        if (isInZoomMode()) {
            // In zoom mode, content scrolled past its right edge gets the amount needed to bring
            // that edge flush with the view.
            if (deltaX < boxWidth - box.getPageViewWidth()) {
                dx = boxWidth - box.getPageViewWidth() - deltaX;
            } else {
                dx = isSinglePageMode() || !isFirstPageInNewspaper(box) ? box.getCenterDx() : calculatePanelOffset(box);
            }
        }else {
            // Outside zoom mode every position returns to the rest offset.
            dx = -deltaX;
        }

        return dx;
    }

    private float calculateScrollXAdjustment(PageDisplayView box){
        // The rest offset is the centering offset, except for the first newspaper page in two-page
        // mode, which rests at the panel offset.
        return mX - (isSinglePageMode() || !isFirstPageInNewspaper(box) ? box.getCenterDx() : calculatePanelOffset(box));
    }

    private boolean isFirstPageInNewspaper(PageDisplayView box) {
        // In right-to-left orientation the first newspaper page is the last page of the box.
        return mIsRightToLeftOrientation ? box.isLastPage() : box.isFirstPage();
    }

    protected float getAdjustmentY() {
        if (mCurrentPage == null) {
            return 0;
        }

        // mY stays in [boxHeight − pageHeight × scale, 0]. Example: box 1000, page 800 at scale 2
        // gives range [-600, 0], so mY -700 gets dy +100.
        int boxHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float dy = 0;

        if (mY <= 0 && mY >= boxHeight - mCurrentPage.getRect().height * mCurrentScale) {
            //do nothing, everything is ok in Y axis
        } else if (mY > 0) {
            dy = -mY;
        } else if (mY < boxHeight - mCurrentPage.getRect().height * mCurrentScale) {
            dy = boxHeight - mCurrentPage.getRect().height * mCurrentScale - mY;
        }
        return dy;
    }

    public RenderViewState getRenderViewState() {
        // Snapshot of the position, scale and modes, which restoreRenderViewState uses after a
        // layout change. viewWidth excludes horizontal padding.
        RenderViewState state = new RenderViewState();
        state.mX = mX;
        state.mY = mY;
        state.mCurrentScale = mCurrentScale;
        state.isInZoomMode = isInZoomMode();
        state.isSinglePageMode = isSinglePageMode();
        state.displayBoxWidth = getDisplayBoxWidth();
        state.displayBox = getDisplayBox();
        state.viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        if (state.displayBox == null) {
            return null;
        }
        // Resolving the page can also adjust state.mX, snapping it to the right page's start.
        state.mPage = getCurrentPage(state);

        return state;
    }

    private Page getCurrentPage(RenderViewState state) {
        BasePageDisplay[] pageDisplays = state.displayBox.getPageDisplay();
        BasePageDisplay left = pageDisplays[0];
        BasePageDisplay right = pageDisplays.length > 1 ? pageDisplays[1] : null;

        // One-page displays, or spreads with only one page loaded, report that page directly.
        if (isSinglePageMode()) {
            return left.mPage;
        } else if (left.mPage == null && right != null) {
            return right.mPage;
        } else if (right != null && right.mPage == null) {
            return left.mPage;
        } else {
            boolean isRtl = left.mPage.getLayout().isRightToLeft();
            // In zoom mode the right page counts as current once |mX| is within a quarter of the
            // view width of the left page's end, and within a sixth the saved x snaps to the right
            // page's start. Example: left 1000 at scale 1, view 1200: |mX| 750 gives the right
            // page unsnapped; 850 also snaps.
            if (isInZoomMode()) {
                if (Math.abs(mX) >= left.mPage.getRect().width * mCurrentScale) {
                    return right.mPage;
                } else if (Math.abs(mX) >= left.mPage.getRect().width * mCurrentScale - getMeasuredWidth() / 4f) {
                    if (Math.abs(mX) >= left.mPage.getRect().width * mCurrentScale - getMeasuredWidth() / 6f) {
                        state.mX = -1 * left.mPage.getRect().width * mCurrentScale;
                    }
                    return right.mPage;
                } else {
                    return left.mPage;
                }
            } else {
                // Outside zoom, the first page in reading order of the spread is current: the
                // right page for right-to-left layouts.
                if (isRtl) {
                    return right.mPage;
                } else {
                    return left.mPage;
                }
            }
        }
    }

    /**
     * Calculates side document offset for panel
     */
    private float calculatePanelOffset(PageDisplayView box) {
        // In left-to-right orientation the page sits right of the panel, at offset
        // FIRST_PAGE_PANEL_WIDTH.
        return mIsRightToLeftOrientation ? calculatePanelRightOffset(box) : DoublePageNewspaperView.FIRST_PAGE_PANEL_WIDTH;
    }

    private float calculatePanelRightOffset(PageDisplayView box) {
        // In right-to-left orientation the panel is on the right, so the page offset is the view
        // width minus the panel and the page view width at the default scale.
        return getViewWidth() - DoublePageNewspaperView.FIRST_PAGE_PANEL_WIDTH - box.getPageViewWidth(box.getDefaultScale(mIsFitWidth));
    }

    /**
     * Handle double tap on display box
     *
     * @param handleArticles whether the default scale fits the page width
     * @param zoomType - tye of zoom, in, out or auto
     * @return is double tap was successfully handled
     */
    public boolean handleDoubleTap(PageDisplayView box, boolean handleArticles, Article article, float docX, float docY, String zoomType) {
        // Without a page the tap is consumed without zooming.
        if (mCurrentPage == null) {
            return true;
        }

        // Converts the tap to page units; the vertical value also excludes the top padding.
        // Example: docX 600, mX -200, scale 2 gives 400.
        float articleX = (docX - mX) / mCurrentScale;
        float articleY = (docY - mY - getPaddingTop()) / mCurrentScale;

        if (isInZoomMode()) {
            float savedZoom = box.getDefaultScale(handleArticles);
            // A zoom more than 1.7 times the default is stored, so toggling back in returns to it.
            if (mCurrentScale / savedZoom > 1.7f) {
                saveZoom(mCurrentScale);
            }
        }

        float newScale;
        float newX = 0;
        float newY = 0;
        boolean skipX = false;
        boolean skipY = false;
        // With no zoom type, the tap toggles between the stored zoom and the default scale.
        if (TextUtils.isEmpty(zoomType)) {
            if (!isInZoomMode()) {
                newScale = getSavedZoom();
            } else {
                newScale = box.getDefaultScale(handleArticles);
            }
        } else if ("in".equals(zoomType)) {
            if (mCurrentScale < box.getDefaultScale(true)) {
                newScale = box.getDefaultScale(true);
            } else {
                newScale = Math.min(BaseRenderView.MAX_AVAILABLE_ZOOM, mCurrentScale * 2);
            }
        } else if ("out".equals(zoomType)) {
            // "out" halves but stops at the fit-width default; at or below the default (plus
            // 0.001) it drops to the minimum scale. Example: default 1.5, current 4 gives 2;
            // current 2 gives 1.5; current 1.5 gives the minimum.
            if (mCurrentScale < box.getDefaultScale(true)+ 0.001f) {
                newScale = box.getMinScale();
            } else {
                newScale = Math.max(box.getDefaultScale(true), mCurrentScale  / 2);
            }
        } else {
            return false;
        }

        // A zero scale can come from the display box; it is refused rather than animated.
        if (newScale == 0) {
            //impossible to zoom to a zero scale
            return false;
        }

        // Centers the tapped point at the new scale. Example: view width 1000, point 400, new
        // scale 3 gives 500 − 1200 = -700.
        newX = getViewWidth() / 2 - articleX * newScale;
        newY = getViewHeight() / 2 - articleY * newScale;

        // Smart positioning runs for an explicit article, or when zooming in from the unzoomed
        // state with smart zoom enabled.
        if (article != null || (!isInZoomMode() && GApp.sInstance.getUserSettings().isSmartZoomEnabled())) {
            BasePageDisplay[] pageDisplays = box.getPageDisplay();
            BasePageDisplay left = pageDisplays[0];
            BasePageDisplay right = pageDisplays.length > 1 ? pageDisplays[1] : null;
            Page nearestPage = null;
            if (article != null) {
                nearestPage = article.getPage();
            } else if (isSinglePageMode()) {
                nearestPage = left.mPage;
            } else {
                // Without an article, the tapped side of the spread picks the page.
                if (left.mPage != null && articleX <= left.mPage.getRect().width) {
                    nearestPage = left.mPage;
                } else {
                    nearestPage = right.mPage;
                }
            }

            if (nearestPage != null) {
                float dx = 0;
                // Right pages in a spread are offset by the left page's width, converting the
                // point to that page's own coordinates.
                if (!isSinglePageMode() && nearestPage.isRightPage() && !nearestPage.isFirstPage()) {
                    if (left.mPage != null) {
                        dx = left.mPage.getRect().width;
                    } else {
                        dx = this.mCurrentPage.getRect().width;
                    }
                }
                articleX -= dx;
                PointF coords = nearestPage.moveToArticle(article, new PointF(articleX, articleY));
                // A moved x means the page found an article: the view aligns to it and skips the
                // horizontal clamps below. The 1e-7 tolerance ignores float noise.
                if (Math.abs(articleX - coords.x) > 0.0000001d) {
                    if (!isSinglePageMode() && nearestPage.isRightPage()) {
                        coords.x += dx;
                    }

                    // Right-to-left layouts shift by one view width in page units, so the
                    // article's right side lines up with the view's right edge.
                    if (nearestPage.getLayout().isRightToLeft()) {
                        coords.x -= getWidth() / newScale;
                    }

                    newX = -coords.x * newScale;
                    skipX = true;
                }

                if (Math.abs(articleY - coords.y) > 0.0000001) {
                    newY = -coords.y * newScale;
                    skipY = true;
                }
            }
        }

        int measuredWidth = box.getPageViewWidth(newScale);
        int measuredHeight = box.getPageViewHeight(newScale);

        // When the page is taller than the view, the top is held at 0 unless an article set y, and
        // the bottom stays in view. Example: view 1000, page 3000, newY -2500 gives 3500 > 3000,
        // so newY becomes -2000.
        int topEdge = getViewHeight();
        if (topEdge < measuredHeight) {
            if (newY > 0) {//top boundary
                if (!skipY) {
                    newY = 0;
                }
            } else if (topEdge - newY > measuredHeight) {//bottom boundary
                // adjust bottom edge so bottom article boundary will be fully visible

                newY = -(measuredHeight - topEdge);
            }
        } else {
            // A page shorter than the view sits at y 0.
            newY = 0;
        }

        int leftEdge = getViewWidth();
        if (leftEdge < measuredWidth) {
            int rightEdge = leftEdge;
            int width = box.getPageViewWidth(newScale);
            int minOffset = width / 2;
            // Outside zoom, a target right of the current centering offset snaps to the centering
            // offset at the new scale.
            if (newX >= box.getCenterDx(mCurrentScale) && !isInZoomMode()) {//left boundary
                // adjust required X so center dx offset will be applied
                newX = box.getCenterDx(newScale);
            } else if (rightEdge - newX > measuredWidth) {//right boundary
                // adjust right edge so right article boundary will be fully visible

                newX = -(measuredWidth - rightEdge);
            } else if (!isSinglePageMode()) {
                // In two-page mode the first page, or the last page in right-to-left order, snaps
                // to 0 when the target would push it left of the panel or centering offset.
                if ((isRightToLeftOrientation() && mCurrentPage.isLastPage() && newX - calculatePanelOffset(box) < 0)
                        || (mCurrentPage.isFirstPage() && newX - box.getCenterDx(mCurrentScale) < 0)) {
                    newX = 0;
                } else if (mCurrentPage.isFirstPage() && newX - DoublePageNewspaperView.FIRST_PAGE_PANEL_WIDTH < 0) {
                    newX = 0;
                } else {
                    // On the last page, at most half of the page view width may be left empty at
                    // the right.
                    if (mCurrentPage.isLastPage() && rightEdge - newX > minOffset) {
                        newX = leftEdge - minOffset;
                    }
                }
            }
        } else if (!skipX) {
            // A page narrower than the view is centered, except for the first newspaper page in
            // two-page mode, which rests at the panel offset.
            if (isSinglePageMode() || (mIsRightToLeftOrientation ? !mCurrentPage.isLastPage() : !mCurrentPage.isFirstPage())) {
                newX = box.getCenterDx(newScale);
            } else {
                newX = calculatePanelOffset(box);
            }
        }

        // Input stays blocked during the zoom; the end listener clears the scaling flag,
        // re-enables input and rebuilds the gesture detectors.
        setIsScaling(true);
        mProcessOnTouchEvents = false;
        clearAnimation();

        Animation anim = new ZoomAnimation(newX, newY, newScale);
        anim.setDuration(ZOOM_ANIMATION_DURATION);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setIsScaling(false);
                mProcessOnTouchEvents = true;
                initGestures();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        startAnimation(anim);

        return true;
    }

    /**
     * The vertical glow shows only in zoom mode and only when the last scroll was mostly vertical;
     * nothing shows while scaling.
     */
    protected void drawTopEdge() {
        if (!mScaling) {
            if (Math.abs(mScrollY) > Math.abs(mScrollX) && isInZoomMode()) {
                drawEdge(new AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        mDrawTopBound = true;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mDrawTopBound = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        }
    }

    protected void drawBottomEdge() {
        if (!mScaling) {
            if (Math.abs(mScrollY) > Math.abs(mScrollX) && isInZoomMode()) {
                drawEdge(new AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        mDrawBottomBound = true;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mDrawBottomBound = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        }
    }

    protected void drawLeftEdge() {
        if (!mScaling) {
            // The horizontal glows need a mostly horizontal scroll but, unlike the vertical ones,
            // no zoom mode.
            if (Math.abs(mScrollX) > Math.abs(mScrollY)) {
                drawEdge(new AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        mDrawLeftBound = true;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mDrawLeftBound = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        }
    }

    protected void drawRightEdge() {
        if (!mScaling) {
            if (Math.abs(mScrollX) > Math.abs(mScrollY)) {
                drawEdge(new AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        mDrawRightBound = true;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mDrawRightBound = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        }
    }

    private void drawEdge(AnimationListener listener) {
        //need to remove animations from parent too
        View parent = ((View) getParent());
        parent.clearAnimation();

        // The signs of the last scroll deltas give the glow direction.
        Animation anim = new EdgeAnimation(mScrollX, mScrollY);
        anim.setDuration(EDGE_ANIMATION_DURATION);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setAnimationListener(listener);

        parent.startAnimation(anim);
    }

    protected void showNoZoomsTip() {
        final Activity a = GApp.getActivity(getContext());
        if (a == null || a.isFinishing()) {
            return;
        }

        // The flag makes the OK handler act only once, even if it is invoked again.
        final NDWrapper<Boolean> flag = new NDWrapper<Boolean>(false);
        new AlertDialog.Builder(a)
                .setTitle(R.string.dlg_title_tip)
                .setMessage(R.string.dlg_no_zooms_available_yet)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        if (flag.value) {
                            return;
                        }
                        flag.value = true;

                        if (a.isFinishing()) {
                            return;
                        }
                        d.dismiss();
                    }
                }).show();
    }

    protected BasePageDisplay createPageDisplay() {
        // PDF issues render through tiled PDF pages; other issues use image previews and zoom
        // cells.
        return isPdf() ? new PageDisplayPDF() : new PageDisplayImage();
    }

    public boolean showNext() {
        return showNext(0);
    }

    public boolean showNext(int velocityX) {
        if (mCurrentPage != null) {
            // At the end there is nothing to show: the last page in single-page mode, the last
            // spread in two-page mode.
            if (isSinglePageMode() ? mCurrentPage.isLastPage() : mCurrentPage.isLastPages()) {
                return false;
            }
            // The listener hears about the change before the running-animation check, so it may be
            // told even when the call then returns false.
            mListener.beforePageChanged();
            Animation anim = getAnimation();
            if (anim != null && !anim.hasEnded()) {
                return false;
            }
            initSiblingNext();
            float deltaX = mX;
            // Travel distance to the next page: in zoom mode the current offset plus the page view
            // width, plus the delimiter in fit width; otherwise the offset to the next centered
            // position.
            if (isInZoomMode()) {
                deltaX += getDisplayBox().getPageViewWidth() +
                        (getDisplayBox().isFitWidth() ? DELIMETER_WIDTH : 0);
            } else {
                deltaX += -getDisplayBox().getCenterDx() +
                        DELIMETER_WIDTH + getViewWidth() - getDisplayBox().getCenterDx(getDisplayBox().getDefaultScale(getDisplayBox().isFitWidth()));
            }

            // Flings faster than 10000 pass their velocity on for a fast scroll; slower ones pass
            // the exact distance.
            boolean fast = Math.abs(velocityX) > 10000;
            setCurrentPageAnimated(fast ? velocityX : -deltaX, fast);
            return true;
        }

        return false;
    }

    protected final void initSiblingNext() {
        initSiblingNext(false);
    }

    protected final void initSiblingPrev() {
        initSiblingPrev(false);
    }

    public boolean showPrev() {
        return showPrev(0);
    }


    public boolean showPrev(int velocityX) {
        // Nothing moves on the first page; otherwise this mirrors showNext.
        if (mCurrentPage != null && !mCurrentPage.isFirstPage()) {
            mListener.beforePageChanged();
            Animation anim = getAnimation();
            if (anim != null && !anim.hasEnded()) {
                return false;
            }
            initSiblingPrev();

            float deltaX = -mX;
            if (isInZoomMode()) {
                deltaX += (getDisplayBox().isFitWidth() ? DELIMETER_WIDTH : 0) + getViewWidth();
            } else {
                deltaX += getDisplayBox().getPageViewWidth() +
                        getDisplayBox().getCenterDx()
                        + DELIMETER_WIDTH
                        + getDisplayBox().getCenterDx(getDisplayBox().getDefaultScale(getDisplayBox().isFitWidth()));
            }

            // The fling counts as fast when velocity / scale / 2 exceeds the distance. Example:
            // velocity 6000 at scale 1.5 gives 2000, faster than a distance of 1800.
            boolean fast = Math.abs(velocityX) / mCurrentScale / 2 > deltaX;
            setCurrentPageAnimated(fast ? velocityX : deltaX, fast);
            return true;
        }

        return false;
    }

    public void recycle() {
        mCurrentArticle = null;
    }

    public void restore() {
        // Animates back to the origin at the default scale; the end listener re-enables input and
        // rebuilds gestures.
        Animation anim = new ZoomAnimation(0, 0, getDisplayBox().getDefaultScale(getDisplayBox().isFitWidth()));
        anim.setDuration(ZOOM_ANIMATION_DURATION);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setIsScaling(false);
                mProcessOnTouchEvents = true;
                initGestures();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        startAnimation(anim);
    }

    public void setScale(ScaleParams params) {
        // Same locking sequence as double tap, so no input interrupts the zoom.
        setIsScaling(true);
        mProcessOnTouchEvents = false;
        clearAnimation();

        Animation anim = new ZoomAnimation(params.x, params.y, params.scale);
        anim.setDuration(ZOOM_ANIMATION_DURATION);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setIsScaling(false);
                mProcessOnTouchEvents = true;
                initGestures();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        startAnimation(anim);
    }

    /**
     * Central position change. It records the deltas for the glow direction, lets the subclass
     * clamp x and updateY clamp y, then notifies listeners and redraws. It returns the subclass's
     * updateX result.
     */
    public boolean scroll(float dx, float dy) {
        mX += dx;
        mY += dy;
        mScrollX = dx;
        mScrollY = dy;
        boolean result = updateX();
        updateY();
        onScrollPositionChanged();
        invalidate();

        return result;
    }

    protected void updateY() {
        // The lowest allowed position uses the view height minus the centering pad; a page shorter
        // than that is pinned at y 0.
        float minY = getViewHeight() - getExtraPaddingTop(mCurrentPage, mCurrentScale);
        int measuredHeight = getDisplayBox().getPageViewHeight(mCurrentScale);
        if (mY > 0) {
            drawTopEdge();
            mY = 0;
        } else if (measuredHeight < minY) {
            drawTopEdge();
            mY = 0;
        } else if (mY < minY - getDisplayBox().getPageViewHeight(mCurrentScale))  {
            drawBottomEdge();
            mY = minY - getDisplayBox().getPageViewHeight(mCurrentScale);
        }
    }

    public float getDisplayBoxWidth() {
        return getDisplayBox().getPageViewWidth();
    }

    public float getDisplayBoxHeight() {
        return getDisplayBox().getPageViewHeight();
    }

    protected int getViewHeight() {
        // The view's own size is used unless it contradicts the orientation, such as a landscape
        // configuration with a taller-than-wide view; then the display size replaces it.
        int width = getWidth();
        int height = getHeight();

        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && width < height) {
            // ignore the view size if it doesn't match the orientation
            width = 0;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT && width > height) {
            width = 0;
        }

        if (width == 0) {
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            width = display.getWidth();
            height = display.getHeight();
        }

        // fall back to the raw display resolution
        if (width == 0) {
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            try {
                Method getRawW = Display.class.getMethod("getRawWidth");
                Method getRawH = Display.class.getMethod("getRawHeight");
                width = (Integer) getRawH.invoke(display);
                height = (Integer) getRawW.invoke(display);
            } catch (Exception ex) {
            }
        }

        // Landscape takes the shorter side and portrait the longer, minus the vertical padding.
        int maxSize = orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.min(width, height) : Math.max(width, height);

        return maxSize - getPaddingTop() - getPaddingBottom();
    }

    public int getViewWidth() {
        int width = getWidth();
        int height = getHeight();
        int orientation = getResources().getConfiguration().orientation;

        // ignore the view size if it doesn't match the orientation
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && width < height) {
            width = 0;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT && width > height) {
            width = 0;
        }

        // Same fallback chain as getViewHeight, but the width is the longer side in landscape and
        // the shorter in portrait, minus the horizontal padding.
        if (width == 0) {
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            width = display.getWidth();
            height = display.getHeight();
        }

        // fall back to the raw display resolution
        if (width == 0) {
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            try {
                Method getRawW = Display.class.getMethod("getRawWidth");
                Method getRawH = Display.class.getMethod("getRawHeight");
                width = (Integer) getRawH.invoke(display);
                height = (Integer) getRawW.invoke(display);
            } catch (Exception ex) {
            }
        }

        int maxSize = orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.max(width, height) : Math.min(width, height);

        return maxSize - getPaddingLeft() - getPaddingRight();
    }

    public boolean isInZoomMode() {
        return getDisplayBox().isInZoomMode(mCurrentScale);
    }

    public final void setCurrentPage(Page destinationPage) {
        setCurrentPage(destinationPage, false);
    }
    public void zoomArticle(Article article) {
        // Image issues without a zoom archive show a tip instead. Otherwise the double-tap path
        // zooms to the article; the tap point is 0,0 because the article's position replaces it.
        if (!isPdf() && !mCurrentPage.getLayout().getMyLibraryItem().hasZooms()) {
            showNoZoomsTip();
        } else if (article != null) {
            handleDoubleTap(getDisplayBox(), getDisplayBox().isFitWidth(), article, 0, 0, null);
        }
    }

    private File getPdfCacheDir() {
        // The directory is looked up once and cached. On failure it stays null, so the lookup is
        // tried again on the next call.
        if (mPDFCacheDir == null) {
            try {
                mPDFCacheDir = mController.getMylibraryItem().getCacheDir("/pdfcache/");
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }

        return mPDFCacheDir;
    }

    public void restoreRenderViewState(RenderViewState state) {
        if (state == null || state.mPage == null) {
            return;
        }

        PageDisplayView box = getDisplayBox();
        BasePageDisplay[] pageDisplays = box.getPageDisplay();
        boolean pageMatches = false;

        // The page is reset only when neither page display shows the saved page.
        for (BasePageDisplay pageDisplay : pageDisplays) {
            if (pageDisplay.mPage != null && state.mPage.getNumber() == pageDisplay.mPage.getNumber()) {
                pageMatches = true;
                break;
            }
        }

        if (!pageMatches) {
            setCurrentPage(state.mPage);
        }

        if (state.isInZoomMode && state.mPage != null && state.displayBox != null) {
            ScaleParams params = new ScaleParams();
            params.x = state.mX;
            params.y = state.mY;
            params.scale = state.mCurrentScale;
            // Right-to-left layouts shift x by the change in view width, so the right-aligned
            // content keeps its place.
            if (state.mPage.getLayout().isRightToLeft()) {
                params.x -= state.viewWidth - getViewWidth();
                if (Math.abs(mX) + getViewWidth() > getDisplayBoxWidth()) {
                    mX = -1 * (getDisplayBoxWidth() - getViewWidth());
                }
            }

            // Changing between single- and two-page mode on a right page converts x between spread
            // and page coordinates. Example: single mode, mX -300, box width 1000 gives -1300 in
            // the spread; double with a 1000-wide left page at scale 1 and mX -1300 gives -300.
            if (state.mPage.isRightPage() && isSinglePageMode() != state.isSinglePageMode) {
                if (state.isSinglePageMode) {
                    params.x = -1 * Math.abs(state.mX - state.displayBoxWidth);
                } else {
                    BasePageDisplay[] pageDisplays1 = state.displayBox.getPageDisplay();
                    if (pageDisplays1[0] != null && pageDisplays1[0].mPage != null) {
                        params.x = -1 * Math.abs(state.mX + pageDisplays1[0].mPage.getRect().width * state.mCurrentScale);
                    } else {
                        params.x = -1 * Math.abs(state.mX + state.displayBoxWidth / 2f);
                    }
                }
            }

            mX = params.x;
            mY = params.y;
            mCurrentScale = params.scale;
            // The restored position is clamped so neither axis scrolls past the box.
            if (Math.abs(mX) + getViewWidth() > getDisplayBoxWidth()) {
                mX = -1 * (getDisplayBoxWidth() - getViewWidth());
            }

            if (Math.abs(mY) + getViewHeight() > getDisplayBoxHeight()) {
                mY = -1 * (getDisplayBoxHeight() - getViewHeight());
            }
            invalidate();
        }
    }

    public boolean onKeyDown(int keyCodeOriginal, KeyEvent event) {
        // While input is blocked, keys go to the default handling and the double-press tracking
        // resets.
        if (!mProcessOnTouchEvents) {
            mPrevEvent = null;
            return super.onKeyDown(keyCodeOriginal, event);
        }

        KeyDownParams params = new KeyDownParams();
        params.view = this;
        params.event = event;
        params.keyCode = KeyCodes.getKeyCode(event);
        params.keyCodeOriginal = keyCodeOriginal;
        int originalKeyCode = params.keyCode;

        // A double press is the same DPAD up or down key pressed again within 250 ms, neither
        // press being a repeat.
        if (mPrevEvent != null && Math.abs(mPrevEvent.getEventTime() - event.getEventTime()) <= 250) {
            switch (KeyCodes.getKeyCode(event)) {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_UP:
                    params.doubleTap = (event.getKeyCode() == mPrevEvent.getKeyCode() &&
                        event.getRepeatCount() == 0 &&
                        mPrevEvent.getRepeatCount() == event.getRepeatCount());
                    break;
            }
        }
        mPrevEvent = event;
        BasePageDisplay pageDisplay = null;
        // The page display with a selected region receives the key; without one, the visible
        // page's display does.
        for (BasePageDisplay item : getDisplayBox().getPageDisplay()) {
            if (item.getSelectedActiveRegion() != null) {
                pageDisplay = item;
                break;
            }
        }

        if (pageDisplay == null) {
            BasePageDisplay left = getDisplayBox().getPageDisplay()[0];
            BasePageDisplay right = getDisplayBox().getPageDisplay().length > 1 ? getDisplayBox().getPageDisplay()[1] : null;
            pageDisplay = left;

            if (right != null && right.mPage != null && right.mPage == getVisiblePage(getDisplayBox())) {
                pageDisplay = right;
            }
        }

        // Selections on the other displays are cleared, so only one region stays highlighted.
        for (BasePageDisplay item : getDisplayBox().getPageDisplay()) {
            if (pageDisplay != item && item.getSelectedActiveRegion() != null) {
                item.setSelectedActiveRegion(null);
                mHighlightCurrentArticle = false;
                mCurrentArticle = null;
                invalidate();
            }
        }

        // The activity must be a NewspaperView; it handles the key first and can mark it handled.
        NewspaperView newspaperView = (NewspaperView)GApp.getActivity(getContext());
        params.pageDisplay = pageDisplay;
        boolean result = newspaperView.handleOnKeyDown(params);

        if (params.handled || result) {
            return result;
        } else if (params.event.isLongPress()) {
            int keyCode = KeyCodes.getKeyCode(params.event);
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    fullScreenChangeMode(params);
                    return true;
            }
        }

        // A double press skips article navigation and falls through to zoom.
        if (!params.doubleTap && selectNextArticle(params)) {
            return true;
        }

        boolean keyHandled = handleKeyEvent(params);
        if (params.handled) {
            return keyHandled;
        }
        // Keys nobody handled go to View's default onKeyDown.
        return onKeyDownSuper(params.keyCode, params.event);
    }

    public void resetHighlight(BasePageDisplay pageDisplay) {
        if (pageDisplay.getSelectedActiveRegion() != null) {
            pageDisplay.setSelectedActiveRegion(null);
            mHighlightCurrentArticle = false;
            mCurrentArticle = null;
            invalidate();
        }
    }

    public boolean selectNextArticle(KeyDownParams params) {
        PageDisplayActiveRegion prevSelectedRegion = params.pageDisplay.getSelectedActiveRegion();
        // The page display moves the selection using the current position in page units.
        boolean handled = params.pageDisplay.selectNextActiveRegion(this, params.event,
                getPageLocation(params.pageDisplay.mPage), mCurrentScale);

        boolean force = false;
        if (!handled && mListener != null) {
            // With no region left in that direction, pressing up at the top or down at the bottom
            // hands focus to the listener instead.
            switch (KeyCodes.getKeyCode(params.event)) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (mY == 0) {
                        force = true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // The bottom counts as reached when the scaled page height fits within |mY|
                    // plus the view height plus the margin.
                    if (params.pageDisplay.mPage != null &&
                            params.pageDisplay.mPage.getRect().height * mCurrentScale <=
                                    Math.abs(mY) + getViewHeight() + VERTICAL_MAX_MARGIN) {
                        force = true;
                    }
                    break;
            }
        }

        if (force) {
            resetHighlight(params.pageDisplay);
            mListener.onArticleChangeFocus(params.pageDisplay, false, false,
                    KeyCodes.getKeyCode(params.event) == KeyEvent.KEYCODE_DPAD_UP,
                    KeyCodes.getKeyCode(params.event) == KeyEvent.KEYCODE_DPAD_DOWN);
            return true;
        }

        // At the last region of a page, an arrow key moves the selection to the first highlight
        // item of the other page display.
        if (!handled && prevSelectedRegion != null) {
            switch (KeyCodes.getKeyCode(params.event)) {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    for (BasePageDisplay other : getDisplayBox().getPageDisplay()) {
                        if (params.pageDisplay != other && other.mPage != null) {
                            params.pageDisplay = other;
                            params.pageDisplay.setSelectedActiveRegion(params.pageDisplay.mHighlightItems != null && !params.pageDisplay.mHighlightItems.isEmpty() ? params.pageDisplay.mHighlightItems.get(0) : null);
                            handled = params.pageDisplay.getSelectedActiveRegion() != null;
                            break;
                        }
                    }

                    for (BasePageDisplay item : getDisplayBox().getPageDisplay()) {
                        if (params.pageDisplay != item && item.getSelectedActiveRegion() != null) {
                            item.setSelectedActiveRegion(null);
                            mHighlightCurrentArticle = false;
                            mCurrentArticle = null;
                            invalidate();
                        }
                    }

                    break;
            }
        }

        if (handled) {
            mHighlightCurrentArticle = false;
            mCurrentArticle = null;
            PageDisplayActiveRegion activeRegion = params.pageDisplay.getSelectedActiveRegion();
            if (activeRegion != null && activeRegion.getRect() != null) {
                // Only articles are highlighted; other active objects are selected without an
                // article highlight.
                if (activeRegion.getActiveObject() instanceof Article) {
                    mHighlightCurrentArticle = true;
                    mCurrentArticle = (Article) activeRegion.getActiveObject();
                }

                // The view scrolls only when the selection actually moved to another rectangle.
                if (prevSelectedRegion == null || !activeRegion.getRect().equals(prevSelectedRegion.getRect())) {
                    LayoutRect nearRect = new LayoutRect(activeRegion.getRect());

                    float dx = getAdjustmentX(getDisplayBox(), params.pageDisplay.mPage, nearRect);
                    // Puts the region's top 10 page units below the view top. Example: top 500,
                    // scale 2, mY -300 gives -(980 − 300) = -680.
                    float dy = -1 * (Math.max(0, nearRect.getRect().top - VERTICAL_MAX_MARGIN) * mCurrentScale + mY);

                    if ((int) dx != 0 || (int) dy != 0) {
                        clearAnimation();
                        Animation anim = new ScrollAnimation(dx, dy) {
                            @Override
                            protected void applyTransformation(float interpolatedTime, Transformation t) {
                                super.applyTransformation(interpolatedTime, t);
                                mDrawBottomBound = false;
                                mDrawTopBound = false;
                                mDrawRightBound = false;
                                mDrawLeftBound = false;
                            }
                        };
                        anim.setDuration(SCROLL_ANIMATION_DURATION + 150);
                        anim.setInterpolator(new DecelerateInterpolator());
                        startAnimation(anim);
                    }
                }
            }

            // Center or Enter opens the previously selected object after 300 ms, unless the latest
            // key event has become a long press by then.
            if (mListener != null && (KeyCodes.getKeyCode(params.event) == KeyEvent.KEYCODE_DPAD_CENTER || KeyCodes.getKeyCode(params.event) == KeyEvent.KEYCODE_ENTER) && prevSelectedRegion != null) {
                final Object activeObject = prevSelectedRegion.getActiveObject();
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mPrevEvent == null || !mPrevEvent.isLongPress()) {
                            mListener.onLinkClicked(activeObject);
                        }
                    }
                }, 300);
            }

            invalidate();

            return true;
        }

        return false;
    }

    public final boolean onKeyDownSuper(int originalKeyCode, KeyEvent event) {
        return super.onKeyDown(originalKeyCode, event);
    }

    public boolean handleKeyEvent(KeyDownParams params) {
        // With a region selected, double presses and page and zoom keys return false without being
        // marked handled, so onKeyDown passes them to the default handling.
        if (params.pageDisplay.getSelectedActiveRegion() != null) {
            if (params.doubleTap) {
                return false;
            }

            switch (KeyCodes.getKeyCode(params.event)) {
                case KeyEvent.KEYCODE_PAGE_UP:
                case KeyEvent.KEYCODE_PAGE_DOWN:
                case KeyEvent.KEYCODE_ZOOM_IN:
                case KeyEvent.KEYCODE_ZOOM_OUT:
                    return false;
            }
        }

        // Page and zoom keys zoom around the view center.
        switch (KeyCodes.getKeyCode(params.event)) {
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_ZOOM_IN:
                params.handled = true;
                return handleDoubleTap(getDisplayBox(), true, null, getWidth() / 2, getHeight() / 2, "in");

            case KeyEvent.KEYCODE_PAGE_DOWN:
            case KeyEvent.KEYCODE_ZOOM_OUT:
                params.handled = true;
                return handleDoubleTap(getDisplayBox(), true, null, getWidth() / 2, getHeight() / 2, "out");

            case KeyEvent.KEYCODE_DPAD_UP:
                params.handled = true;
                // DPAD keys become flings of 240 units. Pressing up moves the content down, so the
                // reader sees what is above.
                if (params.doubleTap) {
                    return handleDoubleTap(getDisplayBox(), true, null, getWidth() / 2, getHeight() / 2, "in");
                } else {
                    return handleFling(0, params.diff, false);
                }

            case KeyEvent.KEYCODE_DPAD_DOWN:
                params.handled = true;
                if (params.doubleTap) {
                    return handleDoubleTap(getDisplayBox(), true, null, getWidth() / 2, getHeight() / 2, "out");
                } else {
                    return handleFling(0, -params.diff, false);
                }

            case KeyEvent.KEYCODE_DPAD_LEFT:
                params.handled = true;
                return handleFling(params.diff, 0, false);

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                params.handled = true;
                return handleFling(-params.diff, 0, false);

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Center and Enter are consumed without any action of their own.
                params.handled = true;
                return true;
        }
        return false;
    }

    public void fullScreenChangeMode(KeyDownParams params) {
        for (BasePageDisplay item : getDisplayBox().getPageDisplay()) {
            if (item.getSelectedActiveRegion() != null) {
                item.setSelectedActiveRegion(null);
                mHighlightCurrentArticle = false;
                mCurrentArticle = null;
                invalidate();
            }
        }
        // Touches are blocked for the fling duration, and the click is sent as a page-only tap at
        // -1,-1.
        disableOnTouchEvents(FLING_ANIMATION_DURATION);
        handleSingleTap(params.pageDisplay,-1, -1, true, true);
    }

    public boolean handleFling(float velocityX, float velocityY) {
        return handleFling(velocityX, velocityY, true);
    }

    public boolean handleFling(float velocityX, float velocityY, boolean adjustPositionAfterwards) {
        float originalVelocityX = velocityX;
        // Velocities are divided by the screen density, so the thresholds below work the same on
        // every screen.
        float density = getContext().getResources().getDisplayMetrics().density;
        velocityX /= density;
        velocityY /= density;

        // In zoom mode a fling three or more times stronger on one axis drops the other axis.
        // Example: vx 900, vy 200 gives 4.5, so vy becomes 0.
        if (velocityX != 0.0 && velocityY != 0.0 && isInZoomMode()) {
            float direction = (float)Math.abs(velocityX / velocityY);

            if (direction >= 3) {
                velocityY = 0;
            } else {
                direction = (float)Math.abs(velocityY / velocityX);
                if (direction >= 3) {
                    velocityX = 0;
                }
            }
        }

        float maxVelocity = Math.max(Math.abs(velocityX), Math.abs(velocityY));
        // Below 200 on both axes the fling is ignored and returns false.
        if (maxVelocity < 200) {
            return false;
        }

        clearAnimation();
        // Each axis is clamped to ±2000 before being used as a distance.
        if (velocityX > 2000) {
            velocityX = 2000;
        } else if (velocityX < -2000) {
            velocityX = -2000;
        }

        if (velocityY > 2000) {
            velocityY = 2000;
        } else if (velocityY < -2000) {
            velocityY = -2000;
        }


        // A zoomed horizontal fling while the content is already past its left or right edge snaps
        // back, which may turn the page.
        if (isInZoomMode() && Math.abs(velocityX) >= Math.abs(velocityY)) {
            if (mX > 0 & velocityX > 0) {
                adjustPosition(getDisplayBox(), false, false);
                return true;
            } else if (mX + getDisplayBox().getPageViewWidth() < getViewWidth() & velocityX < 0) {
                adjustPosition(getDisplayBox(), false, false);
                return true;
            }
        }

        // Unzoomed horizontal flings turn the page and pass the undivided velocity on for the fast
        // check.
        if (!isInZoomMode() && Math.abs(velocityX) >= Math.abs(velocityY)) {
            if (velocityX > 0 && showPrev((int) originalVelocityX)) {
                return true;
            } else if (velocityX < 0 && showNext((int) originalVelocityX)) {
                return true;
            }
        }

        // In two-page mode, when the box fits the view width, the fling only snaps with smart
        // zoom.
        if (!isSinglePageMode() && getDisplayBoxWidth() <= getWidth()) {
            adjustPosition(getDisplayBox(), true, false);
            return true;
        }

        Animation anim = new FlingAnimation(velocityX, velocityY);
        anim.setDuration(FLING_ANIMATION_DURATION);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After the fling the position snaps, with smart zoom when
                // adjustPositionAfterwards is set.
                adjustPosition(getDisplayBox(), adjustPositionAfterwards, false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        startAnimation(anim);
        return true;
    }

    protected Rect createRenderViewPort(Rect rect) {
        Rect res = new Rect();
        // Expands the rectangle outward to the TILE_SIZE grid. Example: left 3000 gives 2048,
        // right 5000 gives 6144, and right 4096 stays 4096.
        res.left = Math.max(0, rect.left / TILE_SIZE * TILE_SIZE);
        res.right = (rect.right / TILE_SIZE) * TILE_SIZE + (rect.right % TILE_SIZE != 0 ? TILE_SIZE : 0);
        res.top = Math.max(0, rect.top / TILE_SIZE * TILE_SIZE);
        res.bottom = (rect.bottom / TILE_SIZE) * TILE_SIZE + (rect.bottom % TILE_SIZE != 0 ? TILE_SIZE : 0);

        return res;
    }

    protected NewspaperRenderView getNewspaperRenderView() {
        return (NewspaperRenderView) getParent();
    }

    public static class RenderViewState {
        /**
         * Snapshot made by getRenderViewState and consumed by restoreRenderViewState.
         */
        public float mX;
        public float mY;
        public float mCurrentScale;
        public boolean isInZoomMode;
        public boolean isSinglePageMode;
        public float displayBoxWidth;
        public float viewWidth;
        public Page mPage;
        public PageDisplayView displayBox;
    }

    public static class KeyDownParams {
        public boolean doubleTap;
        /**
         * Distance in units that DPAD presses pass to handleFling.
         */
        public final int diff = 240;
        public int keyCode;
        public BaseRenderView view;
        public KeyEvent event;
        public boolean handled;
        public BasePageDisplay pageDisplay;
        public int keyCodeOriginal;
    }
    private static final long FILE_CACHE_THRESHOLD = 1000;

    public abstract void initPageDisplay();
    public abstract NewspaperFrame.Page[] getRenderViewReadingMapData();

    /**
     * Image-based page display. It draws previews when zoomed out or animating, and otherwise a
     * 3x3 split background with higher-resolution cells from PageCellsManager on top, using
     * preview crops where cells are missing.
     */
    protected class PageDisplayImage extends BasePageDisplay {

        private Subscription mPageLoaderTask;

        /**
         * Volatile because the split runs on a computation thread and the draw reads the result on
         * the UI thread.
         */
        private volatile Bitmap[][] mZoomBgParts;
        private volatile int mZoomBgPartsWidth;
        private volatile int mZoomBgPartsHeight;
        private Subscription mZoomBgThread;
        /**
         * Pixel scale of the zoom bitmaps: the page's first zoom scale divided by 100.
         */
        private float mZoomScale;

        private PageCellsManager mPageCells;

        @Override
        public NewspaperView getActivity() {
            return (NewspaperView) GApp.getActivity(BaseRenderView.this.getContext());
        }

        @Override
        public void setPage(Page page) {
            super.setPage(page);
            if (mPage != null) {
                mZoomScale = mPage.getZoomScales()[0] / 100f;
            }
        }

        private void initCellManager() {
            // Created on first zoomed draw and reused until recycle.
            if (mPageCells != null) {
                return;
            }

            mPageCells = new PageCellsManager(mPage);
            mPageCells.setOnBitmapLoadedListener(mBitmapLoadedListener);
        }

        final PageCellsManager.OnBitmapLoadedListener mBitmapLoadedListener = new PageCellsManager.OnBitmapLoadedListener() {
            @Override
            public void onBitmapLoaded() {
                // postInvalidate can be called from any thread, so cell loads finishing in the
                // background can ask for a redraw.
                postInvalidate();
            }
        };

        @Override
        public void recycle() {
            // Pending loads are cancelled before their bitmaps are freed, so none arrive
            // afterwards.
            super.recycle();

            if (mPageLoaderTask != null) {
                mPageLoaderTask.unsubscribe();
                mPageLoaderTask = null;
            }

            if (mZoomBgThread != null) {
                mZoomBgThread.unsubscribe();
                mZoomBgThread = null;
            }

            if (mPageCells != null) {
                mPageCells.recycle();
                mPageCells = null;
            }

            if (mZoomBgParts != null) {
                for (Bitmap[] bmp1 : mZoomBgParts) {
                    for (Bitmap bmp : bmp1) {
                        if (bmp != null) {
                            bmp.recycle();
                        }
                    }
                }
                mZoomBgParts = null;
            }
        }

        public boolean hasAnythingToDraw() {
            return mPreviewBg != null || mPreviewFg != null || mZoomBgParts != null;
        }

        public void draw(Canvas canvas, float scale, float dx, float dy, boolean enableThumbnails) {
            if (mPage == null) {
                return;
            }

            //draw preview bitmap until we full zoom will be visible
            boolean isAnimate = !enableThumbnails || (isScaling() && getAnimation() != null && !getAnimation().hasEnded());

            RectF pageRect = mPage.getRect().getRectF(scale);

            pageRect.offset(dx, dy);
            // A white page area is painted first, so missing cells leave white rather than old
            // content.
            canvas.drawRect(pageRect, whitespace);

            boolean isDrawn = hasAnythingToDraw();

            // Below half the zoom scale only previews are drawn. Example: zoom scale 2 means
            // previews below scale 1.
            if (scale < 0.5f * mZoomScale || isAnimate) {
                Matrix matrix = new Matrix();
                matrix.postScale(mPreviewScale * scale, mPreviewScale * scale);
                matrix.postTranslate(dx, dy);

                if (mPreviewBg != null) {
                    canvas.drawBitmap(mPreviewBg, matrix, mPaint);
                }
                if (mPreviewFg != null) {
                    canvas.drawBitmap(mPreviewFg, matrix, mPaint);
                }

            } else {
                drawBackground(canvas, scale, dx, dy, mPaint);

                initCellManager();

                if (mPageCells != null) {
                    // Visible area in scaled page coordinates; only cells inside it are fetched.
                    final RectF pageViewPort = new RectF(-dx, -dy, BaseRenderView.this.getWidth() - dx, BaseRenderView.this.getHeight() - dy);
                    List<PageCellsManager.PageCell> cells = mPageCells.getVisiblePageCells(pageViewPort, scale);
                    // Cell bitmaps are at the zoom scale, so they are drawn at scale / zoom scale.
                    float bitmapScale = scale / mZoomScale;

                    for (PageCellsManager.PageCell pageCell : cells) {
                        Bitmap bitmap = pageCell.getBitmap();
                        if (bitmap != null) {
                            Matrix matrix = new Matrix();
                            matrix.postScale(bitmapScale, bitmapScale);
                            matrix.postTranslate(pageCell.getRect().left * scale + dx, pageCell.getRect().top * scale + dy);
                            canvas.drawBitmap(bitmap, matrix, mPaint);
                            isDrawn = true;
                        } else if (mPreviewFg != null) {
                            // A missing cell is filled from the preview: page units divided by the
                            // preview scale give preview pixels, and the destination is clipped to
                            // the page edge.
                            float src_left = pageCell.getRect().left / mPreviewScale;
                            Rect src = new Rect();
                            src.left = (int) src_left;
                            src.right = (int) (pageCell.getRect().right / mPreviewScale);
                            src.top = (int) (pageCell.getRect().top / mPreviewScale);
                            src.bottom = (int) (pageCell.getRect().bottom / mPreviewScale);
                            RectF dst = new RectF();
                            dst.left = pageCell.getRect().left * scale + dx;
                            dst.right = pageCell.getRect().right * scale + dx;
                            if (dst.right > dx + mPage.getRect().width * scale) {
                                dst.right = dx + mPage.getRect().width * scale;
                            }
                            dst.top = pageCell.getRect().top * scale + dy;
                            dst.bottom = pageCell.getRect().bottom * scale + dy;
                            if (dst.bottom > dy + mPage.getRect().height * scale) {
                                dst.bottom = dy + mPage.getRect().height * scale;
                            }

                            canvas.drawBitmap(mPreviewFg, src, dst, mPaintFilter);
                        }
                    }
                }
            }

            // Overlays are drawn only once some page content exists, and comment bubbles are
            // skipped while scaling.
            if (isDrawn) {
                drawHighlights(canvas, dx, dy, scale);
                if (!isScaling()) {
                    drawCommentBubbles(canvas, dx, dy, scale);
                }
                drawWordHiglight(this, canvas, mPage, dx, dy, scale);
            }
        }

        private void drawBackground(Canvas canvas, float scale, float dx, float dy, Paint mPaint) {
            float posTop = dy;
            float posleft = dx;
            float bgScale = scale / mZoomScale;

            // The background split starts on first use; until it finishes, the whole preview
            // background is drawn.
            if (mZoomBgThread == null) {
                startZoomBgThread();
            }
            if (mZoomBgParts == null && mPreviewBg != null) {
                Matrix matrix = new Matrix();
                matrix.postScale(mPreviewScale * scale, mPreviewScale * scale);
                matrix.postTranslate(posleft, posTop);
                canvas.drawBitmap(mPreviewBg, matrix, mPaint);
            }
            if (mZoomBgParts != null) {
                Matrix matrix = new Matrix();
                matrix.postScale(bgScale, bgScale);
                matrix.postTranslate(posleft, posTop);

                // Walks the 3x3 grid row by row, moving the matrix one cell right after each part.
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 3; j++) {
                        if (mZoomBgParts[i][j] != null) {
                            canvas.drawBitmap(mZoomBgParts[i][j], matrix, mPaint);
                        } else if (mPreviewBg != null) {
                            Rect src = new Rect();
                            src.left = 0;
                            src.right = mPreviewBg.getWidth();
                            // A missing part is replaced by its row's band of the preview: cell
                            // height over (zoom scale × preview scale) gives preview rows. The
                            // band spans the full page width and is clipped at the page bottom.
                            src.top = Math.round(mZoomBgPartsHeight * i / (mZoomScale * mPreviewScale));
                            src.bottom = Math.round(mZoomBgPartsHeight * (i + 1) / (mZoomScale * mPreviewScale));
                            RectF dst = new RectF();
                            dst.left = posleft;
                            dst.right = posleft + mPage.getRect().width * scale;
                            dst.top = posTop + mZoomBgPartsHeight * i * bgScale;
                            dst.bottom = posTop + mZoomBgPartsHeight * (i + 1) * bgScale;
                            if (dst.bottom > posTop + mPage.getRect().height * scale) {
                                dst.bottom = posTop + mPage.getRect().height * scale;
                            }
                            canvas.drawBitmap(mPreviewBg, src, dst, null);
                        }
                        matrix.postTranslate(mZoomBgPartsWidth * bgScale, 0);
                    }
                    // After a row the matrix moves back three cells and down one.
                    matrix.postTranslate(-mZoomBgPartsWidth * ZOOM_BG_PARTS * bgScale, mZoomBgPartsHeight * bgScale);
                }
            }
        }

        private void startZoomBgThread() {
            mZoomBgThread = Observable.create(new Observable.OnSubscribe<Boolean>() {
                @Override
                public void call(Subscriber<? super Boolean> subscriber) {
                    // Loads the background image of this page by number from the zoom archive;
                    // nothing is emitted when it cannot be loaded.
                    Bitmap bitmap = PageBitmapLoader.loadBitmap(mPage.getLayout().getMyLibraryItem().getZoomsFile(), "p" + mPage.getNumber() + "_bg.jpg");
                    if (bitmap != null && !subscriber.isUnsubscribed()) {
                        Bitmap[][] parts = (Bitmap[][]) Array.newInstance(Bitmap.class, new int[]{ZOOM_BG_PARTS, ZOOM_BG_PARTS});
                        // Integer division drops leftover pixels. Example: a 1000 px edge gives
                        // cells of 333 px.
                        int cellHeight = bitmap.getHeight() / ZOOM_BG_PARTS;
                        int cellWidth = bitmap.getWidth() / ZOOM_BG_PARTS;

                        Rect rect = new Rect(0, 0, cellWidth, cellHeight);

                        for (int i = 0; i < ZOOM_BG_PARTS; i++) {
                            for (int j = 0; j < ZOOM_BG_PARTS; j++) {
                                // Cancellation is checked before each crop, so recycling the
                                // display stops the split early.
                                if (subscriber.isUnsubscribed()) {
                                    return;
                                }
                                try {
                                    parts[i][j] = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
                                } catch (OutOfMemoryError e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                rect.left += cellWidth;
                                rect.right += cellWidth;
                            }
                            rect.left = 0;
                            rect.right = cellWidth;
                            rect.top += cellHeight;
                            rect.bottom += cellHeight;
                        }
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                        // The parts are published only after all crops have been made; a crop that
                        // failed leaves its cell null, and drawBackground covers it with the
                        // preview.
                        mZoomBgParts = parts;
                        mZoomBgPartsHeight = cellHeight;
                        mZoomBgPartsWidth = cellWidth;

                        subscriber.onNext(true);
                        subscriber.onCompleted();
                    }
                }
            }).subscribeOn(Schedulers.computation()).subscribe(new Subscriber<Boolean>() {
                @Override
                public void onCompleted() {
                    unsubscribe();
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                }

                @Override
                public void onNext(Boolean result) {
                    if (result) {
                        postInvalidate();
                    }
                }
            });
        }

        public void preloadBitmap(final TileState state) {
            if (mPage == null) {
                return;
            }

            // Only the newest preload runs; a previous one is cancelled first.
            if (mPageLoaderTask != null) {
                mPageLoaderTask.unsubscribe();
            }

            mPageLoaderTask = Observable.create(new Observable.OnSubscribe<Bitmap[]>() {
                @Override
                public void call(Subscriber<? super Bitmap[]> o) {
                    // The page number is checked before and after loading, so results for a page
                    // the display has left are dropped.
                    if (o.isUnsubscribed() || mPage.getNumber() != state.mPageNumber) {
                        return;
                    }

                    final Bitmap[] result = getPreviewBitmaps(state.mPageNumber);

                    if (!o.isUnsubscribed() && mPage.getNumber() == state.mPageNumber) {
                        o.onNext(result);
                    }

                    o.onCompleted();
                }
            }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Bitmap[]>() {
                @Override
                public void onCompleted() {
                    unsubscribe();
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                }

                @Override
                public void onNext(Bitmap[] result) {
                    if (state == null || mPage == null || state.mPageNumber != mPage.getNumber() || result == null) {
                        return;
                    }

                    Bitmap oldBg = mPreviewBg;
                    Bitmap oldFg = mPreviewFg;

                    mPreviewBg = result[0];
                    mPreviewFg = result[1];

                    if (mPreviewBg != null) {
                        // Preview scale is page units per preview pixel. Example: page width 1200
                        // with a 600 px preview gives 2.
                        mPreviewScale = (float) mPage.getRect().width / mPreviewBg.getWidth();
                    } else if (mPreviewFg != null) {
                        mPreviewScale = (float) mPage.getRect().width / mPreviewFg.getWidth();
                    } else {
                        mPreviewScale = 1;
                    }
                    // The old previews are freed after the new ones are installed and a redraw is
                    // requested.
                    postInvalidate();

                    if (oldBg != null) {
                        oldBg.recycle();
                    }
                    if (oldFg != null) {
                        oldFg.recycle();
                    }
                }
            });
        }

        @Override
        protected boolean isMergePreloadedImages() {
            return false;
        }
    }

    /**
     * PDF page display. Previews come from disk cache or the document and are split into tiles
     * when large. In zoom mode, visible regions are rendered on demand into TILE_SIZE tiles
     * through a debounced stream.
     */
    protected class PageDisplayPDF extends BasePageDisplay {

        /**
         * Completed is the state being drawn, processing the one being rendered, last submitted
         * the newest request, and preview the split preview. Volatile because render threads and
         * the UI thread share them.
         */
        protected volatile TileState mCompletedTileState;
        protected volatile TileState mProcessingTileState;
        protected volatile TileState mLastSubmittedTileState;
        protected volatile TileState mPreviewTileState;
        private Subscriber<? super TileState> mSubscriber;
        private Subscription mPageLoaderTask;

        private Bitmap mViewPortBitmap;

        public PageDisplayPDF() {
        }

        private void subscribe() {
            // The stream has no source of its own: the subscriber is stored so updateTiles can
            // push states into it.
            Observable<TileState> stateObservable = Observable.create(new Observable.OnSubscribe<TileState>() {
                @Override
                public void call(Subscriber<? super TileState> subscriber) {
                    mSubscriber = subscriber;
                }
            }).subscribeOn(scheduler);

            // A 50 ms debounce keeps only the last state of a burst, and rendering runs on a
            // computation thread.
            stateObservable.observeOn(Schedulers.computation())
                    .onBackpressureBuffer()
                    .debounce(50, TimeUnit.MILLISECONDS)
                    .subscribe(new Observer<TileState>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                }

                @Override
                public void onNext(TileState state) {
                    if (state == null) {
                        return;
                    }

                    if (!isValidTileState(state) || mController == null || mController.getDocument(state.mPageNumber, true) == null) {
                        return;
                    }
                    // A state is skipped when already drawn, currently rendering, or replaced by a
                    // newer submission.
                    if (state.equals(mCompletedTileState) || state.equals(mProcessingTileState) || !state.equals(mLastSubmittedTileState)) {
                        return;
                    }

                    Log.w("Rendering", "PICKED " + state);
                    Thread thread = Thread.currentThread();
                    // The render thread drops to minimum priority so rendering yields to other
                    // threads.
                    thread.setPriority(Thread.MIN_PRIORITY);

                    mProcessingTileState = state;
                    PdfDocument doc = getRenderView().mController.getDocument(state.mPageNumber, true);
                    int width = (int) (doc.getWidth(state.mPageNumber) * state.mScale);
                    int height = (int) (doc.getHeight(state.mPageNumber) * state.mScale);

                    // One viewport bitmap covers the view plus margin; tiles are cut from it
                    // afterwards.
                    Bitmap bitmap = createViewPortBitmap(getRenderView().getWidth(), BaseRenderView.this.getHeight());
                    if (bitmap != null) {
                        // A newer submission that arrived during allocation cancels this render.
                        if (state.equals(mLastSubmittedTileState)) {
                            if (renderViewPortBitmap(state, bitmap)) {
                                boolean hasBitmap = false;
                                if (state.mTiles.size() > 0) {
                                    //process tiles now
                                    for (Tile tile : state.mTiles) {
                                        // Only tiles overlapping the viewport are cut.
                                        if (tile.getRect() == null || !Rect.intersects(state.mViewport, tile.getRect())) {
                                            continue;
                                        }

                                        tile.mBitmap = createTile(tile, bitmap, state.mViewport, width, height);
                                        hasBitmap |= tile.mBitmap != null;
                                    }
                                }

                                // The viewport bitmap is recycled, so the next render allocates a
                                // new one.
                                bitmap.recycle();
                                // The result becomes drawable only when at least one tile was cut,
                                // the page is still the same, and every tile has a bitmap.
                                if (hasBitmap && mPage != null && isValidTileState(state) && !state.isEmpty()) {
                                    mCompletedTileState = state;
                                }
                            }
                        } else {
                            Log.e("Rendering", "CANCELED " + state);
                            bitmap.recycle();
                        }
                    }

                    mProcessingTileState = null;
                    // A redraw is requested in every outcome, so the view can draw the result or
                    // ask again.
                    getRenderView().postInvalidate();
                    Log.w("Rendering", "DONE " + state);
                }
            });
        }

        private Bitmap createViewPortBitmap(int width, int height) {
            if (width <= 0 || height <= 0) {
                return null;
            }

            // Each side rounds up to the tile grid plus one tile. Example: width 1080 gives
            // ceil(0.53)+1 = 2 tiles, so 4096 px.
            int desiredHeight = (int) (Math.ceil(height / (float) TILE_SIZE) + 1) * TILE_SIZE;
            int desiredWidth = (int) (Math.ceil(width / (float) TILE_SIZE) + 1) * TILE_SIZE;

            // The bitmap is reused when it has the same size and is still alive; only a new one is
            // filled white here.
            if (mViewPortBitmap == null || mViewPortBitmap.isRecycled() || mViewPortBitmap.getWidth() != desiredWidth || mViewPortBitmap.getHeight() != desiredHeight) {
                try {
                    mViewPortBitmap = Bitmap.createBitmap(desiredWidth, desiredHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(mViewPortBitmap);
                    canvas.drawColor(Color.WHITE);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    return null;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            return mViewPortBitmap;
        }

        private boolean renderViewPortBitmap(TileState state, Bitmap bitmap) {
            // Locked on the page display, so slice and full-page renders never draw at the same
            // time.
            synchronized (PageDisplayPDF.this) {
                PdfDocument doc = mController.getDocument(state.mPageNumber, true);
                if (doc == null || doc.isReleased()) {
                    return false;
                }

                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(Color.WHITE);

                Rect vp = state.mViewport;
                File dir = getPdfCacheDir();
                File pageCacheDir = new File(dir, String.valueOf(state.mPageNumber));
                // The cache name holds the scale in percent and the viewport, so each zoom and
                // region has its own file.
                File checkFile = new File(pageCacheDir, String.format(Locale.US, "tile-%.0f-%s", state.mScale * 100, state.mViewport));

                // A non-empty cached file is decoded as RGB_565 and drawn at the origin in place
                // of rendering.
                if (checkFile.exists() && checkFile.length() > 0) {
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        Bitmap tileBitmap = BitmapFactory.decodeFile(checkFile.getAbsolutePath(), options);
                        if (tileBitmap != null) {
                            canvas.drawBitmap(tileBitmap, 0, 0, null);
                            return true;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                boolean success;
                boolean isSlowRendering = false;

                try {
                    long start = System.currentTimeMillis();
                    success = doc.renderPageSliceToBitmapWithBackground(bitmap, state.mPageNumber, vp.left, vp.top, vp.width(), vp.height(), state.mScale, state.mScale, mBackgroundColor);
                    isSlowRendering = System.currentTimeMillis() - start > 1000;

                    if (success && GApp.sInstance.getAppConfiguration().isAddWatermark()) {
                        Service service = ServiceManager.getByNameOrDefault(mCurrentPage.getLayout().getMyLibraryItem().getServiceName());
                        String name = String.format("act_id:%s", service != null ? service.getActivationId() : " device " + GApp.sInstance.getGeneralInfo().getDeviceId());
                        // The watermark repeats on a grid every 4096 px in each direction.
                        for (int i = 0; i < bitmap.getWidth() / (TILE_SIZE * 2) + 1; i++) {
                            for (int j = 0; j < bitmap.getHeight() / (TILE_SIZE * 2) + 1; j++) {
                                canvas.drawText(name, i * TILE_SIZE * 2, j * TILE_SIZE * 2 + mPaintWaterMark.getTextSize(), mPaintWaterMark);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }

                // Only renders that took longer than one second are written to the cache.
                if (success && isSlowRendering) {
                    try {
                        cacheFile(bitmap, checkFile);
                    } catch (Throwable ex) {
                    }
                }

                return success;
            }
        }

        private boolean renderPageBitmap(Subscription subscription, TileState state, Bitmap bitmap, File checkFile) {
            synchronized (PageDisplayPDF.this) {
                // Checked under the lock, so a cancelled or stale request never starts rendering.
                if (subscription.isUnsubscribed() || !isValidTileState(state)) {
                    return false;
                }

                PdfDocument doc = mController.getDocument(state.mPageNumber, true);
                if (doc == null || doc.isReleased()) {
                    return false;
                }

                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(Color.WHITE);

                boolean success = false;

                try {
                    success = doc.renderPageToBitmapWithBackground(bitmap, state.mPageNumber, state.mScale, state.mScale, mBackgroundColor);
                } catch (Throwable e) {
                    e.printStackTrace();
                    return success;
                }

                try {
                    // Checked again after rendering, so a result for a page the display has left
                    // is discarded.
                    if (subscription.isUnsubscribed() || !isValidTileState(state)) {
                        return false;
                    }

                    if (success) {
                        if (GApp.sInstance.getAppConfiguration().isAddWatermark()) {
                            Service service = ServiceManager.getByNameOrDefault(mCurrentPage.getLayout().getMyLibraryItem().getServiceName());
                            String name = String.format("act_id:%s", service.getActivationId());
                            // Watermark drawn at two columns and three rows across the page
                            // bitmap.
                            for (int i = 0; i < 2; i++) {
                                for (int j = 0; j < 3; j++) {
                                    canvas.drawText(name, i * bitmap.getWidth() / 2, (j == 0 ? mPaintWaterMark.getTextSize() : 0) + j * bitmap.getHeight() / 2, mPaintWaterMark);
                                }
                            }
                        }

                        try {
                            // Full pages are cached after every successful render.
                            cacheFile(bitmap, checkFile);
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }

                return success;
            }
        }

        private Bitmap createTile(Tile tile, Bitmap bitmap, Rect viewport, int pageWidth, int pageHeight) {
            if (viewport == null || tile.getRect() == null) {
                return null;
            }

            // Tiles on the right or bottom page edge are cut short. Example: tile 2048–4096 on a
            // 3000 px wide page gives a width of 952.
            int width = tile.getRect().right < pageWidth ? tile.getRect().width() : pageWidth - tile.getRect().left;
            int height = tile.getRect().bottom < pageHeight ? tile.getRect().height() : pageHeight - tile.getRect().top;
            // Tiles that do not lie wholly inside the viewport bitmap yield null instead of a
            // failing crop.
            if (tile.getRect().left - viewport.left + width > bitmap.getWidth() ||
                    tile.getRect().top - viewport.top + height > bitmap.getHeight() ||
                    tile.getRect().left < viewport.left ||
                    tile.getRect().top < viewport.top) {
                return null;
            }

            try {
                return Bitmap.createBitmap(bitmap, tile.getRect().left - viewport.left, tile.getRect().top - viewport.top, width, height);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public NewspaperView getActivity() {
            return (NewspaperView) GApp.getActivity(BaseRenderView.this.getContext());
        }

        protected void setPage(Page page) {
            super.setPage(page);
            // The tile stream is subscribed once, on the first page set.
            if (mSubscriber == null) {
                subscribe();
            }
        }

        public void recycle() {
            super.recycle();

            // Stopping the stream subscriber ends tile requests for this display.
            if (mSubscriber != null) {
                mSubscriber.unsubscribe();
                mSubscriber = null;
            }

            if (mPageLoaderTask != null) {
                mPageLoaderTask.unsubscribe();
                mPageLoaderTask = null;
            }

            if (mCompletedTileState != null) {
                mCompletedTileState.recycle();
                mCompletedTileState = null;
            }

            if (mPreviewTileState != null) {
                mPreviewTileState.recycle();
                mPreviewTileState = null;
            }
        }

        public boolean hasAnythingToDraw() {
            // Content counts as drawable when a preview bitmap exists or the preview tiles are
            // complete.
            return mPreviewFg != null || mPreviewBg != null || (mPreviewTileState != null && !mPreviewTileState.isEmpty());
        }

        public void draw(Canvas canvas, float scale, float dx, float dy, boolean updateTiles) {
            if (mPage == null) {
                return;
            }

            RectF pageRect = mPage.getRect().getRectF(scale);
            // Pages entirely off-canvas horizontally are skipped, which also avoids tile requests
            // for them.
            if (pageRect.width() + dx < 0 || dx > canvas.getWidth()) {
                return;
            }

            boolean isDrawn = hasAnythingToDraw();

            try {
                if (!isDrawn) {
                    pageRect.offset(dx, dy);

                    // Placeholder fill: the background color once the document is available, grey
                    // whitespace before.
                    canvas.drawRect(pageRect, mController.getDocument(mPage.getNumber(), false) != null ? mBackgroundPaint : mWhitespacePaint);
                } else if (mPreviewTileState != null && !mPreviewTileState.isEmpty()) {
                    // Tile rectangles are in pixels at the state's scale, so they are scaled by
                    // scale / state scale, both in size and position.
                    float bitmapScale = scale / mPreviewTileState.mScale;
                    for (Tile tile : mPreviewTileState.mTiles) {
                        if (tile.mBitmap == null || tile.mBitmap.isRecycled()) {
                            continue;
                        }

                        Matrix matrix = new Matrix();
                        matrix.postScale(bitmapScale, bitmapScale);
                        matrix.postTranslate(tile.getRect().left * bitmapScale + dx, tile.getRect().top * bitmapScale + dy);
                        canvas.drawBitmap(tile.mBitmap, matrix, mPaint);
                        isDrawn = true;
                    }
                } else {
                    Matrix matrix = new Matrix();
                    matrix.postScale(mPreviewScale * scale, mPreviewScale * scale);
                    matrix.postTranslate(dx, dy);

                    if (mPreviewBg != null && !mPreviewBg.isRecycled()) {
                        canvas.drawBitmap(mPreviewBg, matrix, mPaintFilter);
                    }

                    if (mPreviewFg != null && !mPreviewFg.isRecycled()) {
                        canvas.drawBitmap(mPreviewFg, matrix, mPaintFilter);
                    }
                }

                // In zoom mode sharper viewport tiles are drawn over the preview, but only when
                // they belong to this page.
                if (isInZoomMode()) {
                    if (mCompletedTileState != null && mCompletedTileState.mPageNumber == mPage.getNumber()) {
                        float bitmapScale = scale / mCompletedTileState.mScale;

                        for (Tile tile : mCompletedTileState.mTiles) {
                            if (tile.mBitmap == null || tile.mBitmap.isRecycled()) {
                                continue;
                            }
                            Matrix matrix = new Matrix();
                            matrix.postScale(bitmapScale, bitmapScale);
                            matrix.postTranslate(tile.getRect().left * bitmapScale + dx, tile.getRect().top * bitmapScale + dy);
                            canvas.drawBitmap(tile.mBitmap, matrix, mPaint);
                            isDrawn = true;
                        }
                    }
                }
            } catch (IllegalArgumentException ex) {

            }

            // Tiles are requested only when not scaling, when the caller asks, when no animation
            // runs, and in zoom mode.
            if (!mScaling && updateTiles && mCanUpdateTitles && isInZoomMode()) {
                updateTiles(mPage.getNumber(), scale, (int) -dx, (int) -dy);
            }

            if (isDrawn) {
                drawHighlights(canvas, dx, dy, scale);
                drawCommentBubbles(canvas, dx, dy, scale);
                drawWordHiglight(this, canvas, mPage, dx, dy, scale);
                drawExpunges(canvas, dx, dy, scale);
            }
        }

        private void drawExpunges(Canvas canvas, float dx, float dy, float scale) {
            if (mPage.getExpunges() != null) {
                for (Expunge expunge : mPage.getExpunges()) {
                    expunge.draw(canvas, mPage.getRect().x * scale + dx, mPage.getRect().y * scale + dy, scale);
                }
            }
        }

        private Observable<Boolean> createTitleStateObservable(final TileState state) {
            // Sequence: a cached full page at this scale if present, otherwise previews, then a
            // full-page render that is also cached. Each emission reports whether the page still
            // matched.
            return Observable.create(new Observable.OnSubscribe<Boolean>() {
                @Override
                public void call(Subscriber<? super Boolean> subscriber) {
                    if (subscriber.isUnsubscribed() || mPage.getNumber() != state.mPageNumber) {
                        return;
                    }
                    File dir = getPdfCacheDir();
                    File pageCacheDir = new File(dir, String.valueOf(state.mPageNumber));
                    File checkFile = new File(pageCacheDir, String.format(Locale.US, "page-%.0f", state.mScale * 100));

                    if (checkFile.exists() && checkFile.length() > 0) {
                        try {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inPreferredConfig = Bitmap.Config.RGB_565;
                            Bitmap bitmap = BitmapFactory.decodeFile(checkFile.getAbsolutePath(), options);
                            if (bitmap != null) {
                                if (subscriber.isUnsubscribed() || !isValidTileState(state)) {
                                    bitmap.recycle();
                                    return;
                                }

                                Bitmap[] result = {bitmap, null};

                                subscriber.onNext(setBitmap(state, result));
                                subscriber.onCompleted();
                                return;
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    if (subscriber.isUnsubscribed() || !isValidTileState(state)) {
                        return;
                    }

                    Bitmap[] result = getPreviewBitmaps(state.mPageNumber);
                    if (subscriber.isUnsubscribed() || !isValidTileState(state)) {
                        return;
                    }

                    subscriber.onNext(setBitmap(state, result));

                    if (subscriber.isUnsubscribed() || mController.getDocument(state.mPageNumber, true) == null || !isValidTileState(state)) {
                        return;
                    }

                    // The full render gets a fresh state, so it does not share tiles with the
                    // preview state.
                    TileState fullState = new TileState(state.mPageNumber, state.mViewport, state.mScale);

                    PdfDocument doc = mController.getDocument(fullState.mPageNumber, true);
                    int width = (int) (doc.getWidth(fullState.mPageNumber) * fullState.mScale);
                    int height = (int) (doc.getHeight(fullState.mPageNumber) * fullState.mScale);
                    Bitmap bitmap = null;
                    try {
                        // The full-page bitmap is sized from the document at the state scale; a
                        // zero size skips rendering.
                        if (width > 0 && height > 0) {
                            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        }

                        if (!subscriber.isUnsubscribed() && bitmap != null) {
                            if (renderPageBitmap(subscriber, fullState, bitmap, checkFile)) {
                                result = new Bitmap[]{bitmap, null};
                                if (!subscriber.isUnsubscribed() && isValidTileState(fullState)) {
                                    subscriber.onNext(setBitmap(fullState, result));
                                } else {
                                    bitmap.recycle();
                                }
                            }
                        } else if (bitmap != null) {
                            bitmap.recycle();
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onCompleted();
                    }
                }
            });
        }

        private Observable<Boolean> createTitleStateObservableDelayed(TileState state) {
            // Waits 300 ms before loading, so fast page changes cancel the load before any work
            // starts.
            return Observable.from(new TileState[]{state}).delay(300, TimeUnit.MILLISECONDS).flatMap(new Func1<TileState, Observable<Boolean>>() {
                @Override
                public Observable<Boolean> call(TileState state) {
                    return createTitleStateObservable(state);
                }
            });
        }

        public void preloadBitmap(final TileState state) {
            if (mPage == null) {
                return;
            }

            // A new preload cancels the previous one, including its delay.
            if (mPageLoaderTask != null) {
                mPageLoaderTask.unsubscribe();
            }

            mPageLoaderTask = createTitleStateObservableDelayed(state)
                    .subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Boolean>() {
                @Override
                public void onCompleted() {
                    unsubscribe();
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                }

                @Override
                public void onNext(Boolean result) {
                    if (result) {
                        postInvalidate();
                    }
                }
            });
        }

        private boolean setBitmap(TileState state, Bitmap[] result) {
            // The swap happens only when the state still matches the page; otherwise the incoming
            // bitmaps are recycled.
            if (isValidTileState(state)) {
                Bitmap oldBg = mPreviewBg;
                Bitmap oldFg = mPreviewFg;

                mPreviewBg = result[0];
                mPreviewFg = result[1];

                Bitmap preview = null;

                if (mPreviewBg != null) {
                    mPreviewScale = (float) mPage.getRect().width / mPreviewBg.getWidth();
                    preview = mPreviewBg;
                } else if (mPreviewFg != null) {
                    mPreviewScale = (float) mPage.getRect().width / mPreviewFg.getWidth();
                    preview = mPreviewFg;
                } else {
                    mPreviewScale = 1;
                }

                try {
                    // Previews larger than TILE_SIZE on either side are split into tiles. When all
                    // tiles are cut, the tiles replace the previews and the preview bitmaps are
                    // freed.
                    if (isValidTileState(state) && preview != null && (preview.getWidth() > TILE_SIZE || preview.getHeight() > TILE_SIZE)) {
                        TileState ts = new TileState(state.mPageNumber, new Rect(0, 0, preview.getWidth(), preview.getHeight()), state.mScale);
                        addViewPortTiles(ts.mViewport, ts.mTiles, preview.getWidth(), preview.getHeight(), TILE_SIZE);
                        for (Tile tile : ts.mTiles) {
                            tile.mBitmap = createTile(tile, preview, ts.mViewport, preview.getWidth(), preview.getHeight());
                        }

                        if (isValidTileState(state) && !ts.isEmpty()) {
                            mPreviewTileState = ts;
                            if (mPreviewBg != null) {
                                mPreviewBg.recycle();
                                mPreviewBg = null;
                            }
                            if (mPreviewFg != null) {
                                mPreviewFg.recycle();
                                mPreviewFg = null;
                            }
                        } else {
                            ts.recycle();
                        }
                    }
                } catch (Error e) {
                    e.printStackTrace();
                }

                // The old previews are freed only when the state is still valid after splitting.
                if (isValidTileState(state)) {
                    if (oldBg != null) {
                        oldBg.recycle();
                    }

                    if (oldFg != null) {
                        oldFg.recycle();
                    }
                }
            } else {
                if (result[0] != null) {
                    result[0].recycle();
                }

                if (result[1] != null) {
                    result[1].recycle();
                }
            }
            return isValidTileState(state);
        }

        private boolean isValidTileState(TileState state) {
            // A state is valid while the display shows a page with the same number.
            return mPage != null && state.mPageNumber == mPage.getNumber();
        }

        protected void updateTiles(int pageNumber, float scale, int x, int y) {
            PdfDocument doc = mController.getDocument(pageNumber, true);
            if (doc == null || mScaling) {
                return;
            }

            // Page size in pixels at this scale; the viewport is clipped to it.
            int width = (int) (doc.getWidth(pageNumber) * scale);
            int height = (int) (doc.getHeight(pageNumber) * scale);

            // x and y are the scroll offsets in scaled page pixels; the viewport covers the view
            // from there.
            Rect viewport = new Rect(x, y, Math.min(BaseRenderView.this.getWidth() + x, width), Math.min(BaseRenderView.this.getHeight() + y, height));
            Rect renderViewPort = createRenderViewPort(viewport);
            TileState state = new TileState(pageNumber, renderViewPort, scale);

            // A repeated request for the completed, processing or last submitted state is ignored.
            if (state.equals(mCompletedTileState) || state.equals(mProcessingTileState) || state.equals(mLastSubmittedTileState)) {
                return;
            }

            addViewPortTiles(viewport, state.mTiles, width, height, TILE_SIZE);
            if (state.mTiles.size() == 0) {
                return;
            }

            // stop the render in progress
            if (mProcessingTileState != null) {
                mController.getDocument(state.mPageNumber, false).stopRenderBitmap();
            }

            if (mSubscriber != null && !mSubscriber.isUnsubscribed()) {
                try {
                    // Recorded before emitting, so the debounced subscriber recognises this as the
                    // newest request.
                    mLastSubmittedTileState = state;
                    Log.w("Rendering", "SUBMITTED " + state);
                    mSubscriber.onNext(state);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }

        private void addViewPortTiles(Rect viewport, List<Tile> tiles, int width, int height, int tileSize) {
            // The candidate range extends one tile beyond the viewport on each side, clamped to
            // the grid, but only tiles overlapping the viewport are added. Example: viewport
            // 1080x1920 on a 3000x4000 page gives just tile (0,0,2048,2048).
            int rows = (int)Math.ceil(height / (float)tileSize);
            int cols = (int)Math.ceil(width / (float)tileSize);
            int minCol = Math.max(viewport.left / tileSize - 1, 0);
            int minRow = Math.max(viewport.top / tileSize - 1, 0);
            int maxCol = Math.min(viewport.right / tileSize + 1, cols);
            int maxRow = Math.min(viewport.bottom / tileSize + 1, rows);

            //copy current tiles to temp list to avoid duplicated in result list;
            List<Tile> existingTiles = new ArrayList<>();
            // Tiles already in the list are compared by rectangle, so no region is added twice.
            existingTiles.addAll(tiles);

            for (int i = minRow; i < rows && i < maxRow; i++) {
                for (int j = minCol; j < cols && j < maxCol; j++) {
                    Rect rect = new Rect();
                    rect.left = j * tileSize;
                    rect.top = i * tileSize;
                    rect.right = rect.left + tileSize;
                    rect.bottom = rect.top + tileSize;
                    if (Rect.intersects(viewport, rect)) {
                        boolean hasTile = false;
                        if (!existingTiles.isEmpty()) {
                            for (Tile t : existingTiles) {
                                if (t.getRect().equals(rect)) {
                                    hasTile = true;
                                    break;
                                }
                            }
                        }
                        if (!hasTile) {
                            tiles.add(new Tile(rect));
                        }
                    }
                }
            }
        }

        @Override
        protected boolean isMergePreloadedImages() {
            return true;
        }

        final BaseRenderView getRenderView() {
            return BaseRenderView.this;
        }
    }

    private void cacheFile(Bitmap source, File file) {
        // A file that already has content is not written again.
        if (source == null || file.length() > 0) {
            return;
        }

        // A pending write to the same path, compared case-insensitively, is not queued twice.
        synchronized (mCacheSubscriptionList) {
            for (CacheSubscription subscription : mCacheSubscriptionList) {
                if (subscription.isSameFile(file)) {
                    return;
                }
            }

            // At most ten older writes are kept; the oldest are cancelled and dropped first.
            while (mCacheSubscriptionList.size() > 10) {
                CacheSubscription subscription = mCacheSubscriptionList.remove(0);
                try {
                    subscription.clear();
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }

            final Bitmap bitmap;
            try {
                // An RGB_565 copy is written, so the caller may recycle the source at once.
                bitmap = source.copy(Bitmap.Config.RGB_565, false);
            } catch (Throwable ex) {
                return;
            }

            if (bitmap == null) {
                return;
            }

            CacheSubscription subscription = new CacheSubscription();
            subscription.file = file;

            subscription.subscription = Observable.create(new Observable.OnSubscribe<Object>() {
                @Override
                public void call(Subscriber<? super Object> subscriber) {
                    try {
                        try {
                            if (subscriber.isUnsubscribed()) {
                                return;
                            }

                            // The page folder is created on demand; the write stops between steps
                            // if cancelled.
                            file.getParentFile().mkdirs();

                            if (subscriber.isUnsubscribed()) {
                                return;
                            }

                            FileOutputStream stream = new FileOutputStream(file);

                            try {
                                if (subscriber.isUnsubscribed()) {
                                    return;
                                }
                                // The copy is stored as PNG at quality 100 on an io thread and
                                // recycled afterwards whatever happens.
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            } finally {
                                FileUtil.closeStream(stream);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    } finally {
                        try {
                            bitmap.recycle();
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                    }

                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onNext(null);
                    }
                }

            }).subscribeOn(Schedulers.io()).subscribe(new Action1<Object>() {
                @Override
                public void call(Object o) {
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    throwable.printStackTrace();
                }
            });
            mCacheSubscriptionList.add(subscription);
        }
    }

    /**
     * Pending cache writes; access is guarded by synchronizing on this list.
     */
    private final List<CacheSubscription> mCacheSubscriptionList = new ArrayList<>();

    @Override
    protected void onDetachedFromWindow() {
        // Detaching cancels every pending cache write.
        synchronized (mCacheSubscriptionList) {
            for (CacheSubscription subscription : mCacheSubscriptionList) {
                subscription.clear();
            }
            mCacheSubscriptionList.clear();
        }
        super.onDetachedFromWindow();
    }

    /**
     * A pending cache write and the file it targets, so duplicates can be found and the write
     * cancelled.
     */
    private static class CacheSubscription {
        public Subscription subscription;

        public void clear() {
            if (subscription != null && !subscription.isUnsubscribed()) {
                subscription.unsubscribe();
            }
            subscription = null;
            file = null;
        }

        public boolean isSameFile(File file) {
            return file.getAbsolutePath().equalsIgnoreCase(this.file.getAbsolutePath());
        }

        public File file;
    }
}
