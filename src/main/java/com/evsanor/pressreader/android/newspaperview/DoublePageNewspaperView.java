package com.evsanor.pressreader.android.newspaperview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.analytics.readingmap.model.NewspaperFrame;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.layout.Page;

/**
 * This view shows two facing pages as one box. Prev and next sibling boxes are kept loaded so
 * swiping can swap them in.
 */
public class DoublePageNewspaperView extends BaseRenderView {

    /**
     * TOUCH_EPSILON is the slack in pixels, 5 times GlobalConfiguration.DPI, allowed around spread
     * edges for tap tests.
     */
    public static final float TOUCH_EPSILON = 5 * GlobalConfiguration.DPI;
    private final Drawable mSpreadShadow;

    /**
     * PAGE_CENTRAL_BEND is the shadow's half-width in page units at scale 1.
     */
    private static final int PAGE_CENTRAL_BEND = 173;

    private DoublePageDisplay mDisplayBox;
    private DoublePageDisplay mSiblingBoxNext;
    private DoublePageDisplay mSiblingBoxPrev;

    /**
     * FIRST_PAGE_PANEL_WIDTH is read when the class loads, so GApp.sInstance must already exist by
     * then.
     */
    public static final float FIRST_PAGE_PANEL_WIDTH = DELIMETER_WIDTH + GApp.sInstance.getResources().getDimensionPixelOffset(R.dimen.newspaper_view_navigation_panel_width);

    public DoublePageNewspaperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSpreadShadow = getResources().getDrawable(R.drawable.spread_shadow);
        // An alpha of 180 out of 255 makes the shadow about 70% opaque.
        mSpreadShadow.setAlpha(180);
        initGestures();
    }

    @Override
    protected PageDisplayView getPageDisplayView() {
        return mDisplayBox;
    }

    @Override
    public void initPageDisplay() {
        mDisplayBox = new DoublePageDisplay();
        mSiblingBoxNext = new DoublePageDisplay();
        mSiblingBoxPrev = new DoublePageDisplay();
    }

    @Override
    public NewspaperFrame.Page[] getRenderViewReadingMapData() {
        if (mDisplayBox.mLeftPage.mPage != null && mDisplayBox.mRightPage.mPage != null) {
            NewspaperFrame.Page[] result = new NewspaperFrame.Page[2];
            if (isInZoomMode()) {
                float leftPageWidth = mDisplayBox.getLeftPageWidth();
                float rightPageWidth = mDisplayBox.getRightPageWidth();

                // The left page's horizontal share is computed as visible width over page width.
                // For example, with mX = -200, a left page 1000 wide and a view 1080 wide, 0.8 of
                // the left page is visible. Its visibility rate is 800/1080 ≈ 0.74, and the right
                // page's is 280/1080 ≈ 0.26.
                float lastPageSizeX = (mX + leftPageWidth) / leftPageWidth;
                float currentPageSizeX = (getViewWidth() - leftPageWidth - mX) / rightPageWidth;
                result[0] = new NewspaperFrame.Page(
                        -mX / leftPageWidth,
                        -mY / mDisplayBox.getPageViewHeight(),
                        lastPageSizeX,
                        (float) getViewHeight() / mDisplayBox.getPageViewHeight(),
                        100f * mCurrentScale,
                        mCurrentScale / mDisplayBox.getMinScale(),
                        Math.min(1, Math.max(0, mX + leftPageWidth) / getViewWidth()),
                        mDisplayBox.mLeftPage.mPage.getNumber());
                result[1] = new NewspaperFrame.Page(
                        Math.max(0, -(mX + leftPageWidth) / rightPageWidth),
                        -mY / mDisplayBox.getPageViewHeight(),
                        currentPageSizeX,
                        (float) getViewHeight() / mDisplayBox.getPageViewHeight(),
                        100f * mCurrentScale,
                        mCurrentScale / mDisplayBox.getMinScale(), Math.min(1, Math.max(0, getViewWidth() - leftPageWidth - mX) / getViewWidth()),
                        mDisplayBox.mRightPage.mPage.getNumber());

                // A page with practically no visible share is reported as null, so callers must
                // handle null entries.
                if(result[0].mVisibilityRate < 0.00001f)
                    result[0] = null;

                if(result[1].mVisibilityRate < 0.00001f)
                    result[1] = null;
            } else {
                // When not zoomed, each page of the spread is reported as fully visible in width,
                // with half the view each.
                result[0] = new NewspaperFrame.Page(
                        0,
                        -mY / mDisplayBox.getPageViewHeight(),
                        1,
                        (float) getViewHeight() / mDisplayBox.getPageViewHeight(),
                        100f * mCurrentScale,
                        mCurrentScale / mDisplayBox.getMinScale(), 0.5f, mDisplayBox.mLeftPage.mPage.getNumber());
                result[1] = new NewspaperFrame.Page(
                        0,
                        -mY / mDisplayBox.getPageViewHeight(),
                        1,
                        (float) getViewHeight() / mDisplayBox.getPageViewHeight(),
                        100f * mCurrentScale,
                        mCurrentScale / mDisplayBox.getMinScale(), 0.5f, mDisplayBox.mRightPage.mPage.getNumber());
            }
            return result;
        } else {
            // A lone page (cover or back page) fills a one-element array numbered from
            // mCurrentPage.
            NewspaperFrame.Page[] result = new NewspaperFrame.Page[1];
            if (isInZoomMode()) {
                result[0] = new NewspaperFrame.Page(
                        -mX / mDisplayBox.getPageViewWidth(),
                        -mY / mDisplayBox.getPageViewHeight(),
                        (float) getViewWidth() / mDisplayBox.getPageViewWidth(),
                        (float) getViewHeight() / mDisplayBox.getPageViewHeight(),
                        100f * mCurrentScale,
                        mCurrentScale / mDisplayBox.getMinScale(), 1,
                        mCurrentPage.getNumber());
            } else {
                result[0] = new NewspaperFrame.Page(
                        0,
                        -mY / mDisplayBox.getPageViewHeight(),
                        1,
                        (float) getViewHeight() / mDisplayBox.getPageViewHeight(),
                        100f * mCurrentScale,
                        mCurrentScale / mDisplayBox.getMinScale(), 1,
                        mCurrentPage.getNumber());
            }
            return result;
        }
    }

    @Override
    public void setCurrentPage(Page currentPage, boolean positionChanged) {
        if (currentPage == null) {
            return;
        }

        mCurrentArticle = null;

        // Clearing the lowest bit rounds the number down to even, so 7 gives 6 and 6 stays 6. An
        // odd page is then replaced by the page at index evenPageNumber - 1, except for the lone
        // first page (LTR) or the lone last page (RTL).
        int evenPageNumber = (currentPage.getNumber() >> 1) << 1;
        if (currentPage.getNumber() != evenPageNumber) {
            if (isRightToLeftOrientation()) {
                if (!currentPage.isLastPages()) {
                    currentPage = currentPage.getLayout().getPages().get(evenPageNumber - 1);
                }
            } else {
                if (!currentPage.isFirstPage()) {
                    currentPage = currentPage.getLayout().getPages().get(evenPageNumber - 1);
                }
            }
        }

        mCurrentPage = currentPage;

        if (currentPage != null) {
            if (isRightToLeftOrientation()) {
                if (currentPage.isLastPages()) {
                    mDisplayBox.setPages(currentPage, null, positionChanged);
                } else {
                    mDisplayBox.setPages(currentPage.getPrevPage(), currentPage, positionChanged);
                }
            } else {
                if (currentPage.isFirstPage()) {
                    mDisplayBox.setPages(null, currentPage, positionChanged);
                } else {
                    mDisplayBox.setPages(currentPage, currentPage.getNextPage(), positionChanged);
                }
            }
        }

        mNewPageSelected = true;

        mIsFitWidth = restoreFitWidth();
        mCurrentScale = mDisplayBox.getDefaultScale(mIsFitWidth);

        // x position should be to the center
        mX = adjustFirstPageDx(mDisplayBox.getCenterDx());

        mY = 0;

        if (!isInZoomMode()) {
            initSiblingNext(positionChanged);
            initSiblingPrev(positionChanged);
        }

        addHightlights();

        postInvalidate();

        if (getListener() != null) {
            getListener().onPageChanged(mCurrentPage);
        }
    }

    protected float adjustFirstPageDx(float dx) {
        // The lone opening page is pinned beside the navigation panel instead of being centred. In
        // RTL the box's right edge sits FIRST_PAGE_PANEL_WIDTH from the view's right edge.
        if (mIsRightToLeftOrientation ? mCurrentPage.isLastPage() : mCurrentPage.isFirstPage()) {
            if(isRightToLeftOrientation()) {
                dx = calculatePanelRightOffset();
            } else {
                dx = FIRST_PAGE_PANEL_WIDTH;
            }
        }
        return dx;
    }

    protected void addHightlights() {
        mDisplayBox.addHighlights();
        mDisplayBox.addCommentBubbles();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        getNewspaperRenderView().hideProgress();

        if (mDisplayBox.mLeftPage.mPage == null && mDisplayBox.mRightPage.mPage == null) {
            return;
        }

        if (mCurrentArticle == null) {
            mHighlightCurrentArticle = false;
        }

        float paddingTop = getExtraPaddingTop(mDisplayBox.getNotNullPage(), mCurrentScale);

        mDisplayBox.onDraw(canvas, mX, mY + getPaddingTop() + paddingTop, mCurrentScale, true);

        if (!isScaling() && mHighlightCurrentArticle) {
            float tempX = mX + mCurrentPage.getRect().x * mCurrentScale;
            float tempY = mY + getPaddingTop() + mCurrentPage.getRect().y * mCurrentScale;
            float tempScale = mCurrentScale;

            // An article on the right page is highlighted at the right page's height-matched
            // scale, offset by the left page's width.
            if (mDisplayBox.mRightPage != null && mDisplayBox.mRightPage.mPage != null &&
                    mCurrentArticle != null && mCurrentArticle.getPage().getNumber() == mDisplayBox.mRightPage.mPage.getNumber()) {
                tempScale = mCurrentScale * mCurrentPage.getRect().height / mDisplayBox.mRightPage.mPage.getRect().height;
                tempX = mX + mDisplayBox.mRightPage.mPage.getRect().x * tempScale + mCurrentPage.getRect().width * mCurrentScale;
                tempY = mY + getPaddingTop() + mDisplayBox.mRightPage.mPage.getRect().y * mCurrentScale;
            }

            drawHighlightCurrentArticle(canvas, tempX, tempY + paddingTop, tempScale);
        }

        // Siblings are drawn at their own default scale and without mY, so they ignore the current
        // zoom and vertical scroll.
        if (mSiblingBoxNext.getPageViewWidth() > 0) {
            float tempX = getSiblingNextX();
            mSiblingBoxNext.onDraw(canvas, tempX,
                    getPaddingTop() + getExtraPaddingTop(mSiblingBoxNext.getNotNullPage(), mSiblingBoxNext.getDefaultScale(mIsFitWidth)),
                    mSiblingBoxNext.getDefaultScale(mIsFitWidth), false);
        }

        if (mSiblingBoxPrev.getPageViewWidth() > 0) {
            float tempX = getSiblingPrevX();
            mSiblingBoxPrev.onDraw(canvas, tempX,
                    getPaddingTop() + getExtraPaddingTop(mSiblingBoxPrev.getNotNullPage(), mSiblingBoxPrev.getDefaultScale(mIsFitWidth)),
                    mSiblingBoxPrev.getDefaultScale(mIsFitWidth), false);
        }

        // The base class draws last, so its output sits on top of the pages.
        super.onDraw(canvas);
    }

    @Override
    protected boolean updateX() {
        if (isScaling())
            return false;
        // First go prev, then next sibling

        // switch to the previous spread once it is scrolled in far enough
        if (mX > 0 && mScrollX > 0 && mSiblingBoxPrev.getPageViewWidth() > 0
                && mX >= mSiblingBoxPrev.getPageViewWidth(mSiblingBoxPrev.getDefaultScale(mIsFitWidth)) / 2 + mDisplayBox.getCenterDx()) {
            // The boxes rotate: the old next box is recycled, the current box becomes next and
            // prev becomes current. Only then is prev refilled. mCurrentPage must be set first,
            // because initSiblingPrev reads it.
            mCurrentPage = isRightToLeftOrientation() ? (mSiblingBoxPrev.mRightPage.mPage != null ? mSiblingBoxPrev.mRightPage : mSiblingBoxPrev.mLeftPage).mPage : (mSiblingBoxPrev.mLeftPage.mPage != null ? mSiblingBoxPrev.mLeftPage : mSiblingBoxPrev.mRightPage).mPage;
            mSiblingBoxNext.recycle();
            mSiblingBoxNext = mDisplayBox;
            mDisplayBox = mSiblingBoxPrev;
            initSiblingPrev();

            // mX is shifted by the new box's width and the delimiter, so the content stays where
            // the finger left it.
            mX -= mDisplayBox.getPageViewWidth(mDisplayBox.getDefaultScale(mIsFitWidth));
            mX -= DELIMETER_WIDTH;
            mY = 0;

            pageChangedInvalidate();
            return true;
        }

        // switch to the next spread once it is scrolled in far enough
        if (mX < 0 && mScrollX < 0 && mSiblingBoxNext.getPageViewWidth() > 0) {
            float absX = Math.abs(mX);

            // This is how far the spread must move left before the next spread takes over. In zoom
            // mode it is the full box width less twice the next box's centring offset; otherwise
            // it is half the box width less the current centring offset.
            int maxDxBound = isInZoomMode() ?
                    mDisplayBox.getPageViewWidth() - mSiblingBoxNext.getCenterDx(mSiblingBoxNext.getDefaultScale(mIsFitWidth)) * 2
                    : mDisplayBox.getPageViewWidth() / 2 - mSiblingBoxNext.getCenterDx();

            if (absX > maxDxBound) {
                mCurrentPage = isRightToLeftOrientation() ? (mSiblingBoxNext.mRightPage.mPage != null ? mSiblingBoxNext.mRightPage : mSiblingBoxNext.mLeftPage).mPage : mSiblingBoxNext.mLeftPage.mPage;
                mSiblingBoxPrev.recycle();
                mSiblingBoxPrev = mDisplayBox;
                mDisplayBox = mSiblingBoxNext;
                initSiblingNext();

                mX += mSiblingBoxPrev.getPageViewWidth();
                mX += DELIMETER_WIDTH;
                mY = 0;

                pageChangedInvalidate();
                return true;
            }
        }

        // Outside a spread switch, mX is clamped so the first and last spreads cannot be dragged
        // past their edges. In zoom mode this also triggers the edge effect.
        if (isInZoomMode()) {
            if (mDisplayBox.isFirstPage() && mX >= 0) {
                drawLeftEdge();
                mX = 0;
            }

            if (mDisplayBox.isLastPage()) {
                // For the last spread only the left page exists, so its width at the current scale
                // is the content's right extent.
                float rightStub = (mDisplayBox.mLeftPage.mPage.getRect().getRectF(mCurrentScale).width());
                if (rightStub > getViewWidth() && (-mX + getViewWidth()) > rightStub) {
                    drawRightEdge();
                    mX = getViewWidth() - rightStub;
                }
            }
        } else {
            // When not zoomed, the first spread cannot move right of the navigation panel, and the
            // last spread cannot move left of its resting position.
            if (mDisplayBox.isFirstPage() && mX - FIRST_PAGE_PANEL_WIDTH > 0) {
                mX = FIRST_PAGE_PANEL_WIDTH;
            } else if (mDisplayBox.isLastPage()) {
                float targetX = mIsRightToLeftOrientation ? getViewWidth() - mDisplayBox.getPageViewWidth() - FIRST_PAGE_PANEL_WIDTH :
                        mDisplayBox.getCenterDx();
                if (mX - targetX < 0)
                    mX = targetX;
            }
        }
        // Returns true only when a spread switch happened during this call.
        return false;
    }

    private void pageChangedInvalidate() {
        mIsFitWidth = restoreFitWidth();
        mCurrentScale = mDisplayBox.getDefaultScale(mIsFitWidth);

        addHightlights();
        postInvalidate();

        if (getListener() != null) {
            getListener().onPageChanged(mCurrentPage);
        }
    }

    @Override
    protected void setCurrentPageAnimated(float xdiff, boolean onlyOnePageDoublePage) {
        clearAnimation();

        FastScrollAnimation a = new FastScrollAnimation(xdiff);
        a.setInterpolator(new DecelerateInterpolator());
        a.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                // When the animation ends, the box snaps to a resting position.
                DoublePageNewspaperView.this.adjustPosition(mDisplayBox, false, false);
            }
        });
        startAnimation(a);
    }

    @Override
    protected void initSiblingNext(boolean force) {
        // This keeps the sibling from ever sharing the instance shown as the current box before
        // its pages are replaced.
        if (mSiblingBoxNext == mDisplayBox) {
            mSiblingBoxNext = new DoublePageDisplay();
        }

        // With no following pages, the sibling is replaced by an empty box, and an empty box is
        // skipped when drawing.
        if (mCurrentPage == null || // check current page
                mCurrentPage.getNextPage() == null ||
                mCurrentPage.isLastPage()) {
            mSiblingBoxNext.recycle();
            mSiblingBoxNext = new DoublePageDisplay();
        } else {
            if (isRightToLeftOrientation()) {
                if (mCurrentPage.getNumber() == 2) {
                    mSiblingBoxNext.setPages(mCurrentPage.getNextPage(), null, force);
                } else {
                    mSiblingBoxNext.setPages(mCurrentPage.getNextPage(), mCurrentPage.getNextPage().getNextPage(), force);
                }
            } else {
                // In LTR the first page stands alone, so the next spread starts right after it.
                // Otherwise the current page is the left page of a pair, and the next spread
                // starts two pages on.
                if (mCurrentPage.isFirstPage()) {
                    mSiblingBoxNext.setPages(mCurrentPage.getNextPage(), mCurrentPage.getNextPage().getNextPage(), force);
                } else if (mCurrentPage.getNextPage().getNextPage() != null) {
                    mSiblingBoxNext.setPages(mCurrentPage.getNextPage().getNextPage(), mCurrentPage.getNextPage().getNextPage().getNextPage(), force);
                } else {
                    mSiblingBoxNext.recycle();
                    mSiblingBoxNext = new DoublePageDisplay();
                }
            }
        }
    }

    public float calculatePanelRightOffset() {
        return getViewWidth() - FIRST_PAGE_PANEL_WIDTH - mDisplayBox.getPageViewWidth();
    }

    @Override
    protected void initSiblingPrev(boolean force) {
        if (mSiblingBoxPrev == mDisplayBox) {
            mSiblingBoxPrev = new DoublePageDisplay();
        }

        // In RTL a previous spread needs at least two earlier pages.
        if (mCurrentPage == null || // check current page
                mCurrentPage.isFirstPage() ||
                isRightToLeftOrientation() && mCurrentPage.getPrevPage().getPrevPage() == null) {
            mSiblingBoxPrev.recycle();
            mSiblingBoxPrev = new DoublePageDisplay();
        } else {
            if (isRightToLeftOrientation()) {
                if (mCurrentPage.isLastPage()) {
                    mSiblingBoxPrev.setPages(mCurrentPage.getPrevPage().getPrevPage(), mCurrentPage.getPrevPage(), force);
                } else {
                    mSiblingBoxPrev.setPages(mCurrentPage.getPrevPage().getPrevPage().getPrevPage(), mCurrentPage.getPrevPage().getPrevPage(), force);
                }
            } else {
                // In LTR page 2 follows the lone first page, so the previous spread holds that
                // page alone on the right.
                if (mCurrentPage.getNumber() == 2) {
                    mSiblingBoxPrev.setPages(null, mCurrentPage.getPrevPage(), force);
                } else {
                    mSiblingBoxPrev.setPages(mCurrentPage.getPrevPage().getPrevPage(), mCurrentPage.getPrevPage(), force);
                }
            }
        }
    }

    @Override
    protected float calculatePageOffset(boolean nextPage) {
        // This is the scroll distance that brings the target sibling to its centred resting x.
        return nextPage ?
                -mDisplayBox.getPageViewWidth() - mX - DELIMETER_WIDTH + calculateSiblingOffset(true) :
                getViewWidth() - mX + DELIMETER_WIDTH - calculateSiblingOffset(false);
    }

    private int calculateSiblingOffset(boolean nextPage) {
        return nextPage ? mSiblingBoxNext.getCenterDx(mSiblingBoxNext.getDefaultScale(mIsFitWidth)) :
                mSiblingBoxPrev.getCenterDx(mSiblingBoxPrev.getDefaultScale(mIsFitWidth));
    }

    public float getSiblingPrevX() {
        if (mSiblingBoxPrev == null || mSiblingBoxPrev.getPageViewWidth() <= 0)
            return 0;

        // The previous sibling is measured at its own default scale, since that is the scale it is
        // drawn at.
        return mX - DELIMETER_WIDTH - mSiblingBoxPrev.getPageViewWidth(mSiblingBoxPrev.getDefaultScale(mIsFitWidth));
    }

    public float getDisplayBoxXRight() {
        return mX + DELIMETER_WIDTH + mDisplayBox.getPageViewWidth(mCurrentScale);
    }

    public float getSiblingNextX() {
        if (mSiblingBoxNext == null || mSiblingBoxNext.getPageViewWidth() <= 0)
            return 0;

        // The next sibling starts right after the current box, which is measured at the current
        // scale, plus the delimiter.
        return mX + DELIMETER_WIDTH + mDisplayBox.getPageViewWidth(mCurrentScale);
    }

    public float getSiblingNextWidth() {
        if (mSiblingBoxNext == null || mSiblingBoxNext.getPageViewWidth() <= 0)
            return 0;

        return mSiblingBoxNext.getPageViewWidth(mSiblingBoxNext.getDefaultScale(mIsFitWidth));
    }

    @Override
    protected boolean onPageChanged() {
        return false;
    }

    @Override
    protected void initGestures() {
        mGestureDetector = new GestureDetector(getContext(), new GestureListener());
        mGestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                if(mCurrentPage == null)
                    return false;

                float x = event.getX();

                // Taps left or right of the spread, beyond TOUCH_EPSILON, turn the page instead of
                // reaching the content.
                if (!mDisplayBox.isFirstPage() && x < mDisplayBox.getCenterDx() - TOUCH_EPSILON) {
                    cancelAnimation();
                    showPrev();
                    return false;
                }

                if (!mDisplayBox.isLastPage() && x > (mDisplayBox.isFirstPage() ? FIRST_PAGE_PANEL_WIDTH : mDisplayBox.getCenterDx()) + mDisplayBox.getPageViewWidth() + DoublePageNewspaperView.TOUCH_EPSILON) {
                    cancelAnimation();
                    showNext();
                    return false;
                }

                boolean isValid = true;
                BasePageDisplay pageDisplay = mDisplayBox.mLeftPage;
                if (pageDisplay.mPage == null) {
                    pageDisplay = mDisplayBox.mRightPage;
                }

                if (pageDisplay.mPage == null || pageDisplay.mPage.getRect() == null) {
                    return false;
                }

                // px is relative to the spread's left edge. A tap past the left page's width is
                // mapped into the right page.
                float px = event.getRawX() - mX;
                float lastPageWidth = pageDisplay.mPage.getRect().width * mCurrentScale;

                if (mDisplayBox.mRightPage.mPage != null && px > lastPageWidth) {  // tap on the right page
                    px -= lastPageWidth;
                    pageDisplay = mDisplayBox.mRightPage;
                } else if (mDisplayBox.mLeftPage.mPage == null || mDisplayBox.mRightPage.mPage == null) { // single page
                    final BasePageDisplay pd = mDisplayBox.mLeftPage.mPage != null ? mDisplayBox.mLeftPage : mDisplayBox.mRightPage;
                    RectF realRect = pd.mPage.getRect().getRectF(mCurrentScale);
                    if (mDisplayBox.mLeftPage.mPage != null && !realRect.contains(px, realRect.top)) {
                        isValid = false;
                    }
                    if (mDisplayBox.mRightPage.mPage != null && !realRect.contains(px - lastPageWidth + mDisplayBox.getPageViewWidth(), realRect.top)) {
                        isValid = false;
                    }
                }

                Rect deviceRect = new Rect();
                // Unless the window lays out fullscreen, the top of the visible frame (the status
                // bar) is subtracted from the raw Y. Otherwise the rect stays all zero.
                if ((GApp.getActivity(getContext()).getWindow().getDecorView().getSystemUiVisibility() & SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) == 0) {
                    GApp.getActivity(getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(deviceRect);
                }

                float py = event.getRawY() - deviceRect.top - getPaddingTop() - mY;
                py -= getExtraPaddingTop(mCurrentPage, mCurrentScale);

                boolean isSingleTapToggleZoom = GApp.sInstance.getUserSettings().isSingleTapToggleZoom();

                return handleSingleTap(pageDisplay, px, py, isSingleTapToggleZoom, isValid);
            }

            public boolean onDoubleTap(MotionEvent e) {
                float paddingTop = getExtraPaddingTop(mCurrentPage, mCurrentScale);

                if (!mDisplayBox.checkGestureInsideView(e.getX(), e.getY() - paddingTop)) {
                    return false;
                }

                onScrollPositionChanged();
                // Taps at or above the top padding are ignored.
                if (e.getRawY() <= getPaddingTop()) {
                    return false;
                }

                // Non-PDF issues without zoom data show a tip instead of zooming.
                if(!isPdf() && !mCurrentPage.getLayout().getMyLibraryItem().hasZooms()) {
                    showNoZoomsTip();
                    return false;
                }

                return handleDoubleTap(mDisplayBox, mIsFitWidth, null, e.getRawX(), e.getRawY() - paddingTop, null);
            }

            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        });

        // An IllegalArgumentException from the detector is logged and the event is treated as
        // unhandled, so it does not escape touch dispatch.
        mScaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleGestureListener()) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                try {
                    return super.onTouchEvent(event);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                return false;
            }
        };

        setOnTouchListener(new TouchEventListener());
    }

    @Override
    protected void saveFitWidth(boolean fitWidth) {
        GApp
                .sInstance
                .getUserSettings()
                .getCustom()
                .edit()
                .putBoolean(String.format("Newspaperview_fitwidth_%s", mCurrentPage.getLayout().getMyLibraryItem().getCid()), fitWidth)
                .apply();
    }

    @Override
    protected boolean restoreFitWidth() {
        // A null current page reads as false. The key must stay the same format as in
        // saveFitWidth, which is keyed by the cid.
        return mCurrentPage != null && GApp.sInstance.getUserSettings()
                .getCustom()
                .getBoolean(String.format("Newspaperview_fitwidth_%s", mCurrentPage.getLayout().getMyLibraryItem().getCid()), false);
    }

    @Override
    public void recycle() {
        if (mDisplayBox != null) {
            mDisplayBox.recycle();
        }
        if (mSiblingBoxNext != null) {
            mSiblingBoxNext.recycle();
        }
        if (mSiblingBoxPrev != null) {
            mSiblingBoxPrev.recycle();
        }

        super.recycle();
    }

    @Override
    public PageDisplayView getDisplayBox() {
        return mDisplayBox;
    }

    private void cancelAnimation() {
        Animation animation = getAnimation();
        if (animation != null && !animation.hasEnded()) {
            animation.cancel();
        }
    }

    @Override
    public boolean isSinglePageMode() {
        return false;
    }

    private class GestureListener implements GestureDetector.OnGestureListener {
        private boolean mIsHandleFling;

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            clearAnimation();

            // lock the scroll to one axis when the gesture is mostly horizontal or vertical
            if (Math.abs(distanceX / distanceY) >= 3) {
                distanceY = 0;
            } else if (Math.abs(distanceY / distanceX) >= 3) {
                distanceX = 0;
            }

            // Once scroll() reports true during a gesture, the following fling only snaps the
            // position.
            if (scroll(-distanceX, -distanceY)) {
                mIsHandleFling = false;
            }
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            mIsHandleFling = true;

            Animation animation = getAnimation();
            // Only a running fling is stopped by a new touch; other animations continue.
            if (animation instanceof FlingAnimation) {
                clearAnimation();
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (mIsHandleFling) {
                return handleFling(velocityX, velocityY);
            }

            adjustPosition(mDisplayBox, true, true);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (mCurrentPage == null || !mProcessOnTouchEvents || !isShown() || !canHandleArticleLongTap()) {
                return;
            }

            float paddingTop = getExtraPaddingTop(mCurrentPage, mCurrentScale);

            if (!mDisplayBox.checkGestureInsideView(e.getX(), e.getY() - paddingTop)) {
                return;
            }

            if (getListener() == null) {
                return;
            }

            Page page = mDisplayBox.mLeftPage.mPage;
            if (page == null) {
                page = mCurrentPage;
            }

            float px = e.getRawX() - mX;
            float scale = mCurrentScale;
            float leftPageWidth = page.getRect().width * mCurrentScale;

            if (mDisplayBox.mRightPage.mPage != null && px > leftPageWidth) {
                px -= leftPageWidth;
                if (mDisplayBox.mLeftPage.mPage != null) {
                    // The right page's scale is matched to the left page's height, as in drawing.
                    scale *= (float) mDisplayBox.mLeftPage.mPage.getRect().height / mDisplayBox.mRightPage.mPage.getRect().height;
                }
                page = mDisplayBox.mRightPage.mPage;
            }

            // pageX and pageY are in unscaled page coordinates.
            float pageX = px / scale;
            float pageY = (e.getRawY() - getPaddingTop() - mY - paddingTop) / scale;

            handleLongTap(e, page, pageX, pageY);
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }
    }

    private class DoublePageDisplay implements PageDisplayView {
        private final BasePageDisplay mLeftPage;
        private final BasePageDisplay mRightPage;

        private float mMinScale;
        private float mFitWidthScale;

        public DoublePageDisplay() {
            mLeftPage = createPageDisplay();
            mRightPage = createPageDisplay();
        }

        private void setPages(Page leftPage, Page rightPage, boolean forceSet) {
            // Setting the same pages again does nothing unless forced, which avoids recomputing
            // scales and preloading again.
            if (!forceSet && mLeftPage.mPage == leftPage && mRightPage.mPage == rightPage) {
                return;
            }

            mLeftPage.setPage(leftPage);
            mRightPage.setPage(rightPage);

            recalculateScale();

            // Preloading uses a half-width viewport at the default scale, one page's share of the
            // view.
            Rect rect = createRenderViewPort(new Rect(0, 0, getViewWidth() / 2, getViewHeight()));
            if (mLeftPage.mPage != null) {
                mLeftPage.preloadBitmap(new TileState(mLeftPage.mPage.getNumber(), rect, getDefaultScale(mIsFitWidth)));
            }
            if (mRightPage.mPage != null) {
                mRightPage.preloadBitmap(new TileState(mRightPage.mPage.getNumber(), rect, getDefaultScale(mIsFitWidth)));
            }
        }

        @Override
        public void recalculateScale() {
            // The min scale is the largest scale at which a page fits the view height, capped at
            // the fit-width scale. For example, a 1080x1600 view with two 800x1200 pages gives a
            // height fit of 1.33. The width at scale 1 is 1600, so fit width is 0.675 and the min
            // scale becomes 0.675.
            mMinScale = 0;
            float viewHeight = getViewHeight();
            float viewWidth = getViewWidth();

            // If the view is not measured yet, the min scale stays 0 and the fit-width scale keeps
            // its previous value.
            if (viewHeight > 0 && viewWidth > 0) {
                if (mLeftPage.mPage != null) {
                    mMinScale = Math.max(mMinScale, viewHeight / mLeftPage.mPage.getRect().height);
                }

                if (mRightPage.mPage != null) {
                    mMinScale = Math.max(mMinScale, viewHeight / mRightPage.mPage.getRect().height);
                }

                // With no left page the width is doubled, so a lone page fits half the view width,
                // where it would sit in a full spread.
                int w = mLeftPage.mPage == null ? getPageViewWidth(1.0f) * 2 : getPageViewWidth(1.0f);
                mFitWidthScale = viewWidth / w;

                if (mMinScale > mFitWidthScale) {
                    mMinScale = mFitWidthScale;
                }
            }
        }

        @Override
        public void onDraw(Canvas canvas, float x, float y, float scale, boolean preload) {
            if (mLeftPage.mPage == null && mRightPage.mPage == null) {
                return;
            }

            Page leftPage = mLeftPage.mPage == null ? mRightPage.mPage : mLeftPage.mPage;
            RectF leftRect = leftPage.getRect().getRectF(scale);
            Page rightPage = mRightPage.mPage == null ? mLeftPage.mPage : mRightPage.mPage;

            RectF rightRect = rightPage.getRect().getRectF(scale);

            mLeftPage.draw(canvas, scale, x, y, preload);
            if (mLeftPage.mPage != null && mLeftPage.needDrawProgressBar(mController)) {
                getNewspaperRenderView().showProgress(mLeftPage.mPage.getNumber(),
                        x + getLeftPageWidth() / 2,
                        mLeftPage.hasAnythingToDraw());
            }
            // The right page is scaled to the left page's height so both halves line up. When one
            // page is missing, both rects come from the same page and the ratio is 1.
            mRightPage.draw(canvas, scale * leftRect.height() / rightRect.height(),
                    x + (mLeftPage.mPage != null ? leftRect.width() : 0), y, preload);
            if (mRightPage.mPage != null && mRightPage.needDrawProgressBar(mController)) {
                getNewspaperRenderView().showProgress(mRightPage.mPage.getNumber(),
                        x + (mLeftPage.mPage != null ? leftRect.width() : 0) + getRightPageWidth() / 2,
                        mRightPage.hasAnythingToDraw());
            }

            if (isPdf() && mLeftPage.mPage != null && mRightPage.mPage != null) {
                // The shadow is 2 * PAGE_CENTRAL_BEND * scale wide and centred on the fold. It is
                // drawn only for PDF spreads that have both pages.
                mSpreadShadow.setBounds((int) (x + leftRect.width() - PAGE_CENTRAL_BEND * scale),
                        Math.round(y),
                        (int) (x + leftRect.width() + PAGE_CENTRAL_BEND * scale), getHeight() - Math.round(y)
                );
                mSpreadShadow.draw(canvas);
            }
        }

        @Override
        public void recycle() {
            mLeftPage.recycle();
            mRightPage.recycle();
        }

        @Override
        public int getPageViewWidth() {
            return getPageViewWidth(mCurrentScale);
        }

        public int getPageRealWidth(float scale) {
            return (int) (mLeftPage.mPage != null ? mLeftPage.mPage.getRect().getRectF(scale).width() : 0) +
                    (int) (mRightPage.mPage != null ? mRightPage.mPage.getRect().getRectF(scale).width() : 0);
        }

        @Override
        public int getPageViewWidth(float scale) {
            if (mLeftPage.mPage == null && mRightPage.mPage == null) {
                return 0;
            }

            Page firstPage = (mLeftPage.mPage != null ? mLeftPage : mRightPage).mPage;
            float leftWidth = mLeftPage.mPage != null ? firstPage.getRect().getRectF(scale).width() : 0;

            Page lastPage = (mRightPage.mPage != null ? mRightPage : mLeftPage).mPage;
            float rightWidth = 0;
            // In LTR a lone left page is counted twice, so it takes a full spread's width. In RTL
            // it is counted once. The right page is scaled to the first page's height before it is
            // measured.
            if (!isRightToLeftOrientation() || mRightPage.mPage != null) {
                float lastPageScale = scale * firstPage.getRect().height / lastPage.getRect().height;
                rightWidth = lastPage.getRect().getRectF(lastPageScale).width();
            }

            return (int) (leftWidth + rightWidth);
        }

        @Override
        public int getPageViewHeight() {
            return getPageViewHeight(mCurrentScale);
        }

        @Override
        public int getPageViewHeight(float scale) {
            if (mLeftPage.mPage == null && mRightPage.mPage == null) {
                return 0;
            }

            Page page = (mLeftPage.mPage != null ? mLeftPage : mRightPage).mPage;

            return (int) page.getRect().getRectF(scale).height();
        }

        @Override
        public void addHighlights() {
            mLeftPage.addHighlights();
            mRightPage.addHighlights();
        }

        @Override
        public void addCommentBubbles() {
            mLeftPage.addCommentBubbles();
            mRightPage.addCommentBubbles();
        }

        @Override
        public int getCenterDx(float scale) {
            if (isInZoomMode(scale)) {
                return 0;
            }

            // Half the leftover width centres the spread. For example, a 1080 view and a 900-wide
            // spread give 90. In zoom mode the value is 0.
            return (getViewWidth() - getPageViewWidth(scale)) / 2;
        }

        @Override
        public int getCenterDx() {
            return getCenterDx(mCurrentScale);
        }

        @Override
        public float getDefaultScale(boolean fitr) {
            return fitr ? mFitWidthScale : mMinScale;
        }

        @Override
        public float getFitWidthScale() {
            return mFitWidthScale;
        }

        @Override
        public float getMinScale() {
            return mMinScale;
        }

        @Override
        public BasePageDisplay[] getPageDisplay() {
            return new BasePageDisplay[]{mLeftPage, mRightPage};
        }

        @Override
        public boolean isFitWidth() {
            return mIsFitWidth;
        }

        @Override
        public boolean isInZoomMode(float scale) {
            // Zoom means strictly above fit width. An unset scale of 0 never counts as zoomed.
            return scale != 0 && mFitWidthScale != 0 && scale > mFitWidthScale;
        }

        @Override
        public boolean isFirstPage() {
            return mDisplayBox.mLeftPage.mPage == null && mDisplayBox.mRightPage.mPage != null;
        }

        @Override
        public boolean isLastPage() {
            return mDisplayBox.mLeftPage.mPage != null && mDisplayBox.mRightPage.mPage == null;
        }

        @Override
        public boolean checkGestureInsideView(float x, float deltaY) {
            boolean isZoomMode = isInZoomMode(mCurrentScale);
            if(isZoomMode) {
                // When zoomed, any point counts as inside.
                return true;
            }

            boolean isFirstPage = isFirstPageInNewspaper();
            float firstPageOffset = isFirstPage ? calculatePanelOffset() : getCenterDx();

            return (x > firstPageOffset - TOUCH_EPSILON) && (x < firstPageOffset + getPageRealWidth(mCurrentScale) + TOUCH_EPSILON);
        }

        private boolean isFirstPageInNewspaper() {
            return mIsRightToLeftOrientation ? isLastPage() : isFirstPage();
        }

        private float calculatePanelOffset() {
            return mIsRightToLeftOrientation ? calculatePanelRightOffset() : FIRST_PAGE_PANEL_WIDTH;
        }

        public float getLeftPageWidth() {
            if (mLeftPage != null && mLeftPage.mPage != null) {
                return mLeftPage.mPage.getRect().getRectF(mCurrentScale).width();
            }

            return 0;
        }

        public float getRightPageWidth() {
            if (mRightPage != null && mRightPage.mPage != null) {
                // scale the right page to the height of the left one
                if (mLeftPage != null && mLeftPage.mPage != null) {
                    float scale = mCurrentScale * mLeftPage.mPage.getRect().height / mRightPage.mPage.getRect().height;
                    return mRightPage.mPage.getRect().getRectF(scale).width();
                } else {
                    return mRightPage.mPage.getRect().getRectF(mCurrentScale).width();
                }
            }

            return 0;
        }

        public Page getNotNullPage() {
            return (mLeftPage.mPage != null ? mLeftPage : mRightPage).mPage;
        }
    }
}
