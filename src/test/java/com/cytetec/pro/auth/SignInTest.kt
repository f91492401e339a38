package com.cytetec.pro.auth

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import backend.BackendServer
import backend.findClient
import com.cytetec.pro.R
import com.cytetec.pro.data.repository.profile.ProfileRepository
import com.cytetec.pro.idleUntil
import com.cytetec.pro.services.RegistrationIntentService
import com.cytetec.pro.services.broadcast.SmsBroadcastReceiver
import com.cytetec.pro.startBackend
import com.cytetec.pro.ui.login.LoginActivity
import com.cytetec.pro.ui.main.provider.MainProviderActivity
import com.cytetec.pro.ui.profile.ProfileActivity
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInTest {

    private lateinit var server: BackendServer
    /**
     * A getter, not a stored value: the repository is looked up in the current Koin graph on each
     * use, and that graph is rebuilt for every test.
     */
    private val profiles get() = GlobalContext.get().get<ProfileRepository>()

    @Before
    fun setUp() {
        server = startBackend()
    }

    @After
    fun tearDown() {
        stopKoin()
        server.stop()
    }

    /** Opens the sign-in screen and has the back end send a code to Ivan's phone. */
    private fun requestCode(): LoginActivity {
        // Back is allowed through the extra. requestCode returns only once the code field is on
        // screen, so callers can type into it at once.
        val activity = Robolectric.buildActivity(
            LoginActivity::class.java, Intent().putExtra("arg_allow_back_action", true)
        ).setup().get()
        activity.findViewById<EditText>(R.id.et_phone).setText("+7 916 123-45-67")
        activity.findViewById<View>(R.id.btn_get_code).performClick()
        idleUntil { activity.findViewById<View>(R.id.l_code).isShown }
        return activity
    }

    @Test
    fun codeFromTheSmsSignsTheClientIn() {
        val activity = requestCode()
        val sms = Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
            .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
            .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your code: ${server.smsCodes.getValue("79161234567")}")
        // The receiver is called directly with a successful retriever status, as Play services
        // would deliver it. The activity finishing is taken as the sign of a completed sign-in.
        SmsBroadcastReceiver().onReceive(activity, sms)
        idleUntil { activity.isFinishing }
        val profile = profiles.getProfile()
        assertTrue(profile.authorized)
        assertEquals("101", profile.clientId)
        assertEquals("Ivan", profile.name)
    }

    @Test
    fun signInHandsThePushTokenTheServiceStoredToTheBackEnd() {
        val app = RuntimeEnvironment.getApplication()
        // The service the App recorded as started is run by hand. Waiting for the stored token
        // makes sure sign-in has a token to hand on.
        Robolectric.buildService(RegistrationIntentService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val prefs = app.getSharedPreferences("preferences", Context.MODE_PRIVATE)
        idleUntil { prefs.contains("device_token") }
        val activity = requestCode()
        activity.findViewById<EditText>(R.id.et_code).setText(server.smsCodes.getValue("79161234567"))
        activity.findViewById<View>(R.id.btn_confirm).performClick()
        idleUntil { activity.isFinishing }
        // The back end's client record must carry, as deviceToken, the very token the service
        // stored.
        assertEquals(prefs.getString("device_token", null), server.findClient("101", null)!!["deviceToken"].asString)
    }

    @Test
    fun wrongCodeShowsTheBackEndsErrorAndKeepsTheScreen() {
        val activity = requestCode()
        val code = activity.findViewById<EditText>(R.id.et_code)
        // Picks a code that cannot match: if the issued code is 000000 it types 111111, otherwise
        // it types 000000.
        code.setText(if (server.smsCodes["79161234567"] == "000000") "111111" else "000000")
        activity.findViewById<View>(R.id.btn_confirm).performClick()
        idleUntil { code.error != null }
        // The back end's message ends up as the field's error, the screen stays open, and the
        // profile stays signed out.
        assertEquals("The code is wrong", code.error.toString())
        assertFalse(activity.isFinishing)
        assertFalse(profiles.getProfile().authorized)
    }

    @Test
    fun drawerHeaderFollowsSignInAndLogoutFromTheProfile() {
        val main = Robolectric.buildActivity(MainProviderActivity::class.java).setup()
        val name = main.get().findViewById<TextView>(R.id.tv_name)
        val phone = main.get().findViewById<TextView>(R.id.tv_phone)
        val signIn = main.get().getString(R.string.menu_sign_in_action)
        // While the stored profile is not authorized, the header shows the sign-in label.
        idleUntil { name.text == signIn }
        // signed in meanwhile, as LoginActivity leaves the store
        main.pause().stop()
        // The profile is changed while the screen is stopped. The header's new name and phone can
        // then only come from a refresh on start or resume.
        profiles.updateProfile(profiles.getProfile().also {
            it.authorized = true
            it.clientId = "102"
            it.photo = ""
        })
        main.start().resume()
        idleUntil { name.text == "Anna Smirnova" }
        assertEquals("+79037654321", phone.text.toString())
        assertEquals(View.VISIBLE, phone.visibility)

        main.get().findViewById<View>(R.id.header).performClick()
        val opened = shadowOf(main.get()).nextStartedActivity
        main.pause().stop()
        // Built from the intent that the header click started. The stored name is checked before
        // the back end's copy is awaited.
        val screen = Robolectric.buildActivity(ProfileActivity::class.java, opened).setup()
        assertEquals("Anna", screen.get().findViewById<TextView>(R.id.tv_name).text.toString())
        // rotated once the back end's copy has been shown
        idleUntil { !screen.get().findViewById<View>(R.id.fullscreen_dialog).isShown }
        // recreate stands for a rotation, and the name must survive into the new instance.
        val profile = screen.recreate().get()
        assertEquals("Anna", profile.findViewById<TextView>(R.id.tv_name).text.toString())
        profile.findViewById<View>(R.id.btn_logout).performClick()
        // Logout finishes the screen and clears the authorized flag before any idling.
        assertTrue(profile.isFinishing)
        assertFalse(profiles.getProfile().authorized)

        // Back on the main screen, the header returns to the sign-in label and the phone line is
        // gone.
        main.start().resume()
        idleUntil { name.text == signIn }
        assertEquals(View.GONE, phone.visibility)
    }
}
