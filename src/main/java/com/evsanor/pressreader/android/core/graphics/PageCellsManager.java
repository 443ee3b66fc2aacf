package com.evsanor.pressreader.android.core.graphics;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.evsanor.pressreader.android.core.layout.Page;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import rx.Scheduler;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

/**
 * The sharp zoom cells of one page, drawn over the zoom background once the page is scaled up.
 * <p>
 * The zooms zip holds, next to "p&lt;N&gt;_bg.jpg", the cells of page N as
 * "p&lt;N&gt;_fg_&lt;x&gt;_&lt;y&gt;.png" (or .jpg), where x and y are the cell's top-left corner in pixels of
 * the page at its first zoom scale. A cell reaches to the next cell's corner, or to the page edge.
 * The cell list and the bitmaps are read on one background thread; the listener hears when a
 * bitmap is ready. Bitmaps of cells that leave the view port are freed.
 */
public class PageCellsManager {

    public interface OnBitmapLoadedListener {
        /**
         * Called on the loading thread.
         */
        void onBitmapLoaded();
    }

    public static class PageCell {
        private final String mEntryName;
        private final RectF mRect;
        private volatile Bitmap mBitmap;

        PageCell(String entryName, RectF rect) {
            mEntryName = entryName;
            mRect = rect;
        }

        /**
         * The cell's area in page units.
         */
        public RectF getRect() {
            return mRect;
        }

        /**
         * Null until the cell has been loaded, and again after it left the view port.
         */
        public Bitmap getBitmap() {
            return mBitmap;
        }
    }

    private final File mZoomsFile;
    private final int mPageNumber;
    private final float mZoomScale;
    private final float mPageWidth;
    private final float mPageHeight;
    private final Scheduler.Worker mWorker = Schedulers.io().createWorker();
    /** Cells being loaded, and cells that failed to load (not tried again). */
    private final Set<PageCell> mRequested = new HashSet<>();
    private volatile List<PageCell> mCells;
    private volatile boolean mRecycled;
    private volatile OnBitmapLoadedListener mListener;

    public PageCellsManager(Page page) {
        mZoomsFile = page.getLayout().getMyLibraryItem().getZoomsFile();
        mPageNumber = page.getNumber();
        // The first zoom scale is a percentage: 150 means the zoom images are 1.5 times the page.
        mZoomScale = page.getZoomScales()[0] / 100f;
        mPageWidth = page.getRect().width;
        mPageHeight = page.getRect().height;

        mWorker.schedule(new Action0() {
            @Override
            public void call() {
                mCells = readCells();
                notifyListener();
            }
        });
    }

    public void setOnBitmapLoadedListener(OnBitmapLoadedListener listener) {
        mListener = listener;
    }

    /**
     * The cells whose area, at the given scale, meets the view port (pixels from the page's
     * top-left corner). Missing bitmaps of those cells are queued for loading; bitmaps of the
     * other cells are freed. Empty until the cell list has been read. Call it from the thread that
     * draws.
     */
    public List<PageCell> getVisiblePageCells(RectF pageViewPort, float scale) {
        List<PageCell> cells = mCells;
        if (cells == null || mRecycled) {
            return Collections.emptyList();
        }

        List<PageCell> visible = new ArrayList<>();
        final List<PageCell> toLoad = new ArrayList<>();
        RectF scaled = new RectF();
        for (PageCell cell : cells) {
            scaled.set(cell.mRect.left * scale, cell.mRect.top * scale, cell.mRect.right * scale, cell.mRect.bottom * scale);
            if (RectF.intersects(scaled, pageViewPort)) {
                visible.add(cell);
                if (cell.mBitmap == null) {
                    synchronized (mRequested) {
                        if (mRequested.add(cell)) {
                            toLoad.add(cell);
                        }
                    }
                }
            } else {
                Bitmap bitmap = cell.mBitmap;
                if (bitmap != null) {
                    cell.mBitmap = null;
                    bitmap.recycle();
                }
            }
        }

        if (!toLoad.isEmpty()) {
            mWorker.schedule(new Action0() {
                @Override
                public void call() {
                    load(toLoad);
                }
            });
        }
        return visible;
    }

    /**
     * Stops the loading thread and frees every bitmap. The manager cannot be used afterwards.
     */
    public void recycle() {
        mRecycled = true;
        mWorker.unsubscribe();
        List<PageCell> cells = mCells;
        if (cells != null) {
            for (PageCell cell : cells) {
                Bitmap bitmap = cell.mBitmap;
                if (bitmap != null) {
                    cell.mBitmap = null;
                    bitmap.recycle();
                }
            }
        }
    }

    private void load(List<PageCell> cells) {
        for (PageCell cell : cells) {
            if (mRecycled) {
                return;
            }
            Bitmap bitmap = PageBitmapLoader.loadBitmap(mZoomsFile, cell.mEntryName);
            if (bitmap == null) {
                // Stays requested, so a broken cell is not read again on every frame.
                continue;
            }
            cell.mBitmap = bitmap;
            if (mRecycled) {
                cell.mBitmap = null;
                bitmap.recycle();
                return;
            }
            synchronized (mRequested) {
                mRequested.remove(cell);
            }
            notifyListener();
        }
    }

    private void notifyListener() {
        OnBitmapLoadedListener listener = mListener;
        if (listener != null && !mRecycled) {
            listener.onBitmapLoaded();
        }
    }

    /**
     * Lists this page's cell entries of the zooms zip. Empty when the zip is missing or unreadable.
     */
    private List<PageCell> readCells() {
        List<PageCell> cells = new ArrayList<>();
        if (mZoomsFile == null || !mZoomsFile.exists()) {
            return cells;
        }

        Pattern pattern = Pattern.compile("p" + mPageNumber + "_fg_(\\d+)_(\\d+)\\.(png|jpg)");
        List<String> names = new ArrayList<>();
        List<int[]> corners = new ArrayList<>();
        TreeSet<Integer> xs = new TreeSet<>();
        TreeSet<Integer> ys = new TreeSet<>();
        ZipFile zip = null;
        try {
            zip = new ZipFile(mZoomsFile);
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                Matcher matcher = pattern.matcher(name);
                if (matcher.matches()) {
                    int x = Integer.parseInt(matcher.group(1));
                    int y = Integer.parseInt(matcher.group(2));
                    names.add(name);
                    corners.add(new int[] { x, y });
                    xs.add(x);
                    ys.add(y);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Page edges in zoom pixels
        float right = mPageWidth * mZoomScale;
        float bottom = mPageHeight * mZoomScale;
        for (int i = 0; i < names.size(); i++) {
            int x = corners.get(i)[0];
            int y = corners.get(i)[1];
            Integer nextX = xs.higher(x);
            Integer nextY = ys.higher(y);
            RectF rect = new RectF(x / mZoomScale, y / mZoomScale,
                    (nextX != null ? nextX : right) / mZoomScale,
                    (nextY != null ? nextY : bottom) / mZoomScale);
            cells.add(new PageCell(names.get(i), rect));
        }
        return cells;
    }
}
