/*
 * Builds five solid-fill ShapeDrawables in one colour, each a rectangle with a different set of
 * corners rounded. The left and right shapes round their two corners on that side, top and bottom
 * round their two corners on that edge, and center rounds none. Each shape takes its size from
 * whatever bounds the caller sets.
 */
package com.evsanor.pressreader.android.view;

import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;

public class RoundedDrawable {
    public final ShapeDrawable drawableLeft;
    public final ShapeDrawable drawableCenter;
    public final ShapeDrawable drawableRight;
    public final ShapeDrawable drawableTop;
    public final ShapeDrawable drawableBottom;


    public RoundedDrawable(int color) {
        // Five scaled by GlobalConfiguration.DPI; e.g. a DPI of 2 gives a 10 pixel radius.
        float cornerRadius = 5 * GlobalConfiguration.DPI;
        // RoundRectShape reads x,y radius pairs in the order top-left, top-right, bottom-right,
        // bottom-left, so this array rounds the top-left and bottom-left corners.
        float left[] = {cornerRadius, cornerRadius, 0, 0, 0, 0, cornerRadius, cornerRadius};
        // Null inset and inner radii give a solid shape with no hole.
        RoundRectShape roundRectShapeShadowLeft = new RoundRectShape(left, null, null);
        drawableLeft = new ShapeDrawable(roundRectShapeShadowLeft);

        // All radii are zero, so this draws a plain rectangle.
        float center[] = {0, 0, 0, 0, 0, 0, 0, 0};
        RoundRectShape roundRectShapeShadowCenter = new RoundRectShape(center, null, null);
        drawableCenter = new ShapeDrawable(roundRectShapeShadowCenter);

        float right[] = {0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0};
        RoundRectShape roundRectShapeShadowRight = new RoundRectShape(right, null, null);
        drawableRight = new ShapeDrawable(roundRectShapeShadowRight);

        float top[] = {cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0, 0, 0};
        RoundRectShape roundRectShapeShadowTop = new RoundRectShape(top, null, null);
        drawableTop = new ShapeDrawable(roundRectShapeShadowTop);

        float bottom[] = {0, 0, 0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius};
        RoundRectShape roundRectShapeShadowBottom = new RoundRectShape(bottom, null, null);
        drawableBottom = new ShapeDrawable(roundRectShapeShadowBottom);

        // The same colour and fill style are applied to all five shapes.
        ShapeDrawable d[] = {drawableLeft, drawableCenter, drawableRight, drawableTop, drawableBottom};
        for (ShapeDrawable temp : d) {
            temp.getPaint().setColor(color);
            temp.getPaint().setStyle(Paint.Style.FILL);
        }

    }

}
