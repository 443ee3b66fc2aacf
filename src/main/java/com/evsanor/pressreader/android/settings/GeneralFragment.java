/*
 * Builds the general settings list: start screen, tips reset, automatic cleanup period, data
 * storage location, Wi-Fi-only access and auto delivery. Depending on storage state and device
 * type, it can also add an internal storage toggle and a tablet menu option. Each entry reads its
 * current value from GApp.sInstance.getUserSettings(), and its listener writes a new value back
 * there, refreshing the summary where the text depends on that value. The storage entry runs a
 * chain: showStoreDataPath gathers candidate directories, removes overlaps through
 * StorageFileInfo.equals and lists them with free space. A pick goes to confirmCopy, which saves
 * the directory and may move existing files behind a progress dialog. AutoCleanUpPeriods maps
 * dialog positions to stored cleanup periods and back.
 */
package com.evsanor.pressreader.android.settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.LocalStore;
import com.evsanor.pressreader.android.MyLibrary;
import com.evsanor.pressreader.android.Newsfeed;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.Settings;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.configuration.AppConfiguration;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.utils.FileUtil;
import com.evsanor.pressreader.android.core.utils.FilesCleaner;
import com.evsanor.pressreader.android.view.CommonListItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@TargetApi(11)
public class GeneralFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity must be Settings, or this cast throws.
        final PreferenceScreen root = ((Settings) getActivity()).getPreferenceManager()
                .createPreferenceScreen(getActivity());

        createScreen(getActivity(), root);

        final ListView lv = new ListView(getActivity());
        root.bind(lv);

        return lv;
    }

    protected static void createScreen(final FragmentActivity activity, PreferenceGroup root) {
        final ListPreference startScreenPreference = new ListPreference(activity);
        startScreenPreference.setTitle(activity.getString(R.string.start_screen));
        final String[] startScreenTitles;

        final String[] startScreenValues;

        // Titles and values are parallel arrays: index i of one matches index i of the other. The
        // Newsfeed choice exists only when the configuration enables it.
        if (GApp.sInstance.getAppConfiguration().isNewsfeedEnabled()) {
            startScreenTitles = new String[]{activity.getString(R.string.downloaded), activity.getString(R.string.newsfeed),
                    activity.getString(R.string.local_store_title), activity.getString(R.string.my_publications)};
            // The favorites choice is the LocalStore class name plus "|" and the filter mode name,
            // so it is stored as a value distinct from plain LocalStore.
            startScreenValues = new String[]{MyLibrary.class.getName(), Newsfeed.class.getName(),
                    LocalStore.class.getName(), LocalStore.class.getName() + "|" + NewspaperFilter.Mode.Favorites.toString()};
        } else {
            startScreenTitles = new String[]{activity.getString(R.string.downloaded), activity.getString(R.string.local_store_title),
                    activity.getString(R.string.my_publications)};
            startScreenValues = new String[]{MyLibrary.class.getName(), LocalStore.class.getName(),
                    LocalStore.class.getName() + "|" + NewspaperFilter.Mode.Favorites.toString()};
        }

        // Finds the stored start value among the choices so its title can be shown as the summary.
        String startActivity = GApp.sInstance.getUserSettings().getStartActivity();
        for (int i = 0; i < startScreenTitles.length; i++) {
            if (startScreenValues[i].equals(startActivity)) {
                startScreenPreference.setSummary(startScreenTitles[i]);
                break;
            }
        }

        // No match, such as a stored Newsfeed value while Newsfeed is disabled, falls back to
        // MyLibrary and the Downloaded title for display; the stored user setting is not rewritten
        // here.
        if (TextUtils.isEmpty(startScreenPreference.getSummary())) {
            startActivity = MyLibrary.class.getName();
            startScreenPreference.setSummary(activity.getString(R.string.downloaded));
        }

        startScreenPreference.setEntries(startScreenTitles);
        startScreenPreference.setEntryValues(startScreenValues);
        startScreenPreference.setDefaultValue(startActivity);
        startScreenPreference.setDialogTitle(activity.getString(R.string.select_start_screen));

        startScreenPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The new value is the entry value of the tapped row. It is saved first, and its
                // title is then looked up in the same parallel arrays for the summary.
                String value = (String) newValue;
                GApp.sInstance.getUserSettings().setStartActivity(value);

                for (int i = 0; i < startScreenTitles.length; i++) {
                    if (startScreenValues[i].equals(value)) {
                        preference.setSummary(startScreenTitles[i]);
                        break;
                    }
                }
                return true;
            }
        });
        // In a smart edition the start screen entry is built but never added to the list.
        if (!GApp.sInstance.getAppConfiguration().isSmartEdition())
            root.addPreference(startScreenPreference);

        final Preference tipsPreference = new Preference(activity);
        tipsPreference.setTitle(getTipsLabel(activity));
        tipsPreference.setSummary(activity.getString(R.string.pref_tips_summary));
        tipsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showTipsDialog(activity);
                return true;
            }
        });
        root.addPreference(tipsPreference);

        final Preference cleanupPreference = new Preference(activity);
        cleanupPreference.setTitle(R.string.pref_cleanup);
        // -1 means cleanup is off and shows the never text; any other value fills
        // keep_back_issues, e.g. 7 is formatted into that string.
        final int autoCleanUp = GApp.sInstance.getUserSettings().getAutoCleanUp();
        cleanupPreference.setSummary(autoCleanUp == -1 ? activity.getString(R.string.cleanup_never)
                : activity.getString(R.string.keep_back_issues, autoCleanUp));
        cleanupPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showCleanupDialog(activity, preference);
                return true;
            }
        });
        root.addPreference(cleanupPreference);

        final Preference storagePathPreference = new Preference(activity);
        storagePathPreference.setTitle(R.string.data_storage_path);
        updateStoragePathSummary(storagePathPreference);
        storagePathPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showStoreDataPath(activity, preference);
                return true;
            }
        });
        root.addPreference(storagePathPreference);

        final CheckBoxPreference wifiOnlyPreference = new CheckBoxPreference(activity);
        wifiOnlyPreference.setTitle(R.string.pref_dataaccess);
        wifiOnlyPreference.setSummary(R.string.pref_dataaccess_caption);
        // Checkbox entries start from the stored flag, and their listeners store the toggled value
        // at once; returning true lets the checkbox show the change.
        wifiOnlyPreference.setChecked(GApp.sInstance.getUserSettings().isWifiOnly());
        wifiOnlyPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean b = (Boolean) newValue;
                GApp.sInstance.getUserSettings().setWifiOnly(b);
                return true;
            }
        });
        root.addPreference(wifiOnlyPreference);

        final CheckBoxPreference autoDeliveryPreference = new CheckBoxPreference(activity);
        autoDeliveryPreference.setTitle(R.string.pref_autodelivery);
        autoDeliveryPreference.setSummary(R.string.pref_autodelivery_caption);
        autoDeliveryPreference.setChecked(GApp.sInstance.getUserSettings().isAutoDelivery());
        autoDeliveryPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean b = (Boolean) newValue;
                GApp.sInstance.getUserSettings().setAutoDelivery(b, true);
                return true;
            }
        });
        root.addPreference(autoDeliveryPreference);
        // The internal storage toggle is offered only when external storage is not writable.
        if (!DataStorageHelper.isExternalStorageWriteable()) {
            final CheckBoxPreference intStoragePreference = new CheckBoxPreference(activity);
            intStoragePreference.setTitle(R.string.pref_storage);
            intStoragePreference.setSummary(R.string.pref_storage_summary);
            intStoragePreference.setChecked(GApp.sInstance.getUserSettings().isInternalStorageAvailable());
            intStoragePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean b = (Boolean) newValue;
                    GApp.sInstance.getUserSettings().setInternalStorageAvailable(b);
                    return true;
                }
            });
            root.addPreference(intStoragePreference);
        }

        // The publications menu option is added only on tablets.
        if (GlobalConfiguration.isTablet()) {
            CheckBoxPreference accordionPreference = new CheckBoxPreference(activity);
            accordionPreference.setTitle(R.string.publications_menu);
            accordionPreference.setSummary(R.string.scroll_back_to_open_menu);
            accordionPreference.setChecked(GApp.sInstance.getUserSettings().isShowAccordionAutomatically());
            accordionPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean b = (Boolean) newValue;
                    GApp.sInstance.getUserSettings().setShowAccordionAutomatically(b);
                    return true;
                }
            });
            root.addPreference(accordionPreference);
        }
    }

    /**
     * A null selected directory stands for default storage, so the summary shows the default label
     * instead of a path.
     */
    private static void updateStoragePathSummary(Preference pref) {
        File selectedDir = GApp.sInstance.getUserSettings().getSelectedDir();
        if (selectedDir != null) {
            pref.setSummary(selectedDir.getAbsolutePath());
        } else {
            pref.setSummary(GApp.sInstance.getString(R.string.default_storage));
        }
    }

    /**
     * Candidates are added in order: the internal data directory, marked systemDisk and titled as
     * default storage, then external volumes, then the saved choice.
     */
    private static void showStoreDataPath(final FragmentActivity activity, final Preference pref) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.data_storage_path);
        final List<CommonListItem> data = new ArrayList<CommonListItem>();
        final List<StorageFileInfo> disks = new ArrayList<StorageFileInfo>();
        final File internalMemory = DataStorageHelper.getDataDir(true);
        disks.add(new StorageFileInfo(internalMemory, internalMemory, GApp.sInstance.getString(R.string.default_storage)));
        disks.get(0).systemDisk = true;
        // Below API 19, secondary volumes come from two environment variables. Each is used only
        // if non-empty and reporting free space, with data kept under Android/data/<package>/files
        // on that volume.
        if (Build.VERSION.SDK_INT < 19) {
            final String[] otherMemories = new String[]{System.getenv("SECONDARY_STORAGE"), System.getenv("THIRD_VOLUME_STORAGE")};

            for (String selectedRoot : otherMemories) {
                if (!TextUtils.isEmpty(selectedRoot) && DataStorageHelper.getAvailableSpaceBytes(new File(selectedRoot)) > 0) {
                    final File selectedDir = new File(selectedRoot, "/Android/data/" + GApp.sInstance.getPackageName() + "/files");
                    disks.add(new StorageFileInfo(selectedDir, new File(selectedRoot), selectedDir.getAbsolutePath()));
                }
            }
        } else {
            // From API 19, getExternalFilesDirs gives one app directory per volume. Null entries
            // are skipped, and the data directory is the DATA_DIR_NAME subfolder of each.
            final File[] roots = GApp.sInstance.getExternalFilesDirs(null);
            if (roots != null && roots.length > 0) {
                for (File root : roots) {
                    if (root != null) {
                        if (DataStorageHelper.getAvailableSpaceBytes(root) > 0) {
                            final File selectedDir = new File(root, DataStorageHelper.DATA_DIR_NAME);
                            disks.add(new StorageFileInfo(selectedDir, root, root.getAbsolutePath()));
                        }
                    }
                }

            }
        }
        // The saved choice is appended so it appears even when no volume covers it. With none
        // saved, internal memory counts as selected for the check marks below.
        File selectedRoot = GApp.sInstance.getUserSettings().getSelectedDir();
        if (selectedRoot != null) {
            disks.add(new StorageFileInfo(selectedRoot, selectedRoot, selectedRoot.getAbsolutePath()));
        } else {
            selectedRoot = internalMemory;
        }

        // Remove duplicates
        for (int i = 1; i < disks.size(); ) {
            // Each entry is compared with every earlier one and removed on a match; i is not
            // advanced then, so the element shifted into slot i is checked next. Earlier entries
            // win, and index 0, the internal entry, is never removed. Example: with a volume at
            // /mnt/sd already listed, a saved /mnt/sd/data matches it by path prefix and is
            // dropped.
            final StorageFileInfo disk = disks.get(i);
            boolean removed = false;
            for (int j = i - 1; j >= 0; j--) {
                if (disk.equals(disks.get(j))) {
                    disks.remove(i);
                    removed = true;
                    break;
                }
            }

            if (!removed) {
                i++;
            }
        }

        // Wrapping the selected directory lets selection use the same prefix-based equals, so a
        // listed volume is checked when the saved directory lies inside it.
        final StorageFileInfo selectedDir = new StorageFileInfo(selectedRoot, selectedRoot, selectedRoot.getAbsolutePath());

        // Calculate available space
        {
            for (int i = 0; i < disks.size(); i++) {
                final StorageFileInfo sd = disks.get(i);
                // Space is measured on baseFile, the volume or root, not on the data subfolder
                // that may not exist yet.
                long avaible = DataStorageHelper.getAvailableSpaceBytes(sd.baseFile);
                final long total = DataStorageHelper.getTotalSpaceBytes(sd.baseFile);

                final CommonListItem item = new CommonListItem();
                data.add(item);
                item.setTag(sd);
                item.setSelected(selectedDir.equals(sd));

                // The free-of-total text is set only when both sizes are positive; otherwise the
                // counter stays unset.
                if (avaible > 0 && total > 0) {
                    item.setCounter(GApp.sInstance
                            .getString(R.string.free_of_total, FileUtil.formatBytes(avaible), FileUtil.formatBytes(total)));
                }

                item.setTitle(sd.title);

				// A non-system entry is enabled only with at least 100 * 1024 * 1024 = 104,857,600
				// bytes free and an existing, readable and writable base directory. The internal
				// entry's enabled state is not set here.
				if (!sd.systemDisk) {
					item.setEnabled(avaible >= 100 * 1024 * 1024
							&& sd.baseFile.exists() && sd.baseFile.canRead()
							&& sd.baseFile.canWrite());
				}
            }
        }

        // Adapter over the prepared items; getView reuses convertView when one is passed and fills
        // its check mark, title and space text from the item.
        final BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return data.size();
            }

            @Override
            public Object getItem(int position) {
                return data.get(position);
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(activity).inflate(R.layout.storage_list_item, null);
                }
                CommonListItem item = (CommonListItem) getItem(position);

                // This only changes how the row looks. The click handler below checks getEnabled
                // itself before acting.
                convertView.setEnabled(item.getEnabled());

                CheckedTextView textView = (CheckedTextView) convertView.findViewById(R.id.title);
                textView.setChecked(item.getSelected());
                textView.setText(item.getTitle());

                TextView label = (TextView) convertView.findViewById(R.id.count);
                label.setText(item.getCounter());

                return convertView;
            }
        };

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A tap acts only when more than one entry is listed and the tapped row is
                // enabled; otherwise nothing is changed.
                if (adapter.getCount() > 1 && data.get(which).getEnabled()) {
                    confirmCopy(activity, pref, (StorageFileInfo) data.get(which).getTag());
                }
            }
        });

        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    private static void confirmCopy(final Activity activity, final Preference pref, final StorageFileInfo selected) {
        // Picking the system disk stores null, which updateStoragePathSummary shows as default
        // storage.
        final File selectedDir = selected.systemDisk ? null : selected.file;
        // With an empty library there is nothing to move, so the choice is saved with no prompt.
        if (GApp.sInstance.getMyLibraryCatalog().getItems().isEmpty()) {
            GApp.sInstance.getUserSettings().setSelectedDir(selectedDir);
            updateStoragePathSummary(pref);
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.data_storage_path);

            builder.setMessage(GApp.sInstance.getString(R.string.do_you_want_move_files) + "\n" + selected.title);
            builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Yes saves the directory, then moves the library files into it while a
                    // non-cancelable progress dialog is shown.
                    GApp.sInstance.getUserSettings().setSelectedDir(selectedDir);
                    updateStoragePathSummary(pref);
                    final ProgressDialog dialogProgress = ProgressDialog.show(activity, "",
                            GApp.sInstance.getString(R.string.dlg_processing), false);
                    dialogProgress.setCancelable(false);
                    dialogProgress.show();
                    FilesCleaner.moveToSelectedDirectory(selectedDir, new Runnable() {
                        @Override
                        public void run() {
                            // The completion callback does nothing once the activity is finishing;
                            // otherwise it posts the dismissal to the UI thread.
                            if (activity.isFinishing()) {
                                return;
                            }

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogProgress.dismiss();
                                }
                            });
                        }
                    });
                }
            });
            builder.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // No saves the new directory without moving any files, and Cancel changes
                    // nothing.
                    GApp.sInstance.getUserSettings().setSelectedDir(selectedDir);
                    updateStoragePathSummary(pref);
                }
            });
            builder.setNeutralButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.create().show();
        }
    }

    private static void showCleanupDialog(final FragmentActivity activity, final Preference summaryPref) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.pref_cleanup);

        final AutoCleanUpPeriods autoCleanUpPeriods = new AutoCleanUpPeriods();

        // The stored period becomes a list position; a value not in the list, including -1, maps
        // to 0, so never is preselected.
        final int selected = autoCleanUpPeriods.getAutoCleanUpIndex(GApp.sInstance.getUserSettings().getAutoCleanUp());
        builder.setSingleChoiceItems(autoCleanUpPeriods.getAutoCleanUpStrings(), selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                int period;
                // Position 0 is never (-1), and position k from 1 maps to periods[k - 1]. Example:
                // tapping position 4 stores 30, and the summary shows keep_back_issues with 30.
                if (which == 0) {
                    period = -1;
                } else {
                    period = autoCleanUpPeriods.getAutoCleanUpPeriods()[which - 1];
                }
                GApp.sInstance.getUserSettings().setAutoCleanUp(period);
                summaryPref.setSummary(period == -1 ? activity.getString(R.string.cleanup_never)
                        : activity.getString(R.string.keep_back_issues, period));
            }
        });

        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    private static void showTipsDialog(final FragmentActivity activity) {
        // A mutable holder that both buttons read and set, so only the first button click acts.
        // Yes also resets tips and No only closes; both ignore clicks while the activity is
        // finishing.
        final NDWrapper<Boolean> flag = new NDWrapper<Boolean>(Boolean.FALSE);

        new AlertDialog.Builder(activity).setCancelable(true).setTitle(getTipsLabel(activity))
                .setMessage(activity.getString(R.string.dlg_show_tips))
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (activity.isFinishing())
                            return;
                        if (flag.value)
                            return;

                        flag.value = true;
                        dialog.cancel();

                        GApp.sInstance.getUserSettings().resetTips();
                    }
                }).setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (activity.isFinishing())
                    return;
                if (flag.value)
                    return;

                flag.value = true;
                dialog.cancel();
            }
        }).show();
    }

    protected static String getTipsLabel(FragmentActivity activity) {
        AppConfiguration config = GApp.sInstance.getAppConfiguration();
        // In a smart edition, a fixed name inside the tips label is replaced by the configured app
        // name; otherwise the label is used unchanged.
        return config.isSmartEdition() ? activity.getString(R.string.pref_tips).replace("PressReader", config.getAppName())
                : activity.getString(R.string.pref_tips);
    }

    /**
     * Holds one storage choice. file is the directory data would go to, baseFile is the volume or
     * root used for space and permission checks, and title is the row text. systemDisk marks the
     * internal default entry.
     */
    private static class StorageFileInfo {
        public File file;
        public File baseFile;
        public String title;
        public boolean systemDisk;

        public StorageFileInfo(File f, File b, String t) {
            file = f;
            baseFile = b;
            title = t;
        }

        /**
         * Two directories match when they are equal or one absolute path starts with the other,
         * e.g. /mnt/sd and /mnt/sd/data.
         */
        private static boolean sameDirectory(File d1, File d2) {
            return d1.equals(d2) || d1.getAbsolutePath().startsWith(d2.getAbsolutePath())
                    || d2.getAbsolutePath().startsWith(d1.getAbsolutePath());
        }

        @Override
        public boolean equals(Object o) {
            // The same instance matches at once. Otherwise entries match when any pairing of file
            // and baseFile across the two entries passes sameDirectory.
            if (super.equals(o))
                return true;

            StorageFileInfo sd2 = (StorageFileInfo) o;
            if (sd2 == null)
                return false;

            if (sameDirectory(file, sd2.file) || sameDirectory(baseFile, sd2.baseFile))
                return true;

            return sameDirectory(file, sd2.baseFile) || sameDirectory(baseFile, sd2.file);
        }
    }

    /**
     * The labels array has one more slot than the periods array: slot 0 is never, and slot i + 1
     * labels periods[i]. Both getters return these arrays themselves.
     */
    public static class AutoCleanUpPeriods {

        private final int[] mAutoCleanUpPeriods = new int[]{3, 7, 14, 30, 60};

        private final String[] mAutoCleanUpStrings = new String[mAutoCleanUpPeriods.length + 1];

        public AutoCleanUpPeriods() {
            mAutoCleanUpStrings[0] = GApp.sInstance.getString(R.string.cleanup_never);
            int i = 1;
            for (Integer period : mAutoCleanUpPeriods) {
                mAutoCleanUpStrings[i] = GApp.sInstance.getString(R.string.keep_back_issues, period);
                ++i;
            }
        }

        public String[] getAutoCleanUpStrings() {
            return mAutoCleanUpStrings;
        }

        public int[] getAutoCleanUpPeriods() {
            return mAutoCleanUpPeriods;
        }

        /**
         * Returns the 1-based position of a period in the labels list, or 0 when it is absent: 60
         * gives 5, while -1 or 10 give 0.
         */
        public int getAutoCleanUpIndex(int period) {
            int i = 1;
            for (int p : mAutoCleanUpPeriods) {
                if (p == period) {
                    return i;
                }
                ++i;
            }
            return 0;
        }

    }
}
