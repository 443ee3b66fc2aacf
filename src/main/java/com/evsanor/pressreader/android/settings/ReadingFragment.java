/*
 * Builds the reading settings list. Each checkbox starts from a value in the app's user settings
 * and writes the new value back on change, returning true so the checkbox accepts it. The new
 * article view and auto-translate entries appear only when the app configuration enables smart
 * flow. One TranslationLanguages instance backs both the translate entry's summary and the dialog
 * it opens. The dialog edits that instance, and the summary is re-read from it when the dialog
 * closes. The list ends with a playback rate entry and a postpone-sleep entry picked from a
 * single-choice dialog.
 */
package com.evsanor.pressreader.android.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.Settings;
import com.evsanor.pressreader.android.core.configuration.UserSettings;
import com.evsanor.pressreader.android.core.resources.TranslationLanguages;
import com.evsanor.pressreader.android.view.PlaybackRatePreference;

public class ReadingFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The host activity must be the Settings activity, whose preference manager creates the
		// screen.
		PreferenceScreen prefScr = ((Settings) this.getActivity())
				.getPreferenceManager().createPreferenceScreen(this.getActivity());
		createScreen(getActivity(), prefScr);
		ListView listView = new ListView(getActivity());
		prefScr.bind(listView);
		return listView;
	}

	@SuppressWarnings("deprecation")
	static public void createScreen(final FragmentActivity activity, PreferenceGroup prefScr) {
		// Created once per screen and shared by the translate summary, its click handler and the
		// dialog, so changes made in the dialog are visible here on dismiss.
		final TranslationLanguages translationLanguages = new TranslationLanguages();

		// The variable is reused for several checkboxes; each listener touches only user settings,
		// so reassigning it later does not affect listeners already attached.
		CheckBoxPreference pref = new CheckBoxPreference(activity);
		pref.setTitle(R.string.smart_zoom);
		pref.setSummary(R.string.smart_zoom_description);
		pref.setChecked(GApp.sInstance.getUserSettings().isSmartZoomEnabled());
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// CheckBoxPreference delivers its new state as a Boolean, so this cast matches
				// what the framework passes.
				GApp.sInstance.getUserSettings().setSmartZoomEnabled(((Boolean) newValue).booleanValue());
				return true;
			}
		});
		prefScr.addPreference(pref);

		// Both the article view toggle and the translate entry depend on this configuration flag;
		// without it neither is added.
		if (GApp.sInstance.getAppConfiguration().isSmartFlowEnabled()) {
			pref = new CheckBoxPreference(activity);
			pref.setTitle(R.string.new_article_view);
			pref.setSummary(R.string.new_article_view_description);
			pref.setChecked(GApp.sInstance.getUserSettings().isNewArticleView());
			pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					GApp.sInstance.getUserSettings().setNewArticleView(((Boolean) newValue).booleanValue());
					return true;
				}
			});
			prefScr.addPreference(pref);

			final Preference translate = new Preference(activity);
			translate.setTitle(activity.getString(R.string.btn_text_smart) + ' ' + activity.getString(R.string.autotranslate));
			// The summary shows the current language's display name when translation is on,
			// otherwise the "off" text.
			if (translationLanguages.isEnabled())
			{
				translate.setSummary(translationLanguages.getCurrent().displayName);
			}
			else
			{
				translate.setSummary(R.string.off);
			}

			translate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					final TranslationLanguageDialog dlg = new TranslationLanguageDialog(activity, translationLanguages);
					// The listener is set before show so it is in place when the dialog is
					// dismissed; the dialog calls it after saving the ignore list.
					dlg.listener = new TranslationLanguageDialog.Listener() {

						@Override
						public void onDismiss(DialogInterface dialog) {

							// Repeats the rule used when the entry was created, so the summary
							// matches whatever the dialog left in the shared instance.
							if (translationLanguages.isEnabled())
							{
								translate.setSummary(translationLanguages.getCurrent().displayName);
							}
							else
							{
								translate.setSummary(R.string.off);
							}
						}
					};
					dlg.show();
						return true;
					}
			});
			prefScr.addPreference(translate);
		}

		// Use local tts engine
		pref = new CheckBoxPreference(activity);
		pref.setTitle(R.string.pref_use_tts);
		pref.setSummary(R.string.pref_use_tts_summary);
		pref.setChecked(GApp.sInstance.getUserSettings().isLocalTTsEngine());
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				GApp.sInstance.getUserSettings().setLocalTtsEngine(((Boolean) newValue).booleanValue());
				return true;
			}

		});
		prefScr.addPreference(pref);

		// tts playback rate
		PlaybackRatePreference ttsPlaybackRatePref = new PlaybackRatePreference(activity);
		ttsPlaybackRatePref.setTitle(R.string.tts_playback_rate);
		ttsPlaybackRatePref.setSummary(R.string.tts_playback_rate_summary);
		ttsPlaybackRatePref.setDialogMessage(R.string.tts_playback_rate);
		prefScr.addPreference(ttsPlaybackRatePref);

		// full screen setting
		pref = new CheckBoxPreference(activity);
		pref.setTitle(R.string.full_sreen_setting);
		pref.setSummary(R.string.full_sreen_setting_description);
		// The full screen entry is backed by the single-tap zoom toggle setting, not a separate
		// full screen value.
		pref.setChecked(GApp.sInstance.getUserSettings().isSingleTapToggleZoom());
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				GApp.sInstance.getUserSettings().setSingleTapToggleZoom(((Boolean) newValue).booleanValue());
				return true;
			}
		});
		prefScr.addPreference(pref);

		pref = new CheckBoxPreference(activity);
		pref.setTitle(R.string.show_highlights_full_screen);
		pref.setSummary(R.string.show_highlights_full_screen_description);
		pref.setChecked(GApp.sInstance.getUserSettings().getShowHighlightFullScreen());
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				GApp.sInstance.getUserSettings().setShowHighlightFullScreen(((Boolean) newValue).booleanValue());
				return true;
			}
		});
		prefScr.addPreference(pref);

		// postpone sleep
		addPostponeSleep(activity, prefScr);
	}

	/**
	 * Postpone sleep
	 */
	static protected void addPostponeSleep(final Activity activity, PreferenceGroup prefScr) {
		// Final so the dialog callback can update this entry's summary after a choice.
		final Preference postponeSleep = new Preference(activity);
		postponeSleep.setTitle(R.string.postpone_sleep);
		// The summary is the label at the stored index in the postpone values; the empty-string
		// prefix converts it to a String, and the index must lie within that array.
		postponeSleep.setSummary(""
				+ GApp.sInstance.getUserSettings().getPostponeValues()[GApp.sInstance.getUserSettings().getPostponeSleepIndex()]);
		postponeSleep.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public boolean onPreferenceClick(final Preference preference) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(R.string.postpone_sleep);
				// The dialog preselects the currently stored choice.
				builder.setSingleChoiceItems(GApp.sInstance.getUserSettings().getPostponeValues(), GApp.sInstance.getUserSettings()
						.getPostponeSleepIndex(), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dlg, int i) {
						dlg.dismiss();
						// Position i in the displayed labels maps to POSTPONE_SLEEP_VALUES[i], so
						// both arrays must have the same order and length. The summary is then
						// re-derived through the stored index, not from i.
						GApp.sInstance.getUserSettings().setPostponeSleep(UserSettings.POSTPONE_SLEEP_VALUES[i]);
						postponeSleep.setSummary(""
								+ GApp.sInstance.getUserSettings().getPostponeValues()[GApp.sInstance.getUserSettings().getPostponeSleepIndex()]);
					}
				});
				// Cancel only closes the dialog; the stored value is left unchanged.
				builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dlg, int which) {
						dlg.dismiss();
					}
				});
				builder.show();
				return true;
			}
		});
		prefScr.addPreference(postponeSleep);
	}

}
