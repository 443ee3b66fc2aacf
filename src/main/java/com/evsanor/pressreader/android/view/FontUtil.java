package com.evsanor.pressreader.android.view;

import android.graphics.Typeface;

/**
 * Typefaces of the article reader, taken from the platform's sans-serif families.
 */
public class FontUtil {
    public static final Typeface TYPEFACE_LIGHT = Typeface.create("sans-serif-light", Typeface.NORMAL);
    public static final Typeface TYPEFACE_REGULAR = Typeface.create("sans-serif", Typeface.NORMAL);
    public static final Typeface TYPEFACE_MEDIUM = Typeface.create("sans-serif-medium", Typeface.NORMAL);
}
