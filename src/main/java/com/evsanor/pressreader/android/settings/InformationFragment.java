/*
 * Builds the information settings list, which holds a feedback entry and a version entry. The
 * feedback entry gathers packed logs, account ids and device details into an email intent. Quick
 * clicks on the version entry flip a static debug flag and relaunch settings. onCreateView gets a
 * PreferenceScreen from the host Settings activity's preference manager, fills it through
 * createScreen and binds it to a plain ListView. createScreen is static and accepts any
 * PreferenceGroup, so it can fill a group it did not create.
 */
package com.evsanor.pressreader.android.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.Settings;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.logger.LogPacker;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class InformationFragment extends Fragment {

	/**
	 * Static and mutable, so its value outlives a finish and restart of the settings activity but
	 * not the process; only the version click handler below writes it.
	 */
	public static boolean DEBUG_ENABLED = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The host activity must be Settings; any other activity makes this cast throw
		// ClassCastException.
		PreferenceScreen prefScr = ((Settings) this.getActivity())
				.getPreferenceManager().createPreferenceScreen(this.getActivity());
		createScreen(getActivity(), prefScr);

		ListView listView = new ListView(getActivity());
		prefScr.bind(listView);
		return listView;
	}

	static public void sendFeedback(final Activity activity) {
		// Logs are packed asynchronously and the email is built on the main thread once the packed
		// file arrives.
		LogPacker.getLogs().observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<File>(){
			@Override
			public void call(File file) {
				// ACTION_SENDTO with a mailto URI limits the chooser to email apps and prefills
				// the feedback address as recipient.
				final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
						"mailto", GApp.sInstance.getAppConfiguration().getPrefFeedbackEmail(), null));

				// A null or missing log file does not block feedback; the email is simply sent
				// without an attachment.
				if (file!=null && file.exists())
					intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

				String version = GApp.sInstance.getGeneralInfo().getAppVersion();

				List<String> accounts = new ArrayList<String>();
				// Each service contributes its activation id, falling back to its activation
				// number, and is skipped when both are empty; ids "A" and "" with number "N" give
				// "[A, N]".
				for (Service srv : ServiceManager.getServices()) {
					String accountId = srv.getActivationId();
					if (TextUtils.isEmpty(accountId))
						accountId = srv.getActivationNumber();
					if (!TextUtils.isEmpty(accountId))
						accounts.add(accountId);
				}

				intent.putExtra(
						Intent.EXTRA_SUBJECT,
						activity.getString(R.string.pref_feedback_subject, activity
								.getString(R.string.app_name), version, Arrays.toString(accounts.toArray())));

				 // Arguments are positional: manufacturer, model, OS release, device id, then four
				 // resource versions, so the format string must consume them in that order.
				 String extraText = String.format(activity.getString(R.string.pref_feedback_text),
							GApp.sInstance.getGeneralInfo().getSystemManufacturer(),
							GApp.sInstance.getGeneralInfo().getSystemModel(),
							Build.VERSION.RELEASE,
							GApp.sInstance.getGeneralInfo().getDeviceId(),
							ResourceUrl.ARTICLE_HTML.version,
							ResourceUrl.ARTICLE_FONTS.version,
							ResourceUrl.DIALOGS.version,
							ResourceUrl.PDF_FONTS.version);

				 extraText += "\n" + "Package: " + GApp.sInstance.getPackageName();
				 extraText += "\n" + "Push device token: " + GApp.sInstance.getUserSettings().getPushId();

				 intent.putExtra(Intent.EXTRA_TEXT, extraText);

				 try {
					 // ActivityNotFoundException means no app handles the mailto intent; the user
					 // gets a short toast instead, skipped if the activity is already finishing.
					 activity.startActivity(intent);
				 } catch (ActivityNotFoundException ex) {
					 activity.runOnUiThread(new Runnable() {
						 @Override
						 public void run() {
							 if (!activity.isFinishing())
								 Toast.makeText(activity, activity.getString(R.string.dlg_no_email_client), Toast.LENGTH_SHORT).show();
						 }
					 });
				 }
			}
		});
	}

	/**
	 * Despite the getter-like name, this fills the given preference in place with a title and a
	 * "name plus full version" summary and returns nothing.
	 */
	static public void getVersionView(Preference pref) {
		pref.setTitle(R.string.pref_version);
		String version = GApp.sInstance.getGeneralInfo().getFullVersion();
		pref.setSummary(GApp.sInstance.getString(R.string.pref_version_caption,
				GApp.sInstance.getString(R.string.app_name), version));
	}

	static public void createScreen(final FragmentActivity activity, PreferenceGroup prefScr) {
		// Holds the timestamps of recent version clicks; each createScreen call makes a fresh list
		// shared only with that screen's version listener.
		final List<Long> versionClickList = new ArrayList<>();

		// Feedback
		createFeedbackScreen(activity, prefScr);

		// App Version
		createVersionScreen(activity, prefScr, versionClickList);
	}

	/**
	 * Feedback
	 */
	protected static void createFeedbackScreen(final FragmentActivity activity,
			PreferenceGroup prefScr) {
		/* this is feedback screen */
		Preference feedback = new Preference(activity);
		feedback.setTitle(R.string.pref_feedback);
		feedback.setSummary(R.string.pref_feedback_summary);
		feedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				InformationFragment.sendFeedback(activity);
				return true;
			}
		});
		prefScr.addPreference(feedback);
	}

	/**
	 * App Version; three quick clicks toggle the debug mode and restart the settings.
	 */
	protected static void createVersionScreen(final FragmentActivity activity,
			PreferenceGroup prefScr, final List<Long> versionClickList) {
		Preference version = new Preference(activity);
		getVersionView(version);
		version.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(final Preference preference) {
				long now = System.currentTimeMillis();
				versionClickList.add(now);
				// Only the last three clicks are kept, oldest first.
				while (versionClickList.size() > 3)
					versionClickList.remove(0);
				// The span from first to last click is divided by the three kept clicks and must
				// not exceed 2000 ms. Clicks at 0, 2500 and 5000 ms give 5000/3 ≈ 1667 and toggle;
				// clicks at 0, 4000 and 7000 ms give ≈ 2333 and do not.
				if (versionClickList.size() >= 3
						&& Math.abs(versionClickList.get(0)
								- versionClickList.get(versionClickList.size() - 1))
								* 1.0f
								/ versionClickList.size() <= 2000f) {
					// Clearing means the next toggle again needs three new clicks.
					versionClickList.clear();
					DEBUG_ENABLED = !DEBUG_ENABLED;
					// The entry is disabled so extra clicks cannot toggle again before the
					// activity finishes; settings then restart through the page controller's
					// intent.
					preference.setEnabled(false);
					activity.finish();
					activity.startActivity(GApp.sInstance.getPageController().getSettings());
				}
				return false;
			}
		});
		prefScr.addPreference(version);
	}

}
