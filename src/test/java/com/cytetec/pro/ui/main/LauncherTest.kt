/*
 * Builds each main screen under Robolectric through the app's own Application and checks its key
 * views once the main looper has drained. Location permission is granted before every test.
 * tearDown stops the Koin that each Application start brings up, so the next test can start it
 * again.
 */
package com.cytetec.pro.ui.main

import android.Manifest
import android.os.Looper
import android.view.View
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.cytetec.pro.R
import com.cytetec.pro.ui.main.provider.MainProviderActivity
import com.cytetec.pro.ui.main.taxi.MainTaxiActivity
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Both launchers open through the real Application, which starts Koin
@RunWith(RobolectricTestRunner::class)
class LauncherTest {

    /**
     * The grant goes on the shadow application before any activity is built, so each screen sees
     * the permission from the start.
     */
    @Before
    fun grantLocation() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
    )

    /**
     * Koin refuses a second start while one is running, and every test starts a new Application.
     */
    @After
    fun tearDown() = stopKoin()

    @Test
    fun taxiScreenShowsOrderButtonAndAddressRow() {
        val activity = Robolectric.buildActivity(MainTaxiActivity::class.java).setup().get()
        // idle runs the work posted during setup, so the views below show the state reached after
        // start.
        shadowOf(Looper.getMainLooper()).idle()
        // Nothing in the test starts Koin, so a running context shows the Application did.
        assertTrue(GlobalContext.getOrNull() != null)
        assertTrue(activity.findViewById<View>(R.id.action_button) is CardView)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_search_address).visibility)
    }

    @Test
    fun shopsScreenShowsAddressLabelAndContentList() {
        val activity = Robolectric.buildActivity(MainProviderActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.findViewById<View>(R.id.tv_address).isShown)
        assertTrue(activity.findViewById<View>(R.id.rv_content) is RecyclerView)
    }
}
