package com.evsanor.pressreader.android.push;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * Receives push messages and the scheduled library sync alarm, and hands them to
 * GcmIntentService with a wake lock held until the service calls completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The extras of the push or the alarm travel unchanged to the service.
		Intent service = new Intent(intent).setComponent(new ComponentName(context, GcmIntentService.class));
		startWakefulService(context, service);
	}
}
