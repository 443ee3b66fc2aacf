/*
 * Builds one scrolling settings list that stacks every settings section as a titled category on a
 * single preference screen. onCreateView asks the hosting Settings activity's preference manager
 * for a fresh screen, fills it through initPreferenceScreen and binds it to a plain ListView,
 * which it returns. Each category is added to the root screen first, and then a section helper
 * fills it with its preferences.
 */
package com.evsanor.pressreader.android.settings;

import android.os.Bundle;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.PermissionActivity;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.Settings;

public class AllInOneFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		// The cast requires the host activity to be a Settings; any other host throws
		// ClassCastException here.
		PreferenceScreen preferenceScreen = ((Settings)this.getActivity()).getPreferenceManager().createPreferenceScreen(this.getActivity());
		initPreferenceScreen(preferenceScreen);
		ListView lv = new ListView(getActivity());
		preferenceScreen.bind(lv);
		return lv;
	}
	
	protected void initPreferenceScreen(PreferenceScreen rootscreen) {
		PreferenceCategory category = new PreferenceCategory(getActivity());
		category.setTitle(R.string.general);
		rootscreen.addPreference(category);		
		GeneralFragment.createScreen(getActivity(), category);
		
		category = new PreferenceCategory(getActivity());
		category.setTitle(R.string.reading);
		rootscreen.addPreference(category);		
		createReadingFragment(category);
		
		// Hotspot and publisher sections are left out for smart editions and in SDK mode. The
		// hotspot helper also requires the host to be a PermissionActivity.
		if(!GApp.sInstance.getAppConfiguration().isSmartEdition() && !GApp.sInstance.getAppConfiguration().isSdkMode()){
			category = new PreferenceCategory(getActivity());
			category.setTitle(R.string.hotspots);
			rootscreen.addPreference(category);		
			ForHotSpotSponsorsFragment.createScreen((PermissionActivity)getActivity(), category);
		}
		
		category = new PreferenceCategory(getActivity());
		category.setTitle(R.string.information);
		rootscreen.addPreference(category);
		createInformationScreen(category);
		
		if(!GApp.sInstance.getAppConfiguration().isSmartEdition() && !GApp.sInstance.getAppConfiguration().isSdkMode()){
			category = new PreferenceCategory(getActivity());
			category.setTitle(R.string.for_publishers);
			rootscreen.addPreference(category);		
			ForPublishersFragment.createScreen(getActivity(), category);
		}
		
		// The debug section appears when the compile-time flag is set or the user has turned debug
		// mode on. Its title is a literal string, not a resource.
		if(InformationFragment.DEBUG_ENABLED || GApp.sInstance.getUserSettings().isDebugMode()){
			category = new PreferenceCategory(getActivity());
			category.setTitle("DEBUG MODE");
			rootscreen.addPreference(category);		
			DebugInfoFragment.createScreen(getActivity(), category);
		}
	}
	
	/**
	 * Overridable hooks let a subclass swap in its own reading or information section while the
	 * category order stays the same.
	 */
	protected void createReadingFragment(final PreferenceCategory category){
		ReadingFragment.createScreen(getActivity(), category);
	}
	
	protected void createInformationScreen(final PreferenceCategory category){
		InformationFragment.createScreen(getActivity(), category);
	}
}
