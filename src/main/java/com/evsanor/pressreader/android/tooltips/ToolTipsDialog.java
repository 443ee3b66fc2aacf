/*
 * Abstract base for a tips overlay shown in a translucent full-screen dialog that keeps the status
 * bar. showDelayed asks the subclass for tip setting keys through prepareTips, lets it fill the
 * layout through configureTips, then shows the dialog at once or reposts itself on the shared
 * handler after a delay. When the dialog is dismissed, the listener marks those keys as shown in
 * the user settings. clean removes a pending post.
 */
package com.evsanor.pressreader.android.tooltips;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;

import com.evsanor.pressreader.android.BaseNavigationBarActivity;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.view.NavigationBarLayout;

import java.util.ArrayList;
import java.util.List;

/** Class for creation tooltips dialog */
public abstract class ToolTipsDialog {

	/** Main activity. */
	private final Activity mActivity;

	/** Common container for tips. */
	private View mLayout;

	/** A list of user settings types to show tips. */
	private final List<String> mTipsSettings = new ArrayList<String>();
	
	/** Main dialog for tips display. */
	private Dialog mDialog;

	/**
	 * A tap anywhere on the layout goes through onClickView, which subclasses may override;
	 * touching outside also cancels the dialog.
	 */
	public ToolTipsDialog(Activity activity, View layout) {
		mDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen); 

		mActivity = activity;
		mLayout = layout;

		mDialog.setContentView(mLayout);
		mDialog.setCancelable(true);
		mDialog.setCanceledOnTouchOutside(true);
		mDialog.setOwnerActivity(activity);
		mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); // show status bar

		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickView();
			}
		});
	}

	public View getView() {
		return mLayout;
	}

	protected void onClickView() {
		mDialog.dismiss();
	}
	
	/**
	 * Method that prepare and show tips. 
	 * @param delay time in milliseconds before tips will be shown.
	 */
	public void showDelayed(long delay) {
		// Removing any pending post first makes only the latest delay count, so repeated calls
		// never stack.
		HandlerHolder.getHandler().removeCallbacks(mTipsRunnable);

		if (mActivity.isFinishing()) {
			return;
		}
		
		// The list is rebuilt on each call, and the dismiss listener reads this same list, so it
		// records the keys from the most recent call.
		mTipsSettings.clear();
		prepareTips(mTipsSettings);
		
		if (!mTipsSettings.isEmpty()) {
			configureTips(mLayout, mTipsSettings);
			mLayout.requestLayout();
			
		}
		
		// The listener is cleared before dismissing, so a blocked show does not mark the tips as
		// shown.
		if (!canShowTips()) {
			mDialog.setOnDismissListener(null);
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
			return;
		}
		
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				GApp.sInstance.getUserSettings().setShowTips(mTipsSettings, true);
			}
		});
		
		// With a delay nothing is shown now. For example showDelayed(500) only posts, and 500 ms
		// later showDelayed(0) prepares the tips again and shows the dialog if any remain.
		if (delay > 0) {
			HandlerHolder.getHandler().postDelayed(mTipsRunnable, delay);
		}

		if (!mTipsSettings.isEmpty()) {
			if (!mDialog.isShowing() && delay == 0) {
				mDialog.show();
			}
			
		} else {
			// An empty list dismisses the dialog with the listener still set, which calls
			// setShowTips with that empty list.
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
		}
	}

	protected abstract void prepareTips(List<String> tipsSettings);

	protected abstract void configureTips(View layout, List<String> tipsSettings);

	public void clean() {
		HandlerHolder.getHandler().removeCallbacks(mTipsRunnable);
	}
	
	private final Runnable mTipsRunnable = new Runnable() {
		@Override
		public void run() {
			showDelayed(0);
		}
	};
	
	/**
	 * Tips are blocked while the activity is finishing or while the navigation bar shows a popup.
	 */
	public boolean canShowTips() {
		if(mActivity.isFinishing()) {
			return false;
		}
		if(mActivity instanceof BaseNavigationBarActivity) {
			NavigationBarLayout navigation = ((BaseNavigationBarActivity)mActivity).getNavigationBar();
			if(navigation != null && navigation.isPopupVisible()) {
				return false;
			}
		}
		return true;
	}
	
	public void dismiss() {
		mDialog.dismiss();
	}
	
	/**
	 * dismiss(false) drops the listener so settings are not updated; dismiss() keeps whatever
	 * listener is set.
	 */
	public void dismiss(boolean restoreListener) {
		if (!restoreListener) {
			mDialog.setOnDismissListener(null);
		}
		mDialog.dismiss();
	}
	
	public boolean isShowing() {
		return mDialog.isShowing();
	}

	@Deprecated
	public boolean getIsDrawerShown() {
		return false;
	}
}
