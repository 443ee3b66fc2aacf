/*
 * Shows one settings entry whose summary is a publisher contact message with a mailto link, and
 * opens an email chooser addressed to the same address when tapped. onCreateView asks the hosting
 * Settings activity's preference manager for an empty screen, fills it through createScreen, then
 * binds it to a plain ListView that becomes the fragment's view. createScreen is static and adds
 * to any PreferenceGroup it is given, so it needs no fragment instance.
 */
package com.evsanor.pressreader.android.settings;

import android.os.Bundle;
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
import androidx.fragment.app.FragmentActivity;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.Settings;

public class ForPublishersFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity must be Settings, or this cast throws.
        final PreferenceScreen root = ((Settings) getActivity()).getPreferenceManager()
                .createPreferenceScreen(getActivity());

        createScreen(getActivity(), root);

        final ListView lv = new ListView(getActivity());
        // Binding makes the screen's preferences the rows of this list, so the entry appears and
        // reacts to taps.
        root.bind(lv);

        return lv;
    }

    public static void createScreen(final FragmentActivity activity, PreferenceGroup root) {
        final Preference publisherPreference = new Preference(activity);
        final String emailAddress = GApp.sInstance.getString(R.string.publishing_email);
        // The address is both the mailto target and the visible link text.
        final String emailLink = String.format("<a href=\"mailto:%s\">", emailAddress) + emailAddress + "</a>";
        // Html.fromHtml turns the anchor markup into a link span; the app name and the link fill
        // the body string's two format arguments.
        publisherPreference.setSummary(Html.fromHtml(GApp.sInstance.getString(R.string.for_publishers_body,
                GApp.sInstance.getString(R.string.app_name), emailLink)));

        publisherPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Any failure to start the chooser is only printed, and the click still counts as
                // handled.
                try {
                    ShareCompat.IntentBuilder.from(activity).setEmailTo(new String[]{emailAddress})
                            .setType("message/rfc822").startChooser();

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        root.addPreference(publisherPreference);
    }

}
