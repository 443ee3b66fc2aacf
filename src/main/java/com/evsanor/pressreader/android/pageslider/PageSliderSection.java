/*
 * Describes a named section covering a range of page numbers. The label is built from the page's
 * number, name and section, with the order chosen by reading direction. Membership checks use only
 * the first and last entries of the range, and setIsSelected stores the result for later reads.
 */
package com.evsanor.pressreader.android.pageslider;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.layout.Page;

public class PageSliderSection {

    public Page page;
    public boolean isSelected;
    private final int[] pageListRange;
    public final String sectionName;
    public int itemSize;

    public PageSliderSection(Page page, int[] pageListRange) {
        this.page = page;
        this.pageListRange = pageListRange;
        // A missing or empty section, or one equal to the page number, produces the page-button
        // string followed by the page name. Otherwise page 3 in the section "News" reads "3 News",
        // or "News 3" in RTL layouts.
        if (page.getSection() == null || page.getSection().length() == 0 || page.getSection().equals(String.valueOf(page.getNumber()))) {
            sectionName = GApp.sInstance.getString(R.string.btn_page) + " " + page.getName();
        } else if (page.getLayout().isRightToLeft()) {
            sectionName = page.getSection() + " " + page.getNumber();
        } else {
            sectionName = page.getNumber() + " " + page.getSection();
        }
    }

    @NonNull
    @Override
    public String toString() {
        if (!TextUtils.isEmpty(sectionName)) {
            return sectionName;
        }
        return super.toString();
    }

    public boolean containsPage(Page page) {
        // The check is inclusive on the range's first and last entries; the range must not be
        // empty.
        return page.getNumber() >= pageListRange[0] && page.getNumber() <= pageListRange[pageListRange.length - 1];
    }

    public void setIsSelected(Page page) {
        isSelected = containsPage(page);
    }

    public boolean isSelected() {
        return isSelected;
    }

    public int getPagesCount() {
        return pageListRange.length;
    }
}
