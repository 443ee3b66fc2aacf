package com.evsanor.pressreader.android.core.analytics.readingmap.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of an issue on screen in the page view. Serialized as
 * {"IssueId", "Pages": [{"PageNumber", "Left", "Top", "Width", "Height", "Zoom", "RelativeZoom",
 * "Visibility"}, ...]}.
 */
public class NewspaperFrame extends ReadingMapEntity.Frame {

    /**
     * The part of one page on screen. Offsets and sizes are fractions of the page's size.
     */
    public static class Page {
        private final float mLeft;
        private final float mTop;
        private final float mWidth;
        private final float mHeight;
        private final float mZoom;
        private final float mRelativeZoom;
        /**
         * Share of the view's width this page takes, 0 to 1.
         */
        public final float mVisibilityRate;
        private final int mPageNumber;

        /**
         * @param zoom         scale in percent
         * @param relativeZoom scale relative to the page's fitted scale
         */
        public Page(float left, float top, float width, float height, float zoom, float relativeZoom,
                    float visibilityRate, int pageNumber) {
            mLeft = left;
            mTop = top;
            mWidth = width;
            mHeight = height;
            mZoom = zoom;
            mRelativeZoom = relativeZoom;
            mVisibilityRate = visibilityRate;
            mPageNumber = pageNumber;
        }

        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("PageNumber", mPageNumber);
            json.put("Left", mLeft);
            json.put("Top", mTop);
            json.put("Width", mWidth);
            json.put("Height", mHeight);
            json.put("Zoom", mZoom);
            json.put("RelativeZoom", mRelativeZoom);
            json.put("Visibility", mVisibilityRate);
            return json;
        }
    }

    private final String mIssueId;
    private final List<Page> mPages = new ArrayList<Page>();

    public NewspaperFrame(String issueId) {
        mIssueId = issueId;
    }

    /**
     * Null entries (pages hardly on screen) are skipped.
     */
    public void addPage(Page[] pages) {
        for (Page page : pages) {
            if (page != null) {
                mPages.add(page);
            }
        }
    }

    @Override
    protected boolean isEmpty() {
        return mPages.isEmpty();
    }

    @Override
    protected JSONObject toJson() throws JSONException {
        JSONArray pages = new JSONArray();
        for (Page page : mPages) {
            pages.put(page.toJson());
        }
        JSONObject frame = new JSONObject();
        frame.put("IssueId", mIssueId);
        frame.put("Pages", pages);
        return frame;
    }
}
