/*
 * Runs the push-token registration service that the App starts at launch, and checks what the
 * service leaves behind. That is the FirebaseInstanceId token stored under device_token, the
 * is_token_send flag set, and a local registrationComplete broadcast.
 */
package com.cytetec.pro.other

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cytetec.pro.idleUntil
import com.cytetec.pro.services.RegistrationIntentService
import com.google.firebase.iid.FirebaseInstanceId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RegistrationServiceTest {

    @After
    fun tearDown() = stopKoin()

    // Robolectric records the service the App starts; it is run here as the system would run it
    @Test
    fun serviceStartedByAppStoresIssuedTokenAndBroadcasts() {
        val app = RuntimeEnvironment.getApplication()
        val started = shadowOf(app).nextStartedService
        assertEquals(RegistrationIntentService::class.java.name, started.component!!.className)
        var completed = false
        // Registered before the service runs, so the broadcast cannot be missed. The flag is set
        // on the main looper, which idleUntil keeps running.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                completed = true
            }
        }, IntentFilter("registrationComplete"))

        Robolectric.buildService(RegistrationIntentService::class.java, started).create().startCommand(0, 1)
        val prefs = app.getSharedPreferences("preferences", Context.MODE_PRIVATE)
        // The wait ends only once both the broadcast and the stored token have been seen.
        idleUntil { completed && prefs.contains("device_token") }
        assertEquals(FirebaseInstanceId.getInstance().instanceId.result.token, prefs.getString("device_token", null))
        assertTrue(prefs.getBoolean("is_token_send", false))
    }
}
