package com.lorlavia.app.utils;

import android.content.Context;
import android.content.res.Configuration;

import com.lorlavia.app.storage.GeneralPreferences;

import java.util.Locale;

/**
 * Applies the language chosen in the settings to a context. Language index 0 is the system
 * language and leaves the context as it is; the other indices follow R.array.entries_languages.
 */
public class LocaleWrapper {

    /** Language codes in the order of R.array.entries_languages; index 0 is the system language. */
    private static final String[] LANGUAGE_CODES = {null, "en", "de", "fr", "es", "it", "ru"};

    public static Context wrap(Context base) {
        final int language = GeneralPreferences.getLanguage(base);
        if (language <= 0 || language >= LANGUAGE_CODES.length) {
            return base;
        }
        final Locale locale = new Locale(LANGUAGE_CODES[language]);
        Locale.setDefault(locale);
        final Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(locale);
        return base.createConfigurationContext(configuration);
    }
}
