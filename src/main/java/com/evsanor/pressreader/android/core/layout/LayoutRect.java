/*
 * An integer rectangle given by its top-left corner and size. It is parsed from a space-separated
 * "x y width height" string or from four value strings, and converts to Android Rect and RectF at
 * any scale. serilealize writes the same four-part form that create and deserialize read.
 */
package com.evsanor.pressreader.android.core.layout;

import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

public class LayoutRect {

    public int x;
    public int y;
    public int width;
    public int height;

    private LayoutRect(String serialized) {
        // Fewer than four parts throws here. create turns that into null; deserialize does not.
        String[] parts = serialized.split(" ");
        init(parts[0], parts[1], parts[2], parts[3]);
    }

    public LayoutRect(String x, String y, String width, String height) {
        init(x, y, width, height);
    }

    public LayoutRect(RectF rectF) {
        this.x = (int) rectF.left;
        this.y = (int) rectF.top;
        this.width = (int) rectF.width();
        this.height = (int) rectF.height();
    }

    public LayoutRect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    private void init(String x, String y, String width, String height) {
        this.x = parseString(x);
        this.y = parseString(y);
        this.width = parseString(width);
        this.height = parseString(height);
    }

    private int parseString(String value) {

        if (!TextUtils.isEmpty(value)) {
            // Plain integers parse directly. Values with a dot parse as a float and are truncated,
            // so "12.7" gives 12. A comma makes both parses fail, so "1,5" gives 0, as do empty
            // and non-numeric values.
            if (!value.contains(",") && !value.contains(".")) {
                try {
                    return Integer.parseInt(value);
                } catch (Throwable ignored) {
                }
            }

            try {
                return (int) Float.parseFloat(value);
            } catch (Throwable ignored) {
            }
        }

        return 0;
    }

    public int getSize() {
        // The area; it is zero when either side failed to parse.
        return width * height;
    }

    public static LayoutRect create(String serialized) {
        try {
            return new LayoutRect(serialized);
        } catch (Exception ignored) {
        }
        return null;
    }

    public Rect getRect() {
        return new Rect(x, y, x + width, y + height);
    }

    public RectF getRectF(float scale) {
        return new RectF(x * scale, y * scale, (x + width) * scale, (y + height) * scale);
    }

    public Rect getRect(float scale) {
        // Each scaled edge is truncated separately.
        return new Rect((int) (x * scale), (int) (y * scale), (int) ((x + width) * scale), (int) ((y + height) * scale));
    }

    public boolean contains(int x, int y) {
        // Points on the edges count as inside.
        return x >= this.x && x <= this.x + width && y >= this.y && y <= this.y + height;
    }

    public String serilealize() {
        StringBuilder sb = new StringBuilder();
        sb.append(x).append(" ");
        sb.append(y).append(" ");
        sb.append(width).append(" ");
        sb.append(height);
        return sb.toString();
    }

    public void deserialize(String serialized) {
        // Repeated spaces produce empty parts, which parse as 0 and shift the later values.
        String[] parts = serialized.split(" ");
        init(parts[0], parts[1], parts[2], parts[3]);
    }
}
