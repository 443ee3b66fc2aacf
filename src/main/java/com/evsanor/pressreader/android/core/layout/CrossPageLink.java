package com.evsanor.pressreader.android.core.layout;

/**
 * A "continued on page N" mark of an article: the area on the owner's page and the page number
 * it leads to.
 */
public class CrossPageLink {

    private final int mPageNumber;
    private LayoutRect mRect;

    /**
     * @param owner the article that carries the mark
     * @param pageNumber the page it leads to
     */
    public CrossPageLink(Article owner, int pageNumber) {
        mPageNumber = pageNumber;
    }

    public int getPageNumber() {
        return mPageNumber;
    }

    public LayoutRect getRect() {
        return mRect;
    }

    public void setRect(LayoutRect rect) {
        mRect = rect;
    }
}
