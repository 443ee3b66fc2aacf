/*
 * Describes one slider item of up to two pages with their precomputed pixel widths. getWidth is
 * the item's full horizontal span, which the adapter sums into its content size.
 */
package com.evsanor.pressreader.android.pageslider;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.layout.Page;

public class PageSliderPages {

    /**
     * Read once from resources, it is added to every item's width alongside that item's
     * extraPadding.
     */
    public static final int padding = GApp.sInstance.getResources().getDimensionPixelSize(R.dimen.slider_item_padding);

    public Page page;
    public Page pageNext;
    public int viewWidth;
    public int viewWidthRight;
    public int extraPadding;

    public int getWidth() {
        return viewWidth + viewWidthRight + padding + extraPadding;
    }
}
