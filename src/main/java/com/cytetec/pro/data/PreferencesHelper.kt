/*
 * Reads and writes one private SharedPreferences file; missing keys give the caller's default, or
 * false for booleans, and the setters use apply, which saves in the background and returns at
 * once.
 */
package com.cytetec.pro.data

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's settings, in the same "preferences" file that RegistrationIntentService writes.
 */
class PreferencesHelper(context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE)

    fun getText(key: String, default: String = ""): String = prefs.getString(key, default) ?: default

    fun setText(key: String, value: String) = prefs.edit().putString(key, value).apply()

    fun isPrefEnabled(key: String): Boolean = prefs.getBoolean(key, false)

    fun setPref(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()
}
