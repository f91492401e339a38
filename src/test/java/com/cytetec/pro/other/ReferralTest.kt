package com.cytetec.pro.other

import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.cytetec.pro.R
import com.cytetec.pro.data.model.Profile
import com.cytetec.pro.data.repository.profile.ProfileRepository
import com.cytetec.pro.idleUntil
import com.cytetec.pro.startBackend
import com.cytetec.pro.ui.main.provider.MainProviderActivity
import com.cytetec.pro.ui.other.referral.ReferralActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReferralTest {
    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = startBackend()
    }

    @After
    fun tearDown() {
        stopKoin()
        server.stop()
    }

    @Test
    fun drawerOpensReferralScreenWithIssuedCodeAndShareSendsIt() {
        GlobalContext.get().get<ProfileRepository>().updateProfile(Profile().apply {
            id = "device"; clientId = "101"; phone = "79161234567"; cityId = "1"; photo = ""; authorized = true
        })
        val shops = Robolectric.buildActivity(MainProviderActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val drawer = shops.findViewById<RecyclerView>(R.id.rv_side_nav_options)
        // Only laid-out rows are children of a RecyclerView, so the list is scrolled to its end
        // before its children are searched by title.
        drawer.scrollToPosition(drawer.adapter!!.itemCount - 1)
        shadowOf(Looper.getMainLooper()).idle()
        (0 until drawer.childCount).map { drawer.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tv_nav_title).text == shops.getString(R.string.menu_invite) }
            .performClick()
        val opened = shadowOf(shops).nextStartedActivity
        assertEquals(ReferralActivity::class.java.name, opened.component!!.className)

        // Built from the very intent the drawer started, so its extras reach the screen.
        val screen = Robolectric.buildActivity(ReferralActivity::class.java, opened).setup().get()
        val promo = screen.findViewById<EditText>(R.id.ed_promo)
        // The code arrives asynchronously and must equal the one the back end issued for that
        // phone.
        idleUntil { promo.text.isNotEmpty() }
        assertEquals(server.referralCodes["79161234567"], promo.text.toString())

        screen.findViewById<TextView>(R.id.btn_invite).performClick()
        // The invite button starts a chooser, and the chooser's wrapped share intent sits in
        // EXTRA_INTENT. The text of that intent must carry the code.
        val share = shadowOf(screen).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains(promo.text.toString()))
    }
}
