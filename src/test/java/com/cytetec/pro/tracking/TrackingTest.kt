/*
 * Runs the tracking screen under Robolectric against a back end started in setUp, which holds
 * orders as JSON objects. Each test places orders with place, changes their trip on the server
 * under its lock, and opens TrackingActivity with open. It then waits with idleUntil before
 * reading views, because the screen fills in after setup returns. setUp stores the tenant's city
 * list and sets the profile's city to "1", the cityId every placed order carries. tearDown stops
 * Koin and the server, so each test starts from a fresh pair.
 */
package com.cytetec.pro.tracking

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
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
import com.google.android.material.bottomsheet.BottomSheetBehavior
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
import org.robolectric.android.controller.ActivityController
import java.time.Duration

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
        // The two !! throw if the back end's data has no tenant entry or it has no cities.
        koin.get<TenantRepository>().saveCityList(Gson().fromJson(server.data["tenant"]!!["cities"], Array<City>::class.java).toList())
        koin.get<ProfileRepository>().run { updateProfile(getProfile().apply { cityId = "1" }) }
    }

    @After
    fun tearDown() {
        stopKoin()
        server.stop()
    }

    /**
     * The parsed object is returned and also added to server.orders, so a test can later edit its
     * "trip" in place. The order number is the id with a 1 in front: "501" gives "1501", as intent
     * does too. The lock is taken because the list belongs to the running server.
     */
    private fun place(id: String, tariffId: String) = JsonParser().parse("""{"orderId": "$id", "orderNumber": "1$id",
        "orderType": "TAXI", "tariffId": "$tariffId", "cityId": "1", "phone": "79990000001", "paymentType": "CASH",
        "summaryCost": "320", "comment": "", "addresses": [
        {"lat": "55.7539", "lon": "37.6208", "street": "Red Square", "house": "1", "label": "Red Square 1"},
        {"lat": "55.7571", "lon": "37.6135", "street": "Tverskaya Street", "house": "1", "label": "Tverskaya Street 1"}]}""")
        .asJsonObject.also { synchronized(server) { server.orders.add(it) } }

    /**
     * Kept so the third test can recreate the screen that open built.
     */
    private lateinit var controller: ActivityController<TrackingActivity>

    private fun intent(id: String) = Intent(RuntimeEnvironment.getApplication(), TrackingActivity::class.java)
        .putExtra("id", id).putExtra("number", "1$id")

    /**
     * setup drives the activity through create, start and resume. Waiting for a subtitle means the
     * screen has shown the order's status, which the first test reads right away.
     */
    private fun open(id: String) {
        controller = Robolectric.buildActivity(TrackingActivity::class.java, intent(id)).setup()
        activity = controller.get()
        idleUntil { activity.supportActionBar!!.subtitle != null }
    }

    private fun LinearLayout.rows() = (0 until childCount).map { getChildAt(it) }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * single throws unless exactly one CallDialog is attached. A dialog left open from an earlier
     * call must be dismissed first, as the second test does.
     */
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

        // The click alone must end the screen and change the order on the server. So the test
        // waits for finishing, then reads the status under the lock; it must be "120".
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
        // Moving the other trip's start back one hour (3_600_000 ms) is the only change made. The
        // screen has to notice it by itself, so both waits poll until the driver name and the car
        // block show.
        idleUntil { text(R.id.tv_driver_name) == "Pavel Kuznetsov" }
        idleUntil { activity.findViewById<View>(R.id.layout_car).visibility == View.VISIBLE }
        val rows = callRows()
        assertEquals(listOf("Driver", "Dispatcher"), rows.labels())
        // The first row is the driver. Clicking it must start a dial intent carrying his number,
        // not place the call.
        rows[0].performClick()
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL to "tel:+79161110005", dial.action to dial.data.toString())
    }

    @Test
    fun mapOfARecreatedScreenStillMovesTheSheetAsideAndOneLeftAtOnceIsNoCrash() {
        val order = place("701", "1")
        // closed before its map is ready
        Robolectric.buildActivity(TrackingActivity::class.java, intent("701")).setup().pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        // a car took the trip and has just left the pickup: the map shows
        synchronized(server) {
            server.tripStatus(order)
            val trip = order.getAsJsonObject("trip")
            // Worked example: a distance of 2.9 km makes km 3.0, and 3.0 / 30 * 3600 + 60 = 420 s,
            // so start is set 420 000 ms back. The point is the first address of place.
            val km = BackendServer.distanceKm(trip["fromLat"].asDouble, trip["fromLon"].asDouble, 55.7539, 37.6208) + 0.1
            trip.addProperty("start", System.currentTimeMillis() - (km / 30 * 3600 + 60).toLong() * 1000)
        }
        open("701")
        // recreate swaps in a new activity, so the field must be read again from the controller.
        controller.recreate()
        activity = controller.get()
        idleUntil { activity.findViewById<View>(R.id.map).isShown && activity.supportActionBar!!.subtitle != null }
        val sheet = BottomSheetBehavior.from(activity.findViewById<View>(R.id.bottom_sheet))
        // The sheet is expanded first so the swipe has something to move. A drag from x 300 to x
        // 150 at y 200, sent to map_view, must leave it collapsed.
        sheet.state = BottomSheetBehavior.STATE_EXPANDED
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val map = activity.findViewById<View>(R.id.map_view)
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 300f, MotionEvent.ACTION_MOVE to 150f, MotionEvent.ACTION_UP to 150f)
            .forEach { (action, x) -> map.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 200f, 0)) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.state)
    }
}
