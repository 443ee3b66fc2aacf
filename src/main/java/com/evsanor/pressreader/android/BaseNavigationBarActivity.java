/*
 * Base activity that wraps each screen's content in a NavigationBarLayout drawer and uses its
 * toolbar as the support action bar, unless isSupportsNavigation returns false. Between onStart
 * and onStop it listens to the hotzone controller and, if a subclass opts in, to service
 * reachability. Both sources feed updateTranslationEnabled, which sets mEnableTranslation, and
 * then the onUpdateTranslationStatus hook. A reachability change also fetches the primary
 * service's subscription status in the background. The options menu wires a connectivity item, a
 * profile item and a tablet-only exit item, and the connectivity item opens a dialog chosen by
 * network and account state.
 */
package com.evsanor.pressreader.android;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import com.evsanor.pressreader.android.core.DeviceAuthorizationManager;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.ServiceReachability;
import com.evsanor.pressreader.android.core.UserSubscriptionStatus;
import com.evsanor.pressreader.android.core.catalog.Catalog;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.hotzone.HotzoneController;
import com.evsanor.pressreader.android.core.net.PRRequests;
import com.evsanor.pressreader.android.view.NavigationBarLayout;
import com.evsanor.pressreader.android.view.ProfileMenuItem;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class BaseNavigationBarActivity extends BaseActivity implements ServiceReachability.Listener {
    protected NavigationBarLayout mDrawerLayout;
    /**
     * Recomputed by updateTranslationEnabled; stays false until onResume or a hotzone or
     * subscription update runs it.
     */
    protected boolean mEnableTranslation = false;

    /**
     * The primary service last handled by onReachableChanged; used to skip repeated notices for
     * the same service.
     */
    protected Service mService;
    /**
     * The last non-null status from the subscription request; its isUnlimited flag is one of the
     * ways translation gets enabled.
     */
    protected UserSubscriptionStatus mSubscriptionStatus;
    private ProfileMenuItem mProfileMenuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The callback posts its work with runOnUiThread, so the drawer and the hooks run on the
        // main thread whichever thread reports the change. The drawer is updated first, then the
        // flag is recomputed, so onHotZoneStatusChanged sees the new value.
        mObserver = new HotzoneController.HotzoneObserver() {
            @Override
            public void onChanged(final HotzoneController.Status status, final boolean isEveryCityVisible) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mDrawerLayout != null) {
                            mDrawerLayout.onHotzoneChanged(status, isEveryCityVisible);
                        }
                        updateTranslationEnabled();
                        onHotZoneStatusChanged(status, isEveryCityVisible);
                    }
                });
            }
        };
    }

    /**
     * By default this forwards to onUpdateTranslationStatus; an override that skips super also
     * skips that hook for hotzone changes.
     */
    protected void onHotZoneStatusChanged(final HotzoneController.Status status, final boolean isEveryCityVisible) {
        onUpdateTranslationStatus();
    }

    private HotzoneController.HotzoneObserver mObserver;

    @Override
    protected void onStart() {
        super.onStart();

        // Registration depends on the two opt-in hooks, but onStop removes both listeners
        // unconditionally.
        if (listenForHotZone()) {
            GApp.sInstance.getHotzoneController().registerDataSetObserver(mObserver);
        }

        if (listenForServiceReachability()) {
            ServiceReachability serviceReachability = GApp.sInstance.getServiceReachability();
            serviceReachability.addListener(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        GApp.sInstance.getHotzoneController().unregisterDataSetObserver(mObserver);
        ServiceReachability serviceReachability = GApp.sInstance.getServiceReachability();
        serviceReachability.removeListener(this);
    }

    @Override
    public void onReachableChanged() {
        // Acts only when a primary service exists and differs, by equals, from mService. Example:
        // with mService already A, a second notice for A returns early; a switch to B stores B and
        // requests B's status.
        if (ServiceManager.getPrimaryService() != null && !ServiceManager.getPrimaryService().equals(mService)) {
            mService = ServiceManager.getPrimaryService();
        } else {
            return;
        }

        // The status request runs on the io scheduler and its result arrives on the main thread,
        // so the fields and hooks below are touched on the UI thread.
        PRRequests.getSubscriptionStatusObservable(mService)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<UserSubscriptionStatus>() {
                    @Override
                    public void onCompleted() {

                    }

                    // Failures are ignored, and mSubscriptionStatus keeps its previous value.
                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(UserSubscriptionStatus subscriptionStatus) {
                        // Unsubscribing after the first item means only one status is used per
                        // request; a null status leaves the old value in place and skips both
                        // updates.
                        unsubscribe();
                        if (subscriptionStatus != null) {
                            mSubscriptionStatus = subscriptionStatus;
                            updateTranslationEnabled();
                            onUpdateTranslationStatus();
                        }
                    }
                });
    }

    protected void onUpdateTranslationStatus() {
    }

    /**
     * Offline availability forces false. Otherwise any one of three conditions grants translation:
     * a registered primary user, an active hotzone, or an unlimited subscription. Example: an
     * unregistered user in an inactive hotzone with an unlimited subscription gets true, while the
     * same user with no status loaded gets false.
     */
    protected void updateTranslationEnabled() {
        if (!GApp.sInstance.getServiceReachability().isOfflineAvailable()) {
            mEnableTranslation = (ServiceManager.getPrimaryService() != null && ServiceManager.getPrimaryService().isRegisteredUser())
                    || GApp.sInstance.getHotzoneController().getLastStatus() == HotzoneController.Status.Active
                    || (mSubscriptionStatus != null && mSubscriptionStatus.isUnlimited());
        } else {
            mEnableTranslation = false;
        }
    }

    /**
     * Subclasses override these two to choose which sources they follow; by default only the
     * hotzone is followed.
     */
    protected boolean listenForHotZone() {
        return true;
    }

    protected boolean listenForServiceReachability() {
        return false;
    }

    /**
     * Factory hook for the drawer, so subclasses can supply their own NavigationBarLayout.
     */
    protected NavigationBarLayout createDrawer() {
        NavigationBarLayout navigationBar = new NavigationBarLayout(this, null);
        return navigationBar;
    }

    /**
     * The null check makes this run once per drawer, so later calls from setContentView,
     * onPostCreate and onConfigurationChanged do nothing. super.setContentView makes the drawer
     * itself the window content rather than passing it back into the override, and the toolbar is
     * looked up afterwards so that it is found among the drawer's views.
     */
    protected void initLayout() {
        if (mDrawerLayout == null && isSupportsNavigation()) {
            mDrawerLayout = createDrawer();
            super.setContentView(mDrawerLayout);
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        }
    }

    /**
     * Both overloads put the screen's view inside the drawer's content area when navigation is
     * supported; otherwise they act as the plain activity method and mDrawerLayout stays null.
     */
    @Override
    public void setContentView(View view) {
        initLayout();
        if (isSupportsNavigation()) {
            mDrawerLayout.setContentLayout(view);
        } else {
            super.setContentView(view);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        initLayout();
        if (isSupportsNavigation()) {
            mDrawerLayout.setContentLayout(layoutResID);
        } else {
            super.setContentView(layoutResID);
        }
    }

    /**
     * The menu is rebuilt each time it is created, and mProfileMenuItem is reset so that a stale
     * action view from an earlier menu is not kept.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        SupportMenuInflater inflater = new SupportMenuInflater(this);
        inflater.inflate(R.menu.base_menu, menu);
        // The drawer receives the connectivity item so that it can manage that item's icon.
        final MenuItem item = menu.findItem(R.id.menu_connectivity);
        if (mDrawerLayout != null) {
            mDrawerLayout.setConnectivityIcon(item);
        }

        mProfileMenuItem = null;
        MenuItem menuItem = menu.findItem(R.id.menu_profile);
        if (menuItem != null) {
            mProfileMenuItem = (ProfileMenuItem) MenuItemCompat.getActionView(menuItem);
            // When the SDK configuration disallows adding accounts, the profile item stays in the
            // menu but is hidden; its action view is still kept.
            if (!GApp.sInstance.getAppConfiguration().isSdkAllowAddAccount()) {
                menuItem.setVisible(false);
            }
        }
        // Registers the hotzone observer here as well as in onStart.
        if (listenForHotZone()) {
            GApp.sInstance.getHotzoneController().registerDataSetObserver(mObserver);
        }

        // The exit item is shown only when the sdk_exit_button resource is true and the device is
        // a tablet.
        if(getResources().getBoolean(R.bool.sdk_exit_button)) {
            if(GlobalConfiguration.isTablet()) {
                MenuItem item1 = menu.findItem(R.id.menu_exit);
                if (item1 != null) {
                    item1.setVisible(true);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        // Each return to the foreground refreshes the profile item, the drawer data and the
        // translation flag; the flag is recomputed, but onUpdateTranslationStatus is not called
        // here.
        super.onResume();
        invalidateProfileMenuItem();
        if (mDrawerLayout != null) {
            mDrawerLayout.refreshData();
        }
        updateTranslationEnabled();
    }

    protected void invalidateProfileMenuItem() {
        if (mProfileMenuItem != null) {
            mProfileMenuItem.invalidateItem();
        }
    }

    /**
     * Makes sure the drawer exists even when a subclass never called setContentView during
     * onCreate.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        initLayout();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        initLayout();
    }

    /**
     * The connectivity item opens the status dialog and the exit item posts an ExitEvent on the
     * application bus; in both cases the item is still passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item != null && item.getItemId() == R.id.menu_connectivity) {
            showBadConnectivityDialog();
        }
        if (item.getItemId() == R.id.menu_exit) {
            GApp.sInstance.getBus().postEvent(new ExitEvent());
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Chooses among four outcomes. With no network, a dialog offers OK and a button that opens
     * wireless settings. With a network and a valid primary service, no dialog appears and only
     * the drawer's connectivity icon is updated. An invalid primary that is not a device account
     * gets a prompt to sign in again. Anything else, including no primary service, gets a prompt
     * to reset activation.
     */
    private void showBadConnectivityDialog() {
        if (!NetworkConnectionManager.isNetworkAvailable()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.error_problem_internet_connection).setMessage(R.string.error_connection)
                    .setCancelable(true).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).setNeutralButton(R.string.main_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
                        }
                    }).show();
        } else {
            final Service primary = ServiceManager.getPrimaryService();
            if (primary != null && primary.isValid()) {
                if (mDrawerLayout != null) {
                    mDrawerLayout.setConnectivityIconVisibility();
                }
            } else if (primary != null && !primary.isDeviceAccount()) {
                AlertDialog.Builder deleteDialog = new AlertDialog.Builder(this);
                deleteDialog.setTitle(R.string.error_access_account).setMessage(R.string.error_auhtorize_one_more_time)
                        .setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(R.string.sing_in, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The page controller supplies the authorization intent.
                        startActivity(GApp.sInstance.getPageController().getAuthorization());
                    }
                }).show();
            } else {
                AlertDialog.Builder deleteDialog = new AlertDialog.Builder(this);
                deleteDialog.setTitle(R.string.error_access_account).setMessage(R.string.error_please_reset_activation)
                        .setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(R.string.reset_activation, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The progress dialog stays up while the device is deauthorized and then
                        // authorized again in the background.
                        final ProgressDialog progress = ProgressDialog.show(BaseNavigationBarActivity.this, "",
                                GApp.sInstance.getText(R.string.dlg_processing));
                        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                // Deauthorization comes first, then a fresh authorization whose
                                // result is passed to Catalog.getCatalog; an exception from either
                                // step is printed and the task still completes.
                                try {
                                    DeviceAuthorizationManager.deauthorize(primary, false);
                                    Catalog.getCatalog(DeviceAuthorizationManager.authorize());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                // If the activity is finishing, the progress dialog is left as it
                                // is.
                                if (isFinishing()) {
                                    return;
                                }

                                if (progress.isShowing()) {
                                    progress.dismiss();
                                }
                            }
                        };
                        // Uses the thread pool executor, so this task runs in parallel instead of
                        // queuing behind other AsyncTasks on the default serial executor.
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }).show();
            }
        }
    }

    /**
     * Relies on a support action bar, which initLayout installs from the toolbar.
     */
    public void showActionBar(boolean show) {
        ActionBar supportActionBar = getSupportActionBar();
        if (show) {
            supportActionBar.show();
        } else {
            supportActionBar.hide();
        }
    }

    /**
     * Ignored when no drawer exists.
     */
    public void setNetworkConnectionListener(NetworkConnectionManager.NetworkConnectionListener networkListener) {
        if (mDrawerLayout != null) {
            mDrawerLayout.setNetworkConnectionListener(networkListener);
        }
    }

    /**
     * Scrolls the drawer to offset 0, horizontally on tablets and vertically on phones.
     */
    public void showNavigationBar() {
        if (mDrawerLayout != null) {
            if (GlobalConfiguration.isTablet()) {
                mDrawerLayout.scrollHorizontal(0, true);
            } else {
                mDrawerLayout.scrollVertical(0);
            }
        }
    }

    /**
     * Subclasses return false to get a plain content view with no drawer, no toolbar action bar
     * and no connectivity icon handling.
     */
    protected boolean isSupportsNavigation() {
        return true;
    }

    /**
     * Null until initLayout installs a drawer, and always null when navigation is not supported.
     */
    public NavigationBarLayout getNavigationBar() {
        return mDrawerLayout;
    }
}
