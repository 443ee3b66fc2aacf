/*
 * The client side of DownloadService: it binds to the service, registers its own Messenger to
 * receive progress, and sends start and stop requests. onServiceConnected stores the service
 * Messenger, sends MSG_REGISTER_CLIENT, and calls the connected listener whether or not that send
 * failed. unbindService unregisters before unbinding. Incoming progress messages reach the
 * progress listener with the item id taken from arg1.
 */
package com.evsanor.pressreader.android.core.downloading;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Timer;
import java.util.TimerTask;

public class DownloadServiceHelper {
    /**
     * This Messenger is sent to the service as replyTo, and its handler receives
     * MSG_DOWNLOAD_PROGRESS.
     */
    private final Messenger mMessenger = new Messenger(new IncomingHandler());
    private final ServiceConnection mConnection;
    private final Context mContext;
    /**
     * True only after bindService succeeded. It prevents a second bind, and it prevents unbinding
     * when no bind happened.
     */
    private boolean mIsBound;
    /**
     * Volatile because the Timer thread reads it while the connection callbacks write it. It
     * becomes null on disconnect and on unbind.
     */
    private volatile Messenger mService;
    private OnDownloadProgressListener mOnDownloadProgressListener;
    private OnServiceConnectedListener mServiceConnectedListener;

    public void setOnDownloadProgressListener(OnDownloadProgressListener onDownloadProgressListener) {
        mOnDownloadProgressListener = onDownloadProgressListener;
    }

    public void removeOnDownloadProgressListener() {
        mOnDownloadProgressListener = null;
    }

    public void setServiceConnectedListener(OnServiceConnectedListener serviceConnectedListener) {
        mServiceConnectedListener = serviceConnectedListener;
    }

    public DownloadServiceHelper(Context context) {
        mContext = context;
        mConnection = initServiceConnection();
    }

    private ServiceConnection initServiceConnection(){
        return new ServiceConnection() {
            public void onServiceConnected(ComponentName className,
                                           IBinder service) {
                mService = new Messenger(service);

                try {
                    Message msg = Message.obtain(null,
                            DownloadService.MSG_REGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } finally {
                    // Runs in finally, so the listener is notified even when registration failed.
                    if (mServiceConnectedListener != null)
                        mServiceConnectedListener.onServiceConnected();
                }
            }

            public void onServiceDisconnected(ComponentName className) {
                // Only the Messenger is cleared. mIsBound stays true, so a later unbindService
                // still unbinds.
                mService = null;
            }
        };
    }

    public void bindService() {
        if (!mIsBound) {
            // bindService returns false when the bind fails, which leaves mIsBound false so a
            // later call tries again.
            mIsBound = mContext.bindService(new Intent(mContext,
                    DownloadService.class), mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void unbindService() {
        if (mIsBound) {
            // Unregistering needs a live connection. When the service is already disconnected, it
            // is simply unbound.
            if (mService != null) {
                try {
                    Message msg = Message.obtain(null,
                            DownloadService.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            mContext.unbindService(mConnection);
            mService = null;
            mIsBound = false;
        }
    }

    public void startDownloading(final long issueId) {
        // The volatile field is read once, so the null check and the send use the same Messenger.
        Messenger service = mService;
        // When not connected, this binds and retries after one second on a one-shot Timer thread.
        // The retry repeats this same check, so it keeps retrying every second until a connection
        // exists.
        if (service == null) {
            bindService();
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    startDownloading(issueId);
                }
            }, 1000);
            return;
        }

        try {
            // The id travels to the service in arg1 as an int.
            service.send(Message.obtain(null, DownloadService.MSG_START_DOWNLOADING,
                    (int) issueId, 0));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void stopDownloading(long messageId) {
        Messenger service = mService;
        // Unlike startDownloading, a stop request is simply dropped when not connected.
        if (service == null) {
            return;
        }

        try {
            service.send(Message.obtain(null, DownloadService.MSG_STOP_DOWNLOADING,
                    (int) messageId, 0));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("HandlerLeak")
    private class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DownloadService.MSG_DOWNLOAD_PROGRESS:
                    // The listener receives only arg1, the item id the service put in the message;
                    // the progress value in arg2 is not passed on.
                    if (mOnDownloadProgressListener != null)
                        mOnDownloadProgressListener.onDownloadProgress(msg.arg1);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    public interface OnDownloadProgressListener {
        void onDownloadProgress(long itemId);
    }

    public interface OnServiceConnectedListener {
        void onServiceConnected();
    }
}
