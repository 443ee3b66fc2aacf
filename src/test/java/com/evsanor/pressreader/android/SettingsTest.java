/*
 * Walks a phone's settings list, finding rows by their displayed title with preference() and
 * tapping them with click(). Each section then checks the effect in the app's stored settings, in
 * the stub server's account state, or in what Robolectric recorded of toasts and started
 * activities. The version taps finish the settings activity, so they come after every other list
 * click. Only the online-config checks follow them.
 */
package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.net.PRRequests;
import com.evsanor.pressreader.android.core.net.UserService;
import com.evsanor.pressreader.android.core.resources.TranslationLanguages;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.settings.InformationFragment;
import com.google.gson.JsonObject;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.State;
import stubserver.StubServer;

/**
 * The settings list of a phone: text to speech, auto-translate languages, the sponsors' hot
 * zones (saved on the server), the debug section (hot spot timer, log viewer), feedback and the version
 * entry that switches the debug section; and the online settings the reading views get.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void settingsChangeWhatTheyName() throws Exception {
        try (StubServer server = AppHost.boot()) {
            // The location feature is declared before launch, so the app sees it from its start.
            shadowOf(GApp.sInstance.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
            AppHost.launch(Duration.ofSeconds(30));
            // The controller stays at hand; settings.get() gives its activity for string lookups
            // and for the finishing check after the version taps.
            ActivityController<? extends Activity> settings = AppHost.start(GApp.sInstance.getPageController().getSettings());
            // The preference list is taken as the first child of the content frame, so this
            // depends on the screen's layout putting the ListView there.
            ListView list = (ListView) ((ViewGroup) settings.get().findViewById(R.id.content_frame)).getChildAt(0);

            // reading: radio reads downloaded issues with text to speech until this is unchecked
            assertTrue(GApp.sInstance.getUserSettings().isLocalTTsEngine());
            // click waits 100 ms after the tap, so the stored flag can be read right away.
            click(list, settings.get().getString(R.string.pref_use_tts));
            assertFalse(GApp.sInstance.getUserSettings().isLocalTTsEngine());

            // auto-translate into French
            String translate = settings.get().getString(R.string.btn_text_smart) + " " + settings.get().getString(R.string.autotranslate);
            // The row title is the two strings joined by one space, which is the exact text
            // preference() compares with each row's title.
            click(list, translate);
            // The tap opens a dialog, and getLatestDialog returns the most recently created one.
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((CheckBox) dialog.findViewById(R.id.chEnabled)).setChecked(true);
            ((Spinner) dialog.findViewById(R.id.spLanguages)).setSelection(1);
            // Gives the checkbox and spinner changes 100 ms before the dialog is dismissed, and
            // another 100 ms after.
            AppHost.run(Duration.ofMillis(100));
            dialog.dismiss();
            AppHost.run(Duration.ofMillis(100));
            // The checks run on an instance created after the dialog is closed, not on anything
            // the dialog holds.
            TranslationLanguages languages = new TranslationLanguages();
            assertTrue(languages.isEnabled());
            // Spinner position 1 is expected to be the language with ISO code fr.
            assertEquals("fr", languages.getCurrent().name2ISO);
            // The row's summary must show the chosen language's display name.
            assertEquals(languages.getCurrent().displayName, preference(list, translate).getSummary().toString());

            // hot zones for sponsors: off on the server, and the location option with it
            State.Account account = server.getState().session(ServiceManager.getPrimaryService().getActivationNumber()).account;
            CheckBoxPreference hotZone = (CheckBoxPreference) preference(list, settings.get().getString(R.string.hot_zone));
            Preference location = preference(list, settings.get().getString(R.string.settings_hotspot_location));
            // Hot zones start enabled.
            assertTrue(hotZone.isChecked());
            click(list, settings.get().getString(R.string.hot_zone));
            // runUntil waits up to 10 seconds for the location row to turn disabled before the
            // server and controller are checked; a false result fails the assertion.
            assertTrue(AppHost.runUntil(() -> !location.isEnabled(), Duration.ofSeconds(10)));
            assertFalse(account.hotzonesEnabled);
            assertFalse(GApp.sInstance.getHotzoneController().isEnabled());
            // A second tap turns hot zones back on, restoring the starting state.
            click(list, settings.get().getString(R.string.hot_zone));
            assertTrue(AppHost.runUntil(location::isEnabled, Duration.ofSeconds(10)));
            assertTrue(account.hotzonesEnabled);

            // debug section (the app runs in debug mode against this server)
            GApp.sInstance.getUserSettings().getCustom("Hotspot").edit().putLong("HS.NOTIF.hz-library", 1).commit();
            // A timer key is stored first so that the reset can be seen removing it; commit writes
            // it before the tap.
            click(list, "Reset Hotspot notification timer");
            assertEquals("Done", ShadowToast.getTextOfLatestToast());
            assertFalse(GApp.sInstance.getUserSettings().getCustom("Hotspot").contains("HS.NOTIF.hz-library"));
            // Success here is the app's toast saying no viewer instance was found, awaited up to
            // 10 seconds.
            click(list, "Enable remote log viewer");
            assertTrue(AppHost.runUntil(() -> "No logviewer instances were found".equals(ShadowToast.getTextOfLatestToast()),
                    Duration.ofSeconds(10)));

            // feedback: an e-mail to the feedback address, with the app's logs when there are any
            shadowOf(GApp.sInstance).clearNextStartedActivities();
            // Earlier recorded activities were cleared, so the next one taken is the mail intent.
            click(list, settings.get().getString(R.string.pref_feedback));
            // A lambda cannot assign a local variable, so the intent it finds is kept in this
            // holder's value field.
            NDWrapper<Intent> mail = new NDWrapper<>();
            assertTrue(AppHost.runUntil(() -> (mail.value = shadowOf(GApp.sInstance).getNextStartedActivity()) != null,
                    Duration.ofSeconds(10)));
            assertEquals(Intent.ACTION_SENDTO, mail.value.getAction());
            assertEquals("mailto", mail.value.getData().getScheme());
            // The scheme-specific part of a mailto URI is the address, which must equal the
            // configured feedback address.
            assertEquals(GApp.sInstance.getAppConfiguration().getPrefFeedbackEmail(), mail.value.getData().getSchemeSpecificPart());

            // three quick taps on the version switch the debug section and reopen the settings
            boolean debug = InformationFragment.DEBUG_ENABLED;
            // Three taps flip the debug flag; its old value was kept to compare with.
            for (int i = 0; i < 3; i++) {
                click(list, settings.get().getString(R.string.pref_version));
            }
            assertEquals(!debug, InformationFragment.DEBUG_ENABLED);
            // Flipping the flag finishes this activity and starts a new Settings activity, which
            // the next recorded intent shows.
            assertTrue(settings.get().isFinishing());
            Intent again = shadowOf(GApp.sInstance).getNextStartedActivity();
            assertEquals(Settings.class.getName(), again.getComponent().getClassName());

            // the online settings of the reading views: translation pairs, the user's languages, preload
            GApp.sInstance.getResourceUrlDownloader().getSettingsConfigAsync().toBlocking().first();
            JsonObject config = GApp.sInstance.getResourceUrlDownloader().getSettingsConfigJson().getAsJsonObject();
            // Translations are built from the config's translation object, and the English entry
            // must list at least one target.
            TranslationLanguages.Translation english = new TranslationLanguages(config.getAsJsonObject("translation")).get("en");
            assertTrue(english.availableTranslations.size() > 0);
            // The server's user settings must give en as the first default locale.
            assertEquals("en", UserService.userSettings().toBlocking().first().getAsJsonObject()
                    .getAsJsonArray("DefaultLocales").get(0).getAsString());
            // The preload data fetched for the primary service must carry a Settings member.
            assertNotNull(PRRequests.getPreloadData(true, ServiceManager.getPrimaryService()).getAsJsonObject().get("Settings"));
        }
    }

    /**
     * Returns the first list item that is a Preference whose title, through String.valueOf, equals
     * the given text; a null title therefore compares as "null". With no match, the AssertionError
     * lists every item's title, or the item itself for rows that are not preferences, joined by "
     * | ", so a failure shows what the list holds.
     */
    private static Preference preference(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && title.equals(String.valueOf(((Preference) item).getTitle()))) {
                return (Preference) item;
            }
        }
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            titles.append(item instanceof Preference ? ((Preference) item).getTitle() : item).append(" | ");
        }
        throw new AssertionError("no setting " + title + " in " + titles);
    }

    /** A tap on the setting's row. */
    private static void click(ListView list, String title) {
        // The lookup fails with the titles list when the setting is absent. Otherwise each
        // position holding that same object is tapped, with a fresh row from getView passed to
        // performItemClick along with its position and id.
        Preference preference = preference(list, title);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                View row = list.getAdapter().getView(i, null, list);
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
            }
        }
        // Gives the tap's work 100 ms to run, so callers can check its effects right away.
        AppHost.run(Duration.ofMillis(100));
    }
}
