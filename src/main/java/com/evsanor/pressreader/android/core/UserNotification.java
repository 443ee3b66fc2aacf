/*
 * Gathers the app's user-facing messaging helpers: progress and alert dialogs built from a
 * caller's context, and system notifications. createChannels registers three notification channels
 * under the constant ids on Android 8.0 and later. createNotification posts to the default
 * channel, so on those releases the channels should be registered before it runs. Each
 * notification is tracked by a caller-chosen integer id, which removeNotification uses to cancel
 * it. The notification paths reach the application object through GApp.sInstance for the launch
 * intent, resources and the cancel service.
 */
package com.evsanor.pressreader.android.core;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.ContextThemeWrapper;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;

public class UserNotification {
    /**
     * Channel ids registered by createChannels; on Android 8.0 and later a notification names one
     * of them to get that channel's importance and user settings.
     */
    public static final String CHANNEL_DEFAULT = "com.evsanor.pressreader.android.channel";
    public static final String CHANNEL_RADIO = "com.evsanor.pressreader.android.channel_radio";
    public static final String CHANNEL_DOWNLOAD = "com.evsanor.pressreader.android.channel_download";

    /**
     * Shows an indeterminate, non-cancellable dialog with an empty title and no cancel listener.
     */
    public final ProgressDialog showProgressDialog(Context context, CharSequence message) {
		return showProgressDialog(context, "", message, true, false, null);
    }
    
    public ProgressDialog showProgressDialog(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		try {
			return ProgressDialog.show(context, title, message, indeterminate, cancelable, cancelListener);
		} catch (Throwable e) {
			e.printStackTrace();
            return new ProgressDialog(GApp.sInstance);
		}
    }
        
    /**
     * Builds but does not show a dialog whose single OK button dismisses it; the caller must call
     * show.
     */
    public AlertDialog createAlertDialog(Context context, String title, String message) {                
        final AlertDialog dialog = new AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }

            }).create();
        return dialog;
    }

    public  AlertDialog.Builder createThemedAlertDialog(Context context) {
        return createThemedAlertDialog(context, R.style.Theme_Pressreader_Light);
    }

    /**
     * Wrapping the context applies themeResId to every dialog built from the returned builder
     * without changing the caller's own theme.
     */
    public  AlertDialog.Builder createThemedAlertDialog(Context context, int themeResId) {
        ContextThemeWrapper newContext = new ContextThemeWrapper(context, themeResId);
        AlertDialog.Builder builder = new AlertDialog.Builder(newContext);
        return builder;
    }


    public void createNotification(Context context, Uri dataUri, String title, String message,int notificationId) {
        // The launch intent comes from the page controller; CLEAR_TOP brings an already running
        // copy of that activity forward and finishes the activities above it, and the URI travels
        // as ACTION_VIEW data.
        Intent intent = GApp.sInstance.getPageController().getMain();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setData(dataUri);
        intent.setAction(Intent.ACTION_VIEW);
        // Request code 0 with FLAG_ONE_SHOT lets a tap send the pending intent a single time.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                context.getApplicationContext(),CHANNEL_DEFAULT).setContentTitle(title)
                .setSmallIcon(R.drawable.ic_statusbar)
                .setColor(GApp.sInstance.getResources().getColor(R.color.pressreader_main_green))
                .setAutoCancel(true)
                .setContentText(message);

        // Big text style shows the full message when the notification is expanded, while
        // setContentText supplies the collapsed one-line form.
        NotificationCompat.BigTextStyle s = new NotificationCompat.BigTextStyle(notificationBuilder);
        s.bigText(message);
        s.setBigContentTitle(title);
        notificationBuilder.setStyle(s);
        notificationBuilder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an id that is already showing replaces that notification instead of adding
        // another.
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Cancels the notification posted under the same id; an id with nothing showing has no effect.
     */
    public void removeNotification(int notificationId) {
        NotificationManager notificationManager = (NotificationManager) GApp.sInstance.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    public static void createChannels(Context context) {
        // Channels exist only from API 26, so older releases skip this method entirely.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Each channel is created only when absent, so repeat calls keep whatever the user has
            // since changed.
            if (mNotificationManager != null && mNotificationManager.getNotificationChannel(CHANNEL_DEFAULT) == null)
            {
                NotificationChannel notificationChannel = new NotificationChannel(
                        CHANNEL_DEFAULT,
                        context.getString(R.string.general),
                        NotificationManager.IMPORTANCE_DEFAULT);

                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(context.getColor(R.color.pressreader_main_green));

                mNotificationManager.createNotificationChannel(notificationChannel);
            }
            if (mNotificationManager != null && mNotificationManager.getNotificationChannel(CHANNEL_RADIO) == null)
            {
                // The radio and download channels use low importance, which shows notifications
                // without sound.
                NotificationChannel notificationChannel = new NotificationChannel(
                        CHANNEL_RADIO,
                        context.getString(R.string.btn_listen),
                        NotificationManager.IMPORTANCE_LOW);
                mNotificationManager.createNotificationChannel(notificationChannel);
            }
            if (mNotificationManager != null && mNotificationManager.getNotificationChannel(CHANNEL_DOWNLOAD) == null)
            {
                NotificationChannel notificationChannel = new NotificationChannel(
                        CHANNEL_DOWNLOAD,
                        context.getString(R.string.btn_downloading),
                        NotificationManager.IMPORTANCE_LOW);
                mNotificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }
}
