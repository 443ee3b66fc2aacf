/*
 * A settings dialog that edits the stored playback rate with a seek bar: the bar is filled from
 * user settings when the dialog view is built, and its value is written back only when the dialog
 * closes with a positive result.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.preference.DialogPreference;
import android.view.View;
import android.widget.SeekBar;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;

public class PlaybackRatePreference extends DialogPreference {

	private SeekBar mSeekBar;

	public PlaybackRatePreference(Context context) {
		super(context, null);
		setDialogLayoutResource(R.layout.preference_playback_rate);
	}

	@Override
	protected View onCreateDialogView() {
		View view = super.onCreateDialogView();
		mSeekBar = view.findViewById(R.id.seekbar);
		// The rate is stored as the raw progress value, from 0 to 40.
		mSeekBar.setMax(40);
		mSeekBar.setProgress(GApp.sInstance.getUserSettings().getPlaybackRate());
		return view;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			GApp.sInstance.getUserSettings().setPlaybackRate(mSeekBar.getProgress());
		}
	}
	
}
