/*
 * Draws a text view with a grey_1 horizontal rule on each side of its first text line, at half the
 * view's height, leaving a gap of the compound drawable padding next to the text. All three
 * constructors share init, which builds the anti-aliased paint once.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.evsanor.pressreader.android.R;

public class HeaderTextView extends AppCompatTextView
{
    private Paint mLine;

    public HeaderTextView(Context context)
    {
        super(context);
        init();
    }

    public HeaderTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public HeaderTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        mLine = new Paint();
        mLine.setAntiAlias(true);
        mLine.setColor(getResources().getColor(R.color.grey_1));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        int rectPadding = getCompoundDrawablePadding();
        // Width of the first layout line; the gap is centered on the view's width, so the rules
        // frame the text only when it is horizontally centered.
        int textWidth = (int)getLayout().getLineMax(0);

        int position = getHeight() / 2;

        // Example: width 300, text width 100 and padding 8 give a left rule ending at 92 and a
        // right rule starting at 208 and running to the width minus right padding.
        canvas.drawLine(getPaddingLeft(), position, getWidth() / 2 - textWidth / 2 - rectPadding, position, mLine);
        canvas.drawLine(getWidth() / 2 + textWidth / 2 + rectPadding, position, getWidth() - getPaddingRight(), position, mLine);
        canvas.save();
    }
}
