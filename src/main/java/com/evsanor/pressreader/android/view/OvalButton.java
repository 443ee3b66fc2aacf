package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Image button drawn on an oval of one colour. The oval is darkened while the button is pressed.
 */
public class OvalButton extends ImageButton {
    private final ShapeDrawable mOval = new ShapeDrawable(new OvalShape());
    private int mColor = Color.GRAY;

    public OvalButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackground(mOval);
        setScaleType(ScaleType.CENTER_INSIDE);
        updateOvalColor();
    }

    public void setColor(int color) {
        mColor = color;
        updateOvalColor();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        updateOvalColor();
    }

    private void updateOvalColor() {
        // drawableStateChanged already runs from the super constructor, before the fields exist.
        if (mOval == null) {
            return;
        }
        int color = mColor;
        if (isPressed()) {
            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);
            hsv[2] *= 0.8f;
            color = Color.HSVToColor(Color.alpha(color), hsv);
        }
        mOval.getPaint().setColor(color);
        mOval.invalidateSelf();
    }
}
