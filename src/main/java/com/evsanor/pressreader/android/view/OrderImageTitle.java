/*
 * Draws an optional one-block title band across the bottom of the view. The paints are static and
 * shared by all instances. They are built once, when the class loads, from GApp.sInstance
 * resources, so that instance must already exist. setTitle rebuilds the wrapped text layout and
 * triggers a redraw. onDraw then paints the band and the text.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;

public class OrderImageTitle extends View {
    private static final Paint PAINT_TITLE = new Paint();
    private static final TextPaint PAINT_TITLE_TEXT = new TextPaint();
    static {
        PAINT_TITLE.setAntiAlias(true);
        PAINT_TITLE.setColor(GApp.sInstance.getResources().getColor(R.color.newspaper_item_view_title_bg));
        PAINT_TITLE.setStyle(Paint.Style.FILL);

        PAINT_TITLE_TEXT.setAntiAlias(true);
        PAINT_TITLE_TEXT.setColor(Color.parseColor("#000000"));
        // Text size is 13 sp on tablets and 10 sp otherwise.
        PAINT_TITLE_TEXT.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                GlobalConfiguration.isTablet() ? 13 : 10,
                GApp.sInstance.getResources().getDisplayMetrics()));

    }

    private StaticLayout mTitle;

    public OrderImageTitle(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Color 0 is fully transparent, so only the band is painted.
        setBackgroundColor(0);
    }

    public void setTitle(final String title) {
        // A null or empty title leaves mTitle null, and onDraw then draws nothing.
        mTitle = null;
        if (!TextUtils.isEmpty(title)) {
            mTitle = new StaticLayout(title, PAINT_TITLE_TEXT, GlobalConfiguration.getDimensionSize(320),
                    Layout.Alignment.ALIGN_NORMAL, 1, 1, false);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mTitle != null) {
            Rect bounds = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());

            canvas.drawRect(0, bounds.height() - getTitleHeight(),
                    bounds.width(), bounds.height(),
                    PAINT_TITLE);

            // Saving and restoring keeps the translation from affecting later drawing on this
            // canvas.
            int saveCount = canvas.save();
            // The text is indented by 7 × DPI and centered vertically in the band. For example,
            // with a band of 88 px and text 40 px tall, the text top sits 24 px below the band
            // top.
            canvas.translate(7 * GlobalConfiguration.DPI, bounds.height() - getTitleHeight() + (getTitleHeight() - mTitle.getHeight()) / 2);
            mTitle.draw(canvas);
            canvas.restoreToCount(saveCount);
        }
    }

    private float getTitleHeight() {
        return GlobalConfiguration.getDimensionSize(44);
    }
}
