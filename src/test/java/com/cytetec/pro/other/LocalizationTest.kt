/*
 * Checks that choosing a language in the settings screen recreates it, with that locale in both
 * its resource configuration and its own currentLanguage.
 */
package com.cytetec.pro.other

import android.os.Looper
import com.cytetec.pro.ui.other.settings.SettingsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class LocalizationTest {
    /**
     * Captured when the test instance is built and restored afterwards, so a changed default
     * locale does not carry into later tests.
     */
    private val deviceLocale = Locale.getDefault()

    @After
    fun tearDown() {
        stopKoin()
        Locale.setDefault(deviceLocale)
    }

    @Test
    fun languageSetThroughSetLanguageIsTheRecreatedScreensLocale() {
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val before = controller.get()
        before.setLanguage("ru")
        // The recreation runs on the main looper, so the looper is idled before checking that the
        // controller holds a new instance.
        shadowOf(Looper.getMainLooper()).idle()
        assertNotSame(before, controller.get())
        assertEquals(Locale("ru"), controller.get().resources.configuration.locales[0])
        assertEquals(Locale("ru"), controller.get().currentLanguage)
    }
}
