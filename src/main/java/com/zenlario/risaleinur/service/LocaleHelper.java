package com.zenlario.risaleinur.service;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.zenlario.risaleinur.R;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The app language: the lower-case code MainActivity stores under "appLanguage" in the app's
 * shared preferences, applied to contexts and their resources.
 */
public final class LocaleHelper {

    private static final String APP_LANGUAGE_KEY = "appLanguage";
    /**
     * The languages MainActivity offers, in its order.
     */
    private static final List<String> APP_LANGUAGES = Arrays.asList("tr", "ar", "en", "ru", "fr", "es", "de");

    private LocaleHelper() {
    }

    /**
     * The stored language; before one is chosen, the device language if the app offers it, else
     * "en".
     */
    public static String getPersistedLocale(Context context) {
        String deviceLanguage = Locale.getDefault().getLanguage();
        String defaultLanguage = APP_LANGUAGES.contains(deviceLanguage) ? deviceLanguage : "en";
        return context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE)
                .getString(APP_LANGUAGE_KEY, defaultLanguage);
    }

    /**
     * Makes langCode the default locale and the locale of the given context's and the application
     * context's resources. It does not store the language; MainActivity stores it first.
     */
    public static void setLocaleAndRefreshApplicationContext(Context context, String langCode) {
        Locale locale = new Locale(langCode);
        Locale.setDefault(locale);
        updateResources(context.getResources(), locale);
        Context applicationContext = context.getApplicationContext();
        if (applicationContext != null && applicationContext.getResources() != context.getResources()) {
            updateResources(applicationContext.getResources(), locale);
        }
    }

    /**
     * For attachBaseContext: the base context wrapped in the stored language.
     */
    public static Context onAttach(Context base) {
        Locale locale = new Locale(getPersistedLocale(base));
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        return base.createConfigurationContext(configuration);
    }

    private static void updateResources(Resources resources, Locale locale) {
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
