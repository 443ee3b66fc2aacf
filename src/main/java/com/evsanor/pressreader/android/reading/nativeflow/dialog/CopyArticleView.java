/*
 * Shows an article's text in a selectable TextView so the user can copy it. The constructor
 * inflates the layout and wires the back and select-all buttons. showArticle waits for the first
 * layout pass before building the styled text. buildArticleView puts the title, an optional
 * annotation, a grey tag line of issue title and byline, and the body lines into one
 * SpannableStringBuilder, then lays size and colour spans over character ranges before handing it
 * to the TextView. Closing the view is left to the caller through DismissListener.
 */
package com.evsanor.pressreader.android.reading.nativeflow.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.view.LineSpan;

public class CopyArticleView extends LinearLayout {

    /**
     * Receives the built text; its measured width is passed to the LineSpans, and select-all casts
     * its text to Spannable.
     */
    private TextView mContent;


    public CopyArticleView(Context context, DismissListener dismissListener) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.article_copy_layout, this);

        mContent = (TextView) findViewById(R.id.content);

        findViewById(R.id.dialog_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button only notifies the listener; closing whatever hosts this view is
                // up to the implementer.
                dismissListener.onDismiss();
            }
        });

        findViewById(R.id.select_all).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Selects the whole text, then fires a long click on the TextView so its
                // long-press handling runs with everything selected.
                Selection.selectAll((Spannable) mContent.getText());
                mContent.performLongClick();
            }
        });
    }

    public void showArticle(final Article article) {

        // Build once the view has been laid out, so the content width is known
        mContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so the text is built once even though global
                // layout fires again on every later layout pass.
                mContent.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                buildArticleView(article);
            }
        });

    }

    private void buildArticleView(Article article) {
        SpannableStringBuilder content = new SpannableStringBuilder();

        //------------------------ TITLE
        content.append(article.getTitle() != null ? article.getTitle().getText() : "")
                .append("\n\n");

        // Bold and 26sp cover index 0 up to the current length, meaning the title plus its two
        // newlines; EXCLUSIVE_EXCLUSIVE keeps both spans from growing over text appended later.
        content.setSpan(new StyleSpan(Typeface.BOLD), 0, content.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // applyDimension converts 26 sp to pixels for the current display, truncated to int,
        // because this AbsoluteSizeSpan constructor takes pixels.
        content.setSpan(new AbsoluteSizeSpan((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 26, getResources().getDisplayMetrics())),
                0, content.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        //------------------------ END: TITLE

        //------------------------ ANNOTATION
        int annotationStart = content.length();
        // With no annotation, nothing is added here and the tag line follows the title directly.
        if (article.getAnnotation() != null) {
            content.append(article.getAnnotation().getText()).append("\n\n");

            content.setSpan(new AbsoluteSizeSpan((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, getResources().getDisplayMetrics())),
                    annotationStart, content.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }
        //------------------------ END: ANNOTATION

        //------------------------ TAG LINE
        int tagLineStart = content.length();
        content.append(" ");
        // A single space carries each LineSpan, one before the tag line and one after it; the span
        // covers only that last character and gets the TextView width known after layout.
        content.setSpan(new LineSpan(mContent.getWidth()), content.length() - 1, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        content
                .append(article.getIssue().getTitle())
                .append(article.getByline() != null
                        ? article.getByline().getText()
                        : "")
                .append("\n")
                .append(" ");
        content.setSpan(new LineSpan(mContent.getWidth()), content.length() - 1, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        content.append("\n");

        // tagLineStart to tagLineEnd covers both LineSpan spaces and the newline after the second
        // one; the grey and 12sp spans below use this range.
        int tagLineEnd = content.length();
        //------------------------ END: TAG LINE

        //------------------------ ARTICLE CONTENT
        content.append("\n")
                .append("\n");
        int contentStart = content.length();

        // An exception while reading the text lines ends the loop; lines appended so far are kept
        // and building continues.
        try {
            for (String line : article.getTextLines()) {
                // Each body line gets two leading tabs and a trailing newline.
                content.append("\t\t").append(line).append("\n");
            }
        } catch (Exception e) {
        }
        content.setSpan(new AbsoluteSizeSpan((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics())),
                contentStart, content.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        //------------------------ END: ARTICLE CONTENT

        content.setSpan(new ForegroundColorSpan(Color.BLACK), 0,
                content.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        content.setSpan(new ForegroundColorSpan(Color.GRAY), tagLineStart, tagLineEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        content.setSpan(new AbsoluteSizeSpan((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics())),
                tagLineStart, tagLineEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        mContent.setText(content);
    }

    /**
     * Callback fired by the back button.
     */
    public static interface DismissListener{
        void onDismiss();
    }
}
