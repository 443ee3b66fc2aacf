package com.evsanor.pressreader.android;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.evsanor.pressreader.android.core.configuration.AppConfiguration;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.settings.AllInOneFragment;
import com.evsanor.pressreader.android.settings.DebugInfoFragment;
import com.evsanor.pressreader.android.settings.ForHotSpotSponsorsFragment;
import com.evsanor.pressreader.android.settings.ForPublishersFragment;
import com.evsanor.pressreader.android.settings.GeneralFragment;
import com.evsanor.pressreader.android.settings.InformationFragment;
import com.evsanor.pressreader.android.settings.ReadingFragment;
import com.evsanor.pressreader.android.settings.SettingsMenuFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings screen. Tablets show the section menu beside the selected section; phones show every
 * section in one list, or only the section asked for by the "open_section" extra. Sections are
 * numbered 1 general, 2 reading, 3 hot spots, 4 information, 5 for publishers, 6 debug.
 */
public class Settings extends BaseActivity {

    public static final int SECTION_GENERAL = 1;
    public static final int SECTION_READING = 2;
    public static final int SECTION_HOTSPOTS = 3;
    public static final int SECTION_INFORMATION = 4;
    public static final int SECTION_PUBLISHERS = 5;
    public static final int SECTION_DEBUG = 6;

    /**
     * Sections shown in the menu, in list order. Rebuilt in onCreate from the app configuration.
     */
    public static int[] MenuItems = new int[0];

    private static final String TAG_PREFERENCES = "settings_preferences";

    private PreferenceHolder mPreferenceHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MenuItems = buildMenuItems();

        setContentView(R.layout.settings);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.main_settings);

        // The section fragments build their screens on a PreferenceManager. A fragment without a
        // view owns one and dispatches the activity's results and lifecycle to it.
        mPreferenceHolder = (PreferenceHolder) getFragmentManager().findFragmentByTag(TAG_PREFERENCES);
        if (mPreferenceHolder == null) {
            mPreferenceHolder = new PreferenceHolder();
            getFragmentManager().beginTransaction().add(mPreferenceHolder, TAG_PREFERENCES).commit();
            getFragmentManager().executePendingTransactions();
        }

        if (savedInstanceState != null) {
            return;
        }

        int section = getIntent().getIntExtra(PageController.SettingsParams.EXTRA_OPEN_SECTION, 0);
        int position = indexOf(section);
        if (GlobalConfiguration.isTablet()) {
            // The menu selects its default row itself, which shows that section through
            // onSelected.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_menu, SettingsMenuFragment.createInstance(Math.max(position, 0) + 1))
                    .commit();
        } else {
            findViewById(R.id.settings_menu).setVisibility(View.GONE);
            Fragment fragment = position >= 0 ? createSection(section) : new AllInOneFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        }
    }

    /**
     * The manager of the hidden preference holder, on which the sections create their screens.
     */
    public PreferenceManager getPreferenceManager() {
        return mPreferenceHolder.getPreferenceManager();
    }

    /**
     * Called by the section menu: marks the row of the section and shows that section.
     */
    public void onSelected(ListView listView, int item) {
        int position = indexOf(item);
        if (position >= 0) {
            listView.setItemChecked(position, true);
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, createSection(item)).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fragment without a view whose only job is to own the PreferenceManager.
     */
    public static class PreferenceHolder extends PreferenceFragment {
    }

    private Fragment createSection(int item) {
        switch (item) {
            case SECTION_READING:
                return new ReadingFragment();
            case SECTION_HOTSPOTS:
                return new ForHotSpotSponsorsFragment();
            case SECTION_INFORMATION:
                return new InformationFragment();
            case SECTION_PUBLISHERS:
                return new ForPublishersFragment();
            case SECTION_DEBUG:
                return new DebugInfoFragment();
            default:
                return new GeneralFragment();
        }
    }

    private static int indexOf(int item) {
        for (int i = 0; i < MenuItems.length; i++) {
            if (MenuItems[i] == item) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Hot spots and publishers are left out of smart editions and SDK mode, as in the all-in-one
     * list; debug appears once enabled from the information section or the user settings.
     */
    private static int[] buildMenuItems() {
        AppConfiguration config = GApp.sInstance.getAppConfiguration();
        boolean fullApp = !config.isSmartEdition() && !config.isSdkMode();
        List<Integer> items = new ArrayList<>();
        items.add(SECTION_GENERAL);
        items.add(SECTION_READING);
        if (fullApp) {
            items.add(SECTION_HOTSPOTS);
        }
        items.add(SECTION_INFORMATION);
        if (fullApp) {
            items.add(SECTION_PUBLISHERS);
        }
        if (InformationFragment.DEBUG_ENABLED || GApp.sInstance.getUserSettings().isDebugMode()) {
            items.add(SECTION_DEBUG);
        }
        int[] result = new int[items.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = items.get(i);
        }
        return result;
    }
}
