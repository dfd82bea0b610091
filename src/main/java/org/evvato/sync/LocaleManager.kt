/*
 * Maps a two-letter language code to a Locale, falling back to English for unknown codes, and
 * applies it in three ways: wrapContext builds a new configured Context for attachBaseContext,
 * applyLocale persists the code and changes the process default before notifying MainActivity, and
 * updateActivityResources rewrites the live Activity and application resources in place. The saved
 * code lives under the "language" key of the "locale_prefs" SharedPreferences, so getSavedLanguage
 * and saveLanguage must use the same names.
 */
package org.evvato.sync

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList
import java.util.Locale

/**
 * Centralized language/locale management for Evvato.
 *
 * Usage in Activity.attachBaseContext:
 *   super.attachBaseContext(LocaleManager.wrapContext(newBase, langCode))
 *
 * Usage to switch language at runtime:
 *   LocaleManager.applyLocale(activity, "ru")
 */
object LocaleManager {

    /**
     * Supported languages, indexed by ISO 639-1 code.
     */
    private val SUPPORTED_LOCALES = mapOf(
        "en" to Locale("en"),
        "ru" to Locale("ru"),
        "es" to Locale("es"),
        "fr" to Locale("fr"),
        "tr" to Locale("tr"),
        "zh" to Locale.SIMPLIFIED_CHINESE,
        "fa" to Locale("fa"),
        "ar" to Locale("ar")
    )

    /**
     * Wraps a context with the given language locale.
     *
     * Call this from Activity.attachBaseContext() to make
     * getString(R.string.*) return the correct language.
     */
    fun wrapContext(base: Context, langCode: String): Context {
        // Unknown codes such as "de" fall back to English, while "zh" maps to Simplified Chinese
        // rather than a bare language locale.
        val locale = SUPPORTED_LOCALES[langCode] ?: Locale("en")
        // The process default changes too, so later Locale.getDefault() calls, including the one
        // in getSystemLanguage, see this language rather than the device one.
        Locale.setDefault(locale)

        // Copying the base configuration keeps every other setting and leaves the original
        // untouched.
        val config = Configuration(base.resources.configuration)
        config.setLocales(LocaleList(locale))
        // For "ar" and "fa" this gives a right-to-left layout direction.
        config.setLayoutDirection(locale)
        return base.createConfigurationContext(config)
    }

    /**
     * Apply a language change at runtime.
     *
     * Persists the preference, sets the default locale and, for
     * MainActivity, calls notifyLocaleChanged().
     */
    fun applyLocale(activity: Activity, langCode: String) {
        // The code is saved first, so the choice persists even though no resources are updated
        // here.
        saveLanguage(activity, langCode)
        val locale = SUPPORTED_LOCALES[langCode] ?: Locale("en")
        Locale.setDefault(locale)

        (activity as? MainActivity)?.notifyLocaleChanged()
    }

    /**
     * Force-updates resources on the Activity and its application context
     * without firing any callbacks or recreate.
     */
    fun updateActivityResources(activity: Activity, langCode: String) {
        val locale = SUPPORTED_LOCALES[langCode] ?: Locale("en")
        Locale.setDefault(locale)

        val config = Configuration(activity.resources.configuration)
        config.setLocales(LocaleList(locale))
        config.setLayoutDirection(locale)

        // Unlike wrapContext, this changes the existing Resources objects in place, so later
        // lookups through them return the new language.
        @Suppress("DEPRECATION")
        activity.resources.updateConfiguration(config, activity.resources.displayMetrics)

        // Update application context resources too
        val appConfig = Configuration(activity.applicationContext.resources.configuration)
        appConfig.setLocales(LocaleList(locale))
        appConfig.setLayoutDirection(locale)

        @Suppress("DEPRECATION")
        activity.applicationContext.resources.updateConfiguration(appConfig, activity.applicationContext.resources.displayMetrics)
    }

    /**
     * Returns the stored language preference, or the system language
     * (if supported, otherwise "en") if none saved.
     */
    fun getSavedLanguage(context: Context): String {
        val prefs = context.getSharedPreferences("locale_prefs", Context.MODE_PRIVATE)
        // With nothing saved, a device set to German yields "en".
        return prefs.getString("language", null) ?: getSystemLanguage()
    }

    /**
     * Persist the user's language preference.
     */
    fun saveLanguage(context: Context, langCode: String) {
        context.getSharedPreferences("locale_prefs", Context.MODE_PRIVATE)
            .edit().putString("language", langCode).commit()
    }

    private fun getSystemLanguage(): String {
        val sysLang = Locale.getDefault().language
        return if (SUPPORTED_LOCALES.containsKey(sysLang)) sysLang else "en"
    }
}
