/*
 * Holds one word of page text with the boxes where it appears, and turns a search filter into
 * highlight boxes for the matching parts of the word. The first box added sets a scale from the
 * text's width under a shared default Paint to the box's pixel width. matched tests the filter,
 * and getRectList maps each hit through that scale and caches the result for the last filter.
 */
package com.evsanor.pressreader.android.core.layout;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class WordHighlight {
    private final List<Rect> rectList = new ArrayList<>();

    private String text;

    private static final Paint paint = new Paint();
    private float originalScale;

    public WordHighlight(String text) {
        // A null text becomes empty; only the first character is upper-cased, so "budget" becomes
        // "Budget" and the rest keeps its case.
        this.text = text == null ? "" : text;
        if (this.text.length() > 0) {
            if (this.text.length() > 1) {
                this.text = this.text.substring(0, 1).toUpperCase() + this.text.substring(1);
            } else {
                this.text = this.text.toUpperCase();
            }
        }
    }

    public void addRectList(Rect rect) {
        rectList.add(rect);
        if (rectList.size() == 1) {
            prepare();
        }
    }

    private void prepare() {
        float fullWidth = paint.measureText(text);
        // Example: a first box 120 pixels wide over text measuring 60 gives a scale of 2, which
        // later boxes reuse instead of their own widths.
        originalScale = rectList.get(0).width() / fullWidth;
    }

    public boolean matched(String filterText) {
        if (text == null || text.length() == 0 || rectList.isEmpty()) {
            return false;
        }
        // Any one space-separated word found in the text is enough: "bud tax" matches "Budget".
        String[] filterWords = filterText.toLowerCase().split(" ");
        for (String part : filterWords) {
            if (!part.isEmpty() && text.toLowerCase().contains(part)) {
                return true;
            }
        }
        return false;
    }

    private List<RectF> rectCalculated;
    private String textCalculated;

    public List<RectF> getRectList(String filterText) {
        // The cache key is compared case-sensitively, so "Tax" after "tax" recomputes.
        if (rectCalculated == null || !filterText.equals(textCalculated)) {
            textCalculated = filterText;
            rectCalculated = new ArrayList<>();
        } else {
            return rectCalculated;
        }

        String[] filterWords = filterText.split(" ");
        for (String part : filterWords) {
            // An empty part would match at every position and never advance past the end
            if (part.isEmpty()) {
                continue;
            }
            float findWidth = paint.measureText(part);
            int start = -1;
            // Searching again from one past the last hit also finds overlapping hits, e.g. "aa" in
            // "aaa" at 0 and 1; each hit adds one box per stored box.
            while ((start = text.toLowerCase().indexOf(part.toLowerCase(), start + 1)) != -1) {
                float leftScaled = paint.measureText(text, 0, start);
                for (Rect rect : rectList) {
                    RectF rectScaled = new RectF();

                    // With scale 2, a hit whose prefix measures 14 and whose part measures 10
                    // starts 28 pixels into the box and is 20 pixels wide.
                    rectScaled.left = rect.left + leftScaled * originalScale;
                    rectScaled.top = rect.top;
                    rectScaled.bottom = rect.bottom;
                    rectScaled.right = rectScaled.left + findWidth * originalScale;

                    rectCalculated.add(rectScaled);
                }
            }
        }
        return rectCalculated;
    }
}
