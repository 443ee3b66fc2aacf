/*
 * Builds the hotspot settings: a switch that turns the hotzone feature on or off on the server, an
 * optional location-fencing switch for devices that support geofencing, and a sponsor signup entry
 * that opens an email chooser. createScreen is static and can fill this fragment's own screen or a
 * category of another screen. The host must be a PermissionActivity, which the fencing request
 * receives. The hotzone switch controls the location switch: after a successful server update, the
 * location option is enabled only while the refreshed controller state reports the feature as on.
 */
package com.evsanor.pressreader.android.settings;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.core.app.ShareCompat;
import androidx.fragment.app.Fragment;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.PermissionActivity;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.Settings;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.hotzone.GeofenceScanner;
import com.evsanor.pressreader.android.core.net.JsonRequestHelper;

public class ForHotSpotSponsorsFragment extends Fragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		PreferenceScreen preferenceScreen = ((Settings)this.getActivity()).getPreferenceManager().createPreferenceScreen(this.getActivity());
		createScreen((PermissionActivity)this.getActivity(), preferenceScreen);
		ListView lv = new ListView(getActivity());
		preferenceScreen.bind(lv);
		return lv;
	}

	public static void createScreen(final PermissionActivity activity, final PreferenceGroup group) {

		// Both are created before the hotzone listener so its background task can enable or
		// disable them when the update finishes.
		final CheckBoxPreference optout = new CheckBoxPreference(activity);
		final CheckBoxPreference system = new CheckBoxPreference(activity);

		final CheckBoxPreference hotzone = new CheckBoxPreference(activity);
		hotzone.setTitle(R.string.hot_zone);
		hotzone.setSummary(R.string.hot_zone_description);
		hotzone.setChecked(GApp.sInstance.getHotzoneController().isEnabled());
		hotzone.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, final Object newValue) {
				// The server update runs off the main thread. Returning true checks the box right
				// away; a failed request restores the last known state.
				new AsyncTask<Void, Void, Boolean>(){
					
					private ProgressDialog progressDialog;
					// The service is looked up when the task is built, on the thread that handles
					// the change.
					private final Service mService = ServiceManager.getPrimaryService();
					
					@Override
					protected void onPreExecute() {
						progressDialog = GApp.sInstance.getUserNotification().showProgressDialog(activity, "", 
								activity.getString(R.string.dlg_processing), true, true, null);
					}
					
					@Override
					protected Boolean doInBackground(Void... params) {
						try{
			    			// Sends the requested state as a small JSON-like body, for example
			    			// {enabled:true} when the box is checked. It then refreshes the
			    			// controller, so the returned value comes from the refreshed state and
			    			// not from newValue.
			    			new JsonRequestHelper(mService, "SponsorshipManager/SetHotzoneStatus")
			    					.setRequestBody(String.format("{enabled:%s}", ((Boolean)newValue).booleanValue() ? "true" : "false"))
			    					.sendRequest();
			    			GApp.sInstance.getHotzoneController().getStateSync();
			    			return GApp.sInstance.getHotzoneController().isEnabled();
						}catch(Throwable e){
							e.printStackTrace();
						}
						return null;
					}
					
					@Override
					protected void onPostExecute(Boolean result) {
						progressDialog.dismiss();
						// null means the request failed; leave the dependent options as they are
						if(result != null){
							// The refreshed controller state, not the box itself, decides whether
							// the dependent options can be used.
							optout.setEnabled(result);
							system.setEnabled(result);
						}else{
							hotzone.setChecked(GApp.sInstance.getHotzoneController().isEnabled());
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				return true;
			}});
		
		group.addPreference(hotzone);

		// The location option is added only on devices that support geofencing.
		if(GeofenceScanner.isDeviceSupported()){
			optout.setTitle(R.string.settings_hotspot_location);
			optout.setSummary(R.string.settings_hotspot_location_description);

			// Checked only when the user has not opted out and the fencing check passes; if either
			// fails, the box shows unchecked.
			optout.setChecked(!GApp.sInstance.getHotzoneController().isLocationFencingOptout() && GApp.sInstance.getHotzoneController().checkLocationFencing());
			// Usable only while the hotzone feature is on.
			optout.setEnabled(GApp.sInstance.getHotzoneController().isEnabled());

			optout.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if((Boolean)newValue){
						// The opt-out is cleared before the request. The callback rereads both
						// conditions, so the box ends up matching the controller after the request
						// finishes.
						GApp.sInstance.getHotzoneController().setLocationFencingOptout(false);
						GApp.sInstance.getHotzoneController().requestFencing(activity, 22001, new Runnable() {
							@Override
							public void run() {
								optout.setChecked(!GApp.sInstance.getHotzoneController().isLocationFencingOptout() && GApp.sInstance.getHotzoneController().checkLocationFencing());
							}
						});
					}else{
						// Unchecking only records the opt-out; no request is made.
						GApp.sInstance.getHotzoneController().setLocationFencingOptout(true);
					}
					
					return true;
				}
			});
			group.addPreference(optout);
		}

		Preference signup = new Preference(activity);

		final String emailAddress = GApp.sInstance.getString(R.string.hotspot_email);

		// Builds a mailto anchor whose link text is the address itself. It is appended to the body
		// text and rendered as HTML for the summary.
		String summary = String.format("<a href=\"mailto:%s\">", emailAddress) + emailAddress + "</a>";
		
		String body = GApp.sInstance.getString(R.string.for_hotspot_sponsors_body) + " " + summary;
		signup.setTitle(R.string.for_hotspotsponsors);
		signup.setSummary(Html.fromHtml(body));
		
		signup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				try{
					// Opens a chooser for an email addressed to the same address. Any exception
					// while launching it is printed, and the click still counts as handled.
					ShareCompat.IntentBuilder.from(activity)
				    .setEmailTo(new String[] { emailAddress })
				    .setType("message/rfc822")
				    .startChooser();			
				}
				catch(Exception ex){
					ex.printStackTrace();
				}	
				return true;
			}});
		group.addPreference(signup);		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}
}
