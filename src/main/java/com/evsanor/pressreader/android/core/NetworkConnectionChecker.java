/*
 * Gates an activity on network access: with a network it calls ok(); without one it shows a
 * cancelable dialog whose Retry runs the check again and whose Cancel or back press calls
 * cancel().
 */
package com.evsanor.pressreader.android.core;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.evsanor.pressreader.android.R;

public class NetworkConnectionChecker extends BaseChecker
{

	public NetworkConnectionChecker(Activity activity)
	{
		super(activity);
	}

	@Override
	public void check()
	{
		// If the activity is already finishing, no dialog is shown and ok() runs even without a
		// network.
		if(!NetworkConnectionManager.isNetworkAvailable() && !mActivity.isFinishing())
		{
			onCheckFailed();
		}
		else
		{
			ok();
		}
	}
	
	protected void onCheckFailed()
	{
		// Ensures only the first dialog action is handled
		final NDWrapper<Boolean> flag = new NDWrapper<Boolean>(false);

		// The inherited negative-result message, when set, replaces the default connection error
		// text.
		new AlertDialog.Builder(mActivity)
		.setMessage(mNegativeResultMessage!=null ? mNegativeResultMessage : mActivity.getString(R.string.error_connection))
		.setCancelable(true)
		.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				if (flag.value)
					return;
				flag.value = true;
				dialog.dismiss();
				cancel();
			}
		})
		.setPositiveButton(mActivity.getString(R.string.btn_retry),
		new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				if (flag.value)
					return;
				flag.value = true;
				dialog.dismiss();
				// Re-entering check() shows a fresh dialog if the network is still down.
				check();
			}
		})
		.setNegativeButton(mActivity.getString(R.string.btn_cancel),
		new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				if (flag.value)
					return;
				flag.value = true;
				dialog.dismiss();
				cancel();
			}
		}).show();

		// Notified only on the failure path, after the dialog is shown.
		if (mOnDialogDisplayed != null)
			mOnDialogDisplayed.onDialogDisplayed();
	}
	
}
