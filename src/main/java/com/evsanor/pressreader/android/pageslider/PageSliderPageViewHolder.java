/*
 * Holds one slider item made of two page views plus section labels and current-section markers.
 * build binds the item's pages to the two halves, lights each marker when that half continues the
 * current page's section, and picks section labels. The labels are either a separate name per half
 * or a single shared label when both halves belong to one section. cleanup drops the item and
 * cancels both halves' image loads.
 */
package com.evsanor.pressreader.android.pageslider;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.layout.Page;

class PageSliderPageViewHolder extends RecyclerView.ViewHolder {

    public PageSliderPages item;

    public final TextView txtSectionName;
    public final TextView txtSectionNameRight;
    public final TextView txtSectionNameDouble;
    public PageSliderPageView pageView;
    public PageSliderPageView pageViewRight;
    public View currentSection;
    public View currentSectionRight;

    public PageSliderPageViewHolder(View v) {
        super(v);

        txtSectionName = (TextView) itemView.findViewById(R.id.txtSection);
        txtSectionNameRight = (TextView) itemView.findViewById(R.id.txtSectionRight);
        txtSectionNameDouble = (TextView) itemView.findViewById(R.id.txtSectionDouble);
        pageView = (PageSliderPageView) itemView.findViewById(R.id.pageView);
        pageViewRight = (PageSliderPageView) itemView.findViewById(R.id.pageViewRight);
        currentSection = itemView.findViewById(R.id.sectionLeft);
        currentSectionRight = itemView.findViewById(R.id.sectionRight);
    }

    /**
     * RTL layouts use right gravity and truncate at the start, unless the section text holds any
     * right-to-left character, in which case truncation moves to the end. For example, an RTL
     * layout with the section "Sport" keeps START, while section text in Hebrew gets END.
     */
    public static void setSectionName(Page page, TextView txtSectionName) {
        TextUtils.TruncateAt ellipsize = page.getLayout().isRightToLeft() ? TextUtils.TruncateAt.START : TextUtils.TruncateAt.END;
        int gravity = page.getLayout().isRightToLeft() ? Gravity.RIGHT : Gravity.NO_GRAVITY;
        String pageSectionText = page.getSection();

        if (page.getLayout().isRightToLeft()) {
            boolean startsWithRTLText = false;
            // Scans for the first character of any right-to-left directionality class, wherever it
            // is in the text, and stops there. The section must not be null.
            for (int i = 0; i < pageSectionText.length(); i++) {
                switch (Character.getDirectionality(pageSectionText.charAt(i))) {

                    case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
                    case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
                    case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
                    case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
                        //  The section text contains RTL characters, so truncate at the end
                        ellipsize = TextUtils.TruncateAt.END;
                        startsWithRTLText = true;
                        break;
                }
                if (startsWithRTLText) {
                    break;
                }
            }
        }
        // Gravity and ellipsize are set only when they differ from the current values.
        if (txtSectionName.getGravity() != gravity) {
            txtSectionName.setGravity(gravity);
        }
        if (!ellipsize.equals(txtSectionName.getEllipsize())) {
            txtSectionName.setEllipsize(ellipsize);
        }
        txtSectionName.setText(pageSectionText);
    }

    private static void setPageGroupName(Page page, TextView txtSectionName) {
        // The label stays hidden on phones, for a null page, or when the section is just the page
        // number, such as page 7 with the section "7".
        if(!GlobalConfiguration.isTablet() || page == null || String.valueOf(page.getNumber()).equals(page.getSection())) {
            txtSectionName.setVisibility(View.INVISIBLE);
        } else {
            setSectionName(page, txtSectionName);
            // The neighbour checked is the next page in RTL layouts and the previous page
            // otherwise. The label shows only when that neighbour is missing or in another
            // section, so it appears at the start of a section.
            Page nextPageFromSame = page.getLayout().isRightToLeft() ? page.getNextPage() : page.getPrevPage();
            if (nextPageFromSame == null || !nextPageFromSame.getSection().equals(page.getSection())) {
                txtSectionName.setVisibility(View.VISIBLE);
            } else {
                txtSectionName.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void cleanup() {
        // The item is dropped and both halves' loads are cancelled; the adapter calls this on
        // recycle.
        this.item = null;
        if (pageView != null) {
            pageView.cancelLoadImage();
        }
        if (pageViewRight != null) {
            pageViewRight.cancelLoadImage();
        }
    }

    public void build(PageSliderController controller, PageSliderPages item, Page currentPage) {
        this.item = item;

        txtSectionName.setAlpha(1f);
        txtSectionNameRight.setAlpha(1f);
        txtSectionNameDouble.setAlpha(1f);

        // The shared label's text is cleared on each bind and set again only when that label is
        // used.
        txtSectionNameDouble.setText("");

        // A null page in either slot hides that half, as PageSliderPageView.build handles.
        pageView.build(controller, this.item.page, currentPage);
        pageViewRight.build(controller, this.item.pageNext, currentPage);

        // The left marker shows when the left page shares the current page's section and maps to
        // the same section object. The comparison is by reference. The page before it must also
        // have that non-empty section.
        PageSliderSection itemByPage = controller.getSectionItemByPage(currentPage);
        if(item.page != null && item.page.getSection().equals(currentPage.getSection()) && controller.getSectionItemByPage(item.page) == itemByPage && item.page.getPrevPage() != null && !TextUtils.isEmpty(item.page.getPrevPage().getSection()) && item.page.getPrevPage().getSection().equals(currentPage.getSection())) {
            currentSection.setVisibility(View.VISIBLE);
        } else {
            currentSection.setVisibility(View.INVISIBLE);
        }

        // The right marker mirrors the left one, using pageNext and the page after it.
        if(item.pageNext != null && item.pageNext.getSection().equals(currentPage.getSection()) && controller.getSectionItemByPage(item.pageNext) == itemByPage && item.pageNext.getNextPage() != null && !TextUtils.isEmpty(item.pageNext.getNextPage().getSection()) && item.pageNext.getNextPage().getSection().equals(currentPage.getSection())) {
            currentSectionRight.setVisibility(View.VISIBLE);
        }  else {
            currentSectionRight.setVisibility(View.INVISIBLE);
        }

        setPageGroupName(this.item.page, txtSectionName);
        setPageGroupName(this.item.pageNext, txtSectionNameRight);

        // When both halves share a section and either single label would be visible, one shared
        // label replaces both.
        if(this.item.page != null && this.item.pageNext != null && this.item.page.getSection().equals(this.item.pageNext.getSection()) && (txtSectionName.getVisibility() == View.VISIBLE || txtSectionNameRight.getVisibility() == View.VISIBLE)) {
            setSectionName(this.item.page, txtSectionNameDouble);
            txtSectionNameDouble.setVisibility(View.VISIBLE);
            txtSectionName.setVisibility(View.INVISIBLE);
            txtSectionNameRight.setVisibility(View.INVISIBLE);
        } else {
            txtSectionNameDouble.setVisibility(View.INVISIBLE);
        }
    }
}
