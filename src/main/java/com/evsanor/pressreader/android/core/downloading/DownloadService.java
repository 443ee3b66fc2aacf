/*
 * A bound Android service that drives issue downloads for the library catalog and shows their
 * combined progress in a foreground notification. Downloads start or stop when the service is
 * created, when network or external storage state changes, when catalog events arrive on the app
 * bus, and when clients send MSG_START_DOWNLOADING or MSG_STOP_DOWNLOADING through the Messenger.
 * Start and stop work runs on the app thread pool, and single-item downloads go through a private
 * DownloadManager. Each progress callback refreshes the notification, posts a completion notice
 * once an item is ready, and forwards MSG_DOWNLOAD_PROGRESS to every registered client.
 * initScheduledSync arms an hourly alarm that fetches messages while auto delivery is on.
 */
package com.evsanor.pressreader.android.core.downloading;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.core.app.NotificationCompat;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryCatalog;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.mylibrary.MyLibrarySorter;
import com.evsanor.pressreader.android.push.GcmBroadcastReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Subscription;

public class DownloadService extends BaseService {

    public static final int NOTIFICATION_DOWNLOADED_ID = 100;
    /**
     * The foreground notification and its progress updates share this id, so stopForeground
     * together with cancel removes one notification.
     */
    public static final int NOTIFICATION_DOWNLOADING_ID = 101;

    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;
    public static final int MSG_START_DOWNLOADING = 3;
    public static final int MSG_STOP_DOWNLOADING = 4;
    public static final int MSG_DOWNLOAD_PROGRESS = 5;

    /**
     * One hour in milliseconds: 1000 * 60 * 60 = 3,600,000. Casting the first factor makes the
     * product use long arithmetic.
     */
    private static final long DELIVERY_QUEUE_CHECK_INTERVAL = (long) 1000 * 60 * 60;

    /**
     * Holds the reply Messengers of registered clients. A client whose send throws RemoteException
     * is dropped in the progress loop.
     */
    private final ArrayList<Messenger> mClients = new ArrayList<>();
    /**
     * Null means no download notification is active. It is built lazily in
     * updateDownloadNotification and reset to null when nothing is left to download.
     */
    private volatile NotificationCompat.Builder mDownloadNotification = null;
    private final Messenger mMessenger = new Messenger(new IncomingHandler());
    private DownloadManager mDownloadManager;
    private Subscription mDownloadedObserver;
    private NetworkConnectionManager.NetworkConnectionListener mNetworkManagerListener;
    private DataStorageHelper.OnExternalStorageStateChangedListener mExternalStorageListener;

    @Override
    public void onCreate() {
        mDownloadManager = new DownloadManager();
        // Any catalog event starts a new pass over all items (-1) without reloading messages.
        mDownloadedObserver = GApp.sInstance.getBus().observerFor(MyLibraryCatalog.MyLibraryEvent.class).subscribe(e -> startDownloading(-1, false));

        // Cancels any earlier alarm and re-arms it only when auto delivery is enabled.
        initScheduledSync(true);

        mNetworkManagerListener = NetworkConnectionManager.addListener(connected -> startStop());

        mExternalStorageListener = DataStorageHelper.addOnExternalStorageStateChangedListener((oldState, newState) -> startStop());
        // Called once here so the current state decides right away, without waiting for a change
        // event.
        startStop();
    }

    private void startStop() {
        // Downloading needs a usable network and somewhere to write: internal storage allowed in
        // settings, or external storage that is both mounted and writable. If either is missing,
        // every item is stopped.
        if (NetworkConnectionManager.isNetworkAvailable() && NetworkConnectionManager.canConnect() &&
                (GApp.sInstance.getUserSettings().isInternalStorageAvailable() || (DataStorageHelper.isExternalStorageAvailable() && DataStorageHelper.isExternalStorageWriteable())))
            startDownloading(-1, true);
        else
            stopDownloading(-1);
    }

    @Override
    public void onDestroy() {
        stopDownloading(-1);
        if (mDownloadedObserver != null)
            mDownloadedObserver.unsubscribe();

        // Passing false only cancels the hourly alarm; nothing is scheduled again.
        initScheduledSync(false);

        NetworkConnectionManager.removeListener(mNetworkManagerListener);
        DataStorageHelper.removeOnExternalStorageStateChangedListener(mExternalStorageListener);

        super.onDestroy();
    }

    public static void initScheduledSync(boolean autoDownload) {
        final AlarmManager alarmManager = (AlarmManager) GApp.sInstance.getSystemService(Context.ALARM_SERVICE);
        final Intent intent = new Intent(GApp.sInstance, GcmBroadcastReceiver.class);
        intent.putExtra("do-get-messages-only", 1);
        final PendingIntent pencingIntent = PendingIntent.getBroadcast(GApp.sInstance, 0, intent, 0);
        // The same request code and intent match the PendingIntent used last time, so this cancel
        // clears any earlier alarm before the code decides whether to schedule a new one.
        alarmManager.cancel(pencingIntent);
        if (autoDownload && GApp.sInstance.getUserSettings().isAutoDelivery()) {
            GApp.sInstance.getMyLibraryCatalog().getMessagesAsync();
            // Messages are fetched once right away. The alarm first fires one interval from now
            // and then repeats inexactly every hour, waking the device.
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + DELIVERY_QUEUE_CHECK_INTERVAL, DELIVERY_QUEUE_CHECK_INTERVAL, pencingIntent);
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return mMessenger.getBinder();
    }

    private void startDownloading(final int issueId, final boolean reloadMessages) {
        GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("Download service start downloading") {
            @Override
            public void run() {
                // A negative id means every item that is not yet ready; otherwise only the item
                // with that id is handled.
                if (issueId < 0) {
                    final List<MyLibraryItem> list = GApp.sInstance.getMyLibraryCatalog().getItems();

                    // Items are handled in message-id order. Each one is either downloaded or
                    // paused, depending on the Wi-Fi-only setting.
                    Collections.sort(list, new MyLibrarySorter.MessageIdComparator());
                    for (MyLibraryItem item : list) {
                        if (item != null && !item.isReady())
                            if (isDownloadAllowed())
                                item.download(reloadMessages);
                            else
                                item.pauseDownloading();
                    }
                } else {
                    startItemDownloading(GApp.sInstance.getMyLibraryCatalog().findItemById(issueId), reloadMessages);
                }
            }
        });
    }

    private static boolean isDownloadAllowed() {
        // Downloads are allowed unless the Wi-Fi-only setting is on and Wi-Fi is unavailable.
        return !GApp.sInstance.getUserSettings().isWifiOnly() || NetworkConnectionManager.isWifiAvailable();
    }

    private void stopDownloading(final long messageId) {
        GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("Download service start downloading") {
            @Override
            public void run() {
                // A negative id stops every item. Afterwards the notification is refreshed, which
                // removes it once nothing is downloading.
                if (messageId < 0) {
                    for (MyLibraryItem item : GApp.sInstance.getMyLibraryCatalog().getItems())
                        item.stopDownloading();
                } else
                    stopItemDownloading(messageId);
                updateDownloadNotification();
            }
        });
    }

    /**
     * Synchronized so that overlapping progress callbacks cannot build two builders or interleave
     * the foreground start and stop.
     */
    private synchronized void updateDownloadNotification() {
        try {
            final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The builder is created and the service enters the foreground here. If the loop below
            // finds nothing downloading, the else branch leaves the foreground again at once.
            if (mDownloadNotification == null) {
                final Context context = getApplicationContext();
                Intent libraryIntent = GApp.sInstance.getPageController().getMyLibrary();
                libraryIntent.setAction("OPEN LIBRARY");
                final PendingIntent intent = PendingIntent.getActivity(context, 0, libraryIntent, 0);
                mDownloadNotification = new NotificationCompat.Builder(this, "com.evsanor.pressreader.android.channel_download")
                        .setContentTitle(getString(R.string.downloading_new_issue))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentIntent(intent)
                        .setOngoing(true)
                        .setOnlyAlertOnce(true);
                startForeground(NOTIFICATION_DOWNLOADING_ID, mDownloadNotification.build());
            }

            StringBuilder itemTitles = new StringBuilder();
            int allProgress = 0;
            int maxProgress = 0;
            int issuesCount = 0;
            for (MyLibraryItem item : GApp.sInstance.getMyLibraryCatalog().getItems()) {
                // Counts items that are downloading, not advice and not ready. Each one
                // contributes its progress out of 100.
                if (item != null && item.isDownloading() && !item.isAdvice() && !item.isReady()) {
                    if (issuesCount > 0)
                        itemTitles.append(", ");
                    allProgress += item.getProgress();
                    maxProgress += 100;
                    issuesCount++;
                    itemTitles.append(item.getTitle());
                }
            }

            // Example: two items at 40 and 70 give a maximum of 200 and a progress of 110, shown
            // as 110 of 200 with number 2. If both items are at 100 (200 of 200), or no item
            // counts, the notification is removed and the builder reset.
            if (maxProgress > 0 && allProgress < maxProgress && issuesCount > 0) {
                mDownloadNotification.setProgress(maxProgress, allProgress, false)
                        .setContentText(itemTitles.toString())
                        .setNumber(issuesCount);
                notificationManager.notify(NOTIFICATION_DOWNLOADING_ID, mDownloadNotification.build());
            } else {
                stopForeground(true);
                notificationManager.cancel(NOTIFICATION_DOWNLOADING_ID);
                mDownloadNotification = null;
            }
        } catch (NullPointerException ignore) {
            ignore.printStackTrace();
        }
    }

    private void startItemDownloading(final MyLibraryItem item, final boolean reloadMessages) {
        if (item == null)
            return;
        // Replaces any listener already set on the item. Every progress tick rebuilds the combined
        // notification.
        item.setOnDownloadProgressListener(new MyLibraryItem.OnDownloadProgressListener() {
            @Override
            public void onDownloadProgress(int progress) {
                updateDownloadNotification();

                final Context context = getApplicationContext();
                // Each finished item posts under NOTIFICATION_DOWNLOADED_ID, so its notice
                // replaces the previous one. FLAG_UPDATE_CURRENT updates the issue_id extra on a
                // matching PendingIntent.
                if (item.isReady() && !item.isAdvice()) {
                    Intent libraryIntent = GApp.sInstance.getPageController().getMyLibrary();
                    libraryIntent.putExtra("issue_id", item.getId());
                    libraryIntent.setAction("OPEN ITEM");
                    final PendingIntent intent = PendingIntent.getActivity(context, 0, libraryIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "com.evsanor.pressreader.android.channel_download");
                    builder.setContentTitle(getString(R.string.download_issue_complete, item.getTitle()))
                            .setSmallIcon(R.drawable.i_downloaded)
                            .setAutoCancel(true)
                            .setContentText(item.getIssueDateString(getString(R.string.date_format_1)))
                            .setContentIntent(intent);
                    final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    manager.notify(NOTIFICATION_DOWNLOADED_ID, builder.build());
                }

                // a client that fails to receive is dropped; the next one moves into its slot
                for (int i = 0; i < mClients.size(); ) {
                    try {
                        // arg1 carries the item id cast to int, and arg2 carries the progress.
                        mClients.get(i).send(Message.obtain(null, MSG_DOWNLOAD_PROGRESS, (int) item.getId(), progress));
                        i++;
                    } catch (RemoteException e) {
                        mClients.remove(i);
                    }
                }
            }
        });

        // Starts the download only when the item has no base directory or its data directory
        // already exists. Otherwise it stops any running download for the item's message id and
        // pauses the item.
        if (item.getBaseDir() == null || item.getDataDir(true).exists())
            mDownloadManager.start(item);
        else {
            stopDownloading(item.getMessageId());
            item.pauseDownloading();
        }
    }

    private void stopItemDownloading(long messageId) {
        mDownloadManager.stop(messageId);
    }

    @SuppressLint("HandlerLeak")
    private class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // For MSG_START_DOWNLOADING, arg1 is an issue id and a negative value means all items.
            // For MSG_STOP_DOWNLOADING, arg1 is a message id.
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    // replyTo is the client's own Messenger, which later receives the progress
                    // messages.
                    mClients.add(msg.replyTo);
                    break;
                case MSG_UNREGISTER_CLIENT:
                    mClients.remove(msg.replyTo);
                    break;
                case MSG_START_DOWNLOADING:
                    startDownloading(msg.arg1, false);
                    break;
                case MSG_STOP_DOWNLOADING:
                    stopDownloading(msg.arg1);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
