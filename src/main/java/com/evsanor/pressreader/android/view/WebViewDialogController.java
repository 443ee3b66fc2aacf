/*
 * Turns commands from the dialog's page script into app actions: starting authorization,
 * registration or the local store, loading another page, closing the dialog, or waiting for the
 * network. The dialog passes raw call strings to onCallInvoked, which parses them and runs the
 * command on the main handler. The controller replies through the listener that the dialog
 * installs. canHandleCloseDialog and redirectToExternalBrowser are set from outside and read on
 * each command or link.
 */
package com.evsanor.pressreader.android.view;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.core.utils.HttpLocalWebServerBase;

import java.util.Hashtable;

public class WebViewDialogController implements NetworkConnectionManager.NetworkConnectionListener {

    /**
     * A fixed notification id, so a new trial notification replaces the earlier one instead of
     * stacking.
     */
    private static final int TRIAL_ID = 500;
    private final Activity activity;
    private WebViewDialogControllerListener listener;
    /**
     * WebViewDialog updates this from its cancel flags, and while it is false closeDialog is
     * ignored.
     */
    public boolean canHandleCloseDialog = true;
    public boolean redirectToExternalBrowser;


    public WebViewDialogController( Activity activity ){
        this.activity = activity;
    }

    public void setListener(WebViewDialogControllerListener listener) {
        this.listener = listener;
    }


    public void onCallInvoked( String str )
    {
        // Only strings containing "call?" are commands, and their query parameters are parsed. The
        // command runs on the main handler because script calls arrive on a WebView background
        // thread.
        if( !str.contains("call?") )
            return;

        final Hashtable<String, String> params = HttpLocalWebServerBase.getUrlParams( str );

        HandlerHolder.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // cmd is removed, so params keeps only the command's arguments.
                handleWebViewRequest( params.remove( "cmd" ), params);
            }
        });



    }

    private void handleWebViewRequest( String strCmd, Hashtable<String, String> params )
    {

        if ( TextUtils.isEmpty( strCmd ) )
            return;

        // Most commands hide the dialog afterwards, and so does any unknown command. The trial
        // commands and learnMore keep it open, and a refused closeDialog returns before hiding.
        boolean bHide = true;

        if ( strCmd.equalsIgnoreCase("activateFreeTrial") ||
                strCmd.equalsIgnoreCase("continueFreeTrial") )
            bHide = false;
        else if ( strCmd.equalsIgnoreCase("authorize") )
            onAuthorize();
        else if ( strCmd.equalsIgnoreCase("learnMore") )
        {
            onLearnMore();
            bHide = false;
        }
        else if ( strCmd.equalsIgnoreCase("remindMe") )
            onRemindMe();
        else if ( strCmd.equalsIgnoreCase("register") )
            onRegister();
        else if ( strCmd.equalsIgnoreCase("closeDialog") )
        {
            if( !canHandleCloseDialog )
                return;

            // An accepted closeDialog cancels and then also hides, which releases the web view and
            // posts a dismiss.
            if( listener != null )
                listener.cancelDialog();
        }
        else if ( strCmd.equalsIgnoreCase("ok") )
            onGotoLocalStore();

        if( bHide )
            hide();
    }

    private void hide() {
        if( listener != null )
            listener.hide();
    }

    public void loadPage(String strPath){
        if ( listener != null )
            listener.loadPage(strPath);
    }

    public void loadPage(int webviewResourceId){
        if ( listener != null )
            listener.loadPage(webviewResourceId);
    }

    public void release() {
    }

    private void onGotoLocalStore()
    {
        final Intent intent = GApp.sInstance.getPageController().getLocalStore();
        activity.startActivity( intent );
        activity.finish();
    }

    private void onRemindMe()
    {
        // The activity closes now, and the controller stays registered until onChanged sees the
        // network come back.
        NetworkConnectionManager.addListener( this );
        activity.finish();
    }

    private void onLearnMore()
    {
        // Goes through loadPage, so the learn-more page joins the dialog's history and back
        // returns to the page before it.
        loadPage(ResourceUrl.DIALOGS.getLearnMoreOffine().getAbsolutePath());
    }

    private void onAuthorize()
    {
        final Intent intent = GApp.sInstance.getPageController().getAuthorization();
        activity.startActivity( intent );
    }

    private void onRegister()
    {
        GApp.sInstance.getAnalyticsTracker().pageView( "/trial/special_offer/join" );
        final Intent intent = GApp.sInstance.getPageController().getRegistration();
        intent.putExtra("apply_discount_promocode", true);
        activity.startActivity( intent );
    }

    @Override
    public void onChanged( boolean isNetworkAvailable )
    {
        if ( isNetworkAvailable )
        {
            // Unregistering first means each remindMe produces at most one notification.
            NetworkConnectionManager.removeListener( this );
            String strTitle = GApp.sInstance.getString(R.string.app_name);
            String strMessage = GApp.sInstance.getString( R.string.start_your_pressreader_trial, GApp.sInstance.getString(R.string.app_name) );

            final Intent intent = GApp.sInstance.getPageController().getMain();
            // The notification opens the main screen and brings an existing instance to the top
            // instead of starting another.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent pendingIntent = PendingIntent.getActivity(GApp.sInstance.getApplicationContext(), 0, intent, 0);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(GApp.sInstance, "com.evsanor.pressreader.android.channel")
                    .setContentTitle(strTitle)
                    .setContentText(strMessage)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true);

            NotificationManager notificationManager = (NotificationManager) GApp.sInstance.getSystemService(GApp.sInstance.getApplicationContext().NOTIFICATION_SERVICE);
            notificationManager.notify(TRIAL_ID, notificationBuilder.build());

        }
    }

    public interface WebViewDialogControllerListener {
        void loadPage(String url);
        void loadPage(int webviewResourceId);
        void hide();
        void cancelDialog();

    }

}
