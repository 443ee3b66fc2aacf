/*
 * Handles the store's install-referrer broadcast by parsing the referrer as URL parameters. A
 * utm_source that names an affiliation string resource sets the affiliation; otherwise a jwt or
 * activation_device_id parameter is URL-decoded and either sent right away on the thread pool when
 * a primary service exists or stored in custom user settings. Only the first matching case in that
 * order is handled.
 */
package com.evsanor.pressreader.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.net.PRRequests;
import com.evsanor.pressreader.android.core.utils.HttpLocalWebServerBase;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Hashtable;

public class InstallReferrerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// Any other action, or no referrer extra, ends the call with nothing changed.
		if (!"com.android.vending.INSTALL_REFERRER".equals(action) || !intent.hasExtra("referrer"))
			return;
		Resources resources = GApp.sInstance.getResources();
		String referrer = intent.getStringExtra("referrer");
		Hashtable<String, String> params = HttpLocalWebServerBase.getUrlParams(referrer);
		// getIdentifier returns 0 when no resource matches; utm_source=abc looks up string
		// "affiliation_abc", and a missing utm_source yields the name "affiliation_null".
		int resId = resources.getIdentifier("affiliation_" + params.get("utm_source"), "string", GApp.sInstance.getPackageName());
		if (resId != 0)
			GApp.sInstance.getGeneralInfo().setAffiliation(resources.getString(resId));
		else if (params.containsKey("jwt")){
			try {
				final String jwt = URLDecoder.decode(params.get("jwt"), "UTF-8");

				// With a primary service the token is sent off the receiver's thread and the
				// hotzone state refreshed; without one it is only saved under
				// "radiantAccessToken".
				if(ServiceManager.getPrimaryService() != null) {
					GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("InstallReferrerReceiver Activating Gift") {
						@Override
						public void run() {
							PRRequests.manageGiftedAccess("jwt", jwt);
							GApp.sInstance.getHotzoneController().getState();
						}
					});
				} else {
					GApp.sInstance.getUserSettings().getCustom().edit().putString("radiantAccessToken", jwt).apply();
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else if (params.containsKey("activation_device_id")){
			try {
				final String activation_device_id = URLDecoder.decode(params.get("activation_device_id"), "UTF-8");

				// Same split as for jwt, with the decoded device id saved under
				// "activationDeviceId" when no primary service exists.
				if(ServiceManager.getPrimaryService() != null) {
					GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("InstallReferrerReceiver Activating Gift") {
						@Override
						public void run() {
							PRRequests.manageGiftedAccess("activation-device-id", activation_device_id);
							GApp.sInstance.getHotzoneController().getState();
						}
					});
				} else {
					GApp.sInstance.getUserSettings().getCustom().edit().putString("activationDeviceId", activation_device_id).apply();
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
}
