/*
 * Loads bitmaps for views on a shared thread pool: newspaper issue thumbnails, library item
 * thumbnails, document page thumbnails, gallery images, country flags and profile avatars. Each
 * task stamps its view with a tag under one fixed key and stays valid only while the view still
 * carries that tag and the task is not cancelled, so rebinding a view to another item makes the
 * old task stop at its next check. The executor keys tasks by the view's hash code and hands any
 * earlier task for the same view to the pool's remove before queuing the new one. Most tasks look
 * in a disk cache named by getCachekey first, then fetch from service URLs and save the result as
 * PNG. Results reach the view through a main-thread handler post that checks validity again.
 */
package com.evsanor.pressreader.android.core.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.collection.LruCache;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.catalog.Country;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.layout.LayoutRect;
import com.evsanor.pressreader.android.core.layout.MediaContent;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.mylibrary.trx.MyLibraryItemDbAdapter;
import com.evsanor.pressreader.android.core.net.PRRequests;
import com.evsanor.pressreader.android.core.utils.FileUtil;
import com.evsanor.pressreader.android.mylibrary.MyLibraryGroup;
import com.evsanor.pressreader.android.view.ViewBitmapInterface;

import ep.odyssey.PdfDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

public class ImageLoaderManager extends ThreadPool {
    /**
     * Key under which every task stores its identity token on the view; getViewTag, setViewTag and
     * cancelLoadImage all use it, so they must agree on this one key.
     */
    private static int TAG_KEY = R.id.article_preview_image;
    private static volatile ImageLoaderManager sInstance;
    /**
     * View hash code to the most recent task queued for that view; filled in execute and cleared
     * in afterExecute.
     */
    private final ConcurrentMap<Integer, ImageLoaderTask> mTasks = new ConcurrentHashMap<>();

    public ImageLoaderManager(String tag) {
        super("ImageLoaderManager-" + tag);

        // Core and maximum sizes are both twice CPU_COUNT, so the pool has a fixed size, for
        // example 8 threads on a 4-core device.
        mExecutor = new ThreadPoolExecutor(CPU_COUNT * 2, CPU_COUNT * 2,
                1L, TimeUnit.SECONDS,
                getDefaultQueue(),
                new DefaultThreadFactory(TAG)) {

            @Override
            public void execute(Runnable runnable) {
                // Every runnable passed to this executor must be an ImageLoaderTask; any other
                // type fails this cast with a ClassCastException.
                final ImageLoaderTask task = (ImageLoaderTask) runnable;

                // Passes the task registered earlier for the same view to the pool's remove before
                // recording the new one, so the map always points at the latest request for each
                // view.
                ImageLoaderManager.this.remove(mTasks.get(task.getHashCode()));
                mTasks.put(task.getHashCode(), task);
                super.execute(task);
            }

            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                ImageLoaderTask task = (ImageLoaderTask) r;
                // Runs after the task returns or throws and drops the map entry stored under the
                // task's view key.
                mTasks.remove(task.getHashCode());
                super.afterExecute(r, t);
            }
        };
    }

    /**
     * Null-safe read of the identity token; a null view yields null, which never equals a task's
     * non-null tag.
     */
    public static Object getViewTag(View view) {
        return view != null ? view.getTag(TAG_KEY) : null;
    }

    public static void setViewTag(View view, Object object) {
        if (view != null) {
            view.setTag(TAG_KEY, object);
        }
    }

    /**
     * Double-checked locking on the volatile field creates the single shared "Default" instance
     * lazily, at most once across threads.
     */
    public static ImageLoaderManager getInstance() {
        if (sInstance == null) {
            synchronized (ImageLoaderManager.class) {
                if (sInstance == null) {
                    sInstance = new ImageLoaderManager("Default");
                }
            }
        }
        return sInstance;
    }

    public static String getCachekey(String url) {
        url = url.replaceAll("http://[^/]+/", "/");

        MessageDigest m = null;
        try {
            m = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        m.update(url.getBytes());
        return new BigInteger(m.digest()).abs().toString(36);
    }

    /**
     * Also forgets the per-view task map so a later execute starts with no stale entries.
     */
    @Override
    public void shutdown() {
        super.shutdown();
        mTasks.clear();
    }

    /**
     * Countries marked to ignore images get no task, and the view is left untouched.
     */
    public void loadFlag(final ImageView iv, final Country country) {
        if (!country.isIgnoreLoadImage())
            execute(new LoadCountryFlagTask(iv, country));
    }

    public void loadIssueThumbnail(final View view, final LoadIssueThumbnailParams params) {
        execute(new LoadIssueThubmnailTask(view, params));
    }

    public void loadIssueThumbnail(final ImageView iv, final LoadIssueThumbnailParams params, final View progress) {
        execute(new LoadIssueThubmnailTask(iv, params, progress));
    }

    public void loadMyLibraryThumbnail(final View view, final MyLibraryThumbnailParams params) {
        execute(new LoadMyLibraryThumbnailTask(view, params));
    }

    public void loadGalleryItem(final ImageView iv, final String resourceId, final int pageWidth) {
        execute(new LoadGalleryItemTask(iv, resourceId, pageWidth));
    }

    /**
     * Clearing the keyed tag makes ImageViewHolder.isValid false for any task bound to this view,
     * so a running task stops at its next check and a bitmap already posted is not applied.
     */
    public void cancelLoadImage(final ImageView iv) {
        if (iv != null) {
            iv.setTag(null);
            iv.setTag(TAG_KEY, null);
        }
    }

    /**
     * Base for all loaders: the holder binds the task to a view, and getHashCode gives the key the
     * executor uses to keep one task per view.
     */
    public static abstract class ImageLoaderTask extends TagedRunnable {
        protected final ImageViewHolder mViewHolder = new ImageViewHolder();

        protected ImageLoaderTask(String tag) {
            super(tag);
        }

        /**
         * Uses the bound view's hash while the view is still alive, so two tasks for the same view
         * share a key. Without a live view it falls back to the task's own hash, as for tasks
         * never bound to a view.
         */
        public int getHashCode() {
            if (mViewHolder.mView != null && mViewHolder.mView.get() != null) {
                return mViewHolder.mView.get().hashCode();
            }
            return super.hashCode();
        }

        protected File getCachedFile(String dir, String fileName) {
            return new File(DataStorageHelper.getCacheDir(dir), fileName);
        }

        /**
         * Sleeps in 5 ms steps, twenty times, for about 100 ms in all. It returns true as soon as
         * it is interrupted or the task becomes invalid, so a view rebound within that window
         * costs no I/O. It returns false when the full wait passes and the task is still valid.
         */
        protected boolean waitSmallDelay() {
            for (int i = 0; i < 100; i += 5) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return true;
                }

                if (!isValidTask()) {
                    return true;
                }
            }

            return false;
        }

        protected boolean isValidTask() {
            return mViewHolder.isValid() && !isCanceled();
        }

        /**
         * Tries the given cache file first, then the URL when the network is available. A decoded
         * download marks the service as reachable and is written back to the same file as PNG, so
         * the next call hits disk. It checks validity between steps so a stale task stops early.
         * It returns null when invalid, offline, or when anything throws.
         */
        protected Bitmap loadImageFromServer(Service service, File bitmapFile, String url) {
            try {
                Bitmap wnd = null;

                if (!isValidTask()) {
                    return null;
                }

                if (bitmapFile.exists()) {
                    FileInputStream fis = null;
                    try {
                        fis = new FileInputStream(bitmapFile);
                        if (!isValidTask()) {
                            return null;
                        }
                        wnd = BitmapFactory.decodeStream(fis);
                    } catch (Throwable e) {
                    } finally {
                        FileUtil.closeStream(fis);
                    }
                }
                if (!isValidTask()) {
                    return null;
                }
                if (wnd == null) {
                    if (NetworkConnectionManager.isNetworkAvailable()) {
                        URL u = new URL(url);
                        InputStream isUrl = u.openConnection().getInputStream();
                        try {
                            if (!isValidTask()) {
                                return null;
                            }
                            wnd = BitmapFactory.decodeStream(isUrl);
                            // The service may be null, as for avatars, in which case no
                            // reachability time is recorded.
                            if (wnd != null && service != null) {
                                service.updateReachableTime();
                            }
                        } finally {
                            FileUtil.closeStream(isUrl);
                        }
                        if (!isValidTask()) {
                            return null;
                        }
                        if (wnd != null) {
                            FileOutputStream fos = new FileOutputStream(bitmapFile);
                            try {
                                // PNG is lossless, so the quality argument of 100 has no effect on
                                // the output.
                                wnd.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            } finally {
                                fos.close();
                            }
                        }
                    }
                }
                return wnd;
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Holds the view and progress view through weak references so queued tasks do not keep
         * views alive. mTag is the token compared with the view's current tag to decide validity.
         */
        public class ImageViewHolder {
            public WeakReference<View> mView;
            private Object mTag;
            private WeakReference<View> mProgressView;

            protected ImageViewHolder() {
            }

            /**
             * Records the token and stamps it on the view, optionally clears the current image,
             * and shows the progress view. A progress view shows only if setProgressView ran
             * before this call, which is why the issue-thumbnail constructors set it first.
             */
            public void set(View view, Object tag, boolean waitLoad) {
                mTag = tag;
                mView = new WeakReference<View>(view);
                setViewTag(view, tag);
                if (waitLoad)
                    setImage(view, null, false, null);
                if (mProgressView != null && mProgressView.get() != null) {
                    mProgressView.get().setVisibility(View.VISIBLE);
                }
            }

            /**
             * Views that are neither ImageView nor ViewBitmapInterface are silently skipped; only
             * the interface receives the oldCached flag and tag.
             */
            private void setImage(View v, Bitmap b, boolean oldCached, Object tag) {
                if (v instanceof ImageView) {
                    ((ImageView) v).setImageBitmap(b);
                } else if (v instanceof ViewBitmapInterface) {
                    ((ViewBitmapInterface) v).setImageBitmap(b, oldCached, tag);
                }
            }

            public void setBitmap(final Bitmap bitmap) {
                setBitmap(bitmap, false, null);
            }

            public void setBitmap(final Bitmap bitmap, boolean oldCached, Object tag) {
                setBitmap(bitmap, oldCached, tag, false);
            }

            /**
             * A null bitmap is dropped unless restoreImage is true; with it, null clears the image
             * and hides the progress view. Validity is checked here and again inside the posted
             * runnable, because the view may be rebound between posting and running on the main
             * thread. The view is captured before posting.
             */
            public void setBitmap(final Bitmap bitmap, final boolean oldCached, final Object tag, final boolean restoreImage) {
                if (!restoreImage && bitmap == null)
                    return;
                if (!isValid())
                    return;

                if (!isCanceled()) {
                    final View view = mView.get();
                    HandlerHolder.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isValid()) {
                                return;
                            }

                            if (!isCanceled()) {
                                setImage(view, bitmap, oldCached, tag);
                                if (view != null) {
                                    view.setVisibility(View.VISIBLE);
                                }
                                if (mProgressView != null && mProgressView.get() != null) {
                                    mProgressView.get().setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    });
                }
            }

            /**
             * Valid only while the view is alive, a token was set, and the view's current tag
             * equals that token by equals().
             */
            public boolean isValid() {
                View v = (mView != null) ? mView.get() : null;
                return v != null && mTag != null && mTag.equals(getViewTag(v));
            }

            public void setProgressView(View view) {
                mProgressView = new WeakReference<View>(view);
            }
        }
    }

    /**
     * The size tables are read from resources once, when the class initializes. The lookups expect
     * each array to be non-empty and sorted in ascending order.
     */
    public static final class ImageSizeResolver {
        private static final int[] sWidths = GApp.sInstance.getResources().getIntArray(R.array.images_width);
        private static final int[] sHeights = GApp.sInstance.getResources().getIntArray(R.array.images_height);

        /**
         * Values at or beyond either end clamp to that end. Otherwise the first larger-or-equal
         * entry is compared with its predecessor, and a tie goes to the smaller entry because the
         * test is strict. With widths {100,200,400}, 250 gives diffNext 150 and diffPrev 50, so
         * 200; 150 ties at 50 and 50, so 100.
         */
        public static int findNearestByWidth(int desiredWidth) {
            if (desiredWidth <= sWidths[0]) {
                return sWidths[0];
            }

            if (desiredWidth >= sWidths[sWidths.length - 1]) {
                return sWidths[sWidths.length - 1];
            }

            for (int i = 0; i < sWidths.length; ++i) {
                int width = sWidths[i];
                if (width >= desiredWidth && i > 0) {
                    int diffNext = sWidths[i] - desiredWidth;
                    int diffPrev = desiredWidth - sWidths[i - 1];

                    return diffNext < diffPrev ? sWidths[i] : sWidths[i - 1];
                }
            }

            // Reached only when the array is not ascending, since the last entry exceeds the
            // desired value on this path.
            return sWidths[0];
        }

        public static int findNearestByHeight(int desiredHeight) {
            if (desiredHeight <= sHeights[0]) {
                return sHeights[0];
            }

            if (desiredHeight >= sHeights[sHeights.length - 1]) {
                return sHeights[sHeights.length - 1];
            }

            for (int i = 0; i < sHeights.length; ++i) {
                int height = sHeights[i];
                if (height >= desiredHeight && i > 0) {
                    int diffNext = sHeights[i] - desiredHeight;
                    int diffPrev = desiredHeight - sHeights[i - 1];

                    return diffNext < diffPrev ? sHeights[i] : sHeights[i - 1];
                }
            }

            return sHeights[0];
        }

        /**
         * When desiredHeight times ratio exceeds 500, the target becomes 480 divided by ratio. For
         * example, 1000 with ratio 0.75 gives 750, so the target is 640. Otherwise heights above
         * 1000 are capped at 1000 before snapping.
         */
        public static int findNearestByHeight(int desiredHeight, float ratio) {
            if (desiredHeight * ratio > 500) {
                return findNearestByHeight((int) (480 / ratio));
            } else if (desiredHeight > 1000) {
                return findNearestByHeight(1000);
            } else {
                return findNearestByHeight(desiredHeight);
            }
        }
    }

    public enum Scale {None, Width, Height}

    /**
     * clone is Object's shallow copy, so clones share the cache and the Date objects; the tasks
     * only assign a new issueDate to a clone and never change the shared one.
     */
    public static abstract class NewspapersThumbnailParams implements Cloneable {
        public Scale scale = Scale.Width;
        public Date issueDate;
        public int width;
        public int height;
        public int widthView;
        public int heightView;
        /**
         * When true, a task clears the view's image as it starts; when false, the old image stays
         * until a result or the final clear in run.
         */
        public boolean nullImage = true;
        public boolean loadOldCachedImage;
        public Date loadOldCachedImageMinDate;
        public LruCache<String, Bitmap> cache;

        @Override
        public Object clone() {
            try {
                return super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * The result serves both as the view's identity token and as the input to the cache key,
         * so any change here changes validity and cache file names together.
         */
        public abstract String getUrlParams();

        /**
         * Hook applied to each bitmap before display and caching; returning null suppresses
         * showing it.
         */
        public Bitmap prepareImage(Bitmap image) {
            return image;
        }
    }

    public static class LoadIssueThubmnailTask extends ImageLoaderTask {
        private final LoadIssueThumbnailParams mParams;
        private boolean mSetBitmapDone;

        public LoadIssueThubmnailTask(View view, final LoadIssueThumbnailParams params) {
            super("LoadIssueThubmnailTask");
            mParams = params;
            // The progress indicator is looked up as a sibling with id progress inside the parent,
            // which must be a ViewGroup.
            if (view.getParent() != null) {
                View progressView = ((ViewGroup) view.getParent()).findViewById(R.id.progress);
                if (progressView != null) {
                    mViewHolder.setProgressView(progressView);
                }
            }
            mViewHolder.set(view, mParams.getUrlParams(), params.nullImage);
        }

        public LoadIssueThubmnailTask(ImageView iv, final LoadIssueThumbnailParams params, final View progress) {
            super("LoadIssueThubmnailTask");
            mParams = params;
            mViewHolder.setProgressView(progress);
            mViewHolder.set(iv, mParams.getUrlParams(), params.nullImage);
        }

        /**
         * Bails out when stale or when there is no issue date. After the short delay it may first
         * show a cached thumbnail from up to 9 days earlier, then loads the requested date's
         * thumbnail from disk or the network.
         */
        @Override
        public void run() {
            if (!isValidTask()) {
                return;
            }

            if (mParams.issueDate == null) {
                return;
            }
            // stays true until an image of the requested date has been shown
            boolean oldCached = true;
            try {
                if (waitSmallDelay()) {
                    return;
                }

                // Looks back from the requested date, then one day earlier each step, for at most
                // 10 days, stopping at the first cached file. A hit at i of 0 is the exact date
                // and skips the network step. A hit at i of 3 is shown as old, and the current
                // image is still fetched.
                if (mParams.loadOldCachedImage) {
                    Calendar cacl = Calendar.getInstance();

                    // Two levels above a cache file is the root that holds the first-character
                    // subdirectories, so older dates can be rebuilt with the same layout.
                    File rootIssueDir = getThumbnailCacheFile(mParams).getParentFile().getParentFile();
                    Bitmap wnd;
                    LoadIssueThumbnailParams p;

                    for (int i = 0; i < 10; i++) {
                        if (!isValidTask()) {
                            break;
                        }

                        p = (LoadIssueThumbnailParams) mParams.clone();
                        cacl.setTime(p.issueDate);
                        cacl.add(Calendar.DATE, -i);
                        p.issueDate = cacl.getTime();

                        String cachekey = getCachekey(p.getUrlParams());
                        wnd = getThumbnailCached(new File(rootIssueDir.getAbsolutePath() + "/" + cachekey.charAt(0), cachekey));

                        if (wnd != null) {
                            oldCached = i != 0;
                            setImage(wnd, oldCached, p);
                            break;
                        }
                    }
                }

                // Runs when nothing was found or only an older date was shown, replacing it with
                // the requested date's image.
                if (isValidTask() && oldCached) {
                    setImage(getThumbnail(), false, mParams);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                // If nothing was shown and the view was not cleared at the start, this posts a
                // null image with restoreImage set, so the view is emptied and the progress view
                // is hidden.
                if (!mSetBitmapDone && !mParams.nullImage && isValidTask()) {
                    mViewHolder.setBitmap(null, oldCached, mParams, true);
                }
            }
        }

        /**
         * Only a current-date image goes into the memory cache, always keyed by mParams's url
         * params, while p, which may be a clone for an older date, is passed to the view as its
         * tag.
         */
        private void setImage(Bitmap wnd, boolean oldCached, LoadIssueThumbnailParams p) {
            if (wnd != null && isValidTask()) {
                wnd = mParams.prepareImage(wnd);
                if (wnd != null && isValidTask()) {
                    if (mParams.cache != null && !oldCached) {
                        mParams.cache.put(mParams.getUrlParams(), wnd);
                    }
                    mViewHolder.setBitmap(wnd, oldCached, p);
                    mSetBitmapDone = true;
                }
            }
        }

        private Bitmap getThumbnailCached(File bitmapFile) {
            // A zero-length file counts as a miss, and any decode error also yields null.
            if (bitmapFile.exists() && bitmapFile.length() > 0) {
                FileInputStream fis = null;
                Bitmap wnd = null;
                try {
                    fis = new FileInputStream(bitmapFile);
                    if (!isValidTask()) {
                        return null;
                    }
                    wnd = BitmapFactory.decodeStream(fis);
                } catch (Throwable e) {
                    wnd = null;
                } finally {
                    FileUtil.closeStream(fis);
                }
                return wnd;
            }
            return null;
        }

        private File getThumbnailCacheFile(LoadIssueThumbnailParams params) {
            String urlParams = params.getUrlParams();
            String cachekey = getCachekey(urlParams);

            // Files are spread over subdirectories named by the key's first character.
            return getCachedFile("store_thumbnail/" + cachekey.charAt(0), cachekey);
        }

        /**
         * Disk first, then services in reachability order. Services whose issue range contains the
         * date are tried first, stopping at the first with a non-empty thumbnail URL list. The
         * rest are tried only if none yields a list. One URL is chosen at random, and the url
         * params, which begin with "?", are appended.
         */
        private Bitmap getThumbnail() {
            if (!isValidTask()) {
                return null;
            }

            File bitmapFile = getThumbnailCacheFile(mParams);
            Bitmap wnd = getThumbnailCached(bitmapFile);

            if (!isValidTask()) {
                return null;
            }

            if (wnd == null) {
                // Get thumbnail urls by newspaper services
                List<Service> services = GApp.sInstance.getServiceReachability().sortServices(new ArrayList<Service>(mParams.newspaper.getServices()), null);
                Service service = null;
                List<String> checkedUrls = null;
                List<Service> withoutDate = new ArrayList<Service>();

                // service is reassigned even when its URL list is empty, so the loop keeps going
                // until a non-empty list is found.
                for (final Service s : services) {
                    if (mParams.newspaper.serviceContainsDate(s, mParams.issueDate)) {
                        service = s;
                        checkedUrls = PRRequests.getThumbnailUrls(service);
                        if (checkedUrls != null && !checkedUrls.isEmpty()) {
                            break;
                        }
                    } else {
                        withoutDate.add(s);
                    }

                    if (!isValidTask()) {
                        return null;
                    }
                }
                // check services, available from full item list
                if ((checkedUrls == null || checkedUrls.isEmpty()) && !withoutDate.isEmpty()) {
                    for (final Service s : withoutDate) {
                        if (!isValidTask()) {
                            return null;
                        }
                        checkedUrls = PRRequests.getThumbnailUrls(s);
                        if (checkedUrls != null && !checkedUrls.isEmpty()) {
                            service = s;
                            break;
                        }
                    }
                }

                if (checkedUrls != null && !checkedUrls.isEmpty()) {
                    if (!isValidTask()) {
                        return null;
                    }
                    String selectedUrl = checkedUrls.get(new Random().nextInt(checkedUrls.size()));
                    wnd = loadImageFromServer(service, bitmapFile, selectedUrl + mParams.getUrlParams());
                } else {
                    return null;
                }
            }

            if (wnd != null && isValidTask()) {
                // The newspaper's preview size is filled from the first thumbnail only while
                // either dimension is unknown, and is persisted through the provider.
                if (mParams.newspaper.getPreviewHeight() <= 0 || mParams.newspaper.getPreviewWidth() <= 0) {
                    mParams.newspaper.setPreviewWidth(wnd.getWidth());
                    mParams.newspaper.setPreviewHeight(wnd.getHeight());

                    GApp.sInstance.getNewspaperProvider().updatePreviewSize(mParams.newspaper);
                }
                if (!isValidTask()) {
                    return null;
                }
                return wnd;
            }
            return null;
        }
    }

    public static class LoadIssueThumbnailParams extends NewspapersThumbnailParams {
        public final Newspaper newspaper;

        public LoadIssueThumbnailParams(Newspaper newspaper, Date date) {
            this.newspaper = newspaper;
            issueDate = date;
        }

        /**
         * Builds "?cid=<cid>&page=1&date=yyyyMMdd&v=<issue version>", then "&ver=" when an expunge
         * version exists and width or height when positive. Both sizes are snapped to the nearest
         * configured value, so slightly different view sizes share one key and one download. A
         * null date gives the empty string.
         */
        @Override
        public String getUrlParams() {
            if (issueDate == null)
                return "";

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);

            StringBuilder buf = new StringBuilder("?cid=" + newspaper.getCid());
            buf.append("&page=1");
            if (issueDate != null) {
                buf.append("&date=");
                buf.append(dateFormat.format(issueDate));
            }

            buf.append("&v=");
            buf.append(newspaper.mIssueVersion);

            if (!TextUtils.isEmpty(newspaper.mExpungeVersion)) {
                buf.append("&ver=");
                buf.append(newspaper.mExpungeVersion);
            }

            if (width > 0) {
                buf.append("&width=");
                buf.append(ImageSizeResolver.findNearestByWidth(width));
            }

            if (height > 0) {
                buf.append("&height=");
                buf.append(ImageSizeResolver.findNearestByHeight(height));
            }

            return buf.toString();
        }
    }

    /**
     * The library group must be non-null before getUrlParams runs, since the item is read through
     * it.
     */
    public static class MyLibraryThumbnailParams extends NewspapersThumbnailParams {
        public MyLibraryGroup group;

        /**
         * Produces "<issueId>?width=<width>" with an optional "&ver=" part. The width is used
         * unsnapped, and "0" counts as no version.
         */
        @Override
        public String getUrlParams() {
            StringBuilder buf = new StringBuilder();
            if (width > 0) {
                buf.append("width=");
                buf.append(width);
            }
            if (!TextUtils.isEmpty(group.item.getExpungeVersion()) && !"0".equals(group.item.getExpungeVersion())) {
                buf.append("&ver=");
                buf.append(group.item.getExpungeVersion());
            }

            return group.item.getIssueId() + "?" + buf.toString();
        }
    }

    /**
     * Sources are tried in order: an optional older cached image, this item's cache file, the
     * rendered page-1 cache, the item's own thumbnail file, the pages zip, and the server.
     */
    public static class LoadMyLibraryThumbnailTask extends ImageLoaderTask {
        private final MyLibraryThumbnailParams mParams;

        public LoadMyLibraryThumbnailTask(View view, final MyLibraryThumbnailParams params) {
            super("LoadMyLibraryThumbnailTask");
            mParams = params;
            mViewHolder.set(view, mParams.getUrlParams(), true);
        }

        @Override
        public void run() {
            if (waitSmallDelay()) {
                return;
            }

            // Runs only when the min date is set and not after the issue date. It walks back one
            // day at a time through clones until the min date, stopping at the first non-empty
            // cache file.
            if (mParams.loadOldCachedImage && mParams.loadOldCachedImageMinDate != null
                    && mParams.issueDate != null && mParams.issueDate.getTime() >= mParams.loadOldCachedImageMinDate.getTime()) {
                Calendar cacl = Calendar.getInstance();
                cacl.setTime(mParams.issueDate);

                while (isValidTask() && cacl.getTimeInMillis() >= mParams.loadOldCachedImageMinDate.getTime()) {

                    MyLibraryThumbnailParams p = (MyLibraryThumbnailParams) mParams.clone();
                    p.issueDate = cacl.getTime();

                    File sigFile = getMyLibraryThumbnailCacheFile(p);

                    if (!isValidTask()) {
                        return;
                    }

                    if (sigFile.exists() && sigFile.length() > 0) {
                        Bitmap bitmap = BitmapFactory.decodeFile(sigFile.getAbsolutePath());

                        if (!isValidTask()) {
                            return;
                        }

                        if (bitmap != null) {
                            // A hit on the requested date counts as current and ends the task; an
                            // earlier hit is shown as old and loading continues.
                            boolean oldCached = !mParams.issueDate.equals(p.issueDate);
                            mViewHolder.setBitmap(bitmap, oldCached, p);
                            if (!oldCached) {
                                return;
                            }
                        }
                        break;
                    }
                    cacl.add(Calendar.DATE, -1);
                }
            }

            File sigFile = getMyLibraryThumbnailCacheFile(mParams);
            Bitmap bitmap = null;
            if (sigFile.exists() && sigFile.length() > 0) {
                bitmap = BitmapFactory.decodeFile(sigFile.getAbsolutePath());
                // a cached thumbnail of a noticeably different width is dropped
                if (bitmap != null && Math.abs(1 - (float) mParams.width / bitmap.getWidth()) > 0.2) {
                    sigFile.delete();
                    bitmap = null;
                }
            }

            if (bitmap == null) {
                // Page 1 rendered at the requested width with a height of 0.
                File thumbnailFile = mParams.group.item.getCacheThumbnail(true, 1, mParams.width, 0);
                if (thumbnailFile.exists()) {
                    bitmap = BitmapFactory.decodeFile(thumbnailFile.getAbsolutePath());
                }

                if (!isValidTask()) {
                    return;
                }

                if (bitmap == null) {
                    if (mParams.group.item.hasThumbnail() && mParams.group.item.getThumbnailFile().exists()) {
                        try {
                            final BitmapFactory.Options options = new BitmapFactory.Options();
                            // RGB_565 stores 2 bytes per pixel against 4 for ARGB_8888 and keeps
                            // no alpha.
                            options.inPreferredConfig = Bitmap.Config.RGB_565;
                            bitmap = BitmapFactory.decodeFile(mParams.group.item.getThumbnailFile().getAbsolutePath(), options);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (!isValidTask()) {
                    return;
                }

                // Sources are tried again when nothing loaded or the local bitmap's width is off
                // by more than 20 percent. A wrong-sized local bitmap is replaced only if the zip
                // or the server returns one, so it is still shown when both fail.
                if (bitmap == null || Math.abs(1 - (float) mParams.width / bitmap.getWidth()) > 0.2) {
                    Bitmap psb = loadFromZip();
                    if (psb == null) {
                        psb = loadMyLibraryThumbnailFromServer();
                    }
                    if (psb != null) {
                        bitmap = psb;
                    }
                }
            }

            if (!isValidTask()) {
                return;
            }

            // The item's dimensions are taken from the first bitmap only while they are unknown,
            // then stored through the database adapter.
            if (bitmap != null && (mParams.group.item.getWidth() <= 0 || mParams.group.item.getHeight() <= 0)) {
                mParams.group.item.setWidth(bitmap.getWidth());
                mParams.group.item.setHeight(bitmap.getHeight());

                MyLibraryItemDbAdapter.updateSize(mParams.group.item);
            }

            if (bitmap != null) {
                mViewHolder.setBitmap(bitmap, false, mParams);
            }
        }

        /**
         * Renders page 1 from the item's pages zip at the requested width with high-quality
         * scaling and no subsampling. The zip is closed in every case, and errors give null.
         */
        private Bitmap loadFromZip() {
            Bitmap newBitmap = null;
            ZipFile zip = null;
            // load from zip if exists
            if (mParams.group.item.hasPages() && mParams.group.item.getPagesFile().exists()) {
                PageBitmapLoader.ThumbnailParams params = new PageBitmapLoader.ThumbnailParams();
                params.load = true;
                params.useHighQualityScale = true;
                params.options.inSampleSize = 1;
                try {
                    if (mParams.group.item.getPagesFile().exists())
                        zip = new ZipFile(mParams.group.item.getPagesFile());

                    final File cacheFile = mParams.group.item.getCacheThumbnail(true, 1, mParams.width, 0);
                    newBitmap = PageBitmapLoader.loadThumbnailBitmap(cacheFile,
                            mParams.group.item, 1, zip, mParams.width, 0, params);
                } catch (Throwable thr) {
                    thr.printStackTrace();
                } finally {
                    if (zip != null) {
                        try {
                            zip.close();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return newBitmap;
        }

        /**
         * Builds "cid=...&date=yyyyMMdd&page=1&width=<snapped>" from the item's own issue date,
         * with "&ver=" appended unless the version is empty or "0". The result names the cache
         * file and forms the server query.
         */
        private static String getUrlParams(MyLibraryThumbnailParams params) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
            String url = String.format(Locale.US, "cid=%s&date=%s&page=1&width=%d",
                    params.group.item.getCid(), dateFormat.format(params.group.item.getIssueDate()),
                    ImageSizeResolver.findNearestByWidth(params.width));

            if (!TextUtils.isEmpty(params.group.item.getExpungeVersion()) && !"0".equals(params.group.item.getExpungeVersion())) {
                url += "&ver=" + params.group.item.getExpungeVersion();
            }

            return url;
        }

        private File getMyLibraryThumbnailCacheFile(MyLibraryThumbnailParams params) {
            // Always uses mParams's group; clones share that group because clone is shallow.
            File sigFile = new File(mParams.group.item.getCacheDir("thumbnail"), getCachekey(getUrlParams(params)));
            return sigFile;
        }

        /**
         * Returns the non-empty cache file when it decodes. Otherwise it walks online services,
         * ordered by the reachability helper with the item's own service supplied, and returns the
         * first successful download, which loadImageFromServer also saves to that file.
         */
        private Bitmap loadMyLibraryThumbnailFromServer() {
            File bitmapFile = getMyLibraryThumbnailCacheFile(mParams);

            Bitmap wnd = null;
            if (bitmapFile.exists() && bitmapFile.length() > 0) {
                wnd = BitmapFactory.decodeFile(bitmapFile.getAbsolutePath());
            }
            if (wnd != null) {
                return wnd;
            }

            List<Service> services = GApp.sInstance.getServiceReachability().sortServices(GApp.sInstance.getServiceReachability().getOnlineServices(),
                    ServiceManager.getByNameOrDefault(mParams.group.item.getServiceName()));
            for (final Service service : services) {
                if (!isValidTask()) {
                    return wnd;
                }

                if (wnd == null) {
                    List<String> urls = PRRequests.getThumbnailUrls(service);
                    if (urls != null && !urls.isEmpty()) {
                        // A randomly chosen thumbnail base URL, then "?", then the query from
                        // getUrlParams.
                        String url = String.format("%s?%s", urls.get(new Random().nextInt(urls.size())), getUrlParams(mParams));

                        try {
                            wnd = loadImageFromServer(service, bitmapFile, url);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (wnd != null) {
                    return wnd;
                }
            }
            return wnd;
        }
    }

    /**
     * The view tag is the boxed page number, so validity compares by value, and any task for the
     * same page on the same view matches.
     */
    public static class LoadPageThumbnailTask extends ImageLoaderTask {
        private final PdfDocument mPdfDocument;
        private final Integer mPage;
        private final MyLibraryItem mItem;
        private final int mThumbnailWidth;

        public LoadPageThumbnailTask(PdfDocument pdfDocument, ImageView view, MyLibraryItem item, int page, int thumbnailWidth) {
            super("LoadPageThumbnailTask");
            mViewHolder.set(view, page, true);
            mPage = page;
            mItem = item;
            mThumbnailWidth = thumbnailWidth;
            mPdfDocument = pdfDocument;
        }

        /**
         * With an open PDF document only the true variant is used; otherwise the false variant is
         * tried when the true one is missing.
         */
        private File getCacheFile() {
            File sigFile = mItem.getCacheThumbnailToc(true, mPage, 0, 0);
            if (mPdfDocument != null) {
                return sigFile;
            }

            if (!sigFile.exists()) {
                sigFile = mItem.getCacheThumbnailToc(false, mPage, 0, 0);
            }
            return sigFile;
        }

        @Override
        public void run() {
            Bitmap wnd = getThumbnailBitmap();
            // A null result is ignored by setBitmap, so the view keeps whatever it showed.
            mViewHolder.setBitmap(wnd);
        }

        private Bitmap getThumbnailBitmap() {
            if (mItem.getLayout() == null) {
                return null;
            }

            File sigFile = getCacheFile();
            if (sigFile.exists()) {
                return BitmapFactory.decodeFile(sigFile.getAbsolutePath());
            }

            LayoutRect pageRect = mItem.getLayout().getPage(mPage).getRect();
            // Height keeps the page's aspect ratio in integer math, for example 150 × 1200 / 800 =
            // 225.
            int thumbnailHeight = mThumbnailWidth * pageRect.height / pageRect.width;

            ZipFile zipFile = null;
            Bitmap wnd = null;

            PageBitmapLoader.ThumbnailParams params = new PageBitmapLoader.ThumbnailParams();
            params.load = true;
            params.pdfDocument = mPdfDocument;

            try {

                // The pages zip is opened only when no PDF document was supplied, and it is closed
                // in finally.
                if (params.pdfDocument == null)
                    zipFile = new ZipFile(mItem.getPagesFile());

                wnd = PageBitmapLoader.loadThumbnailBitmap(sigFile, mItem, mPage, zipFile, mThumbnailWidth, thumbnailHeight, params);
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                if (zipFile != null) {
                    try {
                        zipFile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return wnd;
        }
    }

    /**
     * A non-static inner class, so it can only be created through a manager instance, as
     * loadGalleryItem does.
     */
    public class LoadGalleryItemTask extends ImageLoaderTask {
        private String mResourceId;
        private int mPageWidth;

        public LoadGalleryItemTask(ImageView view, String resourceId, int pageWidth) {
            super("LoadGalleryItemTask");
            mViewHolder.set(view, resourceId, false);
            mResourceId = resourceId;
            mPageWidth = pageWidth;
        }

        @Override
        public void run() {
            Bitmap wnd = MediaContent.getImage(mResourceId);

            if (wnd == null)
                return;

            // Scales to the page width while keeping the aspect ratio: 600 wide over a 1200×800
            // image gives k 0.5 and a height of 400. A width of 0 or less shows nothing.
            if (mPageWidth > 0) {
                float k = 1.0f * mPageWidth / wnd.getWidth();
                int height = (int) (k * wnd.getHeight());
                mViewHolder.setBitmap(Bitmap.createScaledBitmap(wnd, mPageWidth, height, true));
            }
        }
    }

    /**
     * Reuses the flag lookup of its parent and binds the Country object itself as the view's tag.
     */
    public static class LoadCountryFlagTask extends CacheCountryFlagsTask {
        final Country mCountry;

        public LoadCountryFlagTask(ImageView view, Country country) {
            mViewHolder.set(view, country, true);
            mCountry = country;
        }

        @Override
        public void run() {
            Bitmap bitmap = loadCountryFlag(mCountry);
            mViewHolder.setBitmap(bitmap);
        }
    }

    @Deprecated
    public static class CacheCountryFlagsTask extends ImageLoaderTask {
        public CacheCountryFlagsTask() {
            super("CacheCountryFlagsTask");
        }

        /**
         * Returns the bitmap already stored on the country when there is one. Otherwise it picks a
         * size from the screen density: DPI of 3 or more gives 96, 2 or more gives 64, more than 1
         * or a tablet gives 48, else 32. It then checks the "store_country" cache and tries every
         * service in reachability order. The result, even null, is stored back on the country.
         */
        protected Bitmap loadCountryFlag(Country country) {
            if (country.isIgnoreLoadImage()) {
                return null;
            }
            if (country.getBitmap() != null)
                return country.getBitmap();

            int size = 32;
            if (GlobalConfiguration.DPI >= 3) {
                size = 96;
            } else if (GlobalConfiguration.DPI >= 2) {
                size = 64;
            } else if (GlobalConfiguration.DPI > 1 || GlobalConfiguration.isTablet()) {
                size = 48;
            }

            String url = "flags/countries/" + size + "/" + country.getISOCode() + ".png";
            File bitmapFile = getCachedFile("store_country", getCachekey(url));
            Bitmap bitmap = null;
            if (bitmapFile.exists() && bitmapFile.length() > 0) {
                bitmap = BitmapFactory.decodeFile(bitmapFile.getAbsolutePath());
            }

            if (bitmap == null) {
                Service current = ServiceManager.getById(country.getServiceId());
                for (final Service service : GApp.sInstance.getServiceReachability().sortServices(new ArrayList<Service>(ServiceManager.getServices()), current)) {
                    // Each service's image base URL is joined with the relative flag path
                    // "flags/countries/<size>/<ISO>.png".
                    final String fileUrl = PRRequests.getImagesUrls(service) + url;
                    if (!TextUtils.isEmpty(fileUrl)) {
                        bitmap = loadImageFromServer(service, bitmapFile, fileUrl);
                    }
                    if (bitmap != null) {
                        break;
                    }
                }
            }
            country.setBitmap(bitmap);
            return bitmap;
        }

        @Override
        public void run() {
            // Runs the lookup for every country from getCountriesByServices(null), one after
            // another on this thread.
            final List<Country> countries = Country.getCountriesByServices(null);
            if (countries != null && !countries.isEmpty()) {
                for (Country country : countries) {
                    loadCountryFlag(country);
                }
            }
        }
    }

    public static class ProfileAvatarTask extends ImageLoaderTask {
        protected final Service mService;
        protected final String mAvatarUrl;

        /**
         * Delegates first so mAvatarUrl exists before it becomes the view's tag.
         */
        public ProfileAvatarTask(ImageView view, Service service, int width) {
            this(service, width);
            mViewHolder.set(view, mAvatarUrl, false);
        }

        public ProfileAvatarTask(Service service, int width) {
            super("ProfileAvatarTask");
            mService = service;
            mAvatarUrl = getAvatarUrl(mService, width);
        }

        private String getAvatarUrl(Service service, int width) {
            if (service != null && !TextUtils.isEmpty(service.getProfilePhotoUrl())) {
                // The size is appended with "&", so it joins an existing query; a width of 96 adds
                // "&width=96&height=96". Without a service or photo URL the result is null, and no
                // load happens.
                return String.format(Locale.US, "%s&width=%d&height=%d", service.getProfilePhotoUrl(), width, width);
            }
            return null;
        }

        protected Bitmap loadProfileAvatar() {
            final String url = mAvatarUrl;

            if (TextUtils.isEmpty(url)) {
                return null;
            }
            // Avatars share the "common" cache directory, named by the key of the full sized URL,
            // so each size is cached separately.
            File bitmapFile = getCachedFile("common", getCachekey(url));
            Bitmap bitmap = null;
            if (bitmapFile.exists() && bitmapFile.length() > 0) {
                bitmap = BitmapFactory.decodeFile(bitmapFile.getAbsolutePath());
            }

            if (bitmap == null) {
                // No service is passed, so a successful download updates no reachability time.
                bitmap = loadImageFromServer(null, bitmapFile, url);
            }
            return bitmap;
        }

        @Override
        public void run() {
            mViewHolder.setBitmap(loadProfileAvatar());
        }
    }

    /**
     * Caches the avatar on the service instead of a view. Because no view is bound, validity is
     * reduced to cancellation so the download path does not stop at once.
     */
    public static class CacheProfileAvatarTask extends ProfileAvatarTask {
        public CacheProfileAvatarTask(Service service, int width) {
            super(service, width);
        }

        @Override
        protected boolean isValidTask() {
            return !isCanceled();
        }

        @Override
        public void run() {
            mService.setProfileBitmap(loadProfileAvatar());
        }
    }
}
