package com.evsanor.pressreader.android.view;

import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;

/**
 * A link span drawn in the link colour but without the underline.
 */
public class URLSpanNoUnderline extends URLSpan {

    public URLSpanNoUnderline(String url) {
        super(url);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
    }

    /**
     * Replaces every URLSpan of the text in place with an URLSpanNoUnderline over the same range
     * and flags, and returns the same text.
     */
    public static Spannable format(Spannable text) {
        URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            int flags = text.getSpanFlags(span);
            text.removeSpan(span);
            text.setSpan(new URLSpanNoUnderline(span.getURL()), start, end, flags);
        }
        return text;
    }
}
