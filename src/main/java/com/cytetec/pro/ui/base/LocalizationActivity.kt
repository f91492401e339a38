/*
 * Base activity that applies a user-chosen theme and locale before any content is shown.
 * LocalizationActivityDelegate wraps the base context, application context and resources so that
 * strings resolve in the chosen language. The theme is a style resource id stored as text in
 * preferences; onResume compares it with the one applied at creation and recreates the activity
 * when it changed. Three colours are read from theme attributes after the theme is set and are
 * exposed to subclasses.
 */
package com.cytetec.pro.ui.base

import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowInsetsControllerCompat

import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate
import com.akexorcist.localizationactivity.core.OnLocaleChangedListener
import com.cytetec.pro.R
import com.cytetec.pro.data.PreferencesHelper
import com.cytetec.pro.util.ui.UiUtils

import java.util.Locale

import org.koin.android.ext.android.inject

/**
 *
 * Creating Custom Locale Activity
 */
abstract class LocalizationActivity : AppCompatActivity, OnLocaleChangedListener {
    val preferencesHelper: PreferencesHelper by inject()
    /**
     * Theme id as text, applied in onCreate, so onResume can detect a change made while the
     * activity was paused.
     */
    private var currTheme = ""

    constructor() : super()

    constructor(contentLayoutId: Int) : super(contentLayoutId)

    /**
     * Lazy so the delegate exists when attachBaseContext runs, which happens before onCreate.
     */
    private val localizationDelegate by lazy { LocalizationActivityDelegate(this) }
    /**
     * These three colours stay 0 until onCreate reads them from the applied theme.
     */
    var backgroundColor: Int = 0
    var primaryColor: Int = 0
    var secondaryColor: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        // The listener is registered before the delegate's onCreate so this activity receives
        // locale change callbacks.
        localizationDelegate.addOnLocaleChangedListener(this)
        localizationDelegate.onCreate()
        currTheme = preferencesHelper.getText("theme", R.style.AppThemeDef.toString())
        // setTheme must run before super.onCreate so that views and attributes are resolved with
        // the stored theme. The stored text is parsed with toInt, so it must hold a numeric
        // resource id.
        setTheme(preferencesHelper.getText("theme", R.style.AppThemeDef.toString()).toInt())
        super.onCreate(savedInstanceState)
        // Read after super.onCreate so that the attributes come from the theme set above.
        primaryColor = with(UiUtils) { getColorFromAttr(R.attr.content_text) }
        secondaryColor = with(UiUtils) { getColorFromAttr(R.attr.content_stroke) }
        backgroundColor = with(UiUtils) { getColorFromAttr(R.attr.content_bg) }
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // Dark system bar icons are shown when the background is light, so the icons stay visible
        // on the themed colour.
        WindowInsetsControllerCompat(
            window,
            window.decorView
        ).isAppearanceLightStatusBars = !UiUtils.isColorDark(backgroundColor)
        WindowInsetsControllerCompat(
            window,
            window.decorView
        ).isAppearanceLightNavigationBars = !UiUtils.isColorDark(backgroundColor)

        window.statusBarColor = backgroundColor
    }

    override fun onResume() {
        super.onResume()
        localizationDelegate.onResume(this)
        // Any change to the stored theme while paused triggers recreate, which runs onCreate again
        // with the new theme.
        if (currTheme != preferencesHelper.getText("theme", R.style.AppThemeDef.toString())) {
            currTheme = preferencesHelper.getText("theme", R.style.AppThemeDef.toString())
            recreate()
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // Applies the delegate's locale configuration before the base context is attached, as
        // overrides must be applied first.
        applyOverrideConfiguration(localizationDelegate.updateConfigurationLocale(newBase))
        super.attachBaseContext(newBase)
    }

    override fun getBaseContext(): Context {
        return localizationDelegate.getApplicationContext(super.getBaseContext())
    }

    override fun getApplicationContext(): Context {
        return localizationDelegate.getApplicationContext(super.getApplicationContext())
    }

    override fun getResources(): Resources {
        return localizationDelegate.getResources(super.getResources())
    }

    fun setLanguage(language: String) {
        localizationDelegate.setLanguage(this, language)
    }

    fun setLanguage(language: String, country: String) {
        localizationDelegate.setLanguage(this, language, country)
    }

    fun setLanguage(locale: Locale) {
        localizationDelegate.setLanguage(this, locale)
    }

    val currentLanguage: Locale
        get() = localizationDelegate.getLanguage(this)

    // Just override method locale change event
    override fun onBeforeLocaleChanged() {}
    override fun onAfterLocaleChanged() {}
}
