/*
 * Supplies PdfDocument instances for one library item, either from a single complete PDF or from
 * separately downloaded page-range files. When the full file passes the consistency check, it is
 * opened at once. Otherwise, the controller listens for download events and builds a map of
 * ranges, and queued chunk downloads run one after another on a single-thread pool. Each completed
 * chunk is copied into its range file, its pages are added to mDownloadedPagesHash and its
 * document is opened. getDocument then opens range documents lazily and can rotate the queue
 * toward a requested range. release tears down the document, the chunk downloads and the
 * subscription.
 */
package ep.odyssey;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.downloading.DownloadTask;
import com.evsanor.pressreader.android.core.logger.Timber;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItemDownloader;
import com.evsanor.pressreader.android.core.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import rx.Subscription;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class PdfDocumentController {

    private final MyLibraryItem mItem;
    /**
     * Whole-issue page indexes whose range file is present on disk; guarded by its own monitor
     * because download callbacks add to it from the pool thread.
     */
    private final HashSet<Integer> mDownloadedPagesHash = new HashSet<>();

    private int clientNumber;
    private String deviceId;
    private String activationPassword;
    private PdfDocument mDoc;
    /**
     * Maps each range to its opened document, or to null until it is opened; a LinkedHashMap keeps
     * the ranges in the item's order so lookups scan them in sequence.
     */
    private HashMap<PdfRange, PdfDocument> mRangeDocuments;

    /**
     * Ranges still waiting for download, in order; the head is the next one executeNext starts.
     */
    private ArrayBlockingQueue<PdfRange> mQueue;
    private ThreadPool mPool;
    private Subscription mDownloadSubscription;

    public PdfDocumentController(MyLibraryItem item, int clientNumber, String deviceId, String activationPassword) {
        mItem = item;
        this.clientNumber = clientNumber;
        this.deviceId = deviceId;
        this.activationPassword = activationPassword;

        if (item.checkPdfFileConsistency()) {
            mDoc = new PdfDocument(item, clientNumber, deviceId, activationPassword);
            mRangeDocuments = null;
        } else {
            // Only needed while the full file is incomplete: events are handled on the computation
            // scheduler, and onDownloadComplete may switch to the full file or rebuild the ranges.
            mDownloadSubscription = MyLibraryItemDownloader.createDownloadEventObs()
                    .observeOn(Schedulers.computation())
                    .subscribe(new Action1<MyLibraryItemDownloader.DownloadEvent>() {
                        @Override
                        public void call(MyLibraryItemDownloader.DownloadEvent downloadEvent) {
                            onDownloadComplete(downloadEvent);
                        }
                    });

            initRangeDocuments(item);
        }
    }

    /**
     * Both bounds are inclusive: adding 3..6 records pages 3, 4, 5 and 6.
     */
    private void addPages(int startPage, int endPage) {
        synchronized (mDownloadedPagesHash) {
            for (int i = startPage; i <= endPage; i++) {
                mDownloadedPagesHash.add(i);
            }
        }
    }

    /**
     * Does nothing beyond clearing the map when the item lists no partial URLs, so getDocument
     * then returns null until the full file is consistent.
     */
    private void initRangeDocuments(MyLibraryItem item) {
        if (item.mPartialPdfDownloadUrls != null && !item.mPartialPdfDownloadUrls.isEmpty()) {
            // One core and one maximum thread with a queue bounded to the range count, so chunks
            // download strictly one at a time.
            mPool = new ThreadPool("PdfDocumentController-DownloadManager",
                    new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
                            new LinkedBlockingDeque<Runnable>(item.mPartialPdfDownloadUrls.size()),
                            new ThreadPool.DefaultThreadFactory("PdfDocumentController-DownloadManager") {
                                @Override
                                public Thread newThread(Runnable r) {
                                    Thread thread = super.newThread(r);
                                    // Priority 2 is below Thread.NORM_PRIORITY (5), keeping chunk
                                    // downloads behind foreground work.
                                    thread.setPriority(2);
                                    return thread;
                                }
                            }));
            mRangeDocuments = new LinkedHashMap<>(item.mPartialPdfDownloadUrls.size());
            mQueue = new ArrayBlockingQueue<>(item.mPartialPdfDownloadUrls.size());

            for (final PdfRange range : item.mPartialPdfDownloadUrls) {
                // Every range is entered first with a null document so getDocument can find it
                // before its file exists.
                mRangeDocuments.put(range, null);
                try {
                    File file = range.getPdfFile(mItem);
                    // A missing or zero-length file is downloaded into a temp file; otherwise the
                    // range's pages count as already downloaded.
                    if (!file.exists() || file.length() == 0) {
                        range.downloadTask = new DownloadTask(
                                2,
                                range.DownloadUrs,
                                File.createTempFile("chunk", range.toString(),
                                        DataStorageHelper.getCacheDir("temp")));
                        range.downloadTask.setOnProgressUpdateListener(new DownloadTask.OnProgressUpdateListener() {
                            @Override
                            public void onProgressUpdate(long currentSize, long totalSize) {
                                // Example: 250 of 1000 bytes gives 25. The long product is
                                // promoted to float before division.
                                int progress = (int) (currentSize * 100 * 1.0f / totalSize);
                                // Throttles events to steps of at least 5 points below 100: from
                                // 10, a reading of 13 is skipped and 15 is posted. Completion is
                                // reported by the other listener.
                                if (range.progress != progress && progress < 100 && Math.abs(range.progress - progress) >= 5) {
                                    range.progress = progress;
                                    MyLibraryItemDownloader.DownloadEvent event = new MyLibraryItemDownloader.DownloadEvent(mItem,
                                            128,
                                            range);
                                    event.completed = false;
                                    try {
                                        // Bus failures are reported as handled exceptions so they
                                        // never abort the download callback.
                                        GApp.sInstance.getBus().postEvent(event);
                                    } catch (Throwable e) {
                                        GApp.sInstance.getCrashReportService().sendHandledException(e);
                                    }
                                }

                            }
                        });
                        range.downloadTask.setOnDownloadCompleteListener(new DownloadTask.OnDownloadCompleteListener() {
                            @Override
                            public void onDownloadComplete(boolean success, File result) {
                                if (success) {
                                    try {
                                        FileUtil.copyFile(result, range.getPdfFile(mItem), true);
                                        FileUtil.deleteFile(result);
                                        // Clearing the task is what lets getDocument open this
                                        // range, since it opens only ranges whose task is null.
                                        range.downloadTask = null;
                                        range.progress = 100;

                                        addPages(range.From, range.To);
                                        // Pages are marked first, then the document is opened
                                        // eagerly so the first page request does not pay the open
                                        // cost.
                                        getDocument(range.From);

                                        try {
                                            MyLibraryItemDownloader.DownloadEvent event = new MyLibraryItemDownloader.DownloadEvent(mItem,
                                                    128,
                                                    range);
                                            GApp.sInstance.getBus().postEvent(event);
                                        } catch (Throwable e) {
                                            GApp.sInstance.getCrashReportService().sendHandledException(e);
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        // A partly copied range file must not look complete when
                                        // the item is opened again, so it is removed with the chunk.
                                        range.getPdfFile(mItem).delete();
                                        result.delete();
                                    }
                                }
                                // Runs after both success and failure, so the next queued chunk
                                // always starts when this one ends.
                                executeNext();
                            }
                        });

                        synchronized (mQueue) {
                            // The queue capacity equals the range count and each range is offered
                            // at most once per call, so offer cannot fail for lack of space.
                            mQueue.offer(range);
                        }
                    } else {
                        addPages(range.From, range.To);
                    }
                } catch (Throwable e) {
                    // A failure for one range, such as temp file creation, is only printed: that
                    // range stays in the map with no task and a null document.
                    e.printStackTrace();
                }
            }

            // Starts only the first queued chunk; each completion listener starts the next.
            executeNext();
        } else {
            mRangeDocuments = null;
        }
    }

    private void onDownloadComplete(MyLibraryItemDownloader.DownloadEvent e) {
        // A state-128 event without a tag whose full file now passes the check ends the chunk
        // scheme, and the range files are deleted.
        if (e.item.equals(mItem) && e.state == 128 && e.tag == null) {
            if (mItem.checkPdfFileConsistency()) {
                stopChunkDownloads(true);
            }
        } else if (e.item.equals(mItem) && e.state == -1) {
            // On a state -1 event, ranges are rebuilt only if neither a range map nor a full
            // document exists and the full file is still incomplete.
            if (mRangeDocuments == null && mDoc == null && !mItem.checkPdfFileConsistency()) {
                initRangeDocuments(mItem);
            }
        }
    }

    /**
     * Skips queued ranges whose task has already been cleared and starts at most one task per
     * call.
     */
    private void executeNext() {
        synchronized (mQueue) {
            while (!mQueue.isEmpty()) {
                PdfRange range = mQueue.poll();
                if (range.downloadTask != null) {
                    mPool.execute(range.downloadTask);
                    break;
                }
            }
        }
    }

    public synchronized PdfDocument getDocument(int pageIndex) {
        return getDocument(pageIndex, false);
    }

    /**
     * Resolution order: a cached full document, then a newly consistent full file, then the range
     * containing pageIndex.
     */
    public synchronized PdfDocument getDocument(int pageIndex, boolean isWaitForDownload) {
        if (mDoc != null) {
            return mDoc;
        }

        if (mItem.checkPdfFileConsistency()) {
            mDoc = new PdfDocument(mItem, clientNumber, deviceId, activationPassword);
            return mDoc;
        }

        if (mRangeDocuments != null) {
            synchronized (mRangeDocuments) {
                for (PdfRange range : mRangeDocuments.keySet()) {
                    // Bounds are inclusive, and the first matching range in insertion order wins.
                    if (pageIndex >= range.From && pageIndex <= range.To) {
                        PdfDocument doc = mRangeDocuments.get(range);
                        if (doc == null) {
                            File file = range.getPdfFile(mItem);
                            // A file is opened only when no download task is pending for it, so a
                            // partly written range file is not opened.
                            if (file.exists() && range.downloadTask == null) {
                                doc = new PdfDocument(file, mItem, clientNumber, deviceId, activationPassword);
                                doc.setStartPageOffset(range.From - 1);
                                // An empty document is released and not cached, so a later call
                                // tries to open the file again.
                                if (doc.getPageCount() <= 0) {
                                    doc.requestRelease();
                                    Timber.e("PdfDocumentController",
                                            "There are no pages in the pdf. " + file.getAbsolutePath() + " Size=" + file.length());
                                    return null;
                                } else {
                                    mRangeDocuments.put(range, doc);
                                    addPages(range.From, range.To);
                                }
                            } else if (isWaitForDownload) {
                                // When waiting, the head of the queue is moved to the tail.
                                // Example: queue [A, B, C] and a request for C gives [B, C, A],
                                // and the next call gives [C, A, B]. Once the requested range is
                                // at the head, null is returned.
                                if (range.downloadTask != null) {
                                    synchronized (mQueue) {
                                        if (mQueue.contains(range)) {
                                            PdfRange first = mQueue.peek();
                                            if (range.equals(first)) {
                                                return null;
                                            }

                                            mQueue.remove(first);
                                            mQueue.offer(first);
                                        }
                                    }
                                }
                            }
                        }
                        // May be null when the range's file is not yet downloaded.
                        return doc;
                    }
                }
            }
        }
        return null;
    }

    public void release() {
        if (mDoc != null) {
            mDoc.requestRelease();
            mDoc = null;
        }

        // Passing false keeps the range files on disk for the next time the item is opened.
        stopChunkDownloads(false);

        if (mDownloadSubscription != null) {
            mDownloadSubscription.unsubscribe();
        }
    }

    /**
     * Clearing the queue first means a completion listener that fires during teardown finds
     * nothing for executeNext to start.
     */
    private void stopChunkDownloads(boolean isComplete) {
        if (mQueue != null) {
            synchronized (mQueue) {
                mQueue.clear();
            }
        }

        if (mRangeDocuments != null) {
            synchronized (mRangeDocuments) {
                Iterator<PdfRange> iterator = mRangeDocuments.keySet().iterator();

                while (iterator.hasNext()) {
                    PdfRange range = iterator.next();
                    if (range.downloadTask != null) {
                        range.downloadTask.cancel();
                    }
                    // When the full file is complete, the range files are no longer needed and are
                    // deleted.
                    if (isComplete) {
                        File pdfFile = range.getPdfFile(mItem);
                        if (pdfFile.exists()) {
                            pdfFile.delete();
                        }
                    }
                }

                for (PdfDocument doc : mRangeDocuments.values()) {
                    if (doc != null) {
                        doc.requestRelease();
                    }
                }
                // After clearing, getDocument finds no range and returns null unless a full
                // document becomes available.
                mRangeDocuments.clear();
            }
        }
        if (mPool != null) {
            mPool.shutdown();
        }
    }

    /**
     * With a full document, every page counts as downloaded.
     */
    public boolean isDownloadedPage(int pageIndex) {
        if (mDoc != null) {
            return true;
        } else {
            synchronized (mDownloadedPagesHash) {
                return mDownloadedPagesHash.contains(pageIndex);
            }
        }
    }

    /**
     * Returns 100 for a full document, the covering range's last recorded progress otherwise, and
     * 0 when no range covers pageIndex.
     */
    public int getCompleteProgress(int pageIndex) {
        int progress = 0;
        if (mDoc != null) {
            return 100;
        } else {
            if (mRangeDocuments != null) {
                synchronized (mRangeDocuments) {
                    Iterator<PdfRange> iterator = mRangeDocuments.keySet().iterator();
                    while (iterator.hasNext()) {
                        PdfRange range = iterator.next();
                        if (pageIndex >= range.From && pageIndex <= range.To) {
                            progress = range.progress;
                            break;
                        }
                    }
                }
            }
        }
        return progress;
    }

    public MyLibraryItem getMylibraryItem() {
        return mItem;
    }
}
