package com.evsanor.pressreader.android.core.resources;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Languages for article translation, each a Translation named by its ISO code.
 * <p>
 * Built from the "translation" object of the online settings config, it tells which languages an
 * article can be translated into: the object maps each source language's ISO code to the array of
 * its target languages' codes, e.g. {"en": ["fr", "de"], "fr": ["en"]}.
 * <p>
 * Built without arguments, it holds the user's automatic translation settings: whether it is on,
 * the target language and the languages left untranslated, kept in the custom user settings. Its
 * languages are those of the translation_languages array resource.
 */
public class TranslationLanguages {

    private static final String PREF_ENABLED = "TranslationLanguages.enabled";
    private static final String PREF_CURRENT = "TranslationLanguages.current";
    private static final String PREF_IGNORED = "TranslationLanguages.ignored";

    public static class Translation {
        public final String name2ISO;
        public final String displayName;
        /**
         * The languages this one can be translated into.
         */
        public final List<Translation> availableTranslations = new ArrayList<Translation>();
        /**
         * Set while the settings dialog edits the ignore list.
         */
        public boolean mIsIgnored;

        Translation(String iso) {
            this(iso, new Locale(iso).getDisplayLanguage(Locale.getDefault()));
        }

        Translation(String iso, String displayName) {
            name2ISO = iso;
            this.displayName = displayName;
        }

        /**
         * Display names of availableTranslations, in the same order.
         */
        public String[] getDisplayTranslations() {
            String[] names = new String[availableTranslations.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = availableTranslations.get(i).displayName;
            }
            return names;
        }
    }

    /**
     * Several source languages at once: offers every language any of them can be translated into,
     * sorted by display name. Its ISO code and display name join those of the sources.
     */
    public static class GroupTranslation extends Translation {
        public GroupTranslation(Set<Translation> translations) {
            super(joinIsos(translations), joinNames(translations));
            LinkedHashSet<Translation> targets = new LinkedHashSet<Translation>();
            for (Translation translation : translations) {
                targets.addAll(translation.availableTranslations);
            }
            availableTranslations.addAll(targets);
            Collections.sort(availableTranslations, new Comparator<Translation>() {
                @Override
                public int compare(Translation t1, Translation t2) {
                    return t1.displayName.compareToIgnoreCase(t2.displayName);
                }
            });
        }

        private static String joinIsos(Set<Translation> translations) {
            List<String> isos = new ArrayList<String>();
            for (Translation translation : translations) {
                isos.add(translation.name2ISO);
            }
            return TextUtils.join(",", isos);
        }

        private static String joinNames(Set<Translation> translations) {
            List<String> names = new ArrayList<String>();
            for (Translation translation : translations) {
                names.add(translation.displayName);
            }
            return TextUtils.join(", ", names);
        }
    }

    /**
     * Every language by ISO code, sources and targets alike, in the order first met.
     */
    private final Map<String, Translation> mLanguages = new LinkedHashMap<String, Translation>();

    /**
     * @param translation the "translation" object of the settings config
     */
    public TranslationLanguages(JsonObject translation) {
        for (Map.Entry<String, JsonElement> source : translation.entrySet()) {
            Translation sourceLanguage = obtain(source.getKey());
            for (JsonElement target : source.getValue().getAsJsonArray()) {
                sourceLanguage.availableTranslations.add(obtain(target.getAsString()));
            }
        }
    }

    /**
     * The user's automatic translation settings.
     */
    public TranslationLanguages() {
        for (String iso : GApp.sInstance.getResources().getStringArray(R.array.translation_languages)) {
            obtain(iso);
        }
    }

    private Translation obtain(String iso) {
        Translation translation = mLanguages.get(iso);
        if (translation == null) {
            translation = new Translation(iso);
            mLanguages.put(iso, translation);
        }
        return translation;
    }

    /**
     * The source language of that ISO code, or null when it cannot be translated.
     */
    public Translation get(String iso) {
        Translation translation = mLanguages.get(iso);
        return translation != null && !translation.availableTranslations.isEmpty() ? translation : null;
    }

    public List<Translation> getAll() {
        return new ArrayList<Translation>(mLanguages.values());
    }

    public boolean isEnabled() {
        return getPreferences().getBoolean(PREF_ENABLED, false);
    }

    public void setEnabled(boolean enabled) {
        getPreferences().edit().putBoolean(PREF_ENABLED, enabled).apply();
    }

    /**
     * The chosen target language; until one is chosen, the device's language when listed, else
     * the first language.
     */
    public Translation getCurrent() {
        Translation current = mLanguages.get(getPreferences().getString(PREF_CURRENT, null));
        if (current == null) {
            current = mLanguages.get(Locale.getDefault().getLanguage());
        }
        if (current == null && !mLanguages.isEmpty()) {
            current = mLanguages.values().iterator().next();
        }
        return current;
    }

    public void setCurrent(Translation translation) {
        getPreferences().edit().putString(PREF_CURRENT, translation.name2ISO).apply();
    }

    /**
     * ISO codes of the languages left untranslated.
     */
    public List<String> getIgnoreLanguageList() {
        String ignored = getPreferences().getString(PREF_IGNORED, "");
        if (TextUtils.isEmpty(ignored)) {
            return new ArrayList<String>();
        }
        return new ArrayList<String>(Arrays.asList(ignored.split(",")));
    }

    public void setIgnoreLanguage(List<Translation> languages) {
        List<String> isos = new ArrayList<String>();
        for (Translation translation : languages) {
            isos.add(translation.name2ISO);
        }
        getPreferences().edit().putString(PREF_IGNORED, TextUtils.join(",", isos)).apply();
    }

    private static SharedPreferences getPreferences() {
        return GApp.sInstance.getUserSettings().getCustom();
    }
}
