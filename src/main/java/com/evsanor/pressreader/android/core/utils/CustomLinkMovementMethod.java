/*
 * Intercepts taps on URL spans in a TextView and hands the tapped url to a listener instead of the
 * default link handling; other touches fall through to LinkMovementMethod.
 */
package com.evsanor.pressreader.android.core.utils;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class CustomLinkMovementMethod extends LinkMovementMethod {
    private OnLinkClickedListener mListener;

    /**
     * Creates a new instance on each call, so each listener gets its own method object.
     */
    public static MovementMethod getInstance(OnLinkClickedListener listener) {
        CustomLinkMovementMethod linkMovementMethod = new CustomLinkMovementMethod();
        linkMovementMethod.mListener = listener;
        return linkMovementMethod;
    }

    public interface OnLinkClickedListener {
        void onLinkClicked(String url);
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        boolean result = false;
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Turns the touch point into layout coordinates by removing padding and adding scroll,
            // so the offset matches the text under the finger.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            URLSpan[] links = buffer.getSpans(off, off, URLSpan.class);

            if (links.length != 0) {
                String url = links[0].getURL();
                if (mListener != null) {
                    mListener.onLinkClicked(url);
                }
                // The tap counts as handled even with no listener, so the default behaviour never
                // opens a tapped link.
                result = true;
            }
        }

        if (!result) {
            result = super.onTouchEvent(widget, buffer, event);
        }

        return result;
    }
}
