package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that fits its image into the view and lets the user zoom it with a pinch or a double
 * tap, and pan it with a drag. The image is never smaller than the fitted size and never leaves a
 * gap at an edge it could fill. While zoomed in it reports that it can scroll horizontally, so a
 * surrounding ViewPager leaves the drag to the image until an edge is reached.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_ZOOM = 4f;
    private static final float DOUBLE_TAP_ZOOM = 2.5f;

    private Matrix mMatrix;
    private float mZoom = 1f;
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;
    private GestureDetector.OnDoubleTapListener mDoubleTapListener;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMatrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mDoubleTapListener != null) {
                    return mDoubleTapListener.onSingleTapConfirmed(e);
                }
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mDoubleTapListener != null && mDoubleTapListener.onDoubleTap(e)) {
                    return true;
                }
                // A double tap zooms in around the tap point, or back to the fitted size.
                if (mZoom > 1f) {
                    zoomBy(1f / mZoom, e.getX(), e.getY());
                } else {
                    zoomBy(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return mDoubleTapListener != null && mDoubleTapListener.onDoubleTapEvent(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                mMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }
        });
    }

    /**
     * The listener is asked first on taps; a double tap it does not consume toggles the zoom.
     */
    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        mDoubleTapListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        RectF rect = getImageRect();
        if (rect == null) {
            return false;
        }
        return direction < 0 ? rect.left < -0.5f : rect.right > getWidth() + 0.5f;
    }

    /**
     * Scales the image to fit the view, centred, and resets the zoom.
     */
    private void fitImage() {
        // setImageDrawable already runs from the ImageView constructor, before the matrix exists.
        Drawable drawable = getDrawable();
        if (mMatrix == null || drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float dw = drawable.getIntrinsicWidth();
        float dh = drawable.getIntrinsicHeight();
        float scale = Math.min(getWidth() / dw, getHeight() / dh);
        mMatrix.setScale(scale, scale);
        mMatrix.postTranslate((getWidth() - dw * scale) / 2f, (getHeight() - dh * scale) / 2f);
        mZoom = 1f;
        setImageMatrix(mMatrix);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float zoom = Math.max(1f, Math.min(MAX_ZOOM, mZoom * factor));
        factor = zoom / mZoom;
        mZoom = zoom;
        mMatrix.postScale(factor, factor, focusX, focusY);
        applyMatrix();
    }

    /**
     * Centres an image smaller than the view, and pulls a larger one back so no edge shows a gap.
     */
    private void applyMatrix() {
        RectF rect = getImageRect();
        if (rect == null) {
            return;
        }
        mMatrix.postTranslate(getFixOffset(rect.left, rect.right, getWidth()), getFixOffset(rect.top, rect.bottom, getHeight()));
        setImageMatrix(mMatrix);
    }

    private static float getFixOffset(float start, float end, float viewSize) {
        float size = end - start;
        if (size <= viewSize) {
            return (viewSize - size) / 2f - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }

    private RectF getImageRect() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return null;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        mMatrix.mapRect(rect);
        return rect;
    }
}
