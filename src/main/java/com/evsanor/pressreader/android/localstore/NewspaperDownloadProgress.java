/*
 * Shows a newspaper's download state as an icon: nothing for None, a download arrow when stopped,
 * a cloud, a check mark when ready, or a ring that fills clockwise from the top while downloading.
 * The layout holds one child view whose background is the inner StateDrawable. That drawable reads
 * the outer mState and mProgress at draw time, so setState only has to invalidate the child.
 * Paints and icon drawables are static: they are created once when the class loads and shared by
 * every instance, so each draw sets an icon's bounds before drawing it.
 */
package com.evsanor.pressreader.android.localstore;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.graphics.drawable.DrawableCompat;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;

public class NewspaperDownloadProgress extends RelativeLayout {
    public enum StateEnum {
        None, Stopped, Downloading, Cloud, Ready,
    }

    /**
     * Thickness of the progress ring: 2 dp scaled by DPI.
     */
    private static final float progressWidth = 2 * GlobalConfiguration.DPI;
    private static final Paint paintGreenFill;
    private static final Paint paintWhite;
    private static final Paint paintBlack;

    static {
        paintGreenFill = new Paint();
        paintGreenFill.setAntiAlias(true);
        paintGreenFill.setColor(GApp.sInstance.getResources().getColor(R.color.pressreader_main_green));
        paintGreenFill.setStyle(Style.FILL);

        paintWhite = new Paint();
        paintWhite.setAntiAlias(true);
        paintWhite.setColor(Color.WHITE);
        paintWhite.setStyle(Style.FILL);

        paintBlack = new Paint();
        paintBlack.setAntiAlias(true);
        paintBlack.setColor(Color.BLACK);
        paintBlack.setStyle(Style.FILL);
    }

    private static final Drawable sDrawableCloud;
    private static final Drawable sDrawableDownload;
    private static final Drawable sDrawableCompleted;

    static {
        sDrawableCloud = GApp.sInstance.getResources().getDrawable(R.drawable.i_cloud);
        sDrawableDownload = GApp.sInstance.getResources().getDrawable(R.drawable.ic_download);
        sDrawableCompleted = GApp.sInstance.getResources().getDrawable(R.drawable.ic_check);

        // Only the cloud and download icons get a black tint; the check icon is used as loaded.
        DrawableCompat.setTint(DrawableCompat.wrap(sDrawableCloud),Color.BLACK);
        DrawableCompat.setTint(DrawableCompat.wrap(sDrawableDownload),Color.BLACK);
    }

    private StateEnum mState = StateEnum.None;
    private int mProgress;
    private View downloadIcon;

    public NewspaperDownloadProgress(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedValue typedValue = new TypedValue();
        // Uses the theme's selectableItemBackground as this view's background for touch feedback.
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
        setBackgroundResource(typedValue.resourceId);

        downloadIcon = new View(getContext(), null);
        addView(downloadIcon);
        downloadIcon.setBackgroundDrawable(new StateDrawable());
    }

    /**
     * The state must not be null, because equals is called on it. The child is invalidated only
     * when the state or the progress value actually changes.
     */
    public void setState(StateEnum state, int progress) {
        boolean needInvalidate = false;
        if (!state.equals(mState)) {
            mState = state;
            needInvalidate = true;
        }

        if (mProgress != progress) {
            mProgress = progress;
            needInvalidate = true;
        }

        if (needInvalidate) downloadIcon.invalidate();
    }

    private class StateDrawable extends Drawable {
        private float centerRectWidth;

        @Override
        public void draw(Canvas canvas) {
            canvas.drawColor(Color.TRANSPARENT);

            // None draws nothing beyond the transparent fill.
            if (mState.equals(StateEnum.None)) return;

            // The base radius scales with canvas width: a width of 92 gives 92 / 4.6 = 20, plus 1
            // dp.
            int radius = (int)(canvas.getWidth() / 4.6f) + GlobalConfiguration.getDimensionSize(1);

            if (mState.equals(StateEnum.Ready)) {
                float size = 2 * radius;
                // The icon is 2 * radius wide, its height follows the icon's intrinsic aspect
                // ratio, and the bounds centre it on the canvas. For example, radius 23 and a
                // 24x24 icon give a 46x46 box starting at (width - 46) / 2.
                float insets = (int)(1.0f * sDrawableCompleted.getIntrinsicHeight() * size / sDrawableCompleted.getIntrinsicWidth());
                sDrawableCompleted.setBounds(
                        (int) ((canvas.getWidth() - size) / 2.0f),
                        (int) ((canvas.getHeight() - insets) / 2.0f),
                        (int) (((canvas.getWidth() - size) / 2.0f + size)),
                        (int) (((canvas.getHeight() - insets) / 2.0f + insets))
                );
                sDrawableCompleted.draw(canvas);
            } else if (mState.equals(StateEnum.Stopped)) {

                float size = 2 * radius;
                float insets = (int)(1.0f * sDrawableDownload.getIntrinsicHeight() * size / sDrawableDownload.getIntrinsicWidth());

                sDrawableDownload.setBounds(
                        (int) ((canvas.getWidth() - size) / 2.0f),
                        (int) ((canvas.getHeight() - insets) / 2.0f),
                        (int) (((canvas.getWidth() - size) / 2.0f + size)),
                        (int) (((canvas.getHeight() - insets) / 2.0f + insets))
                );
                sDrawableDownload.draw(canvas);
            } else if (mState.equals(StateEnum.Cloud)) {
                // The cloud is drawn 1.2 times wider than the other icons, truncated to whole
                // pixels.
                float size = (int)(2 * radius * 1.2f);
                float insets = (int)(1.0f * sDrawableCloud.getIntrinsicHeight() * size / sDrawableCloud.getIntrinsicWidth());
                sDrawableCloud.setBounds(
                        (int) ((canvas.getWidth() - size) / 2.0f),
                        (int) ((canvas.getHeight() - insets) / 2.0f),
                        (int) (((canvas.getWidth() - size) / 2.0f + size)),
                        (int) (((canvas.getHeight() - insets) / 2.0f + insets))
                );
                sDrawableCloud.draw(canvas);
            } else if (mState.equals(StateEnum.Downloading)) {
                // The ring's outer radius is 2 dp less than the base radius.
                int radius02 = radius - GlobalConfiguration.getDimensionSize(2);

                canvas.drawCircle(canvas.getWidth() / 2.0f, canvas.getHeight() / 2.0f, radius02, paintBlack);
                if (mProgress > 0 && mState.equals(StateEnum.Downloading)) {
                    // The arc starts at -90 degrees, which is 12 o'clock, and sweeps clockwise by
                    // progress times 3.6 degrees, so 25 gives 90 degrees. useCenter=true draws a
                    // filled wedge, and the white circle drawn next covers its middle, leaving a
                    // ring progressWidth thick.
                    canvas.drawArc(new RectF(
                            canvas.getWidth() / 2.0f - radius02,
                            canvas.getHeight() / 2.0f - radius02,
                            canvas.getWidth() / 2.0f + radius02,
                            canvas.getHeight() / 2.0f + radius02
                            ),
                            -90,
                            mProgress * 360 / 100.0f,
                            true,
                            paintGreenFill
                    );
                }
                canvas.drawCircle(canvas.getWidth() / 2.0f, canvas.getHeight() / 2.0f, radius02 - progressWidth, paintWhite);
                // The half-width of the centre square is radius02 / 3, so the square's side is two
                // thirds of radius02.
                centerRectWidth = 2 * radius02 / 6.0f;
                canvas.drawRect(canvas.getWidth() / 2.0f - centerRectWidth, canvas.getHeight() / 2.0f - centerRectWidth, canvas.getWidth() / 2.0f + centerRectWidth, canvas.getHeight() / 2.0f + centerRectWidth, paintBlack);
            }
        }

        /**
         * Alpha and colour filter requests are ignored, so drawing never changes for them.
         */
        @Override
        public void setAlpha(int alpha) {

        }

        @Override
        public void setColorFilter(ColorFilter cf) {

        }

        @Override
        public int getOpacity() {
            return 0;
        }
    }

}
