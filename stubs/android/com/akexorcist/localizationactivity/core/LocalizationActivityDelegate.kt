// Stand-in for the LocalizationActivity library (not served). Keeps the chosen locale in
// SharedPreferences, applies it to an activity's contexts and resources, and recreates the
// activity when the locale changes.
package com.akexorcist.localizationactivity.core

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import java.util.Locale

class LocalizationActivityDelegate(private val activity: Activity) {
    private val listeners = mutableListOf<OnLocaleChangedListener>()
    // Read once the first context arrives; the activity itself has no base context before then.
    private var locale: Locale? = null
    private var createdLocale: Locale? = null

    fun addOnLocaleChangedListener(listener: OnLocaleChangedListener) {
        listeners.add(listener)
    }

    fun onCreate() {
        createdLocale = getLanguage(activity)
        Locale.setDefault(createdLocale!!)
    }

    // Another screen may have changed the language while this one was in the background.
    fun onResume(context: Context) {
        val current = getLanguage(context)
        if (createdLocale != null && current != createdLocale) {
            createdLocale = current
            activity.recreate()
        }
    }

    /** Only the locale is set, so the rest of the configuration stays the device's. */
    fun updateConfigurationLocale(context: Context): Configuration =
        Configuration().apply { setLocale(getLanguage(context)) }

    fun getApplicationContext(context: Context): Context {
        locale?.let { applyTo(context.resources, it) }
        return context
    }

    fun getResources(resources: Resources): Resources {
        locale?.let { applyTo(resources, it) }
        return resources
    }

    fun setLanguage(context: Context, language: String) = setLanguage(context, Locale(language))

    fun setLanguage(context: Context, language: String, country: String) =
        setLanguage(context, Locale(language, country))

    fun setLanguage(context: Context, newLocale: Locale) {
        if (newLocale == getLanguage(context)) return
        listeners.forEach { it.onBeforeLocaleChanged() }
        prefs(context).edit().putString(KEY_LANGUAGE, newLocale.toLanguageTag()).apply()
        locale = newLocale
        createdLocale = newLocale
        Locale.setDefault(newLocale)
        activity.recreate()
        listeners.forEach { it.onAfterLocaleChanged() }
    }

    /** The stored locale, or the device's until one is chosen. */
    fun getLanguage(context: Context): Locale =
        (prefs(context).getString(KEY_LANGUAGE, null)?.let { Locale.forLanguageTag(it) } ?: Locale.getDefault())
            .also { locale = it }

    @Suppress("DEPRECATION")
    private fun applyTo(resources: Resources, locale: Locale) {
        val configuration = resources.configuration
        if (configuration.locale == locale) return
        configuration.setLocale(locale)
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private companion object {
        const val PREFS = "localization"
        const val KEY_LANGUAGE = "language"
    }
}
