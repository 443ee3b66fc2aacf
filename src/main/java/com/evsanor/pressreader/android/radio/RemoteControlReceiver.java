/*
 * Turns hardware media-button broadcasts and the app's own notification button actions into a
 * launch of the Radio activity, ignoring every other action. Notification actions get a
 * synthesized ACTION_DOWN key event stored under EXTRA_KEY_EVENT, so the activity reads the same
 * extra whatever the source.
 */
package com.evsanor.pressreader.android.radio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.Radio;
import com.evsanor.pressreader.android.core.utils.Extensions;

public class RemoteControlReceiver extends BroadcastReceiver {
	/**
	 * The action strings are prefixed with the package name read from GApp.sInstance when the
	 * class loads, so that instance must exist before this class is first used.
	 */
	public static final String ACTION_NOTIFICATION_BUTTON_PAUSE = GApp.sInstance.getPackageName() + ".ACTION_NOTIFICATION_BUTTON_PAUSE";
	public static final String ACTION_NOTIFICATION_BUTTON_NEXT = GApp.sInstance.getPackageName() + ".ACTION_NOTIFICATION_BUTTON_NEXT";
	public static final String ACTION_NOTIFICATION_BUTTON_PREV = GApp.sInstance.getPackageName() + ".ACTION_NOTIFICATION_BUTTON_PREV";

	@Override
	public void onReceive(Context context, Intent intent) {
		final boolean isNotificationAction = Extensions.objOneOf(intent.getAction(),
				new String[] { ACTION_NOTIFICATION_BUTTON_PAUSE, ACTION_NOTIFICATION_BUTTON_NEXT, ACTION_NOTIFICATION_BUTTON_PREV});
		if (isMediaButtonAction(intent) || isNotificationAction) {
			if (isNotificationAction) {
				KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, getKeyCode(intent.getAction()));
				intent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
			}

			Intent startIntent = new Intent(context, Radio.class);
			startIntent.putExtras(intent);
			// NEW_TASK is needed because the receiver's context is not an activity; SINGLE_TOP
			// lets a Radio instance already on top take the intent instead of a second copy being
			// created.
			startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			context.startActivity(startIntent);

			if (isMediaButtonAction(intent)){
				this.setResult(Activity.RESULT_OK, null, null);
			}
		}
	}
	
	private boolean isMediaButtonAction(Intent intent) {
		return android.content.Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()); 
	}

	/**
	 * Next and previous map to their media key codes; any other action, in practice the pause one,
	 * maps to play/pause.
	 */
	private int getKeyCode(String action) {
		if (action.equals(ACTION_NOTIFICATION_BUTTON_NEXT)) {
			return KeyEvent.KEYCODE_MEDIA_NEXT;
		} else if (action.equals(ACTION_NOTIFICATION_BUTTON_PREV)) {
			return KeyEvent.KEYCODE_MEDIA_PREVIOUS;
		}
		
		return KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
	}
}
