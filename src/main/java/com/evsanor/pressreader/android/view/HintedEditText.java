/*
 * Edit text that reports taps on its right compound drawable to a HintedEditTextListener.
 * setCompoundDrawables records the right drawable as it is set, and onTouchEvent, on ACTION_DOWN,
 * grows that drawable's bounds to a minimum touch size and tests whether the tap fell inside the
 * resulting area.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;

public class HintedEditText extends AppCompatEditText
{
    private Drawable mRightCompoundDrawable;
    /**
     * Null until set; without it, taps on the drawable get the normal edit text handling.
     */
    private HintedEditTextListener mListener;

    public HintedEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public HintedEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public interface HintedEditTextListener
    {
        void onHintClicked();
    }

    public void setHintedEditTextListener(HintedEditTextListener listener)
    {

        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if(event.getAction() == MotionEvent.ACTION_DOWN)
        {
            if(mRightCompoundDrawable != null)
            {
                final int x = (int) event.getX();
                final int y = (int) event.getY();
                // A copy, so widening the hit area leaves the drawable's own bounds unchanged.
                Rect bounds = new Rect(mRightCompoundDrawable.getBounds());

                // Minimum hit size is the value GlobalConfiguration.getDimensionSize gives for 44.
                final int boundsMinSize = GlobalConfiguration.getDimensionSize(44);

                // A smaller box grows evenly on both sides: width 24 against a minimum of 44 gives
                // offset 20, moving left out by 10 and right out by 10; a fractional half is
                // truncated back into the int edges.
                if(bounds.width() < boundsMinSize)
                {
                    int offset = boundsMinSize - bounds.width();
                    bounds.left -= (float) offset / 2;
                    bounds.right += (float) offset / 2;
                }
                if(bounds.height() < boundsMinSize)
                {
                    int offset = boundsMinSize - bounds.height();
                    bounds.top -= (float) offset / 2;
                    bounds.bottom += (float) offset / 2;
                }

                // Touch coordinates are view-local, so compare against the view's own width
                if (x >= this.getWidth() - bounds.width()
                        && x <= this.getWidth() - this.getPaddingRight()
                        && y >= this.getPaddingTop()
                        && y <= this.getHeight() - this.getPaddingBottom())
                {
                   // The event is consumed only when a listener exists; otherwise the tap falls
                   // through to super like any other touch.
                   if(mListener != null)
                   {
                       mListener.onHintClicked();
                       return true;
                   }
                }
            }
        }
        // Every other action, and any down event outside the area, gets the normal handling.
        return super.onTouchEvent(event);
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom)
    {
        super.setCompoundDrawables(left, top, right, bottom);
        // Stored after super so the hit test uses the latest right drawable, including null when
        // it is removed.
        mRightCompoundDrawable = right;
    }
}
