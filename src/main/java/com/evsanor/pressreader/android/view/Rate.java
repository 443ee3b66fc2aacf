/*
 * Decides whether to show a rate-the-app dialog and records the user's answer as a numeric code in
 * user settings; the Rate button opens the store listing, falling back to the web page when the
 * market link cannot be opened.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.util.Iterator;

/**
 * Shows a dialog asking the user to rate the app.
 * 
 * The dialog is shown only when rating is still wanted, a signed-in user is online
 * and at least MIN_READ_ISSUES issues have been opened.
 */
public class Rate {

	private static final int MIN_READ_ISSUES = 7;
	private final Context mContext;

	public Rate(Context context) {
		this.mContext = context;
	}

	/**
	 * Returns true only when the dialog was shown. Code 2, the value the ask-later button writes,
	 * is stored before showing, so a dismissed dialog counts as ask later; rating writes 1 and
	 * never asking again writes 3.
	 */
	public boolean check() {
		if (canAskNow()) {
			GApp.sInstance.getUserSettings().setRateAsk(2);

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.rate_us);
			builder.setMessage(mContext.getString(R.string.rate_body, mContext.getString(R.string.app_name)));

			builder.setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					GApp.sInstance.getUserSettings().setRateAsk(1);
					openGooglePlay();
				}
			});

			builder.setNeutralButton(R.string.rate_ask_later, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					GApp.sInstance.getUserSettings().setRateAsk(2);
				}
			});

			builder.setNegativeButton(R.string.rate_do_not_ask_anymore, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					GApp.sInstance.getUserSettings().setRateAsk(3);
				}
			});

			builder.create().show();
			return true;
		}
		return false;
	}

	private void openGooglePlay() {
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=" + GApp.sInstance.getPackageName()));
		try {
			// The market scheme needs a store app to handle it; if starting it throws, the same
			// intent is retried with the https store page.
			mContext.startActivity(intent);
        } catch (Throwable ignore) {
			intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + GApp.sInstance.getPackageName()));
			mContext.startActivity(intent);
        }
	}

	private boolean canAskNow() {
		// Three checks in order: the settings flag, at least one online registered user, then the
		// opened-issue count.
		boolean yesWeCanAsk = GApp.sInstance.getUserSettings().getNeedRateAsk();

		if (!yesWeCanAsk) {
			return false;
		}

		yesWeCanAsk = false;
		for (Service service : GApp.sInstance.getServiceReachability().getOnlineServices()) {
			if (service.isRegisteredUser()) {
				yesWeCanAsk = true;
				break;
			}
		}

		if (!yesWeCanAsk) {
			return false;
		}

		yesWeCanAsk = false;

		int count = 0;
		// Counts every opened item in the library catalog. Example: 6 opened items returns false,
		// 7 or more returns true.
		for (MyLibraryItem item : GApp.sInstance.getMyLibraryCatalog().getItems()) {
			if (item.isOpened()) {
				count++;
			}
		}

		if (count >= MIN_READ_ISSUES) {
			yesWeCanAsk = true;
		}

		return yesWeCanAsk;
	}

}
