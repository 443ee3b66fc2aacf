/*
 * Keeps one stored reading-scale step, from -3 to 3, in the user settings and turns it into
 * typefaces and sp text sizes for article title, subtitle, author, body, headline and annotation
 * views. The increase and decrease methods only change the stored step. Callers must then run
 * updateFontSize or the single-view setters before the visible text changes.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.view.FontUtil;

public class ArticleFontSizeManager {

    /**
     * Returns false without writing when the step is already at the upper bound of 3, so a caller
     * can disable its control. Otherwise it stores the step plus one and returns true.
     */
    public static boolean increaseFontSize() {
        int scale = GApp.sInstance.getUserSettings().getTextViewScaleNative();
        if (scale >= 3)
            return false;

        scale++;
        GApp.sInstance.getUserSettings().setTextViewScaleNative(scale);
        return true;
    }

    /**
     * Works like increaseFontSize, but lowers the step and stops at the lower bound of -3.
     */
    public static boolean decreaseFontSize() {
        int scale = GApp.sInstance.getUserSettings().getTextViewScaleNative();
        if (scale <= -3)
            return false;

        scale--;
        GApp.sInstance.getUserSettings().setTextViewScaleNative(scale);
        return true;
    }

    /**
     * Null views are skipped, so callers may pass only the views they have.
     */
    public static void setTypography(@Nullable TextView txtTitle, @Nullable TextView txtShortTitle,
                                     @Nullable TextView txtAuthor, @Nullable TextView txtText) {

        if (txtTitle != null)
            txtTitle.setTypeface(FontUtil.TYPEFACE_MEDIUM);
        if (txtShortTitle != null)
            txtShortTitle.setTypeface(FontUtil.TYPEFACE_REGULAR);
        if (txtAuthor != null)
            txtAuthor.setTypeface(FontUtil.TYPEFACE_LIGHT);

        setTypographyText(txtText);
    }

    public static void setTypographyText(@Nullable TextView txtText) {
        if (txtText != null) {
            txtText.setTypeface(FontUtil.TYPEFACE_LIGHT);
            // Keeps the font's own line height and multiplies it by 1.1, so body lines sit
            // slightly looser than the default.
            txtText.setLineSpacing(0, 1.1f);
        }
    }

    public static void setTypographyAnnotation(@Nullable TextView txtText) {
        if (txtText != null) {
            txtText.setTypeface(FontUtil.TYPEFACE_MEDIUM);
            txtText.setLineSpacing(0, 1.2f);
            txtText.setTextColor(Color.BLACK);
        }
    }

    /**
     * Base sizes in sp at step 0. The step is added to these, and it is multiplied by three only
     * for title and subtitle.
     */
    private static final int BASE_TITLE = 20;
    private static final int BASE_SUBTITLE = 16;
    private static final int BASE_AUTHOR = 12;
    private static final int BASE_TEXT = 15;
    private static final int BASE_HEADLINE = 24;

    public static void updateFontSize(@Nullable TextView txtTitle, @Nullable TextView txtShortTitle,
                                      @Nullable TextView txtAuthor, @Nullable TextView txtText) {
        final int scale = GApp.sInstance.getUserSettings().getTextViewScaleNative();
        // Title and subtitle move three sp per step, while author and body move one. At step 2 the
        // title is 26sp, the subtitle 22sp, the author 14sp and the body 17sp.
        final int scale3 = (scale) * 3;

        if (txtTitle != null)
            txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, BASE_TITLE + scale3);
        if (txtShortTitle != null)
            txtShortTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, BASE_SUBTITLE + scale3);
        if (txtAuthor != null) {
            setFontSizeAuthor(txtAuthor);
        }
        if (txtText != null) {
            setFontSizeText(txtText);
        }
    }

    /**
     * Reads the step from settings again instead of taking it from updateFontSize, so it can be
     * called alone after a scale change.
     */
    public static void setFontSizeAuthor(@NonNull TextView txtAuthor) {
        final int additional = GApp.sInstance.getUserSettings().getTextViewScaleNative();
        txtAuthor.setTextSize(TypedValue.COMPLEX_UNIT_SP, BASE_AUTHOR + additional);
    }

    public static void setFontSizeText(@NonNull TextView txtText) {
        final int additional = GApp.sInstance.getUserSettings().getTextViewScaleNative();
        txtText.setTextSize(TypedValue.COMPLEX_UNIT_SP, BASE_TEXT + additional);
    }

    /**
     * updateFontSize does not cover the headline, so it is set only here; at step -3 it is 21sp.
     */
    public static void setFontSizeHeadline(@NonNull TextView txtHeadline) {
        final int additional = GApp.sInstance.getUserSettings().getTextViewScaleNative();
        txtHeadline.setTextSize(TypedValue.COMPLEX_UNIT_SP, BASE_HEADLINE + additional);
    }
}
