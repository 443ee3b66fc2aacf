/*
 * Shows one newspaper page at a time, and during a horizontal drag it also draws the neighbouring
 * page beside it so the user can swipe from page to page. Two SinglePageDisplay boxes hold the
 * state: mDisplayBox is the page on screen and mSiblingBox is loaded with the next or previous
 * page. When a swipe completes, the current box is recycled and the sibling becomes current
 * through setCurrentPage, which resets scale and offsets and loads a new sibling. Gesture
 * callbacks turn screen touches into page coordinates by removing mX, mY and the top paddings.
 * initPageDisplay must create the boxes before setCurrentPage runs, because setCurrentPage uses
 * mDisplayBox without a null check.
 */
package com.evsanor.pressreader.android.newspaperview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.analytics.readingmap.model.NewspaperFrame;
import com.evsanor.pressreader.android.core.layout.Page;

public class SinglePageNewspaperView extends BaseRenderView {
    /**
     * Box for the page on screen; mX, mY and mCurrentScale describe its position and zoom.
     */
    private SinglePageDisplay mDisplayBox;
    /**
     * Box for the adjacent page. Right after a swap it is the same object as mDisplayBox until
     * initSiblingNext or initSiblingPrev replaces it.
     */
    private SinglePageDisplay mSiblingBox;

    public SinglePageNewspaperView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initGestures();
    }

    /**
     * Reports the visible area as fractions of the page size, so it does not depend on zoom. For
     * example, mX = -200 with a page 1000 px wide gives a left edge of 0.2. If there is no display
     * box, the single element stays null.
     */
    @Override
    public NewspaperFrame.Page[] getRenderViewReadingMapData() {
        NewspaperFrame.Page[] pages = new NewspaperFrame.Page[1];
        if (mDisplayBox != null)
            pages[0] = new NewspaperFrame.Page(
                    -mX / mDisplayBox.getPageViewWidth(),
                    -mY / mDisplayBox.getPageViewHeight(),
                    (float) getViewWidth() / mDisplayBox.getPageViewWidth(),
                    (float) getViewHeight() / mDisplayBox.getPageViewHeight(),
                    mCurrentScale * 100f,
                    mCurrentScale / mDisplayBox.getDefaultScale(mIsFitWidth),
                    1,
                    mCurrentPage.getNumber()
            );
        return pages;
    }

    @Override
    protected PageDisplayView getPageDisplayView() {
        return mDisplayBox;
    }

    @Override
    public void initPageDisplay() {
        mDisplayBox = new SinglePageDisplay();
        mSiblingBox = new SinglePageDisplay();
    }

    @Override
    public void setCurrentPage(Page page, boolean forceReload) {
        if (page == null) {
            return;
        }
        mCurrentArticle = null;
        // The direction is decided before mCurrentPage is replaced. Moving forward, or loading
        // with no current page, preloads the next page; a page with no next page preloads the
        // previous one instead.
        boolean next = page.getNextPage() != null && (mCurrentPage == null || page.getNumber() >= mCurrentPage.getNumber());

        mCurrentPage = page;
        mDisplayBox.setPages(mCurrentPage, forceReload);
        mNewPageSelected = true;
        // restoreFitWidth reads a key built from mCurrentPage, so it must come after the
        // assignment above.
        mIsFitWidth = restoreFitWidth();
        // Each new page starts at its default scale, centred horizontally and scrolled to the top.
        mCurrentScale = mDisplayBox.getDefaultScale(mIsFitWidth);
        mX = mDisplayBox.getCenterDx();
        mY = 0;

        // A zoomed page is not preloaded with a neighbour.
        if (!isInZoomMode()) {
            if (next) {
                initSiblingNext(forceReload);
            } else {
                initSiblingPrev(forceReload);
            }
        }

        addHightlights();

        postInvalidate();

        if (getListener() != null)
            getListener().onPageChanged(mCurrentPage);
    }

    protected void addHightlights() {
        mDisplayBox.addHighlights();
        mDisplayBox.addCommentBubbles();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The progress indicator is hidden on every frame; SinglePageDisplay.onDraw shows it again
        // if the page still needs it.
        getNewspaperRenderView().hideProgress();
        if (mDisplayBox == null ||
                mDisplayBox.mCurrentPage.mPage == null)
            return;

        if (mCurrentArticle == null) {
            mHighlightCurrentArticle = false;
        }
        float paddingTop = getExtraPaddingTop(mDisplayBox.mCurrentPage.mPage, mCurrentScale);
        mDisplayBox.onDraw(canvas, 0 + mX, getPaddingTop() + paddingTop + mY, mCurrentScale, true);
        if (!isScaling() && mHighlightCurrentArticle) {
            float y = mY + getPaddingTop() + mCurrentPage.getRect().y * mCurrentScale;
            float scale = mCurrentScale;
            // If the highlighted article sits on the page being drawn, the highlight is scaled by
            // the ratio between the two page rects' heights and aligned to the drawn page's own y.
            if (mDisplayBox.mCurrentPage != null && mDisplayBox.mCurrentPage.mPage != null
                    && mCurrentArticle != null && mCurrentArticle.getPage().getNumber() == mDisplayBox.mCurrentPage.mPage.getNumber()) {
                scale = mCurrentScale * mCurrentPage.getRect().height / mDisplayBox.mCurrentPage.mPage.getRect().height;
                y = mY + getPaddingTop() + mDisplayBox.mCurrentPage.mPage.getRect().y * mCurrentScale;
            }
            drawHighlightCurrentArticle(canvas, mX, y + paddingTop, scale);
        }

        if (!isScaling()) {
            // dx is how far the page has been dragged from its centred position; a positive value
            // means it moved right.
            int dx = (int) (mX - mDisplayBox.getCenterDx());

            // The sibling is drawn in two cases: the current page's right edge plus the gap falls
            // inside the view and a next page exists, or the page has been dragged right by more
            // than the gap and a previous page exists.
            if (dx + DELIMETER_WIDTH + mDisplayBox.getCenterDx() * 2 + mDisplayBox.getPageViewWidth() < getViewWidth() && !mCurrentPage.isLastPage()
                    || dx > DELIMETER_WIDTH && !mCurrentPage.isFirstPage()) {
                // The gap is at least DELIMETER_WIDTH. It is widened when the sibling, at its
                // default scale, would be centred further in than the current page.
                float xOffset = Math.max(DELIMETER_WIDTH, mSiblingBox.getCenterDx(mSiblingBox.getDefaultScale(mIsFitWidth)) - mDisplayBox.getCenterDx());

                // Dragged right: the sibling is placed to the left, one sibling width plus the gap
                // before the current page.
                if (dx >= DELIMETER_WIDTH) {
                    xOffset = (mX - xOffset) - mSiblingBox.getPageViewWidth(mSiblingBox.getDefaultScale(mIsFitWidth)) - mDisplayBox.getCenterDx();
                } else if (dx <= -DELIMETER_WIDTH) {
                    xOffset = mX + xOffset + mDisplayBox.getPageViewWidth() + mDisplayBox.getCenterDx();
                }

                // The sibling is always drawn at its own default scale, never at the current zoom.
                final float currentScale = mSiblingBox.getDefaultScale(mIsFitWidth);
                mSiblingBox.onDraw(canvas, xOffset, getPaddingTop() + getExtraPaddingTop(mSiblingBox.mCurrentPage.mPage, currentScale), currentScale, false);
            }

        }

        super.onDraw(canvas);


    }

    /**
     * Clamps horizontal scrolling at the first and last page and triggers the edge effect. Example
     * for a zoomed last page 1200 px wide in a 1080 px view with mX = -200: -200 + 1200 = 1000 <
     * 1080, so mX becomes 1080 - 1200 = -120. An unzoomed page snaps back to centre instead. This
     * method always returns false.
     */
    @Override
    protected boolean updateX() {
        if (!isScaling()) {
            final Page page = mDisplayBox.mCurrentPage.mPage;
            if (page != null && (page.isFirstPage() || page.isLastPage())) {
                final float width = page.getRect().getRectF(mCurrentScale).width();
                if (mX + width < getViewWidth() && page.isLastPage()) {
                    drawRightEdge();
                    if (mDisplayBox.isInZoomMode(mCurrentScale)) {
                        mX = getViewWidth() - width;
                    } else {
                        mX = mDisplayBox.getCenterDx();
                    }
                } else if (mX > 0 && page.isFirstPage()) {
                    drawLeftEdge();
                    if (mDisplayBox.isInZoomMode(mCurrentScale)) {
                        mX = 0;
                    } else {
                        mX = mDisplayBox.getCenterDx();
                    }
                }
            }
        }
        return false;
    }

    @Override
    protected void setCurrentPageAnimated(float dx, final boolean checkPageChanges) {
        // Cancels any running scroll or fling, so only this animation moves the view.
        clearAnimation();
        final FastScrollAnimation scrollAnimation = new FastScrollAnimation(dx);
        scrollAnimation.setInterpolator(new DecelerateInterpolator());
        scrollAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // When the animation reports isLastPageChanged, the current box stays and its
                // position is only readjusted. Otherwise the sibling takes over as the displayed
                // page.
                if (scrollAnimation.isLastPageChanged()) {
                    adjustPosition(mDisplayBox, false, false);
                } else {

                    mDisplayBox.recycle();
                    mDisplayBox = mSiblingBox;

                    setCurrentPage(mDisplayBox.mCurrentPage.mPage);
                }
            }
        });

        startAnimation(scrollAnimation);
    }

    @Override
    protected void initSiblingNext(boolean forceReload) {
        // After a swap both fields point to the same box. A fresh box is needed so that loading
        // the neighbour does not replace the page on screen.
        if (mSiblingBox == mDisplayBox) {
            mSiblingBox = new SinglePageDisplay();
        }
        // The first page has no previous page and the last page has no next page, so nothing is
        // loaded for them.
        if (mCurrentPage == null || mCurrentPage.isLastPage())
            return;
        mSiblingBox.setPages(mCurrentPage.getNextPage(), forceReload);
    }

    @Override
    protected void initSiblingPrev(boolean forceReload) {
        if (mSiblingBox == mDisplayBox) {
            mSiblingBox = new SinglePageDisplay();
        }
        if (mCurrentPage == null || mCurrentPage.isFirstPage())
            return;
        mSiblingBox.setPages(mCurrentPage.getPrevPage(), forceReload);
    }

    @Override
    protected boolean onPageChanged() {
        mDisplayBox.recycle();
        mDisplayBox = mSiblingBox;
        setCurrentPage(mDisplayBox.mCurrentPage.mPage);
        return true;
    }

    @Override
    protected float calculatePageOffset(boolean toPrevPage) {
        float visibleLines = 0;
        if (toPrevPage) {
            if (isInZoomMode()) {
                visibleLines = -(mX + getDisplayBox().getPageViewWidth() + (getDisplayBox().isFitWidth() ? DELIMETER_WIDTH : 0));
            } else {
                visibleLines = -(mX + DELIMETER_WIDTH + getViewWidth() - getDisplayBox().getCenterDx() - getDisplayBox().getCenterDx(getDisplayBox().getDefaultScale(getDisplayBox().isFitWidth())));
            }
        } else {
            if (isInZoomMode()) {
                visibleLines = -mX + (getDisplayBox().isFitWidth() ? DELIMETER_WIDTH : 0) + getViewWidth();
            } else {
                visibleLines = -mX + getDisplayBox().getPageViewWidth() + getDisplayBox().getCenterDx() + DELIMETER_WIDTH + getDisplayBox().getCenterDx(getDisplayBox().getDefaultScale(getDisplayBox().isFitWidth()));
            }
        }
        return visibleLines;
    }

    @Override
    protected void initGestures() {
        mGestureDetector = new GestureDetector(this.getContext(), new GestureListener());

        mGestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {

                if (mCurrentPage == null)
                    return false;

                BasePageDisplay display = mDisplayBox.mCurrentPage;

                if (display.mPage == null || display.mPage.getRect() == null)
                    return false;

                // Raw coordinates are screen-based, so the page offset is removed here.
                float x = event.getRawX() - mX;

                Rect r = new Rect();

                //if not in full screen mode
                if ((GApp.getActivity(getContext()).getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    GApp.getActivity(getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                }

                float y = event.getRawY() - r.top - getPaddingTop() - mY;
                float paddingTop = getExtraPaddingTop(mCurrentPage, mCurrentScale);
                return handleSingleTap(display, x, y - paddingTop, GApp.sInstance.getUserSettings().isSingleTapToggleZoom(), true);
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                onScrollPositionChanged();
                float paddingTop = getExtraPaddingTop(mCurrentPage, mCurrentScale);
                // Double taps on the top padding area are ignored.
                if (event.getRawY() <= getPaddingTop() + paddingTop) {
                    return false;
                }
                // Non-PDF issues without zoom data show a tip instead of zooming.
                if (!isPdf() && !mCurrentPage.getLayout().getMyLibraryItem().hasZooms()) {
                    showNoZoomsTip();
                    return false;
                }
                return handleDoubleTap(mDisplayBox, mIsFitWidth, null, event.getRawX(), event.getRawY() - paddingTop, null);
            }
        });

        // Any IllegalArgumentException thrown while the scale detector handles an event is printed
        // and the event is treated as unhandled, so the touch is not lost.
        mScaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleGestureListener()) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                try {
                    return super.onTouchEvent(event);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        };

        setOnTouchListener(new TouchEventListener());
    }


    @Override
    protected void saveFitWidth(boolean fitWidth) {
        // The fit-width choice is stored separately for each library item, keyed by its cid.
        GApp.sInstance.getUserSettings().getCustom().edit().putBoolean(String.format("Newspaperview_fitwidth_single_%s", mCurrentPage.getLayout().getMyLibraryItem().getCid()), fitWidth).apply();
    }

    @Override
    protected boolean restoreFitWidth() {
        if (mCurrentPage == null) {
            return false;
        }
        return GApp.sInstance.getUserSettings().getCustom().getBoolean(String.format("Newspaperview_fitwidth_single_%s", mCurrentPage.getLayout().getMyLibraryItem().getCid()), true);
    }

    @Override
    public void recycle() {
        if (mDisplayBox != null)
            mDisplayBox.recycle();
        // The sibling is recycled only if it is a separate object; right after a swap it is the
        // same as the display box.
        if (mSiblingBox != null && mSiblingBox != mDisplayBox)
            mSiblingBox.recycle();
        super.recycle();
    }

    @Override
    public PageDisplayView getDisplayBox() {
        return mDisplayBox;
    }

    @Override
    public boolean isSinglePageMode() {
        return true;
    }

    /**
     * Turns raw gestures into scrolling, page preloading and long-press handling for the displayed
     * page.
     */
    private class GestureListener implements GestureDetector.OnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            Animation animation = getAnimation();
            // Touching down stops a fling, so a touch halts the page straight away.
            if (animation != null && animation instanceof FlingAnimation) {
                clearAnimation();
            }
            return true;
        }

        @Override
        public void onShowPress(MotionEvent event) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent event, MotionEvent event1, float dx, float dy) {
            clearAnimation();
            // GestureDetector passes the distance moved since the last event, positive when the
            // finger moves left or up. Dragging right past the gap loads the previous page;
            // showing the right edge inside the view loads the next one.
            if (mX - mDisplayBox.getCenterDx() - dx > DELIMETER_WIDTH) {
                initSiblingPrev();
            } else if (Math.abs(mX - mDisplayBox.getCenterDx() + mDisplayBox.getPageViewWidth() + dx) < getViewWidth()) {
                initSiblingNext();
            }
            // Locks the drag to one axis when one component is at least three times the other.
            // Example: dx = 30 and dy = 5 gives a ratio of 6, so dy becomes 0. These are float
            // divisions, so a zero component gives infinity or NaN instead of an exception.
            if (Math.abs(dx / dy) >= 3) {
                dy = 0;
            } else if (Math.abs(dy / dx) >= 3) {
                dx = 0;
            }
            // Negated because content moves opposite to the scroll distance.
            scroll(-dx, -dy);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            if (mCurrentPage != null && mProcessOnTouchEvents && isShown()) {
                if (canHandleArticleLongTap()) {
                    if (getListener() != null) {
                        Page page = mDisplayBox.mCurrentPage.mPage;
                        page = page == null ? mCurrentPage : page;
                        // Converts the touch to unscaled page coordinates. Example: raw x 600, mX
                        // 100 and scale 2 give (600 - 100) / 2 = 250.
                        float x = event.getRawX() - mX;
                        float scale = mCurrentScale;
                        float y = event.getRawY() - getPaddingTop() - mY;
                        float paddingTop = getExtraPaddingTop(mCurrentPage, mCurrentScale);
                        y -= paddingTop;
                        x /= scale;
                        y /= scale;
                        handleLongTap(event, page, x, y);
                    }
                }
            }
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return handleFling(velocityX, velocityY);
        }
    }

    /**
     * Wraps one BasePageDisplay together with its height-fit and width-fit scales. Inside this
     * class, mCurrentPage is that BasePageDisplay, not the outer Page.
     */
    private class SinglePageDisplay implements PageDisplayView {
        private final BasePageDisplay mCurrentPage;

        private float mMinScale;
        private float mFitWidthScale;

        public SinglePageDisplay() {
            mCurrentPage = createPageDisplay();
        }

        private void setPages(final Page current, boolean forceReload) {
            // Setting the same page again does nothing unless forceReload is set.
            if (!forceReload && mCurrentPage.mPage == current) {
                return;
            }
            mCurrentPage.setPage(current);

            recalculateScale();

            Rect visibleRect = new Rect(0, 0, getViewWidth(), getViewHeight());
            visibleRect = createRenderViewPort(visibleRect);
            if (mCurrentPage.mPage != null) {
                // Bitmaps for the visible viewport are requested at the default scale so the page
                // is ready before it is shown.
                mCurrentPage.preloadBitmap(new TileState(mCurrentPage.mPage.getNumber(), visibleRect, getDefaultScale(mIsFitWidth)));
            }
        }

        @Override
        public void recalculateScale() {
            // mMinScale fits the page height to the view, and mFitWidthScale fits the page width.
            // Example: a 1080x1920 view with a 1000x1500 page gives 1920/1500 = 1.28 and 1080/1000
            // = 1.08. Because 1.28 > 1.08, the minimum becomes 1.08. In landscape the minimum is
            // always the fit-width scale.
            mMinScale = 0;
            float viewHeight = getViewHeight();
            float viewWidth = getViewWidth();

            if (mCurrentPage.mPage != null) {
                mMinScale = viewHeight / mCurrentPage.mPage.getRect().height;
            }

            mFitWidthScale = viewWidth / getPageViewWidth(1);

            if (mMinScale > mFitWidthScale || viewHeight < viewWidth) {
                mMinScale = mFitWidthScale;
            }
        }

        @Override
        public void onDraw(Canvas canvas, float dx, float dy, float scale, boolean currentPage) {
            if (mCurrentPage.mPage == null)
                return;
            mCurrentPage.draw(canvas, scale, dx, dy, currentPage);

            if (mController != null &&
                    mCurrentPage.needDrawProgressBar(mController))
                getNewspaperRenderView().showProgress(mCurrentPage.mPage.getNumber(),
                        dx + getViewWidth() / 2.0f, mCurrentPage.hasAnythingToDraw());
        }

        @Override
        public void recycle() {
            mCurrentPage.recycle();
        }

        @Override
        public int getPageViewWidth() {
            // Uses the outer view's current zoom, so for the sibling box this is its width at the
            // displayed page's scale. onDraw therefore passes the sibling's default scale
            // explicitly.
            return getPageViewWidth(mCurrentScale);
        }

        @Override
        public int getPageViewWidth(float scale) {
            // With no page, sizes are 0.
            if (mCurrentPage.mPage == null) {
                return 0;
            }
            return (int) mCurrentPage.mPage.getRect().getRectF(scale).width();
        }

        @Override
        public int getPageViewHeight() {
            return getPageViewHeight(mCurrentScale);
        }

        @Override
        public int getPageViewHeight(float scale) {
            if (mCurrentPage.mPage == null) {
                return 0;
            }
            return (int) mCurrentPage.mPage.getRect().getRectF(scale).height();
        }

        @Override
        public void addHighlights() {
            mCurrentPage.addHighlights();
        }

        @Override
        public void addCommentBubbles() {
            mCurrentPage.addCommentBubbles();
        }


        @Override
        public int getCenterDx(float scale) {
            int center = 0;
            // A zoomed page is not centred. Otherwise the free width is split evenly: a 1080 px
            // view with an 800 px page gives 140.
            if (!isInZoomMode(scale)) {
                center = (getViewWidth() - getPageViewWidth(scale)) / 2;
            }
            return center;
        }

        @Override
        public int getCenterDx() {
            return getCenterDx(mCurrentScale);
        }

        @Override
        public float getDefaultScale(boolean fitWidth) {
            return fitWidth ? mFitWidthScale : mMinScale;
        }

        @Override
        public boolean isInZoomMode(float currentScale) {
            // Zoomed only when the scale is strictly above fit width. While either scale is still
            // 0, the page counts as not zoomed.
            return currentScale != 0.0 && mFitWidthScale != 0.0 && (currentScale > mFitWidthScale);
        }

        @Override
        public BasePageDisplay[] getPageDisplay() {
            return mCurrentPage != null ? new BasePageDisplay[]{mCurrentPage} : null;
        }

        @Override
        public float getMinScale() {
            return mMinScale;
        }

        @Override
        public boolean isFitWidth() {
            // Reflects the outer view's flag, which is the same for both boxes.
            return mIsFitWidth;
        }

        @Override
        public float getFitWidthScale() {
            return mFitWidthScale;
        }

        @Override
        public boolean isFirstPage() {
            // Requires a page to be set; no null check is made.
            return mCurrentPage.mPage.isFirstPage();
        }

        @Override
        public boolean isLastPage() {
            return mCurrentPage.mPage.isLastPage();
        }

        @Override
        public boolean checkGestureInsideView(float x, float y) {
            return true;
        }

    }

}
