package com.cytetec.pro.tracking

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import backend.BackendServer
import backend.tripStatus
import com.cytetec.pro.R
import com.cytetec.pro.data.model.City
import com.cytetec.pro.data.repository.profile.ProfileRepository
import com.cytetec.pro.data.repository.tenant.TenantRepository
import com.cytetec.pro.idleUntil
import com.cytetec.pro.startBackend
import com.cytetec.pro.ui.dialog.call.CallDialog
import com.cytetec.pro.ui.tracking.TrackingActivity
import com.google.gson.Gson
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// A taxi order placed in the back end, followed on the tracking screen as the user who placed it
@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    private lateinit var server: BackendServer
    private lateinit var activity: TrackingActivity

    @Before
    fun setUp() {
        server = startBackend()
        // the device knows the city from the taxi screen the order was placed on
        val koin = GlobalContext.get()
        koin.get<TenantRepository>().saveCityList(Gson().fromJson(server.data["tenant"]!!["cities"], Array<City>::class.java).toList())
        koin.get<ProfileRepository>().run { updateProfile(getProfile().apply { cityId = "1" }) }
    }

    @After
    fun tearDown() {
        stopKoin()
        server.stop()
    }

    private fun place(id: String, tariffId: String) = JsonParser().parse("""{"orderId": "$id", "orderNumber": "1$id",
        "orderType": "TAXI", "tariffId": "$tariffId", "cityId": "1", "phone": "79990000001", "paymentType": "CASH",
        "summaryCost": "320", "comment": "", "addresses": [
        {"lat": "55.7539", "lon": "37.6208", "street": "Red Square", "house": "1", "label": "Red Square 1"},
        {"lat": "55.7571", "lon": "37.6135", "street": "Tverskaya Street", "house": "1", "label": "Tverskaya Street 1"}]}""")
        .asJsonObject.also { synchronized(server) { server.orders.add(it) } }

    private fun open(id: String) {
        val intent = Intent(RuntimeEnvironment.getApplication(), TrackingActivity::class.java)
            .putExtra("id", id).putExtra("number", "1$id")
        activity = Robolectric.buildActivity(TrackingActivity::class.java, intent).setup().get()
        idleUntil { activity.supportActionBar!!.subtitle != null }
    }

    private fun LinearLayout.rows() = (0 until childCount).map { getChildAt(it) }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun callRows(): List<View> {
        activity.findViewById<View>(R.id.btn_call).performClick()
        idleUntil { activity.supportFragmentManager.fragments.any { it is CallDialog } }
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<CallDialog>().single().dialog!!
        return dialog.findViewById<LinearLayout>(R.id.ll_type_list).rows()
    }

    private fun List<View>.labels() = map { it.findViewById<TextView>(R.id.tv_text).text.toString() }

    @Test
    fun showsTheNewTripWithItsWorkerAndCancelsIt() {
        place("501", "1")
        open("501")
        assertEquals(activity.getString(R.string.status_new_taxi), activity.supportActionBar!!.subtitle)
        assertEquals("Nikolai Sokolov", text(R.id.tv_driver_name))
        val rows = activity.findViewById<LinearLayout>(R.id.ll_addresses).rows()
            .map { it.findViewById<TextView>(R.id.address_label).text.toString() }
        assertEquals(listOf("Red Square 1", "Tverskaya Street 1"), rows)

        activity.findViewById<View>(R.id.btn_cancel).performClick()
        idleUntil { activity.isFinishing }
        assertEquals("120", synchronized(server) { server.tripStatus(server.orders.single()) })
    }

    @Test
    fun callDialogOffersTheDriverOnlyOnceOneTakesTheTripAndDialsHim() {
        // the only courier car is on another order: the new one waits, and only the dispatcher can be called
        val other = place("601", "4")
        synchronized(server) { server.tripStatus(other) }
        place("602", "4")
        open("602")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_buttons).visibility)
        assertEquals(listOf("Dispatcher"), callRows().labels())
        activity.supportFragmentManager.fragments.filterIsInstance<CallDialog>().single().dismiss()

        // the other trip ends, its car comes for this one
        synchronized(server) { other.getAsJsonObject("trip").run { addProperty("start", get("start").asLong - 3_600_000) } }
        idleUntil { text(R.id.tv_driver_name) == "Pavel Kuznetsov" }
        val rows = callRows()
        assertEquals(listOf("Driver", "Dispatcher"), rows.labels())
        rows[0].performClick()
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL to "tel:+79161110005", dial.action to dial.data.toString())
    }
}
