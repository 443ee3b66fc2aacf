/*
 * Downloads one file over HTTP from an ordered list of mirror URLs, resuming a partial file with a
 * Range request and reporting progress and a final success flag to listeners. The pool calls
 * run(), which walks the URLs and tries each up to three times. It stops at the first finished
 * transfer, a cancel, a network-settings pause or a storage failure. Cancel clears the listeners,
 * so a cancelled task reports nothing afterwards. The timeout count and the last error toast shown
 * are static, so every task shares them.
 */
package com.evsanor.pressreader.android.core.downloading;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.utils.FileUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class DownloadTask extends ThreadPool.TagedRunnable implements Comparable<DownloadTask> {
    private static final String NO_SPACE_MSG = "No space left on device";
    /**
     * Counts socket timeouts across all tasks; reaching CONNECTION_TIMEOUT_THRESHOLD shows the
     * bad-connection toast and resets the count.
     */
    private static final AtomicInteger connTimeoutCtr = new AtomicInteger(0);
    private static final int CONNECTION_TIMEOUT_THRESHOLD = 16;
    private static final int CONNECTION_CONNECT_TIMEOUT = 5 * 1000; // 5s
    private static final int CONNECTION_READ_TIMEOUT = 15 * 1000; // 15s

    private final AtomicReference<OnProgressUpdateListener> mOnProgressUpdateListener = new AtomicReference<OnProgressUpdateListener>();
    private final AtomicReference<OnDownloadCompleteListener> mOnDownloadCompleteListener = new AtomicReference<OnDownloadCompleteListener>();
    private final AtomicReference<TimerTask> mTimerTask = new AtomicReference<TimerTask>();

    private static final int MAX_CONNECTION_ATTEMPTS = 3;

    private final int mPriority;
    private final File mFile;
    private List<String> mUrls;

    /**
     * Resource id of the last error toast posted; 0 means none, so the next error of any kind is
     * shown.
     */
    private static volatile int mLastToastSent = 0;

    public static void resetToast() {
        mLastToastSent = 0;
    }

    public DownloadTask(int priority, List<String> urls, File file) {
        super("file");

        mPriority = priority;
        setUrls(urls);
        mFile = file;
    }

    /**
     * Equality depends only on the target file, so two tasks for the same file with different URLs
     * or priorities count as one, for example in a set or a queue lookup.
     */
    public boolean equals(Object o) {
        if (!(o instanceof DownloadTask)) {
            return false;
        }
        return mFile.equals(((DownloadTask) o).mFile);
    }

    /**
     * Uses only the file, matching equals.
     */
    public int hashCode() {
        return 17 * 31 + mFile.hashCode();
    }

    /**
     * Reverses the natural order so higher priority sorts first: for this=5 and other=2,
     * Integer(2).compareTo(5) is -1, so this task comes first.
     */
    public int compareTo(DownloadTask other) {
        return Integer.valueOf(other.mPriority).compareTo(mPriority);
    }

    public DownloadTask setOnProgressUpdateListener(OnProgressUpdateListener listener) {
        mOnProgressUpdateListener.set(listener);
        return this;
    }

    public DownloadTask setOnDownloadCompleteListener(OnDownloadCompleteListener listener) {
        mOnDownloadCompleteListener.set(listener);
        return this;
    }

    /**
     * A null list becomes empty, so run() tries no URL and goes straight to the final report. The
     * list is stored as given, not copied.
     */
    public DownloadTask setUrls(List<String> urls) {
        mUrls = urls;
        if (mUrls == null) {
            mUrls = new ArrayList<String>();
        }
        return this;
    }

    public String getKey() {
        return mFile.getPath();
    }

    @Override
    public void cancel() {
        // With both listeners cleared after the base cancel, a run still in progress finds no
        // listener and reports nothing further.
        super.cancel();
        TimerTask task = mTimerTask.getAndSet(null);
        if (task != null) {
            task.cancel();
        }

        mOnProgressUpdateListener.set(null);
        mOnDownloadCompleteListener.set(null);
    }

    /**
     * Read buffer owned by this task; each read fills up to 2048 bytes of it.
     */
    private final byte[] buffer = new byte[2048];

    @Override
    public void run() {
        if (isCanceled()) {
            return;
        }

        // If the directory cannot be created, opening the file later fails, which posts the
        // storage toast and ends the task.
        File parentDir = mFile.getParentFile();
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }

        // Ends false only when each attempt that ran got a 404 response, or no attempt ran at all.
        boolean connError = false;
        // Counts restarts from the start of the list after a timeout on the last URL, across the
        // whole run.
        int timeoutRounds = 0;
        urlLoop:
        for (int i = 0; i < mUrls.size(); ++i) {
            if (isCanceled()) {
                return;
            }

            URL url = null;
            try {
                url = new URL(mUrls.get(i));
            } catch (MalformedURLException e) {
                // A URL that cannot be parsed is skipped without marking a connection error.
                continue;
            }

            for (int attemptCounter = 0; attemptCounter < MAX_CONNECTION_ATTEMPTS; ++attemptCounter) {
                HttpURLConnection connection = null;
                InputStream is = null;
                BufferedOutputStream bos = null;
                try {
                    if (isCanceled()) {
                        return;
                    }

                    if (GApp.sInstance.getUserSettings().isDebugMode()) {
                        Log.i("DownloadTask", mFile.getName() + " started");
                    }

                    long downloadedLength = 0L;
                    long totalLength = 0L;
                    // An existing partial file sets the resume point; e.g. 1000 bytes on disk
                    // sends Range: bytes=1000-.
                    if (mFile.exists()) {
                        downloadedLength = mFile.length();
                    }

                    boolean ranged = downloadedLength > 0;
                    // connError is set before connecting so any exception during connect leaves it
                    // true; the saved value lets a 404 undo this.
                    boolean prevConnError = connError;
                    connError = true;

                    connection = (HttpURLConnection) url.openConnection();
                    connection.setInstanceFollowRedirects(true);
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(CONNECTION_CONNECT_TIMEOUT);
                    connection.setReadTimeout(CONNECTION_READ_TIMEOUT);
                    if (ranged) {
                        connection.setRequestProperty("Range", "bytes=" + downloadedLength + "-");
                    }
                    connection.connect();

                    int responseCode = connection.getResponseCode();

                    if (isCanceled()) {
                        return;
                    }

                    // A 404 moves on to the next URL without retrying and without counting as a
                    // connection error.
                    if (responseCode == 404) {
                        connError = prevConnError;
                        break;
                    }

                    // From here on, any outcome other than a finished download counts as a connection error
                    connError = true;

                    // The server rejects the resume point, so the partial file is deleted and the
                    // next attempt on this URL starts from byte 0. Any code other than 416, 200
                    // and 206 falls through and only uses up an attempt.
                    if (ranged && responseCode == 416) {
                        mFile.delete();
                        continue;
                    } else if (responseCode == 200 || responseCode == 206) {
                        // The server ignored the Range header and sent the whole file, so writing
                        // restarts from the beginning and overwrites the file.
                        if (ranged && !(responseCode == 206)) {
                            downloadedLength = 0L;
                        }
                        // For 206 the total is the resume point plus the remaining length: 1000
                        // bytes on disk and Content-Length 500 give 1500. An unknown length (-1)
                        // on a 206 makes the total equal the resume point.
                        totalLength = (responseCode == 200) ? connection
                                .getContentLength()
                                : ((connection.getContentLength() == -1) ? downloadedLength
                                        : downloadedLength
                                                + connection.getContentLength());

                        // Nothing is left to fetch, e.g. a 206 with no Content-Length, so success
                        // is reported without reading the body.
                        if (totalLength == downloadedLength) {
                            notifyOnDownloadCompleteListener(true);
                            return;
                        }

                        try {
                            // Appends only when resuming; a zero resume point truncates the file.
                            // If the file cannot be opened, the storage toast is posted and the
                            // task ends without a completion report.
                            bos = new BufferedOutputStream(new FileOutputStream(mFile, downloadedLength != 0), 20480);
                        } catch (FileNotFoundException e) {
                            notifyNoSdCard();
                            return;
                        }

                        is = connection.getInputStream();

                        long startMillis = System.currentTimeMillis();
                        long lastTimeStamp = 0;
                        while (true) {
                            if (isCanceled()) {
                                break;
                            }
                            int length = is.read(buffer);
                            if (length < 0) {
                                break;
                            }
                            // Ends the task without a completion report; the partial file stays on
                            // disk and its length becomes the resume point of a later run.
                            if (NetworkConnectionManager.needPauseItemDueNetworkSettings()) {
                                return;
                            }

                            bos.write(buffer, 0, length);
                            downloadedLength += length;

                            OnProgressUpdateListener listener = mOnProgressUpdateListener.get();
                            // Reports at most every 250 ms, plus once when the byte count reaches
                            // the total; lastTimeStamp starts at 0, so the first chunk always
                            // reports. A listener exception is printed and the download goes on.
                            if (listener != null && (downloadedLength == totalLength || (Math.abs(System.currentTimeMillis() - lastTimeStamp) >= 250))) {
                                try {
                                    listener.onProgressUpdate(downloadedLength, totalLength);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                lastTimeStamp = System.currentTimeMillis();
                            }
                        }

                        if (isCanceled()) {
                            return;
                        }

                        if (GApp.sInstance.getUserSettings().isDebugMode()) {
                            long downloadTime = System.currentTimeMillis() - startMillis;
                            StringBuilder sb = new StringBuilder();
                            sb.append(mFile.getName()).append(" downloaded in ").append(downloadTime).append(" ms with speed ");
                            if (downloadTime > 0) {
                                // Speed is bytes per second over the full total, resumed part
                                // included: 2,000,000 bytes in 4000 ms gives 500,000.
                                sb.append(FileUtil.formatBytes(1000 * totalLength / downloadTime));
                            } else {
                                sb.append("BLINK OF EYE");
                            }
                            sb.append("/s");
                            Log.i("DownloadTask", sb.toString());
                        }

                        // release the file and connection before reporting the result
                        FileUtil.closeStream(bos);
                        FileUtil.closeStream(is);
                        connection.disconnect();

                        // Success only if the byte count matches the expected total; a stream that
                        // ended early reports false.
                        notifyOnDownloadCompleteListener(downloadedLength == totalLength);
                        return;
                    }
                } catch (SocketTimeoutException e) {
                    // The timeout that brings the shared counter to 16 posts the toast.
                    // compareAndSet resets the counter only if no other task counted a timeout in
                    // between; otherwise the next timeout checks again.
                    int timeoutCount = connTimeoutCtr.incrementAndGet();
                    if (timeoutCount >= CONNECTION_TIMEOUT_THRESHOLD && connTimeoutCtr.compareAndSet(timeoutCount, 0)) {
                        notifyBadConnection();
                    }
                    // On the last URL, i becomes 0 and the loop increment resumes at index 1, for
                    // up to MAX_CONNECTION_ATTEMPTS rounds. On any other URL, the loop moves to the
                    // next one.
                    i = i == mUrls.size() - 1 && ++timeoutRounds < MAX_CONNECTION_ATTEMPTS ? 0 : i;
                    break;
                } catch (FileNotFoundException e) {
                    // A missing storage gives up only this URL, and under 2048 bytes free abandons
                    // every URL; if neither holds, the next URL is tried.
                    boolean storageAvailable = GApp.sInstance.getUserSettings().isInternalStorageAvailable()
                            || (DataStorageHelper.isExternalStorageAvailable() && DataStorageHelper.isExternalStorageWriteable());
                    if (!storageAvailable) {
                        notifyNoSdCard();
                        break;
                    }
                    if (DataStorageHelper.getAvailableSpaceBytes(DataStorageHelper.getDataDir(true)) < 2048L) {
                        notifyNoSpace();
                        break urlLoop;
                    }
                    break;
                } catch (IOException e) {
                    String message = e.getMessage();
                    // The out-of-space case is recognised only from the message text, and it ends
                    // the whole URL loop because no other mirror can help.
                    if (message != null && message.contains(NO_SPACE_MSG)) {
                        notifyNoSpace();
                        break urlLoop;
                    }
                    e.printStackTrace();
                    break;
                } catch (Exception e) {
                    // Any other failure abandons the current URL with connError left true.
                    e.printStackTrace();
                    break;
                } finally {
                    // Runs after every attempt, early returns included, so the streams and the
                    // connection are closed on each path.
                    FileUtil.closeStream(bos);
                    FileUtil.closeStream(is);

                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }

        // Reached only when no transfer finished; success is reported only for a file named index,
        // and only if no attempt ended in a connection error.
        boolean complete = !connError && isIndexFile();

        notifyOnDownloadCompleteListener(complete);
    }

    private void notifyOnDownloadCompleteListener(boolean success) {
        OnDownloadCompleteListener listener = mOnDownloadCompleteListener.get();
        if (listener != null) {
            try {
                listener.onDownloadComplete(success, mFile);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private static void notifyError(final int errorTextRes) {
        // Skips a toast identical to the previous one; a different error or resetToast allows it
        // again.
        if (mLastToastSent == errorTextRes) {
            return;
        }

        mLastToastSent = errorTextRes;
        final Context context = GApp.sInstance;
        final String msg = context.getString(errorTextRes);
        // The toast is built and shown inside a Runnable posted to the shared handler, and any
        // failure there is swallowed.
        HandlerHolder.getHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                } catch (Throwable th) {
                    // no output
                }
            }
        });
    }

    private void notifyBadConnection() {
        notifyError(R.string.dlg_bad_connection);
    }

    public void notifyNoSdCard() {
        notifyError(R.string.error_storage_not_available);
    }

    private void notifyNoSpace() {
        notifyError(R.string.dlg_no_space_on_device);
    }

    private boolean isIndexFile() {
        return mFile.getName().equals("index");
    }

    public interface OnProgressUpdateListener {
        void onProgressUpdate(long progress, long length);
    }

    public interface OnDownloadCompleteListener {
        void onDownloadComplete(boolean success, File file);
    }
}
