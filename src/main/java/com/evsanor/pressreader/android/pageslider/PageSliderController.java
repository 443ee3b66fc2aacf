/*
 * Backs a page slider for one library item by grouping the layout's pages into per-section lists,
 * pairing pages into spreads and section entries, opening a zip of page images in the background,
 * and scheduling high-quality thumbnail rendering from downloaded PDF pages. build must run first,
 * because every other path reads mItem and the section map it sets up. loadImageObservable serves
 * thumbnails from a 20-entry LRU cache or loads them on the io scheduler. Cache entries are
 * evicted when the zip arrives (placeholders) or a page becomes downloaded (tinted images), and
 * the evicted pages are passed to handleUpdatedPages. clear sets the destroyed flag, cancels
 * pending work and closes the zip.
 */
package com.evsanor.pressreader.android.pageslider;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

import androidx.collection.LruCache;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.graphics.PageBitmapLoader;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.utils.FileUtil;

import ep.odyssey.PdfDocument;
import ep.odyssey.PdfDocumentController;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class PageSliderController {
    /**
     * Delay in milliseconds, measured from mCreatedAt, that generatePdf waits before rendering
     * while the slider has not been shown yet.
     */
    private static final long sGeneratePdfDelay = 15000L;
    /**
     * Static, so every controller shares one worker thread with an unbounded queue, and
     * subscriptions made on it run one at a time.
     */
    private static final Scheduler mPool = Schedulers.from(new ThreadPoolExecutor(1, 1, 1L, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>(), new ThreadPool.DefaultThreadFactory("PageSliderController")));
    /**
     * Pixel height used for thumbnails rendered from PDF pages in generatePage.
     */
    private final int imageHeight = GApp.sInstance.getResources().getDimensionPixelOffset(R.dimen.slider_item_image_height);
    /**
     * Maps a section's index in the layout's section list to the consecutive pages of that
     * section, as built by buildSectionHash.
     */
    private HashMap<Integer, List<Page>> mSectionHash = new HashMap<>();
    private PdfDocumentController mPdfDocumentController;
    private MyLibraryItem mItem;
    /**
     * The default entry size is 1, so at most 20 pages are kept; every access synchronizes on this
     * cache itself.
     */
    private final LruCache<Page, BitmapCache> mImagesCache = new LruCache<>(20);

    /**
     * Page numbers whose high-quality thumbnail file is non-empty; generatePdf skips these pages.
     */
    private final HashSet<Integer> mPdfGeneratedHash = new HashSet<>();
    private final long mCreatedAt = System.currentTimeMillis();

    private ZipFile mPagesFile;

    private Subscription mLoadPagesFileSubscription;
    private Subscription mGeneratePdfSubscription;
    /**
     * Page numbers already known as downloaded; a page newly added here has its cached image
     * evicted so it reloads untinted.
     */
    private final HashSet<Integer> mDownloadedHash = new HashSet<>();
    private List<PageSliderPages> mPageItems = new ArrayList<>();
    private List<PageSliderSection> mSectionItems = new ArrayList<>();
    private Page currentPage;
    private boolean mDestroyInvoked;
    private boolean mShowInvoked;


    /**
     * Returns the first section list that contains the page by equals, or null when either
     * argument is null or no list contains it.
     */
    private static List<Page> getPageList(HashMap<Integer, List<Page>> sectionHash,
                                          Page page) {

        if (page == null || sectionHash == null) {
            return null;
        }

        for (List<Page> pages : sectionHash.values()) {
            if (pages.contains(page)) {
                return pages;
            }
        }
        return null;
    }

    /**
     * The section map is built before buildSections, because getPageListRange reads it. Seeding
     * mDownloadedHash first means generatePdf below evicts no cache entries for pages that were
     * already downloaded at build time.
     */
    public void build(MyLibraryItem item, PdfDocumentController pdfDocumentController) {
        mItem = item;
        mPdfDocumentController = pdfDocumentController;
        mSectionHash = buildSectionHash();
        if (mPdfDocumentController != null) {
            for (int i = 1; i <= mItem.getPagesCount(); i++) {
                if (mPdfDocumentController.isDownloadedPage(i)) {
                    synchronized (mDownloadedHash) {
                        mDownloadedHash.add(i);
                    }
                }
            }
        }
        // Only one zip load stays subscribed; its result replaces mPagesFile through doOnNext in
        // loadPagesFileObservable.
        if (mLoadPagesFileSubscription != null) {
            mLoadPagesFileSubscription.unsubscribe();
        }
        mLoadPagesFileSubscription = loadPagesFileObservable()
                .subscribe();

        generatePdf();

        buildPages();
        buildSections();
    }

    /**
     * Creates one entry per layout section; its range is null when the section's page is not found
     * in any list of mSectionHash.
     */
    private void buildSections() {
        mSectionItems = new ArrayList<>();
        for (Page page : getMyLibraryItem().getLayout().getSections()) {
            mSectionItems.add(new PageSliderSection(page, getPageListRange(page)));
        }
    }

    public List<PageSliderPages> getPages() {
        return mPageItems;
    }

    public List<PageSliderSection> getSections() {
        return mSectionItems;
    }

    /**
     * Linear scan that returns the first section whose containsPage accepts the page, or null.
     */
    public PageSliderSection getSectionItemByPage(Page page) {
        PageSliderSection sectionItem = null;

        if (page == null) {
            return null;
        }

        for (PageSliderSection ps : getSections()) {
            if (ps.containsPage(page)) {
                sectionItem = ps;
                break;
            }
        }

        return sectionItem;
    }

    /**
     * Pairs pages into spreads: page 1 always stands alone, and any other page is paired with its
     * getNextPage, after which i++ skips the following list entry. For a right-to-left item whose
     * last page number equals the list size and is even (for example page 8 of 8), that page stays
     * alone.
     */
    private void buildPages() {
        mPageItems = new ArrayList<>();
        List<Page> list = getMyLibraryItem().getLayout().getPages(
                true);
        for (int i = 0; i < list.size(); i++) {
            {
                Page page = list.get(i);
                Page pageNext = (page.getNumber() != 1) ? page
                        .getNextPage() : null;
                if (getMyLibraryItem().isRightToLeft()
                        && page.getNumber() == list.size()
                        && page.getNumber() % 2 == 0) {

                    pageNext = null;
                }
                PageSliderPages pages = new PageSliderPages();
                pages.page = page;
                pages.pageNext = pageNext;

                mPageItems.add(pages);
                if (pageNext != null) {
                    i++;
                }
            }
        }
    }

    private HashMap<Integer, List<Page>> getSectionHash() {
        return mSectionHash;
    }

    public PdfDocumentController getPdfDocumentController() {
        return mPdfDocumentController;
    }

    public MyLibraryItem getMyLibraryItem() {
        return mItem;
    }

    /**
     * Does nothing before build. It reopens the zip only when none is open yet.
     */
    public void downloadedThumbnails() {
        if (mItem == null) return;
        if (mPagesFile == null) {
            if (mLoadPagesFileSubscription != null) {
                mLoadPagesFileSubscription.unsubscribe();
            }
            mLoadPagesFileSubscription = loadPagesFileObservable()
                    .subscribe();
        }
    }

    /**
     * The destroyed flag is set first so that buildSectionHash and generatePdf stop. With the PDF
     * controller nulled, later generatePdf calls return at once.
     */
    public void clear() {
        mDestroyInvoked = true;
        if (mGeneratePdfSubscription != null && !mGeneratePdfSubscription.isUnsubscribed()) {
            mGeneratePdfSubscription.unsubscribe();
        }
        mGeneratePdfSubscription = null;
        if (mLoadPagesFileSubscription != null) {
            mLoadPagesFileSubscription.unsubscribe();
        }
        mLoadPagesFileSubscription = null;
        FileUtil.closeStream(mPagesFile);
        mPagesFile = null;
        mPdfDocumentController = null;
    }

    public ZipFile getZipFile() {
        return mPagesFile;
    }

    /**
     * Tries the small-pages file before the full pages file and keeps the first one that opens. If
     * neither opens it emits null, and doOnNext then closes and clears mPagesFile.
     */
    private Observable<ZipFile> loadPagesFileObservable() {
        return Observable.create(new Observable.OnSubscribe<ZipFile>() {

            @Override
            public void call(Subscriber<? super ZipFile> subscriber) {
                if (subscriber.isUnsubscribed()) return;

                ZipFile zipFile = null;
                List<File> files = new ArrayList<>();
                if (mItem.hasSmallPages()) {
                    files.add(mItem.getSmallPagesFile());
                }
                if (mItem.hasPages()) {
                    files.add(mItem.getPagesFile());
                }

                for (File file : files) {
                    if (subscriber.isUnsubscribed()) return;

                    // Missing or empty files are skipped, and an open failure is printed, leaving
                    // zipFile null so the next file is tried.
                    if (file.exists() && file.length() > 0) {
                        try {
                            zipFile = new ZipFile(file);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    if (zipFile != null) {
                        break;
                    }
                }

                // A zip opened after unsubscription is closed here, because no one would receive
                // it.
                if (subscriber.isUnsubscribed()) {
                    FileUtil.closeStream(zipFile);
                } else {
                    subscriber.onNext(zipFile);
                }
            }
        }).subscribeOn(Schedulers.io())
                .doOnNext(new Action1<ZipFile>() {
                    @Override
                    public void call(ZipFile zipFile) {
                        // The previous zip is closed before being replaced. Placeholder entries
                        // are then evicted so those pages reload their images from the new file.
                        FileUtil.closeStream(mPagesFile);
                        mPagesFile = zipFile;

                        removeDummyPagesFromCache();
                    }
                });
    }

    private boolean isDestroyed() {
        return mDestroyInvoked;
    }

    /**
     * Walks the pages in order, consuming pages from the front while they share the current
     * section, and stops at the first page that does not. Example: sections A and B, pages 1–2 in
     * A and 3–5 in B give {0:[1,2], 1:[3,4,5]}. Works on a copy because remove(0) mutates the
     * list.
     */
    private HashMap<Integer, List<Page>> buildSectionHash() {

        final HashMap<Integer, List<Page>> result = new HashMap<>();

        if (!isDestroyed()) {
            final List<Page> sections = mItem.getLayout().getSections();
            final List<Page> pages = new ArrayList<>(mItem.getLayout().getPages(true));

            for (int i = 0; i < sections.size(); i++) {
                if (isDestroyed()) return result;

                Page section = sections.get(i);
                result.put(i, new ArrayList<Page>());
                do {
                    if (pages.size() > 0 && !isDestroyed()
                            && pages.get(0).isSameSection(section)) {
                        result.get(i).add(pages.remove(0));
                    } else break;
                } while (true);
            }
        }
        return result;
    }

    /**
     * Returns {n} for a single page, or {first, last} ordered by min/max so a descending list such
     * as [7,6,5] still yields {5,7}. Returns null when the page is in no list.
     */
    public int[] getPageListRange(Page page) {
        final List<Page> list = getPageList(getSectionHash(), page);

        if (list != null && !list.isEmpty()) {
            int start = list.get(0).getNumber();
            int end = (list.size() > 1) ? list.get(list.size() - 1)
                    .getNumber() : start;

            int first = Math.min(start, end);

            int last = Math.max(start, end);

            if (first == last)
                return new int[] { first };
            return new int[] { first, last };
        }
        return null;
    }

    /**
     * A tinted, non-placeholder entry for a page that is now downloaded is removed, so the second
     * get returns null and the caller must load again.
     */
    public BitmapCache getBitmapCache(Page page) {
        synchronized (mImagesCache) {
            BitmapCache cache = mImagesCache.get(page);
            if (cache != null && !cache.dummy && cache.tint && getPdfDocumentController() != null
                    && getPdfDocumentController().isDownloadedPage(page.getNumber())) {
                mImagesCache.remove(page);
            }
            return mImagesCache.get(page);
        }
    }

    /**
     * Only pages that actually had an entry are reported, and handleUpdatedPages is called outside
     * the lock.
     */
    private void removePageFromCache(List<Page> pages) {
        if (pages.isEmpty()) return;
        List<Page> toNotify = new ArrayList<>();
        synchronized (mImagesCache) {
            for (Page page : pages) {
                if (mImagesCache.remove(page) != null) {
                    toNotify.add(page);
                }
            }
        }
        if (!toNotify.isEmpty()) {
            handleUpdatedPages(toNotify);
        }
    }

    /**
     * Iterates over a snapshot, so removing entries does not disturb the loop.
     */
    private void removeDummyPagesFromCache() {
        List<Page> toNotify = new ArrayList<>();
        synchronized (mImagesCache) {
            for (BitmapCache cache : mImagesCache.snapshot().values()) {
                if (cache.dummy) {
                    toNotify.add(cache.page);
                    mImagesCache.remove(cache.page);
                }
            }
        }
        if (!toNotify.isEmpty()) {
            handleUpdatedPages(toNotify);
        }
    }

    /**
     * Empty protected method that receives pages whose cached images were evicted. Subclasses may
     * override it.
     */
    protected void handleUpdatedPages(List<Page> pages) {
    }

    /**
     * A cache hit with a live bitmap is returned at once; for a downloaded page it only clears
     * tint and keeps the bitmap, unlike getBitmapCache, which evicts the entry. Otherwise the
     * thumbnail is loaded on the io scheduler.
     */
    public Observable<BitmapCache> loadImageObservable(final Page page, final int height) {
        synchronized (mImagesCache) {
            final BitmapCache cache = mImagesCache.get(page);
            if (cache != null && cache.bitmap != null && !cache.bitmap.isRecycled()) {
                if (cache.tint && !cache.dummy && getPdfDocumentController() != null
                        && getPdfDocumentController().isDownloadedPage(page.getNumber())) {
                    cache.tint = false;
                }
                return Observable.just(cache);
            }
        }

        return Observable.create(new Observable.OnSubscribe<BitmapCache>() {
            @Override
            public void call(Subscriber<? super BitmapCache> subscriber) {
                BitmapCache cache = new BitmapCache();
                cache.page = page;
                try {
                    PageBitmapLoader.ThumbnailParams params = new PageBitmapLoader.ThumbnailParams();
                    params.load = true;
                    int sample = 0;
                    ZipFile zipFile = getZipFile();
                    if (zipFile != null) {
                        File zFile = new File(zipFile.getName());
                        if (getMyLibraryItem().getSmallPagesFile().getName().equals(zFile.getName())) {
                            params.options.inSampleSize = sample;
                        }
                    }
                    if (subscriber.isUnsubscribed()) return;

                    // Prefer the high quality thumbnail rendered from the PDF, fall back to the regular one
                    boolean local = true;
                    File file = getMyLibraryItem().getCacheThumbnail(true,
                            page.getNumber(), sample, height);
                    if (subscriber.isUnsubscribed()) return;
                    // For the rendered high-quality file, the loader gets fresh RGB_565 options
                    // and high-quality scaling. Otherwise it uses the regular thumbnail file.
                    if (file.exists() && file.length() > 0) {
                        params.useHighQualityScale = true;
                        params.options = new BitmapFactory.Options();
                        params.options.inPreferredConfig = Bitmap.Config.RGB_565;
                    } else {
                        local = false;
                        file = getMyLibraryItem().getCacheThumbnail(false,
                                page.getNumber(), sample, height);
                    }

                    if (subscriber.isUnsubscribed()) return;
                    Bitmap bitmap = PageBitmapLoader.loadThumbnailBitmap(
                            file,
                            getMyLibraryItem(),
                            page.getNumber(),
                            zipFile,
                            sample,
                            height, params);

                    if (subscriber.isUnsubscribed()) return;
                    // The placeholder is white, at the requested height and the page's aspect
                    // ratio: a 600x800 page at height 200 gives a 150x200 bitmap. It is marked
                    // dummy so the zip arrival evicts it.
                    if (bitmap == null) {
                        float ratio = 1.0f * page.getRect().width
                                / page.getRect().height;
                        bitmap = Bitmap.createBitmap((int) (height * ratio),
                                height, Bitmap.Config.RGB_565);
                        Canvas canvas = new Canvas(bitmap);
                        canvas.drawColor(Color.WHITE);

                        cache.dummy = true;
                    }
                    if (subscriber.isUnsubscribed()) return;

                    PdfDocumentController controller
                            = getPdfDocumentController();
                    cache.bitmap = bitmap;
                    // tint is true for an image not taken from the high-quality file while a PDF
                    // controller exists, and for any placeholder. It is then cleared for
                    // downloaded real images. Example: regular thumbnail, page not downloaded
                    // gives true; after the page downloads it gives false.
                    cache.tint = !local && controller != null;
                    cache.tint = cache.tint || cache.dummy;
                    if (controller != null && !cache.dummy && controller.isDownloadedPage(page.getNumber())) {
                        cache.tint = false;
                    }
                } catch (Throwable tr) {
                    tr.printStackTrace();
                } finally {
                    // The entry is emitted even after an exception; if its bitmap is still null,
                    // doOnNext does not cache it.
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onNext(cache);
                        subscriber.onCompleted();
                    }
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .doOnNext(new Action1<BitmapCache>() {
                    @Override
                    public void call(BitmapCache cache) {
                        // Only entries holding a bitmap are cached, keyed by the requested page.
                        if (cache != null && cache.bitmap != null) {
                            synchronized (mImagesCache) {
                                mImagesCache.put(page, cache);
                            }
                        }
                    }
                });
    }

    /**
     * Both arguments are ignored; the whole pending set is recomputed.
     */
    public void pdfFileDownloaded(final int fileIndex, int error) {
        generatePdf();
    }

    public void onResume() {
        generatePdf();
    }

    /**
     * Cancels pending rendering; onResume schedules it again.
     */
    public void onPause() {
        if (mGeneratePdfSubscription != null && !mGeneratePdfSubscription.isUnsubscribed()) {
            mGeneratePdfSubscription.unsubscribe();
        }
        mGeneratePdfSubscription = null;
    }

    /**
     * Cancels any earlier schedule, collects all downloaded pages, records the newly downloaded
     * ones and evicts their cached images, drops pages already rendered, and schedules the rest.
     */
    private void generatePdf() {
        if (mGeneratePdfSubscription != null && !mGeneratePdfSubscription.isUnsubscribed()) {
            mGeneratePdfSubscription.unsubscribe();
        }
        mGeneratePdfSubscription = null;
        try {
            if (isDestroyed() || mItem == null || mItem.getLayout() == null
                    || getPdfDocumentController() == null) return;

            final int count = mItem.getPagesCount();
            synchronized (mPdfGeneratedHash) {
                List<Page> pdfList = new ArrayList<>();
                for (int i = 1; i <= count; i++) {
                    if (getPdfDocumentController().isDownloadedPage(i)) {
                        Page page = mItem.getLayout().getPage(i);
                        if (page != null) {
                            pdfList.add(page);
                        }
                    }
                }

                if (!pdfList.isEmpty()) {
                    synchronized (mDownloadedHash) {
                        List<Page> downloaded = new ArrayList<>();
                        for (Page page : pdfList) {
                            if (!mDownloadedHash.contains(page.getNumber())) {
                                mDownloadedHash.add(page.getNumber());
                                downloaded.add(page);
                            }
                        }
                        removePageFromCache(downloaded);
                    }
                }

                // Removes entries in place; continue skips i++ because remove shifts the next
                // entry into index i.
                int i = 0;
                while (i < pdfList.size()) {
                    if (mPdfGeneratedHash.contains(pdfList.get(i).getNumber())) {
                        pdfList.remove(i);
                        continue;
                    }
                    i++;
                }

                if (!pdfList.isEmpty()) {

                    // Before the slider is shown, postpone generation until sGeneratePdfDelay after creation
                    final long delay = (!mShowInvoked && System.currentTimeMillis() <= mCreatedAt + sGeneratePdfDelay)
                            ? Math.min(sGeneratePdfDelay, Math.abs(mCreatedAt + sGeneratePdfDelay - System.currentTimeMillis())) : 1000L;

                    // Each page is delayed by the same amount and then handed to generatePage.
                    // Results are ignored and errors are only printed.
                    mGeneratePdfSubscription = Observable.from(pdfList)
                            .delay(delay, TimeUnit.MILLISECONDS)
                            .flatMap(new Func1<Page, Observable<Page>>() {
                                @Override
                                public Observable<Page> call(Page page) {
                                    return generatePage(page, mPdfDocumentController);
                                }
                            })
                            .subscribeOn(mPool)
                            .subscribe(new Action1<Page>() {
                                @Override
                                public void call(Page page) {
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    throwable.printStackTrace();
                                }
                            });
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Skips rendering when the high-quality file is already non-empty. Otherwise it asks the
     * loader to render the downloaded PDF page into that file, retries once after waiting, and on
     * success deletes the regular thumbnail.
     */
    private Observable<Page> generatePage(final Page page, final PdfDocumentController controller) {
        return Observable.create(new Observable.OnSubscribe<Page>() {
            @Override
            public void call(Subscriber<? super Page> subscriber) {
                File toFile = null;
                try {
                    toFile = page.getLayout().getMyLibraryItem().getCacheThumbnail(true, page.getNumber(), 0, imageHeight);
                    if (subscriber.isUnsubscribed()) return;
                    if (toFile.length() == 0) {
                        final MyLibraryItem item = page.getLayout().getMyLibraryItem();
                        if (controller.isDownloadedPage(page.getNumber())) {
                            PdfDocument pdfDocument = controller.getDocument(page.getNumber());
                            if (pdfDocument != null) {
                                PageBitmapLoader.ThumbnailParams params = new PageBitmapLoader.ThumbnailParams();
                                params.useHighQualityScale = true;
                                params.pdfDocument = pdfDocument;
                                params.options = new BitmapFactory.Options();
                                params.options.inPreferredConfig = Bitmap.Config.RGB_565;

                                if (subscriber.isUnsubscribed()) return;
                                PageBitmapLoader.loadThumbnailBitmap(toFile, item, page.getNumber(), null, 0, imageHeight, params);
                                if (toFile.length() == 0) {
                                    // Wait up to about 3 seconds, then try rendering once more
                                    long max = 3000L;
                                    long n = 1L;
                                    // Sleeps 1 ms per step, so unsubscription is noticed within
                                    // about a millisecond. An interrupt ends the work without
                                    // emitting.
                                    while (max > 0L && !subscriber.isUnsubscribed()) {
                                        try {
                                            Thread.sleep(n);
                                            max -= n;
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                            return;
                                        }
                                    }

                                    if (subscriber.isUnsubscribed()) return;
                                    PageBitmapLoader.loadThumbnailBitmap(toFile, item, page.getNumber(), null, 0, imageHeight, params);
                                }

                                if (subscriber.isUnsubscribed()) return;
                                // Once the high-quality file exists, the regular thumbnail for the
                                // same page is no longer needed.
                                if (toFile.length() > 0) {
                                    File fromFile = item.getCacheThumbnail(false, page.getNumber(), 0, imageHeight);
                                    if (fromFile != null && fromFile.exists()) {
                                        fromFile.delete();
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable tr) {
                    tr.printStackTrace();
                } finally {
                    if (!subscriber.isUnsubscribed()) {
                        // Pages whose file was already non-empty on entry are also recorded here,
                        // so generatePdf stops rescheduling them.
                        if (toFile != null && toFile.length() > 0) {
                            synchronized (mPdfGeneratedHash) {
                                mPdfGeneratedHash.add(page.getNumber());
                            }
                        }
                        subscriber.onNext(page);
                    }
                }
            }
        });
    }

    /**
     * Resolved lazily from the item's stored page number and kept until setCurrentPage(null).
     */
    public Page getCurrentPage() {
        if (currentPage == null && getMyLibraryItem() != null
                && getMyLibraryItem().getLayout() != null) {
            currentPage = getMyLibraryItem().getLayout()
                    .getPage(getMyLibraryItem().getCurrentPageNumber());
        }
        return currentPage;
    }

    /**
     * Null clears the cached page so the next get reads the item again. The item is updated only
     * when the page number changes.
     */
    public void setCurrentPage(Page page) {
        if (page == null) {
            currentPage = null;
            return;
        }

        Page previousPage = getCurrentPage();
        int previusePageNumber = previousPage != null ? previousPage.getNumber() : -1;

        currentPage = page;

        if (currentPage != null && getMyLibraryItem() != null
                && previusePageNumber != currentPage.getNumber()) {
            getMyLibraryItem().setCurrentPageNumber(currentPage.getNumber());
        }
    }

    /**
     * After the flag is set, generatePdf uses the short 1000 ms delay.
     */
    void onShow() {
        mShowInvoked = true;
        generatePdf();
    }

    /**
     * Cache entry for one page: tint marks an image drawn before a high-quality PDF render exists,
     * and dummy marks a white placeholder.
     */
    static class BitmapCache {
        public Page page;
        public Bitmap bitmap;
        public boolean tint;
        public boolean dummy;
    }
}
