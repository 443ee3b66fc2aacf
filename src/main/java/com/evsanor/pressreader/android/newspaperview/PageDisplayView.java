/*
 * Contract for what the newspaper viewer renders: its page displays, the scales it offers
 * (fit-width, minimum, default), page dimensions and centring offset at a given scale, gesture hit
 * testing, drawing at an offset and scale, and release via recycle.
 */
package com.evsanor.pressreader.android.newspaperview;

import android.graphics.Canvas;

public interface PageDisplayView {

    void addCommentBubbles();

    void addHighlights();

    boolean checkGestureInsideView(float x, float y);

    int getCenterDx();

    int getCenterDx(float scale);

    float getDefaultScale(boolean fitWidth);

    float getFitWidthScale();

    float getMinScale();

    BasePageDisplay[] getPageDisplay();

    int getPageViewHeight();

    int getPageViewHeight(float scale);

    int getPageViewWidth();

    int getPageViewWidth(float scale);

    boolean isFirstPage();

    boolean isFitWidth();

    boolean isInZoomMode(float scale);

    boolean isLastPage();

    void onDraw(Canvas canvas, float dx, float dy, float scale, boolean detailedOnly);

    void recalculateScale();

    void recycle();

}
