/*
 * Returns highlight rectangles for search text on one page at a time, loading that page's word
 * index lazily. The first filter call for a page returns null and starts a pool job, which
 * extracts the page's index file from the item's archive if needed and parses it. When words load,
 * the job invalidates the parent view, so the next draw can call filter again and get rectangles.
 * Moving to another page or calling recycle flags the old state as cancelled; its job then stops
 * at its next check.
 */
package com.evsanor.pressreader.android.newspaperview;

import android.graphics.RectF;
import android.view.View;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.layout.WordHighlight;
import com.evsanor.pressreader.android.core.layout.WordHighlightList;
import com.evsanor.pressreader.android.core.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PageIndex {

    private final View mParent;
    /**
     * State for the page currently requested; it is replaced whenever filter sees a different
     * page.
     */
    private PageIndexState mPageIndexState;

    private class PageIndexState {

        public final Page page;
        public volatile boolean isCanceled;
        /**
         * Both fields are volatile because the pool thread writes them while the UI thread reads
         * them.
         */
        public volatile WordHighlightList wordList;

        public PageIndexState(Page page) {
            this.page = page;

            // Source is the whole item's archive; file is this page's extracted index.
            final File source = page.getLayout().getMyLibraryItem().getIndexFile();
            final File file = page.getIndexFile();

            GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("PageIndex loadWorldList") {
                @Override
                public void run() {

                    unpackIndexFile(source, file);

                    // Checked after the possibly slow extraction, so a cancelled page skips
                    // parsing.
                    if (isCanceled) {
                        return;
                    }

                    wordList = new WordHighlightList(file);

                    // An empty index gives nothing to draw, so no redraw is requested.
                    if (isCanceled || wordList.isEmpty()) {
                        return;
                    }

                    if (mParent != null) {
                        mParent.postInvalidate();
                    }
                }
            });
        }

        /**
         * Returns null, not an empty list, both when the index is not loaded and when nothing
         * matches; otherwise it returns every rectangle of every matched word.
         */
        public List<RectF> filter(String filter) {

            List<RectF> rectList = null;

            if (wordList != null) {
                for (WordHighlight wordHighlight : wordList.findMatched(filter)) {
                    for (RectF r : wordHighlight.getRectList(filter)) {
                        if (rectList == null) {
                            rectList = new ArrayList<>();
                        }
                        rectList.add(r);
                    }
                }
            }

            return rectList;
        }
    }

    public PageIndex(View parent) {
        mParent = parent;
    }

    public List<RectF> filter(Page page, String filter) {
        // Pages are compared by reference, so only the same Page object reuses the loaded index.
        if (mPageIndexState == null || mPageIndexState.page != page) {
            if (mPageIndexState != null) {
                mPageIndexState.isCanceled = true;
            }

            mPageIndexState = new PageIndexState(page);

            return null;
        }

        return mPageIndexState.filter(filter);
    }

    public void recycle() {
        if (mPageIndexState != null) {
            mPageIndexState.isCanceled = true;
        }
    }

    /**
     * Does nothing if the archive is missing or empty, or if the target already exists. Otherwise
     * it extracts only the entry named like the target into the target's folder. Errors are
     * printed and swallowed, and the caller still goes on to read the target path.
     */
    private static void unpackIndexFile(File zipFile, File file) {
        if (!zipFile.exists() || zipFile.length() == 0) {
            return;
        }

        if (file.exists()) {
            return;
        }

        try {
            List<String> list = new ArrayList<>();
            list.add(file.getName());
            FileUtil.unzip(zipFile.getAbsolutePath(), file.getParentFile().getAbsolutePath(), list);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
