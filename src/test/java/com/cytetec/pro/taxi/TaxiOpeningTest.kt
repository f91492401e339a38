/*
 * Checks what the taxi main screen shows when it opens. open simulates a location fix and starts
 * MainTaxiActivity, and the tests then wait on the address line, the tariff lists and the checkout
 * button. One test starts from a fix inside the served city, one from a fix outside every city and
 * recovers by searching a pickup, and one points the base URL at a closed port to bring up the
 * no-connection dialog, then restores the URL and retries. A fresh back end runs for each test,
 * and Koin is stopped after each.
 */
package com.cytetec.pro.taxi

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.cytetec.pro.R
import com.cytetec.pro.data.repository.tenant.TenantRepository
import com.cytetec.pro.idleUntil
import com.cytetec.pro.simulateFix
import com.cytetec.pro.startBackend
import com.cytetec.pro.ui.dialog.autocomplete.AutocompleteDialog
import com.cytetec.pro.ui.dialog.connectivity_dialog.HasNoConnectionDialog
import com.cytetec.pro.ui.main.taxi.MainTaxiActivity
import com.cytetec.pro.ui.other.maps.MapContoller
import com.google.android.gms.maps.model.LatLng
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
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class TaxiOpeningTest {
    private lateinit var server: BackendServer
    /**
     * Read on each use, so it gives the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = startBackend()
    }

    @After
    fun tearDown() {
        stopKoin()
        server.stop()
    }

    private fun open(lat: Double, lon: Double): MainTaxiActivity {
        // The fix is simulated before setup() so it is already in place when the activity starts.
        simulateFix(lat, lon)
        return Robolectric.buildActivity(MainTaxiActivity::class.java).setup().get()
    }

    private fun MainTaxiActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * A RecyclerView without an adapter counts as zero rows.
     */
    private fun MainTaxiActivity.count(id: Int) = findViewById<RecyclerView>(id).adapter?.itemCount ?: 0

    /**
     * The address and tariffs load asynchronously, so both are awaited before the groups and the
     * button text are checked.
     */
    private fun assertLoaded(activity: MainTaxiActivity) {
        // (55.7525, 37.6231) is nearest to Red Square 1 among the data's houses
        idleUntil { activity.text(R.id.tv_search_address).startsWith("Red Square, 1") }
        idleUntil { activity.count(R.id.rv_tariff) == 3 }
        assertEquals(2, activity.count(R.id.rv_tariff_groups))
        assertEquals("Order", activity.text(R.id.tv_checkout))
    }

    @Test
    fun fixInsideTheCityShowsNearestAddressTariffsAndTheSelectedTariffsButton() {
        val activity = open(55.7525, 37.6231)
        assertLoaded(activity)
        // Fetches the map fragment by its tag and checks that the marker sits exactly on the fix.
        val map = activity.supportFragmentManager.findFragmentByTag("map_factory_key") as MapContoller
        assertEquals(LatLng(55.7525, 37.6231), map.getMarkerCoords())
        assertTrue(activity.findViewById<View>(R.id.ll_contact_us).isShown)

        val tariffs = activity.findViewById<RecyclerView>(R.id.rv_tariff)
        // The RecyclerView is measured and laid out by hand in a 2000 × 400 box so it creates view
        // holders; without that, findViewHolderForAdapterPosition would return null.
        tariffs.measure(0, 0)
        tariffs.layout(0, 0, 2000, 400)
        // Position 2 is the third tariff; selecting it turns the button into a price offer.
        tariffs.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        idleUntil { activity.text(R.id.tv_checkout) == "Offer a price" }
    }

    @Test
    fun fixOutsideEveryCityShowsNotSupportedAndNoTariffsUntilAPickupInsideIsSearched() {
        val activity = open(59.93, 30.31)
        // Waits for the city list first, so the warning that follows is compared against loaded
        // cities and not against an empty list.
        idleUntil { GlobalContext.get().get<TenantRepository>().getTenantCityList().isNotEmpty() }
        idleUntil { activity.findViewById<View>(R.id.tv_big_warning).isShown }
        assertTrue(activity.text(R.id.tv_search_address).startsWith(activity.getString(R.string.not_supported_by_service)))
        assertEquals(0, activity.count(R.id.rv_tariff))
        assertFalse(activity.findViewById<View>(R.id.button_container).isShown)

        // Tapping the address opens the autocomplete dialog among the main fragment's child
        // fragments.
        activity.findViewById<View>(R.id.tv_search_address).performClick()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.main_container)!!
        var rows = emptyList<TextView>()
        // Polls the dialog: it types the query only while the field is empty, so the search is not
        // reset on every pass, and it keeps the rows that contain the wanted street.
        idleUntil {
            val dialog = fragment.childFragmentManager.fragments.filterIsInstance<AutocompleteDialog>().firstOrNull()
            dialog?.requireView()?.findViewById<EditText>(R.id.et_input)?.run { if (text.isEmpty()) setText("mira") }
            val list = dialog?.requireView()?.findViewById<LinearLayout>(R.id.ll_rows)
            // Every child of ll_rows is cast to TextView, and any other kind of view would throw
            // ClassCastException.
            rows = (0 until (list?.childCount ?: 0)).map { list!!.getChildAt(it) as TextView }.filter { it.text.contains("Mira Avenue") }
            rows.isNotEmpty()
        }
        rows.first().performClick()
        // The tariffs and the button container both have to appear once a pickup inside the city
        // is chosen.
        idleUntil { activity.count(R.id.rv_tariff) == 3 && activity.findViewById<View>(R.id.button_container).isShown }
        assertTrue(activity.text(R.id.tv_search_address).startsWith("Mira Avenue"))
        assertEquals("Order", activity.text(R.id.tv_checkout))
        assertFalse(activity.findViewById<View>(R.id.tv_big_warning).isShown)
    }

    @Test
    fun unreachableServerBringsNetworkDialogWhoseRepeatLoadsTheScreen() {
        val prefs = app.getSharedPreferences("preferences", Context.MODE_PRIVATE)
        // The working URL is saved so it can be restored before the retry.
        val reachable = prefs.getString("base_url", null)
        // ServerSocket(0) binds a free port and use closes it again, leaving a port that nothing
        // listens on.
        val closedPort = ServerSocket(0).use { it.localPort }
        prefs.edit().putString("base_url", "http://127.0.0.1:$closedPort/").commit()
        val activity = open(55.7525, 37.6231)
        var dialog: HasNoConnectionDialog? = null
        idleUntil {
            dialog = activity.supportFragmentManager.fragments.filterIsInstance<HasNoConnectionDialog>().firstOrNull()
            dialog?.dialog?.isShowing == true
        }
        // The URL is restored before repeat is pressed, so the retry reaches the server.
        prefs.edit().putString("base_url", reachable).commit()
        // btn_left is the dialog's repeat button, and the screen is then expected to load fully.
        dialog!!.requireDialog().findViewById<View>(R.id.btn_left).performClick()
        assertLoaded(activity)
    }
}
