package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;

/**
 * Round floating button showing one centred icon over an oval background that marks the pressed
 * state, raised above the content by a small elevation.
 */
public class FloatingActionButton extends ImageButton {

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.drawable.floating_action_button_bg);
        setScaleType(ScaleType.CENTER);
        setElevation(GlobalConfiguration.getDimensionSize(6));
    }

    public void setIconDrawable(int resId) {
        setImageResource(resId);
    }

    public void setIconDrawable(Drawable drawable) {
        setImageDrawable(drawable);
    }
}
