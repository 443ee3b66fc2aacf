/*
 * Draws one shared copy of the stack logo at alpha 25 of 255. It is half the canvas width, keeps
 * its aspect ratio, and is centred on the canvas. The drawable is loaded once, when the class is
 * first used, through GApp.sInstance, so that instance must exist by then. setAlpha and
 * setColorFilter have no effect.
 */
package com.evsanor.pressreader.android.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;

public class LogoLoaderDrawable extends Drawable {
    private static final Drawable sDrawableLogoLoader;

    static {
        // mutate() gives this drawable its own state, so the alpha set below does not change other
        // users of the same resource.
        sDrawableLogoLoader = GApp.sInstance.getResources().getDrawable(R.drawable.logotype_stack_transparent).mutate();
        sDrawableLogoLoader.setAlpha(25);
    }

    @Override
    public void draw(Canvas canvas) {

        // Example: an 800x600 canvas and a 200x100 logo give w=400 and h=200. The bounds then
        // become left=200, right=600, bottom=400 and top=200, which centres the logo.
        int w = (int) (canvas.getWidth() / 2f);
        final int h = (int) (w * sDrawableLogoLoader.getIntrinsicHeight() * 1f / sDrawableLogoLoader.getIntrinsicWidth());
        Rect bounds = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
        bounds.left += (canvas.getWidth() - w) / 2f;
        bounds.right -= (canvas.getWidth() - w) / 2f;
        bounds.bottom -= (canvas.getHeight() - h) / 2f;
        bounds.top = bounds.bottom - h;

        sDrawableLogoLoader.setBounds(bounds);
        sDrawableLogoLoader.draw(canvas);

    }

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
