package com.evsanor.pressreader.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.configuration.UserSettings;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryCatalog;
import com.evsanor.pressreader.android.localstore.LocalStoreThumbnailSize;
import com.evsanor.pressreader.android.search.SearchView;
import com.evsanor.pressreader.android.view.CommonListItem;
import com.evsanor.pressreader.android.view.ListPopupWindowEx;

import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class BaseActivity extends PermissionActivity {
	private boolean mIsScreenOn;

    /**
     * Subclasses return true to enable the idle timeout. Otherwise the lock time is 0 and no sleep
     * check runs.
     */
    protected boolean isSupportsLockScreen(){
        return false;
    }

	/**
	 * The early return stops repeated touches from reposting the checker. Each real change clears
	 * the pending check and the keep-on flag.
	 */
	private void setScreenOn(boolean onOff){
	    if(onOff == mIsScreenOn){
	        return;
	    }
		mIsScreenOn = onOff;
        HandlerHolder.getHandler().removeCallbacks(mScreenChecker);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if(onOff){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // With a forced wake lock no checker is scheduled, so the screen stays on until
            // onPause.
            if (!GApp.sInstance.getAppConfiguration().getForceWakeLock()) {
                HandlerHolder.getHandler().postDelayed(mScreenChecker, getSleepCheckDelay());
            }
		}
	}

	private long getSleepCheckDelay(){
        // This is the time left until the idle timeout, at least 1 ms. A click at 10000 with a
        // 60000 ms timeout, checked at 40000, gives 30000 ms.
        return Math.max(1, mClickOnScreenTime + getLockScreenTimeMilliseconds() - System.currentTimeMillis());
	}

	private long mClickOnScreenTime = System.currentTimeMillis();
	private Runnable mScreenChecker = new Runnable() {

		@Override
		public void run() {
			// Checking stops once the activity is finishing or the timeout is disabled.
			if(isFinishing() || getLockScreenTimeMilliseconds() <= 0){
				return;
			}
			HandlerHolder.getHandler().removeCallbacks(mScreenChecker);
			// Math.abs also counts a clock set backward as elapsed time.
			if(Math.abs(System.currentTimeMillis() - mClickOnScreenTime) >= getLockScreenTimeMilliseconds()){
				setScreenOn(false);
			}else{
				HandlerHolder.getHandler().postDelayed(mScreenChecker, getSleepCheckDelay());
			}
		}
	};

	private Subscription sdkExitAppReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity subscribes only when an exit button is configured, and it unsubscribes in
		// onDestroy.
		if (GApp.sInstance.getAppConfiguration().isShowExitButton()) {
			final BaseActivity activity = this;
			sdkExitAppReceiver = GApp.sInstance.getBus()
					.observerFor(ExitEvent.class)
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Action1<ExitEvent>() {
						@Override
						public void call(ExitEvent event) {
							activity.finish();
						}
					});
		}
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (sdkExitAppReceiver != null) {
			sdkExitAppReceiver.unsubscribe();
		}
	}

	public static class ExitEvent {}

	private boolean mInPause;

	@Override
	protected void onPause(){
	    // Pausing always releases keep-screen-on; onResume works it out again.
	    setScreenOn(false);
		mInPause = true;
		if (mLargeFileDownloadDialog != null) {
			mLargeFileDownloadDialog.dismiss();
			mLargeFileDownloadDialog = null;
		}
		super.onPause();
	}

	@Override
	public Resources getResources() {
		return GApp.sInstance.getResources();
	}
	
	@Override
	public void setTitle(int titleId) {
		super.setTitle(titleId);
		getSupportActionBar().setTitle(titleId);
	}
	
	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		getSupportActionBar().setTitle(title);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mInPause = false;
		GApp.sInstance.getServiceReachability().check();
		supportInvalidateOptionsMenu();
		setScreenOn(
		        getLockScreenTimeMilliseconds() > 0
				|| GApp.sInstance.getAppConfiguration().getForceWakeLock()
		);
	}

	/**
	 * Every key or touch restarts the idle timer and keeps the screen on again if it had been
	 * allowed to sleep.
	 */
	private void updateClickTime(){
		mClickOnScreenTime = System.currentTimeMillis();
		setScreenOn(
				getLockScreenTimeMilliseconds() > 0
				|| GApp.sInstance.getAppConfiguration().getForceWakeLock()
		);
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        updateClickTime();
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        updateClickTime();
        return super.dispatchTouchEvent(ev);
    }

    private long getLockScreenTimeMilliseconds() {
    	return isSupportsLockScreen() ? GApp.sInstance.getUserSettings().getPostponeSleep() : 0;
    }

    public void addSettingsPopup(final ListPopupWindowEx actionWindow, List<CommonListItem> items) {
        if (isSupportsLockScreen()) {
			if (!GApp.sInstance.getAppConfiguration().getForceWakeLock()) {
				CommonListItem postpone = new CommonListItem(0, R.drawable.am_sleep, getString(R.string.postpone_sleep), null, false, new CommonListItem.ItemOnClickListener() {
					@Override
					public void onClick(CommonListItem item, int position) {
						actionWindow.dismiss();
						AlertDialog.Builder builder = GApp.sInstance.getUserNotification().createThemedAlertDialog(BaseActivity.this);
						builder.setTitle(R.string.postpone_sleep);
						builder.setSingleChoiceItems(GApp.sInstance.getUserSettings().getPostponeValues(), GApp.sInstance.getUserSettings().getPostponeSleepIndex(), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								GApp.sInstance.getUserSettings().setPostponeSleep(UserSettings.POSTPONE_SLEEP_VALUES[which]);
								updateClickTime();
								// Turning the screen off first gets past setScreenOn's early
								// return, so the checker is rescheduled with the new timeout.
								setScreenOn(false);
								setScreenOn(getLockScreenTimeMilliseconds() > 0);
							}
						});
						builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.create().show();
					}
				});
				// The counter shows the postpone value currently selected.
				postpone.setCounter("" + GApp.sInstance.getUserSettings().getPostponeValues()[GApp.sInstance.getUserSettings().getPostponeSleepIndex()]);
				items.add(postpone);
			}
		}
    }

	private Dialog mLargeFileDownloadDialog;

	/**
	 * Returns true only when the dialog is shown, and then the runnable runs only on Proceed,
	 * never on cancel. Otherwise the runnable runs at once.
	 */
	public boolean showLargeFileDownloadDialog(final Runnable runnable) {
		boolean dialogWasShown = showLargeFileDownloadDialogInternal(runnable);
		if (!dialogWasShown && runnable != null) {
			runnable.run();
		}
		return dialogWasShown;
	}

	private boolean showLargeFileDownloadDialogInternal(final Runnable runnable) {
		// No dialog appears while paused, finishing or already showing one. The caller then runs
		// the runnable immediately.
		if (isFinishing() || mInPause) {
			return false;
		}
		if (mLargeFileDownloadDialog != null && mLargeFileDownloadDialog.isShowing()) {
			return false;
		}
		if (mLargeFileDownloadDialog != null) {
			mLargeFileDownloadDialog.dismiss();
			mLargeFileDownloadDialog = null;
		}
		if (GApp.sInstance.getAppConfiguration().isOfflineMode()) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without a mobile network type there is no warning.
		if (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) == null) {
			// Device has no cellular network
			return false;
		}
		// The dialog is skipped when wifi-only is set and NetworkConnectionManager reports no need
		// to pause.
		if (GApp.sInstance.getUserSettings().containsWifiOnly()
				&& !NetworkConnectionManager.needPauseItemDueNetworkSettings()) {
			return false;
		}
		View v = LayoutInflater.from(this).inflate(R.layout.download_using_wifi_only, null);
		final CheckBox checkBox = (CheckBox)v.findViewById(R.id.checkbox);
		checkBox.setChecked(GApp.sInstance.getUserSettings().isWifiOnly());
		mLargeFileDownloadDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_Pressreader_Light))
				.setTitle(R.string.downloading_large_file)
				.setView(v)
				.setNegativeButton(R.string.btn_cancel, null)
				.setPositiveButton(R.string.proceed, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// MyLibraryEvent is posted only when the wifi-only choice actually
						// changed.
						boolean changed = checkBox.isChecked() != GApp.sInstance.getUserSettings().isWifiOnly();
						GApp.sInstance.getUserSettings().setWifiOnly(checkBox.isChecked());
						if (changed) {
							GApp.sInstance.getBus().postEvent(new MyLibraryCatalog.MyLibraryEvent());
						}
						if (runnable != null) {
							// Exceptions from the runnable are printed and not passed out of the
							// click handler.
							try {
								runnable.run();
							} catch (Throwable t) {
								t.printStackTrace();
							}
						}
					}
				})
				.create();
		mLargeFileDownloadDialog.show();
		return true;
	}

	protected void configureSearch(SearchView searchView) {
		if (GlobalConfiguration.isTablet() && searchView != null) {
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
			// On tablets only, the width is the menu width minus the navigation bar width.
			searchView.getLayoutParams().width = LocalStoreThumbnailSize.getMenuWidth(metrics.widthPixels, metrics.heightPixels) - LocalStoreThumbnailSize.getNavigationBarWidth();
		}
	}
}
