/*
 * Builds the developer options. They turn debug mode on or off, choose which backend server
 * requests go to, attach log output to a remote log viewer found on the local network, and clear
 * the hotspot notification state. createScreen is static, so the same preferences can fill this
 * fragment's own screen or a category inside another screen. Each change is written at once to the
 * user settings or the logging tree. Server switches go through HttpRequestHelper and are followed
 * by a call to GApp.serviceWasChanged.
 */
package com.evsanor.pressreader.android.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.Settings;
import com.evsanor.pressreader.android.core.logger.PRLogViewerTree;
import com.evsanor.pressreader.android.core.logger.Timber;
import com.evsanor.pressreader.android.core.net.HttpRequestHelper;

import java.util.List;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class DebugInfoFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView lv = new ListView(getActivity());
		PreferenceScreen preferenceScreen = ((Settings)this.getActivity()).getPreferenceManager().createPreferenceScreen(this.getActivity());
		createScreen(this.getActivity(), preferenceScreen);
		preferenceScreen.bind(lv);
		return lv;
	}

	public static void createScreen(final FragmentActivity activity, PreferenceGroup group) {
		// Created before the debug checkbox because that checkbox's listener toggles whether this
		// picker is enabled.
		final ListPreference servers = new ListPreference(activity);
		servers.setTitle("Service name");
		servers.setSummary(GApp.sInstance.getUserSettings().getDebugServerName()); 
		// The same array is used for entries and values, so the stored value is the visible server
		// name and can go straight to setCurrentServer.
		servers.setEntries(HttpRequestHelper.getServers());
		servers.setEntryValues(HttpRequestHelper.getServers());
		servers.setDefaultValue(GApp.sInstance.getUserSettings().getDebugServerName());
		servers.setDialogTitle("Select service");
		// The server choice can only be edited while debug mode is on.
		servers.setEnabled(GApp.sInstance.getUserSettings().isDebugMode());
		servers.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Saves the name, switches the live server, notifies the app, then shows the name
				// as the summary. Returning true lets the list preference keep the new value.
				String entryVal = ((String)newValue);
				GApp.sInstance.getUserSettings().setDebugServerName(entryVal);
				HttpRequestHelper.setCurrentServer(entryVal);
				GApp.sInstance.serviceWasChanged();
				preference.setSummary(entryVal);
				
				return true;
			}
		});

		CheckBoxPreference debugMode = new CheckBoxPreference(activity);
		debugMode.setTitle("Enable debug mode");
		debugMode.setChecked(GApp.sInstance.getUserSettings().isDebugMode());
		debugMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Turning debug mode on points requests at the saved debug server, and turning it
				// off goes back to the production server. Both paths call serviceWasChanged.
				boolean isEnableDebugMode = ((Boolean)newValue).booleanValue();
				GApp.sInstance.getUserSettings().setDebugMode(isEnableDebugMode);
				servers.setEnabled(isEnableDebugMode);
				if(isEnableDebugMode)
				{
					HttpRequestHelper.setCurrentServer(GApp.sInstance.getUserSettings().getDebugServerName());
					GApp.sInstance.serviceWasChanged();
				} else {
					HttpRequestHelper.restoreProductiveServer();
					GApp.sInstance.serviceWasChanged();
				}
				return true;
			}
		});
		// Added after the checkbox so the server picker appears below its switch.
		group.addPreference(debugMode);
		group.addPreference(servers);

		final CheckBoxPreference remotLog = new CheckBoxPreference(activity);
		remotLog.setTitle("Enable remote log viewer");
		// The checked state comes from whether a remote tree instance exists, not from a stored
		// setting.
		remotLog.setChecked(PRLogViewerTree.instance != null);
		remotLog.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Enabling starts network discovery. The true returned below checks the box at
				// once. The completion, error, empty-result, cancel and resolve-failure paths all
				// uncheck it again.
				if((Boolean)newValue){
					
					final ProgressDialog progressDialog = GApp.sInstance.getUserNotification().showProgressDialog(activity, "Discovering world");
					final PRLogViewerTree.PRLogViewerTreeDiscovery logDiscovery = new PRLogViewerTree.PRLogViewerTreeDiscovery();
					// Discovery results are moved to the main thread so the callbacks can change
					// preferences and show dialogs.
					logDiscovery.discoverNsLoggerViewers(false)
							.observeOn(AndroidSchedulers.mainThread())
							.subscribe(new Subscriber<List<NsdServiceInfo>>() {
					                       @Override
					                       public void onCompleted() {
					                           Timber.d("PRLogViewerTreeDiscovery", "onCompleted");
					                           remotLog.setChecked(false);
					                           logDiscovery.close();
					                           progressDialog.dismiss();
					                       }

					                       @Override
					                       public void onError(Throwable e) {
					                           Timber.e("PRLogViewerTreeDiscovery", e);
					                           remotLog.setChecked(false);
					                           logDiscovery.close();
					                           progressDialog.dismiss();
					                       }

					                       @Override
					                       public void onNext(final List<NsdServiceInfo> nsdServiceInfos) {
					                           // Only the first list is used: unsubscribing stops
					                           // further emissions before discovery is closed.
					                           unsubscribe();
					                           logDiscovery.close();
					                           progressDialog.dismiss();
					                           if (nsdServiceInfos.size() == 0) {
										            Toast.makeText(activity, "No logviewer instances were found", Toast.LENGTH_SHORT).show();
										            remotLog.setChecked(false);
									            } else {
										            // Names keep list order, so the picked index maps
										            // straight back to the same NsdServiceInfo.
										            final String[] arrayNames = new String[nsdServiceInfos.size()];
					                                for (int i = 0; i < nsdServiceInfos.size(); i++) {
						                               arrayNames[i] = nsdServiceInfos.get(i).getServiceName();
					                                }
										            new AlertDialog.Builder(activity)
							                                .setTitle("Select instance")
							                                .setItems(arrayNames, new DialogInterface.OnClickListener() {
								                                 @Override public void onClick(DialogInterface dialog, int which) {
									                                 // A pick is ignored if the host activity is already
									                                 // finishing.
									                                 if (activity.isFinishing()) return;
								                                     dialog.dismiss();
									                                 NsdServiceInfo serviceInfo = nsdServiceInfos.get(which);
									                                 // The service has to be resolved to get a host and
									                                 // port before a tree can be planted.
									                                 NsdManager mNsdManager = ((NsdManager) GApp.sInstance.getSystemService(Context.NSD_SERVICE));
									                                 mNsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {

										                                 @Override
										                                 public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
											                                 Log.e("PRLogViewerTree", "Resolve failed code: " + errorCode + ", service: " +
													                                 serviceInfo);
											                                 Toast.makeText(activity, "Failed to resolve and connect to instance", Toast.LENGTH_SHORT).show();
											                                 // Unchecking is posted to the UI thread because this
											                                 // code runs in the resolve callback.
											                                 activity.runOnUiThread(new Runnable() {
											                                     @Override public void run() {
											                                         remotLog.setChecked(false);
											                                     }
											                                 });
										                                 }

										                                 @Override
										                                 public void onServiceResolved(NsdServiceInfo serviceInfo) {
											                                 // Planting the tree sends log output to the resolved
											                                 // host and port. The checkbox stays checked from the
											                                 // earlier true.
											                                 Timber.plant(new PRLogViewerTree(serviceInfo.getHost().getHostAddress(),
													                                 serviceInfo.getPort(), false));
										                                 }
									                                 });
								                                 }
							                                })
							                                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
								                                 // Leaving the picker, whether by the cancel button
								                                 // or by cancelling the dialog, leaves remote logging
								                                 // off.
								                                 @Override public void onClick(DialogInterface dialog, int which) {
									                                 dialog.dismiss();
									                                 remotLog.setChecked(false);
								                                 }
							                                 })
							                                .setCancelable(true)
							                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
								                                 @Override public void onCancel(DialogInterface dialog) {
									                                 remotLog.setChecked(false);
																	 }
							                                 }).show();
					                               for (NsdServiceInfo n : nsdServiceInfos) {
						                              Timber.d("PRLogViewerTreeDiscovery", "Discovered: " + n);
					                               }
				                               }
					                       }
				                       }
					                            );
				}else{
					// Disabling removes the current remote tree from the logger, if one is
					// planted.
					if(PRLogViewerTree.instance != null){
						Timber.uproot(PRLogViewerTree.instance);
					}
				}
				return true;
			}
		});
		group.addPreference(remotLog);
		Preference resetHotspotTimer = new Preference(activity);
		resetHotspotTimer.setTitle("Reset Hotspot notification timer");
		resetHotspotTimer.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Clears every key in the custom "Hotspot" preference store, which resets whatever
				// timing state it holds.
				SharedPreferences prefs = GApp.sInstance.getUserSettings().getCustom("Hotspot");
				prefs.edit().clear().apply();
				Toast.makeText(activity, "Done", Toast.LENGTH_SHORT).show();
				return true;
			}
		});
		group.addPreference(resetHotspotTimer);
	}
}
