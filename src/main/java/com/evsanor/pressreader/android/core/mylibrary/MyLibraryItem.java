/*
 * Holds one issue of the user's library: its metadata and feature restrictions, a bit-flag
 * download state in an AtomicInteger, the files of each downloaded part, and the loaded layout.
 * download, pauseDownloading, resumeDownloading, stopDownloading and licenseUpdate change the
 * DOWNLOADING and PAUSED bits and hand the work to the app's download service helper; pause,
 * resume and stop also persist the state. The protected updateDownloadProgress, addState and
 * updateState record progress, add part bits and derive READY from them. correctState rechecks
 * every part file and clears the bits of broken ones before readiness is recomputed. Part files
 * live in a data directory taken from an explicit base directory or the default data root, with a
 * separate cache directory, and several database and file tasks run on the app's thread pool.
 */
package com.evsanor.pressreader.android.core.mylibrary;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.advertisement.AdvertisementPlasticBag;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.downloading.AdvertisementBagsDownloader;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.layout.IssueLayout;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.layout.trx.ExpungeDbAdapter;
import com.evsanor.pressreader.android.core.layout.trx.PageDbAdapter;
import com.evsanor.pressreader.android.core.mylibrary.trx.MyLibraryItemDbAdapter;
import com.evsanor.pressreader.android.core.mylibrary.trx.MyLibraryStatsDbAdapter;
import com.evsanor.pressreader.android.core.net.JsonRequestHelper;
import com.evsanor.pressreader.android.core.utils.Extensions;
import com.evsanor.pressreader.android.core.utils.FileInfo;
import com.evsanor.pressreader.android.core.utils.FileUtil;
import com.evsanor.pressreader.android.core.utils.FilesCleaner;

import ep.odyssey.PdfRange;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

/**
 * STATE_HAS_EVERYTHING is computed once, when this class is initialized, from GApp.sInstance. The
 * application instance must therefore exist by then, and the zooms-or-PDF choice built into that
 * constant stays fixed for the process.
 */
public class MyLibraryItem implements Cloneable {
    public static final String FOLDER = "issues";
    /**
     * Single-bit flags OR-ed together in mState. Each downloaded part sets its own bit, while
     * DOWNLOADING, PAUSED and READY record control status; for instance a state of 2 | 4 | 16 = 22
     * means downloading with the thumbnail and pages present.
     */
    protected static final int STATE_DOWNLOADING = 2;
    protected static final int STATE_HAS_INDEX = 512;
    public static final int STATE_HAS_LAYOUT = 8;
    public static final int STATE_HAS_LICENSE = -1;
    public static final int STATE_HAS_PAGES = 16;
    protected static final int STATE_HAS_PAGES_INFO = 64;
    public static final int STATE_HAS_PDF = 128;
    public static final int STATE_HAS_SMALL_PAGES = 2048;
    public static final int STATE_HAS_THUMBNAIL = 4;
    protected static final int STATE_HAS_ZOOMS = 32;
    protected static final int STATE_PAUSED = 256;
    protected static final int STATE_READY = 1;
    /**
     * Has the same value, 64, as STATE_HAS_PAGES_INFO, so isSemiReady and STATE_HAS_EVERYTHING
     * test that very bit.
     */
    private static int STATE_SEMIREADY = 64;
    protected static final int STATE_TEXT_SEARCH_READY = 1024;
    // all parts of a completely downloaded issue; PDF replaces zooms when supported
    protected static final int STATE_HAS_EVERYTHING = STATE_SEMIREADY | STATE_HAS_THUMBNAIL | STATE_HAS_LAYOUT
            | STATE_HAS_PAGES | STATE_HAS_INDEX | STATE_HAS_SMALL_PAGES
            | (GApp.sInstance.isPDFSupported() ? STATE_HAS_PDF : STATE_HAS_ZOOMS);
    public final List<PdfRange> mPartialPdfDownloadUrls = new ArrayList<>();
    /**
     * Joined one per line by getLicenseUrlsString.
     */
    protected final List<String> mLicenseUrls = new ArrayList<String>();
    public int EncryptionType = 2;
    public String ActivationPassword;
    protected long mId;
    protected String mIssueId;
    private boolean mIsFree;
    protected boolean mIsOpened;
    protected boolean mIsRightToLeft;
    protected Date mIssueOpenDate;
    protected String mCertificateString;
    /**
     * Bit set of the STATE_ flags, read through getState and written both by plain set calls and
     * by the compare-and-set loop in addState.
     */
    protected AtomicInteger mState = new AtomicInteger();
    protected int mLayoutVersion;
    protected boolean mEnableSmart;
    private Newspaper.NewspaperType mType;
    protected long mSentTime;
    protected long mMessageDate;
    protected Date mExpirationDate;
    /**
     * Page the reader last stood on, starting at page 1; setCurrentPageNumber also persists it.
     */
    protected int mCurrentPageNumber = 1;
    protected int mPagesCount;
    // parent newspaper name
    protected String mParentName;
    protected boolean mPagePrintingDisabled;
    protected boolean mArticlePrintingDisabled;
    protected boolean mCommentsDisabled;
    protected boolean mArticleEmailSharingDisabled;
    protected boolean mDiggitDisabled;
    protected boolean mDeliciousDisabled;
    protected boolean mFacebookDisabled;
    protected boolean mTwitterDisabled;
    protected boolean mVoteDisabled;
    protected boolean mBookmarksRestricted;
    protected String mExpungeVersion = "";
    protected boolean mIsAdvice;
    protected long mMessageId;
    protected Date mDownloadDate;
    protected boolean mPreventCleanUp;
    protected String mServiceName;
    protected boolean mSmartFlowDisabled;
    protected int mSoundDisabled;
    protected String mCountry;
    protected String mLanguage;
    protected String mLanguageIso;
    protected boolean mLivejournalDisabled;
    protected boolean mWordpressDisabled;
    protected boolean mEvernoteDisabled;
    protected boolean mInstapaperDisabled;
    protected boolean mTranslationDisabled;
    protected boolean mCopyArticleDisabled;
    /**
     * Holds -1 until a value is assigned; isRadioSupported demands exactly 1.
     */
    protected int mIsLanguageSupported = -1;
    protected int mBackgroundColor = -1;
    protected boolean mOneNoteSharingDisabled;
    /**
     * When set, getDataDir returns this directory outright instead of resolving one under the
     * default data directory, and getRootCacheDir puts the cache inside it.
     */
    protected File mBaseDir;
    protected String mParentCid;
    protected String mSupplementName;
    private boolean mIsTracked;
    protected String mTitle;
    private String mSchedule;
    private boolean mIsVirtual;
    private int mWidth;
    private int mHeight;
    private AdvertisementPlasticBag mAdvertisementPlasticBag;
    private OnDownloadProgressListener mOnDownloadProgressListener;
    /**
     * Downloads progress.
     */
    private final AtomicInteger mProgress = new AtomicInteger();
    /**
     * Caches a FileInfo for each archive that opened as a zip, keyed by its lower-cased absolute
     * path, so checkZipFileConsistency can skip reopening a file that FileInfo still matches.
     */
    private final Hashtable<String, FileInfo> mZipFileInfo = new Hashtable<>();
    private String mTitleSimplied;
    private Issue mIssue;
    protected IssueLayout mLayout;
    private boolean mDownloadAsAdvice;

    public long getId() {
        return mId;
    }

    public String getIssueId() {
        return mIssueId;
    }

    public void setIssueId(String issueId) {
        mIssueId = issueId;
    }

    /**
     * Resolves through getIssue, so the first call builds an Issue from the id, title, language
     * ISO and layout version when none was set.
     */
    public String getCid() {
        return getIssue().getCid();
    }

    public Date getIssueDate() {
        return getIssue().getDate();
    }

    public Date getExpirationDate() {
        return mExpirationDate;
    }

    public String getIssueDateString() {
        return getIssue().getDateString();
    }

    public String getIssueDateString(String dateFormat) {
        return getIssue().getDateString(dateFormat);
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public boolean isRightToLeft() {
        return mIsRightToLeft;
    }

    public int getPagesCount() {
        return mPagesCount;
    }

    public boolean getEnableSmart() {
        return mEnableSmart;
    }

    public String getParentName() {
        return mParentName;
    }

    public void setParentName(String parentName) {
        mParentName = parentName;
    }

    public String getCountry() {
        return mCountry;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public String getLanguageIso() {
        return mLanguageIso;
    }

    public boolean isBookmarksRestricted() {
        return mBookmarksRestricted;
    }

    public boolean isPagePrintingDisabled() {
        return mPagePrintingDisabled;
    }

    public boolean isArticlePrintingDisabled() {
        return mArticlePrintingDisabled;
    }

    public boolean isCommentsDisabled() {
        return mCommentsDisabled;
    }

    public boolean isArticleEmailSharingDisabled() {
        return mArticleEmailSharingDisabled;
    }

    public boolean isDiggitDisabled() {
        return mDiggitDisabled;
    }

    public boolean isDeliciousDisabled() {
        return mDeliciousDisabled;
    }

    public boolean isFacebookDisabled() {
        return mFacebookDisabled;
    }

    public boolean isTwitterDisabled() {
        return mTwitterDisabled;
    }

    public boolean isLivejournalDisabled() {
        return mLivejournalDisabled;
    }

    public boolean isWordpressDisabled() {
        return mWordpressDisabled;
    }

    public boolean isEvernoteDisabled() {
        return mEvernoteDisabled;
    }

    public boolean isInstapaperDisabled() {
        return mInstapaperDisabled;
    }

    public boolean isTranslationDisabled() {
        return mTranslationDisabled;
    }

    public boolean isCopyArticleDisabled() {
        return mCopyArticleDisabled;
    }

    public boolean isVoteDisabled() {
        return mVoteDisabled;
    }

    public boolean isFree() {
        return mIsFree;
    }

    public void setIsFree(boolean free) {
        mIsFree = free;
    }

    public int getState() {
        return mState.get();
    }

    public int getProgress() {
        // Reports 100 as soon as the item is ready, whatever the counter holds, so a finished item
        // never shows a partial value.
        return isReady() ? 100 : mProgress.get();
    }

    public boolean isReady() {
        // Advice items never count as ready here, even though updateState sets the READY bit for
        // them once a thumbnail is present.
        return !isAdvice() && (getState() & STATE_READY) != 0;
    }

    public boolean hasThumbnail() {
        return (getState() & STATE_HAS_THUMBNAIL) != 0;
    }

    public boolean hasPages() {
        return (getState() & STATE_HAS_PAGES) != 0;
    }

    public boolean hasSmallPages() {
        return (getState() & STATE_HAS_SMALL_PAGES) != 0;
    }

    public boolean hasZooms() {
        // On a PDF-capable device this answers true regardless of the zooms bit.
        return GApp.sInstance.isPDFSupported() || ((getState() & STATE_HAS_ZOOMS) != 0);
    }

    public boolean hasLayout() {
        return (getState() & STATE_HAS_LAYOUT) != 0;
    }

    public boolean hasPdf() {
        return (getState() & STATE_HAS_PDF) != 0;
    }

    public boolean textSearchReady() {
        return (getState() & STATE_TEXT_SEARCH_READY) != 0;
    }

    public boolean isSemiReady() {
        // Semi-ready means the bit valued 64 is present or the item is fully ready; advice items
        // are excluded either way.
        return !isAdvice() && (isReady() || (getState() & STATE_SEMIREADY) == STATE_SEMIREADY);
    }

    public boolean hasSmartLayout() {
        return isSemiReady() && hasLayout();
    }

    public boolean isDownloading() {
        return (getState() & STATE_DOWNLOADING) != 0;
    }

    public boolean isPaused() {
        return (getState() & STATE_PAUSED) != 0;
    }

    public Date getIssueOpenDate() {
        return mIssueOpenDate;
    }

    public int getCurrentPageNumber() {
        return mCurrentPageNumber;
    }

    public void setCurrentPageNumber(final int page) {
        // The field changes at once for the caller, while the database write runs later on the
        // thread pool.
        mCurrentPageNumber = page;
        GApp.sInstance.getThreadPool().execute(
                new ThreadPool.TagedRunnable("MyLibraryItem setCurrentPageNumber") {
                    public void run() {
                        MyLibraryItemDbAdapter.updateCurrentPage(mId, page);
                        // Records a stats entry when the reader moves past the first page of an
                        // issue that has no open date. The date is read when the task runs, not
                        // when it was queued.
                        if (page > 1 && mIssueOpenDate == null) {
                            MyLibraryStatsDbAdapter.insert(mIssueId, new Date());
                        }
                    }
                });
    }

    public String getCertificateString() {
        return mCertificateString;
    }

    public String getLicenseUrlsString() {
        // Puts a newline between license URLs and none at the end; an empty list gives an empty
        // string.
        StringBuilder licensesString = new StringBuilder();
        boolean first = true;
        for (String licenseUrl : mLicenseUrls) {
            if (first) {
                first = false;
            } else {
                licensesString.append('\n');
            }
            licensesString.append(licenseUrl);
        }
        return licensesString.toString();
    }

    public File getAdvertisementBag(boolean isNewstand) {
        // The newsstand variant is used only when the attached bag asks for a custom newsstand bag
        // and that file is already on disk; otherwise the regular bag file is returned.
        if (isNewstand && mAdvertisementPlasticBag != null
                && mAdvertisementPlasticBag.isCustomNewstandBag()) {
            File newstandBag = getAdvertisementNewstandBag();
            if (newstandBag.exists()) {
                return newstandBag;
            }
        }
        return getAdvertisementBag();
    }

    public File getAdvertisementBag() {
        // This getter and the other part-file getters name fixed files inside the data directory.
        // They all call getDataDir(true), so merely asking for a path creates the directory.
        return new File(getDataDir(true), "advertisement_bag");
    }

    public File getAdvertisementAdviceBag() {
        return new File(getDataDir(true), "advertisement_advice_bag");
    }

    public File getAdvertisementUnreadBag() {
        return new File(getDataDir(true), "advertisement_unread_bag");
    }

    public File getAdvertisementNewstandBag() {
        return new File(getDataDir(true), "advertisement_newstand_bag");
    }

    public File getAdvertisementNewstandAdviceBag() {
        return new File(getDataDir(true), "advertisement_newstand_advice_bag");
    }

    public File getAdvertisementNewstandUnreadBag() {
        return new File(getDataDir(true), "advertisement_newstand_unread_bag");
    }

    public File getThumbnailFile() {
        return new File(getDataDir(true), "thumbnail");
    }

    public File getLayoutFile() {
        return new File(getDataDir(true), "layout");
    }

    public File getPagesFile() {
        return new File(getDataDir(true), "pages");
    }

    public File getSmallPagesFile() {
        return new File(getDataDir(true), "small_pages");
    }

    public File getZoomsFile() {
        return new File(getDataDir(true), "zooms");
    }

    public File getIndexFile() {
        return new File(getDataDir(true), "index");
    }

    public File getPdfFile() {
        return new File(getDataDir(true), "pdf");
    }

    public long getSize() {
        // Sums the lengths of the files directly in the data directory, without descending into
        // subdirectories; the directory is created if absent.
        long size = 0;
        File f = getDataDir(true);
        if (f != null) {
            File[] files = f.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files)
                    size += file.length();
            }
        }
        return size;
    }

    public String getSizeFormatted() {
        long size = getSize();
        // An empty or missing directory yields an empty string rather than a formatted zero.
        if (size == 0)
            return "";
        return FileUtil.formatBytes(size);
    }

    /**
     * Moves the issue's files from the flat directory named by the issue id into issues/<id> under
     * the data root. It always returns the new directory, creating it even when there was nothing
     * to move. The listener is told the progress once, and only when the old directory exists.
     */
    public File updateDirectory(FilesCleaner.ProgressListener listener, int progress, int items) {
        File root = DataStorageHelper.getDataDir(true);
        File currentDir = new File(root, mIssueId);
        File newDir = new File(root, "/" + FOLDER + "/" + mIssueId);
        if (currentDir.exists()) {
            if (listener != null)
                listener.progress(progress, items);

            File[] files = currentDir.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    if (file.isFile()) {
                        newDir.mkdirs();
                        File f = new File(newDir, file.getName());
                        try {
                            FileUtil.copyFile(file, f, true);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // The source is removed only after its copy exists, so a failed copy
                        // leaves the original in place; subdirectories of the old location are
                        // left untouched.
                        if (f.exists())
                            file.delete();
                    }
                }
            }

        }

        newDir.mkdirs();
        return newDir;
    }

    /**
     * Prefers the flat directory parent/<id> when it already holds at least one non-empty file, so
     * files already stored there stay in use. Otherwise it returns parent/issues/<id>, created
     * only when autoCreate is set. A flat directory holding only empty files falls through to the
     * nested path.
     */
    public File makeDir(File parent, boolean autoCreate) {
        File dir = new File(parent, mIssueId);
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files)
                    if (file.isFile() && file.length() > 0)
                        return dir;
            }
        }

        dir = new File(parent, "/" + FOLDER + "/" + mIssueId);
        if (autoCreate)
            dir.mkdirs();

        return dir;
    }

    public File getDataDir(boolean autoCreate) {
        // An explicit base directory wins; otherwise the location is resolved under the default
        // data directory through makeDir.
        if (mBaseDir != null) {
            if (autoCreate)
                mBaseDir.mkdirs();

            return mBaseDir;
        }

        return makeDir(DataStorageHelper.getDataDir(autoCreate), autoCreate);
    }

    public void download(boolean force) {
        // Does nothing while the item is paused or already downloading, and fetches a ready item
        // again only with force. The DOWNLOADING bit is set in memory before the service is asked
        // to start, so a later call on this item returns early.
        if (!isPaused() && !isDownloading()) {
            if (!isReady() || force) {
                mState.set(getState() | STATE_DOWNLOADING);
                GApp.sInstance.getDownloadServiceHelper().startDownloading(mId);
            }
        }
    }

    public void licenseUpdate() {
        // Invalidates the layout so it is fetched again. The running download is stopped, the
        // layout file deleted and the layout and ready bits cleared; a forced download then starts
        // unless the item is paused.
        if (isDownloading()) {
            stopDownloading();
        }
        getLayoutFile().delete();
        mState.set(getState() & ~STATE_HAS_LAYOUT & ~STATE_READY);

        if (!isPaused()) {
            download(true);
        }
    }

    public void stopDownloading() {
        // The early return matters because the bit is then toggled with XOR, which clears it only
        // when it was set.
        if (!isDownloading())
            return;

        // Detaches the progress listener before the service stops, so no further progress reaches
        // it, then persists the state with the downloading bit cleared.
        removeOnDownloadProgressListener();
        GApp.sInstance.getDownloadServiceHelper().stopDownloading(mMessageId);
        mState.set(getState() ^ STATE_DOWNLOADING);
        MyLibraryItemDbAdapter.updateState(mId, getState());
    }

    public void pauseDownloading() {
        // PAUSED is set and stored before stopping, so the state that stopDownloading writes still
        // carries it, and download refuses to start until the item is resumed.
        mState.set(getState() | STATE_PAUSED);
        MyLibraryItemDbAdapter.updateState(mId, getState());
        stopDownloading();
    }

    public void resumeDownloading() {
        // XOR flips the paused bit, which clears it on a paused item. The forced download that
        // follows is still refused by download if the bit remains set or a download is running.
        mState.set(getState() ^ MyLibraryItem.STATE_PAUSED);
        MyLibraryItemDbAdapter.updateState(mId, getState());
        download(true);
    }

    public MyLibraryItem setOnDownloadProgressListener(OnDownloadProgressListener listener) {
        mOnDownloadProgressListener = listener;
        return this;
    }

    public void removeOnDownloadProgressListener() {
        mOnDownloadProgressListener = null;
    }

    public void delete() {
        // The catalog entry and the item record go away at once on the calling thread. The page,
        // expunge, stats and search records, the data directory and the cache directory are
        // removed later on the thread pool.
        if (isDownloading()) {
            stopDownloading();
        }
        GApp.sInstance.getMyLibraryCatalog().remove(this);
        MyLibraryItemDbAdapter.delete(this);
        final MyLibraryItem item = this;
        GApp.sInstance.getThreadPool().execute(
                new ThreadPool.TagedRunnable("MyLibraryItem delete") {
                    public void run() {
                        PageDbAdapter.delete(item);
                        ExpungeDbAdapter.delete(item);
                        MyLibraryStatsDbAdapter.deleteReported(mIssueId);
                        GApp.sInstance.getSearchDbAdapter().delete(item);
                        cleanUpStorage();
                        FileUtil.deleteDirectory(getRootCacheDir());
                    }
                });
    }

    public Issue getIssue() {
        // Built lazily from the stored fields on first use; a value passed to setIssue replaces
        // it.
        if (mIssue == null)
            mIssue = new Issue(mIssueId, mTitle, mLanguageIso, mLayoutVersion);
        return mIssue;
    }

    public void setIssue(Issue issue) {
        mIssue = issue;
    }

    public IssueLayout getLayout() {
        return mLayout;
    }

    public void setLayout(IssueLayout layout) {
        mLayout = layout;
    }

    public Observable loadLayout(final boolean forceLoad) {
        // Runs on the computation scheduler. Before loading, it refreshes the language ISO code
        // from the catalog newspaper and falls back to the item's language when the newspaper is
        // unknown or has no code. A cached layout is emitted as is unless forceLoad is set. A
        // fresh load also resets the page count, to 0 when loading gives null, and that null is
        // emitted too.
        return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                Newspaper newspaper = GApp.sInstance.getNewspaperProvider().getNewspaper(getCid());
                mLanguageIso = newspaper != null && !Extensions.isNullOrEmpty(newspaper.getLanguageIso())
                        ? newspaper.getLanguageIso() : mLanguage;
                if (mLayout != null && !forceLoad) {
                    subscriber.onNext(mLayout);
                    subscriber.onCompleted();
                } else {
                    IssueLayout layout = IssueLayout.load(MyLibraryItem.this);
                    mLayout = layout;
                    mPagesCount = (layout != null ? layout.getPages().size() : 0);
                    subscriber.onNext(mLayout);
                    subscriber.onCompleted();
                }
            }
        }).subscribeOn(Schedulers.computation());
    }

    public Observable<List<Page>> loadCommentsCountObservable(final List<Page> pages) {
        // No scheduler is applied, so the network call in loadCommentsCount runs on whichever
        // thread subscribes. The same page list is emitted once its articles have been updated,
        // and nothing is emitted after unsubscription.
        return Observable.create(new Observable.OnSubscribe<List<Page>>() {
            @Override
            public void call(Subscriber<? super List<Page>> subscriber) {
                List<Integer> pageNumbers = new ArrayList<>();
                for (Page page : pages) {
                    pageNumbers.add(page.getNumber());
                }
                loadCommentsCount(pageNumbers);

                if (!subscriber.isUnsubscribed()) {
                    subscriber.onNext(pages);
                    subscriber.onCompleted();
                }
            }
        });
    }

    /**
     * Load comments count for pages. Should not be called on ui thread
     */
    public void loadCommentsCount(List<Integer> pageNumbers) {
        // Copies the numbers into an array for the varargs overload; that overload's success flag
        // is discarded here.
        int[] pageNumbersArr = new int[pageNumbers.size()];
        for (int i = 0; i < pageNumbers.size(); i++) {
            pageNumbersArr[i] = pageNumbers.get(i);
        }
        loadCommentsCount(pageNumbersArr);
    }

    public boolean loadCommentsCount(int... pageNumbers) {
        // Returns false without sending anything when there is no network or no loaded layout, and
        // when the service is missing or marked offline.
        if (!NetworkConnectionManager.isNetworkAvailable() || mLayout == null) {
            return false;
        }

        Service service = ServiceManager.getByNameOrDefault(mServiceName);
        if (service == null || service.isOffline())
            return false;

        try {
            // Builds the comma-separated list, so pages 1, 2 and 5 become "1,2,5".
            StringBuilder pages = new StringBuilder();
            boolean first = true;
            for (int pageNumber : pageNumbers) {
                if (first) {
                    first = false;
                } else {
                    pages.append(",");
                }
                pages.append(pageNumber);
            }
            // The response is expected to be a JSON array of page objects, each with an Articles
            // array. Each article is matched to the layout by RegionId and gets its long id,
            // comment count, like and dislike votes and, when not JSON null, its bookmark id.
            JsonElement json = new JsonRequestHelper(service, "pagesmetadata")
                    .appendQueryParameter("issue", getIssueId())
                    .appendQueryParameter("pagenumbers", pages.toString())
                    .sendRequest();
            if (json == null || !json.isJsonArray())
                return false;

            JsonArray jArr = json.getAsJsonArray();
            for (int i = 0; i < jArr.size(); i++) {
                JsonObject jObjPage = jArr.get(i).getAsJsonObject();
                JsonArray jObjArticles = jObjPage.getAsJsonArray("Articles");
                for (int j = 0; j < jObjArticles.size(); j++) {
                    // The layout is read again for every article. If it has been cleared
                    // meanwhile, the method returns false and keeps whatever articles were already
                    // updated.
                    IssueLayout layout = getLayout();
                    if (layout != null) {
                        JsonObject jObject = jObjArticles.get(j).getAsJsonObject();
                        String externalId = jObject.getAsJsonPrimitive("RegionId").getAsString();
                        Article article = layout.getArticle(externalId);
                        if (article != null) {
                            article.setLongArticleId(jObject.getAsJsonPrimitive("ArticleId").getAsString());
                            article.setCommentsCount(jObject.getAsJsonPrimitive("Comments").getAsInt());
                            article.updateVoteData(0,
                                    jObject.getAsJsonPrimitive("LikeIt").getAsInt(),
                                    jObject.getAsJsonPrimitive("HateIt").getAsInt());
                            if (!jObject.get("BookmarkId").isJsonNull()) {
                                article.setBookmarkId(jObject.getAsJsonPrimitive("BookmarkId").getAsString());
                            }
                        }
                    } else {
                        return false;
                    }
                }
            }
        } catch (Throwable t) {
            // Any failure, including a missing field in the JSON, ends with false; articles
            // updated before the failure keep their new values.
            t.printStackTrace();
            return false;
        }
        return true;
    }

    protected boolean checkZipFileConsistency(File zipFile) {
        // A missing or empty file gives false and its cache entry is dropped. A cached FileInfo
        // that still matches the file answers true without opening it. Otherwise the file is
        // opened as a zip, and only a successful open caches it again.
        String key = zipFile.getAbsolutePath().toLowerCase();
        if (!zipFile.exists() || zipFile.length() == 0) {
            mZipFileInfo.remove(key);
            return false;
        }

        FileInfo fi = mZipFileInfo.get(key);
        if (fi != null && fi.checkFile(zipFile))
            return true;

        mZipFileInfo.remove(key);
        try {
            ZipFile zip = new ZipFile(zipFile);
            zip.close();
            mZipFileInfo.put(key, new FileInfo(zipFile));
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Creates an empty layout file
     */
    public void createFakeLayout() {
        // Writes a zip archive containing one empty entry, LOG, so the file opens as a valid zip
        // and passes checkZipFileConsistency. An existing layout file is never overwritten.
        File layoutFile = getLayoutFile();
        if (!layoutFile.exists()) {
            try {
                ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(layoutFile));
                zos.putNextEntry(new ZipEntry("LOG"));
                zos.closeEntry();
                zos.flush();
                zos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean checkFilesConsistency() {
        // The PDF file is checked only when the item has the PDF bit on a PDF-capable device;
        // otherwise the zooms archive is checked. Each part check passes for a part whose bit is
        // not set.
        return (hasPdf() && GApp.sInstance.isPDFSupported() ? checkPdfFileConsistency() : checkZoomsFileConsistency())
                && getDataDir(false) != null
                && checkThumbnailFileConsistency()
                && checkPagesFileConsistency()
                && checkLayoutFileConsistency()
                && checkSmallPagesFileConsistency();
    }

    public boolean checkThumbnailFileConsistency() {
        if (!hasThumbnail())
            return true;

        File dir = getDataDir(false);
        if (dir == null)
            return false;

        File f = getThumbnailFile();
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // A sample size of 4 decodes a quarter of each dimension, so a 1200 by 1600 thumbnail
        // decodes as 300 by 400. That is enough to show the image is readable while using less
        // memory.
        opt.inSampleSize = 4;
        return f.exists() && BitmapFactory.decodeFile(f.getAbsolutePath(), opt) != null;
    }

    public boolean checkPagesFileConsistency() {

        if (!hasPages())
            return true;

        File dir = getDataDir(false);
        if (dir == null)
            return false;

        File f = getPagesFile();
        return f.exists() && checkZipFileConsistency(f);
    }

    public boolean checkSmallPagesFileConsistency() {

        if (!hasSmallPages())
            return true;

        File dir = getDataDir(false);
        if (dir == null)
            return false;

        File f = getSmallPagesFile();
        return f.exists() && checkZipFileConsistency(f);
    }

    public boolean checkLayoutFileConsistency() {
        if (!hasLayout())
            return true;

        File dir = getDataDir(false);
        if (dir == null)
            return false;

        File f = getLayoutFile();
        return f.exists() && checkZipFileConsistency(f);
    }

    public boolean checkZoomsFileConsistency() {
        if (!hasZooms())
            return true;
        File dir = getDataDir(false);
        if (dir == null)
            return false;

        File f = getZoomsFile();
        return f.exists() && checkZipFileConsistency(f);
    }

    public boolean checkPdfFileConsistency() {
        // Unlike the other part checks, a missing PDF bit gives false. On a PDF-capable device,
        // correctDownloadProgress therefore clears the PDF and READY bits whenever the PDF part is
        // absent. The file is only checked for existence, not parsed.
        if (!hasPdf())
            return false;
        File dir = getDataDir(false);
        if (dir == null)
            return false;

        File f = getPdfFile();
        return f.exists();
    }

    /**
     * Sets currently download progress
     *
     * @param progress    Progress value between 0 and 100
     * @param notifyEvent notify the listener even if the progress is unchanged
     */
    protected void updateDownloadProgress(int progress, boolean notifyEvent) {
        // A ready item always reports 100. The listener hears only changed values unless
        // notifyEvent forces a call.
        if (isReady())
            progress = 100;

        if (progress != mProgress.get() || notifyEvent) {
            mProgress.set(progress);
            if (mOnDownloadProgressListener != null) {
                mOnDownloadProgressListener.onDownloadProgress(mProgress.get());
            }
        }

        // The first progress update seen after the item becomes ready stamps and persists the
        // download date; later updates leave it alone.
        if (isReady() && mDownloadDate == null) {
            mDownloadDate = new Date();
            MyLibraryItemDbAdapter.updateDownloadDate(this);
        }
    }

    /**
     * Adds the bits in one step: the parts of an issue finish on several download threads, and a
     * get followed by a set would drop a bit that another thread added in between.
     */
    protected void addState(int bits) {
        int state;
        do {
            state = mState.get();
        } while (!mState.compareAndSet(state, state | bits));
    }

    protected void updateState() {
        // Sets READY when every bit of STATE_HAS_EVERYTHING is present. Two other cases also set
        // it: all parts except layout and index when smart mode is off, or just the thumbnail for
        // advice items. && binds tighter than ||, so these are separate alternatives. With PDF
        // support the full mask is 2780, and without layout (8) and index (512) it is 2260. The
        // stored state always omits DOWNLOADING, while memory keeps it.
        if ((getState() & STATE_HAS_EVERYTHING) == STATE_HAS_EVERYTHING) {
            addState(STATE_READY);
        } else if (((getState() & STATE_HAS_EVERYTHING) == (STATE_HAS_EVERYTHING ^ STATE_HAS_LAYOUT ^ STATE_HAS_INDEX))
                && !getEnableSmart()
                || (getState() & STATE_HAS_THUMBNAIL) == STATE_HAS_THUMBNAIL && isAdvice()) {
            addState(STATE_READY);
        }
        MyLibraryItemDbAdapter.updateState(mId, getState() & ~STATE_DOWNLOADING);
    }

    /**
     * Checks and corrects current download progress
     */
    public void correctState() {
        // Order matters: broken part files are removed and their bits cleared first, so
        // updateState then decides readiness from the corrected bits. The progress counter is
        // reset to 0 afterwards.
        correctDownloadProgress();
        updateState();
        mProgress.set(0);
    }

    private void correctDownloadProgress() {
        // Each part that fails its check has its file deleted, and both its own bit and READY
        // cleared; the bits of the other parts stay as they were.
        if (!checkThumbnailFileConsistency()) {
            File f = getThumbnailFile();
            if (f.exists())
                f.delete();
            mState.set(getState() & ~STATE_HAS_THUMBNAIL & ~STATE_READY);
        }

        if (!checkPagesFileConsistency()) {
            File f = getPagesFile();
            if (f.exists())
                f.delete();
            mState.set(getState() & ~STATE_HAS_PAGES & ~STATE_READY);
        }

        if (!checkSmallPagesFileConsistency()) {
            File f = getSmallPagesFile();
            if (f.exists())
                f.delete();
            mState.set(getState() & ~STATE_HAS_SMALL_PAGES & ~STATE_READY);
        }

        if (!checkLayoutFileConsistency()) {
            File f = getLayoutFile();
            if (f.exists())
                f.delete();
            mState.set(getState() & ~STATE_HAS_LAYOUT & ~STATE_READY);
        }

        // Only the format the device uses is checked: zooms without PDF support, the PDF file with
        // it.
        if (!GApp.sInstance.isPDFSupported()) {
            if (!checkZoomsFileConsistency()) {
                File f = getZoomsFile();
                if (f.exists())
                    f.delete();
                mState.set(getState() & ~STATE_HAS_ZOOMS & ~STATE_READY);
            }
        } else {
            if (!checkPdfFileConsistency()) {
                File f = getPdfFile();
                if (f.exists())
                    f.delete();
                mState.set(getState() & ~STATE_HAS_PDF & ~STATE_READY);
            }
        }
    }

    protected void cleanUpStorage() {
        // Deletes the whole data directory, resolved without creating it.
        File dir = getDataDir(false);
        if (dir != null && dir.exists()) {
            FileUtil.deleteDirectory(dir);
        }
    }

    public boolean isAdvice() {
        return mIsAdvice;
    }

    public Long getMessageId() {
        return mMessageId;
    }

    public void setMessageId(Long messageId) {
        mMessageId = messageId;
    }

    public Date getDownloadDate() {
        return mDownloadDate;
    }

    public void setDownloadDate(Date date) {
        mDownloadDate = date;
    }

    public boolean isPreventCleanup() {
        return mPreventCleanUp;
    }

    public void setPreventCleanup(boolean preventCleanUp) {
        mPreventCleanUp = preventCleanUp;
    }

    public String getServiceName() {
        return mServiceName;
    }

    public boolean isOpened() {
        // Counts as opened when the flag is set or an open date exists.
        return mIsOpened || mIssueOpenDate != null;
    }

    public void setIsOpened(boolean isOpened) {
        // Writes the record and posts a library event only when the flag really changes.
        if (isOpened != mIsOpened) {
            mIsOpened = isOpened;
            MyLibraryItemDbAdapter.update(this);
            GApp.sInstance.getBus().postEvent(new MyLibraryCatalog.MyLibraryEvent());
        }
    }

    public boolean isSmartFlowDisabled() {
        return mSmartFlowDisabled;
    }

    public int getSoundDisabled() {
        return mSoundDisabled;
    }

    public int getLayoutVersion() {
        return mLayoutVersion;
    }

    public int getIsLanguageSupported() {
        return mIsLanguageSupported;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    /**
     * Implements question of radio feature support.
     *
     * @return radio support
     */
    public boolean isRadioSupported() {
        // Every condition must hold: online mode, radio enabled in the configuration, smart
        // layout, a language support value of 1, a layout version above 0 and sound not disabled.
        // In addition, either the local TTS engine is selected, or the item's service must be
        // reachable and not offline.
        boolean isFeatureSupported =
                !GApp.sInstance.getAppConfiguration().isOfflineMode()
                        && GApp.sInstance.getAppConfiguration().isRadioSupported()
                        && getEnableSmart()
                        && getIsLanguageSupported() == 1
                        && getLayoutVersion() > 0
                        && getSoundDisabled() == 0;
        Service service = ServiceManager.getByNameOrDefault(mServiceName);
        return isFeatureSupported && (GApp.sInstance.getUserSettings().isLocalTTsEngine() ||
                (GApp.sInstance.getServiceReachability().isReachable(service) && !service.isOffline()));
    }

    public boolean isDownloadAsAdvice() {
        return mDownloadAsAdvice;
    }

    public void setDownloadAsAdvice(boolean mDownloadAsAdvice) {
        this.mDownloadAsAdvice = mDownloadAsAdvice;
    }

    public String getTitleSimplified() {
        // Computed once from the title and then cached. An empty title leaves it null, and a later
        // setTitle does not refresh a value that is already cached.
        if (mTitleSimplied == null && !TextUtils.isEmpty(mTitle)) {
            mTitleSimplied = Newspaper.simplifyTitle(mTitle);
        }
        return mTitleSimplied;
    }

    public String getTitleFirstChar() {
        if (!TextUtils.isEmpty(getTitleSimplified())) {
            // A leading digit maps to "#" and any other character to its upper-case form; a
            // missing simplified title gives an empty string.
            String ch = "" + getTitleSimplified().charAt(0);
            if (TextUtils.isDigitsOnly(ch))
                return "#";
            return ch.toUpperCase();
        }

        return "";
    }

    public String getParentCid() {
        return mParentCid;
    }

    public void setParentCid(String parentCid) {
        mParentCid = parentCid;
    }

    public String getSupplementName() {
        return mSupplementName;
    }

    public void setSupplementName(String supplementName) {
        mSupplementName = supplementName;
    }

    public boolean isMainTitle() {
        // Main title and supplement are opposites, both decided by comparing the issue cid with
        // the parent cid; a null parent cid makes the item a supplement.
        return getCid().equals(mParentCid);
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int mWidth) {
        this.mWidth = mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int mHeight) {
        this.mHeight = mHeight;
    }

    public boolean isVirtual() {
        return mIsVirtual;
    }

    public void setVirtual(boolean mIsVirtual) {
        this.mIsVirtual = mIsVirtual;
    }

    public boolean isTracked() {
        return mIsTracked;
    }

    public void setTracked(boolean tracked) {
        if (mIsTracked != tracked) {
            mIsTracked = tracked;
            MyLibraryItemDbAdapter.update(this);
        }
    }

    public boolean isSupplement() {
        return !getCid().equals(getParentCid());
    }

    public long getMessageDate() {
        return mMessageDate;
    }

    public String getExpungeVersion() {
        return mExpungeVersion;
    }

    public long getSentTime() {
        return mSentTime;
    }

    public boolean isOneNoteDisabled() {
        return mOneNoteSharingDisabled;
    }

    public File getBaseDir() {
        return mBaseDir;
    }

    public void setBaseDir(File baseDir) {
        this.mBaseDir = baseDir;
    }

    public String getSchedule() {
        return mSchedule;
    }

    public void setSchedule(String schedule) {
        this.mSchedule = schedule;
    }

    public void unpackIndexFiles() {
        final File index = getIndexFile();
        // Returns at once when there is no non-empty index archive; otherwise the unpacking runs
        // on the thread pool.
        if (index == null || !index.exists() || index.length() <= 0)
            return;

        GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("MyLibraryItem unpackIndexFiles") {
            @Override
            public void run() {
                IssueLayout layout = MyLibraryItem.this.getLayout();
                // Needs a loaded layout, which supplies the list of expected index files; nothing
                // happens before loadLayout has set it.
                if (layout == null) {
                    return;
                }
                List<File> indexFiles = layout.getIndexFileList();
                if (indexFiles.isEmpty())
                    return;

                List<String> newFiles = new ArrayList<>();
                // Only files not already on disk are extracted, by name, into the directory of the
                // first listed file, so all index files are expected to share that directory.
                for (File file : indexFiles) {
                    if (!file.exists()) {
                        newFiles.add(file.getName());
                    }
                }
                if (newFiles.isEmpty()) {
                    return;
                }

                try {
                    FileUtil.unzip(MyLibraryItem.this.getIndexFile().getAbsolutePath(), indexFiles.get(0).getParentFile().getAbsolutePath(), newFiles);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public AdvertisementPlasticBag getAdvertisementPlasticBag() {
        return mAdvertisementPlasticBag;
    }

    public void attachAdvertisementPlasticBag(AdvertisementPlasticBag mAdvertisementPlasticBag) {
        this.mAdvertisementPlasticBag = mAdvertisementPlasticBag;
    }

    public void downloadAdvertisementBags() {
        AdvertisementBagsDownloader.getInstance().downloadAdvertisementBag(this);
    }

    public File getRootCacheDir() {
        // Uses a cache folder inside the base directory when a base directory is set and the
        // folder exists or can be made. Otherwise it falls back to the shared cache path
        // issue/<id>.
        File baseDir = getBaseDir();
        if (baseDir != null) {
            File dir = new File(baseDir, "cache");
            if (dir.exists() || dir.mkdirs())
                return dir;
        }

        return DataStorageHelper.getCacheDir("issue/" + getIssueId());
    }

    public File getCacheDir(String path) {
        // Creates the subdirectory on each call so the caller can write into it straight away.
        File dir = new File(getRootCacheDir(), path);
        dir.mkdirs();
        return dir;
    }

    public File getCacheThumbnail(boolean notSmart, int pt, int w, int h) {
        return getCacheThumbnail("thumbnail", notSmart, pt, w, h);
    }

    public File getCacheThumbnailToc(boolean notSmart, int pt, int w, int h) {
        return getCacheThumbnail("thumbnail_toc", notSmart, pt, w, h);
    }

    private File getCacheThumbnail(String dir, boolean notSmart, int pt, int w, int h) {

        // Encodes every parameter in a hidden file name, so each size and quality gets its own
        // cached file. For issue id abc, notSmart true, pt 2, width 300 and height 400, the name
        // is .abc_hq_pt_2_w300_h400.jpg.
        String name = "." + getIssueId()
                + (notSmart ? "_hq" : "")
                + "_pt_" + pt
                + "_w" + w
                + "_h" + h
                + ".jpg";
        return new File(getCacheDir(dir), name);
    }

    @Override
    public String toString() {
        return String.format("%s (%s)", getTitle(), getIssueId());
    }

    public boolean needShowDownloadProgress(boolean ignorePaused) {
        // Progress is shown for any item that isn't ready; with ignorePaused set, paused items are
        // left out.
        return !isReady()
                && (!ignorePaused || !isPaused());
    }

    public boolean needShowNewLabel() {
        // The new label needs a ready, unopened, non-advice, unpaused item; isReady already
        // excludes advice items.
        return isReady() && !isOpened() && !isAdvice() && !isPaused();
    }

    public int getIssueVersion() {
        // Parses the two characters at positions 18 and 19 of the issue id as a decimal number; a
        // shorter id or non-digits there throw.
        return Integer.parseInt(mIssueId.substring(18, 20));
    }

    public Newspaper.NewspaperType getType() {
        return mType;
    }

    public void setType(Newspaper.NewspaperType type) {
        mType = type;
    }

    @Override
    public Object clone() {
        MyLibraryItem clone = null;
        try {
            // Object.clone copies fields shallowly, so the clone shares mState, mProgress, the
            // lists and the zip cache with the original. A state change made through either object
            // shows in both.
            clone = (MyLibraryItem) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return clone;
    }

    public void setCurrentBaseDir() {
        // Clears the base directory first, so the default data directory applies unless two things
        // hold: the selected directory has at least 100 * 1024 * 1024 = 104,857,600 bytes free,
        // and the issue directory in it is readable and writable.
        setBaseDir(null);
        File dir = GApp.sInstance.getUserSettings().getSelectedDir();
        if (dir != null) {
            dir.mkdirs();
            if (DataStorageHelper.getAvailableSpaceBytes(dir) >= 100 * 1024 * 1024) {
                File f = makeDir(dir, true);
                if (f.exists() && f.canRead() && f.canWrite())
                    setBaseDir(f);
            }
        }
    }

    /**
     * Implements listener for current issue download progress in percents.
     */
    public interface OnDownloadProgressListener {
        /**
         * Receives the percentage from updateDownloadProgress, which is always 100 once the item
         * is ready.
         */
        void onDownloadProgress(int progress);
    }

    /**
     * Implements listener for IssueLayout loaded event
     */
    public interface OnLayoutLoadedListener {
        void onLayoutLoaded();
    }

}
