package com.evsanor.pressreader.android.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

/**
 * Replaces the covered characters with a horizontal rule of the given width, drawn across the
 * middle of the line in the text colour.
 */
public class LineSpan extends ReplacementSpan {
    private final int mWidth;

    public LineSpan(int width) {
        mWidth = width;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (fm != null) {
            paint.getFontMetricsInt(fm);
        }
        return mWidth;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        float oldStrokeWidth = paint.getStrokeWidth();
        paint.setStrokeWidth(Math.max(1f, paint.getTextSize() / 16f));
        float lineY = (top + bottom) / 2f;
        canvas.drawLine(x, lineY, x + mWidth, lineY, paint);
        paint.setStrokeWidth(oldStrokeWidth);
    }
}
