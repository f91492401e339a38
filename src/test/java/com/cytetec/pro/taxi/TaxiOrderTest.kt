/*
 * Places taxi orders through MainTaxiActivity against a local back end and checks the orders it
 * records. setUp signs a client in and sets a location fix; open then waits until the pickup
 * address and the selected tariff's estimated price are loaded. Helpers find dialogs in both the
 * activity's and the main fragment's fragment managers, search addresses through the autocomplete
 * dialog, add a destination, and press the action button until TrackingActivity starts. The tests
 * read stored order fields under the server's lock, and some of them change the server's tariff
 * data or routes before opening the screen.
 */
package com.cytetec.pro.taxi

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import backend.BackendServer
import com.cytetec.pro.R
import com.cytetec.pro.data.model.Address
import com.cytetec.pro.data.repository.profile.ProfileRepository
import com.cytetec.pro.idleUntil
import com.cytetec.pro.simulateFix
import com.cytetec.pro.startBackend
import com.cytetec.pro.ui.dialog.autocomplete.AutocompleteDialog
import com.cytetec.pro.ui.main.taxi.MainTaxiActivity
import com.cytetec.pro.ui.main.taxi.fragments.MainFragment
import com.cytetec.pro.ui.map.MapActivity
import com.cytetec.pro.ui.other.maps.MapContoller
import com.cytetec.pro.ui.payment.PaymentActivity
import com.cytetec.pro.ui.tracking.TrackingActivity
import com.yandex.mapkit.mapview.MapView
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.time.Duration

// A signed-in client at Red Square orders a taxi on the taxi screen, against the back end stand-in
@RunWith(RobolectricTestRunner::class)
class TaxiOrderTest {
    private lateinit var server: BackendServer
    private lateinit var activity: MainTaxiActivity
    /**
     * Cast to MainFragment and read anew each time, so it follows whatever fragment sits in
     * main_container.
     */
    private val fragment get() = activity.supportFragmentManager.findFragmentById(R.id.main_container) as MainFragment

    @Before
    fun setUp() {
        server = startBackend()
        // as the SMS sign-in leaves it
        GlobalContext.get().get<ProfileRepository>().run {
            // The profile is edited and written back with an authorized client id, phone and name.
            updateProfile(getProfile().apply { authorized = true; clientId = "101"; phone = "79161234567"; name = "Ivan" })
        }
        // The fix is set before any test opens the screen, so open() can wait for an address near
        // it.
        simulateFix(55.7539, 37.6208)
    }

    @After
    fun tearDown() {
        stopKoin()
        server.stop()
    }

    /**
     * Kept so tests can drive the activity's lifecycle after setup.
     */
    private lateinit var controller: ActivityController<MainTaxiActivity>

    private fun open() {
        controller = Robolectric.buildActivity(MainTaxiActivity::class.java).setup()
        activity = controller.get()
        // Both the address and a non-null predvPrice have to be ready, since the tests use that
        // price as their baseline.
        idleUntil { text(R.id.tv_search_address).contains("Red Square") && fragment.presenter.tariff?.predvPrice != null }
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * reified T lets the type check run on the generic type. The helper waits until a fragment of
     * that type exists in either fragment manager, then returns the first one found.
     */
    private inline fun <reified T : DialogFragment> dialog(): T {
        idleUntil { (activity.supportFragmentManager.fragments + fragment.childFragmentManager.fragments).any { it is T } }
        return (activity.supportFragmentManager.fragments + fragment.childFragmentManager.fragments).first { it is T } as T
    }

    private fun children(group: ViewGroup) = (0 until group.childCount).map { group.getChildAt(it) }

    /**
     * Every row is cast to TextView, which also covers the CheckBox rows of the car filter.
     */
    private fun rows(dialog: DialogFragment) = children(dialog.requireView().findViewById<LinearLayout>(R.id.ll_rows)).map { it as TextView }

    /** Types into the open dialog's field and confirms. */
    private fun confirm(dialog: DialogFragment, input: String? = null) {
        // A null input leaves the field as it is, so confirm also serves dialogs where nothing is
        // typed.
        input?.let { dialog.requireView().findViewById<EditText>(R.id.et_input).setText(it) }
        dialog.requireView().findViewById<View>(R.id.btn_right).performClick()
    }

    /**
     * Dispatches a lone ACTION_UP at (0, 0) instead of performClick, for the rows this helper is
     * used on.
     */
    private fun release(id: Int) = activity.findViewById<View>(id)
        .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))

    private fun search(row: Int, text: String, pick: String) {
        activity.findViewById<View>(row).performClick()
        val autocomplete = dialog<AutocompleteDialog>()
        autocomplete.requireView().findViewById<EditText>(R.id.et_input).setText(text)
        // Results arrive asynchronously, so the wait is for a row containing pick before the first
        // such row is tapped.
        idleUntil { rows(autocomplete).any { it.text.contains(pick) } }
        rows(autocomplete).first { it.text.contains(pick) }.performClick()
    }

    /** The destination from the search; the route's distance then shows in the address block. */
    private fun addDestination() {
        search(R.id.tv_add_address, "tverskaya 1", "Tverskaya Street")
        // The destination row shows a kilometre unit only once the route distance has come back.
        idleUntil { text(R.id.tv_add_address).contains(activity.getString(R.string.unit_kilometer)) }
    }

    private fun order(): Intent {
        activity.findViewById<View>(R.id.action_button).performClick()
        // peek leaves the intent queued, so the next line can take it with nextStartedActivity.
        idleUntil { shadowOf(activity).peekNextStartedActivity()?.component?.className == TrackingActivity::class.java.name }
        return shadowOf(activity).nextStartedActivity
    }

    /**
     * Reads under the server's lock, and single() requires exactly one stored order.
     */
    private fun stored(name: String) = synchronized(server) { server.orders.single()[name] }

    private fun select(tariffId: String) {
        // Selects the tariff directly through the presenter, failing if the local list has no such
        // id, and then runs the queued UI work.
        fragment.presenter.onTariffSelected(fragment.presenter.getLocalTariffList().first { it.tariffId == tariffId })
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun orderWithDestinationAndCommentOpensTrackingOfTheCreatedOrder() {
        open()
        addDestination()
        // The estimate before ordering, which the stored summaryCost must equal.
        val price = fragment.presenter.tariff!!.predvPrice
        release(R.id.tv_comment)
        // The comment is typed with spaces around it, and the stored comment must come back
        // trimmed.
        confirm(dialog<com.cytetec.pro.ui.dialog.OrderCommentDialog>(), "  Call at the door ")
        idleUntil { text(R.id.tv_comment).contains("Call at the door") }

        val tracking = order()

        assertEquals(stored("orderId").asString, tracking.getStringExtra("id"))
        assertEquals(stored("orderNumber").asString, tracking.getStringExtra("number"))
        assertEquals("Call at the door", stored("comment").asString)
        assertEquals(price, stored("summaryCost").asString)
        // Stored addresses keep their order: pickup first, then the destination.
        assertEquals(listOf("Red Square", "Tverskaya Street"), stored("addresses").asJsonArray.map { it.asJsonObject["street"].asString })
    }

    @Test
    fun twoPointsAndCashlessPrepaymentRulesStopTheOrderUntilACardIsChosen() {
        // Changes the first tariff in the server's data before the screen loads it, so the order
        // needs two points and prepayment.
        server.list("tenant", "tariffs").first().run {
            addProperty("addressCount", "two_points")
            addProperty("prepaymentRequired", true)
        }
        open()
        // Without a destination the two-point rule stops the order with a toast.
        activity.findViewById<View>(R.id.action_button).performClick()
        assertEquals(activity.getString(R.string.error_required_at_least_two_points), ShadowToast.getTextOfLatestToast())

        addDestination()
        activity.findViewById<View>(R.id.action_button).performClick()
        assertEquals(activity.getString(R.string.error_required_cashless_payment_type), ShadowToast.getTextOfLatestToast())
        // Neither refused attempt reached the server.
        assertTrue(server.orders.isEmpty())

        // the client's card, chosen on the payment screen, is cashless
        activity.findViewById<View>(R.id.tv_payment_type).performClick()
        // The payment screen is built from the intent that the tap started.
        val payment = Robolectric.buildActivity(PaymentActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val payments = payment.findViewById<ListView>(R.id.lv_payments)
        idleUntil { payments.adapter.count == 2 }
        // The list holds two entries, and the second is the client's card with its masked number.
        assertEquals("${activity.getString(R.string.payment_card)} 4276 **** **** 1234", payments.adapter.getItem(1))
        payments.performItemClick(null, 1, 0)
        assertTrue(payment.isFinishing)
        // Cycling the controller brings the taxi screen back to the foreground after the payment
        // screen finishes.
        controller.pause().stop().restart().start().resume()
        idleUntil { text(R.id.tv_payment_type) == activity.getString(R.string.payment_card) }
        order()
        // The order now goes through with the card type and its masked number.
        assertEquals("CARD", stored("paymentType").asString)
        assertEquals("4276 **** **** 1234", stored("pan").asString)
    }

    @Test
    fun priceOfferSendsTheOfferedPrice() {
        open()
        select("3")
        addDestination()

        activity.findViewById<View>(R.id.action_button).performClick()
        // The price offer dialog opens on the action button, and 777 is typed as the offer.
        confirm(dialog<com.cytetec.pro.ui.dialog.price_offer.PriceOfferDialog>(), "777")
        val tracking = order()

        assertEquals("777", stored("summaryCost").asString)
        // The tracking intent carries the offered price as well as the stored order.
        assertEquals("777", tracking.getStringExtra("offered_price"))
    }

    /** Checks the wish and the excluded car model, until their rows show them. */
    private fun choose(wish: String, model: String) {
        // Wishes are toggled by tapping their row and then confirmed. The car filter opens on
        // touch release and loads its models as CheckBox rows, which is why the wait looks for
        // one. The last wait checks that both rows on the main screen show the choice.
        activity.findViewById<View>(R.id.tv_wishes).performClick()
        val wishes = dialog<com.cytetec.pro.ui.dialog.wishes.OrderWishesDialog>()
        rows(wishes).first { it.text == wish }.performClick()
        confirm(wishes)
        release(R.id.tv_car_filter)
        val filter = dialog<com.cytetec.pro.ui.dialog.carfilter.CarFilterDialog>()
        idleUntil { rows(filter).any { it is CheckBox && it.text == model } }
        rows(filter).first { it.text == model }.performClick()
        confirm(filter)
        idleUntil { text(R.id.tv_wishes).contains(wish) && text(R.id.tv_car_filter).contains(model) }
    }

    @Test
    fun wishAndCarFilterChangeTheCostAndTheOrder() {
        open()
        addDestination()
        // The baseline estimate with no wishes chosen.
        val plain = fragment.presenter.tariff!!.predvPrice!!.toInt()
        choose("Child seat", "Kia Rio")
        // The child seat raises the estimate by 100.
        idleUntil { fragment.presenter.tariff!!.predvPrice!!.toInt() == plain + 100 }
        order()

        assertEquals("Child seat", stored("options").asJsonArray.single().asJsonObject["name"].asString)
        assertEquals("1", stored("excludedCarModelIds").asJsonArray.single().asString)
        assertEquals((plain + 100).toString(), stored("summaryCost").asString)

        // the next order starts without them, and carries its own
        idleUntil { text(R.id.tv_wishes) == activity.getString(R.string.wishes) }
        assertEquals(activity.getString(R.string.filter_by_car_model), text(R.id.tv_car_filter))
        addDestination()
        choose("Pet", "Hyundai Solaris")
        // The pet option raises the estimate by 150.
        idleUntil { fragment.presenter.tariff!!.predvPrice!!.toInt() == plain + 150 }
        order()
        // last() is the second order, since the first one is still stored.
        val next = synchronized(server) { server.orders.last() }
        assertEquals("Pet", next["options"].asJsonArray.single().asJsonObject["name"].asString)
        assertEquals("2", next["excludedCarModelIds"].asJsonArray.single().asString)
    }

    @Test
    fun pointPickedOnTheMapBecomesThePickup() {
        open()
        addDestination()
        activity.findViewById<View>(R.id.tv_search_address).performClick()
        // Picking the map row in the autocomplete starts MapActivity for a result.
        rows(dialog<AutocompleteDialog>()).first { it.text == activity.getString(R.string.select_on_map) }.performClick()
        val request = shadowOf(activity).nextStartedActivity
        assertEquals(MapActivity::class.java.name, request.component?.className)

        val map = Robolectric.buildActivity(MapActivity::class.java, request).setup().get()
        idleUntil { map.findViewById<TextView>(R.id.tv_address)?.text?.isNotEmpty() == true }
        // it opens at the pickup, not at the city's centre
        val camera = map.supportFragmentManager.findFragmentById(R.id.map_container) as MapContoller
        // addressList[0] is the pickup, and the map must open with its marker there.
        assertEquals(fragment.addressList[0].location, camera.getMarkerCoords())
        // the user drags the map east, away from Red Square
        val view = find(map.window.decorView) { it is MapView }!!
        val t = SystemClock.uptimeMillis()
        // A drag along y 200 with one timestamp: down at x 300, moves to 150 and 0, up at 0.
        listOf(MotionEvent.ACTION_DOWN to 300f, MotionEvent.ACTION_MOVE to 150f, MotionEvent.ACTION_MOVE to 0f, MotionEvent.ACTION_UP to 0f)
            .forEach { (action, x) -> view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 200f, 0)) }
        idleUntil { map.findViewById<TextView>(R.id.tv_address).text.run { isNotEmpty() && !contains("Red Square") } }
        map.findViewById<View>(R.id.btn_select).performClick()
        // Select sets the map screen's result, and the picked address is read back from it.
        val picked = shadowOf(map).resultIntent.getParcelableExtra<Address>("selected_address")!!

        // The result is handed to the taxi screen by hand for the original request, since the two
        // activities were built separately.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(map).resultIntent)
        idleUntil { text(R.id.tv_search_address).contains(picked.label) }
        // The picked point replaces the pickup, and the destination stays second.
        assertEquals(listOf(picked.street, "Tverskaya Street"), fragment.addressList.map { it.street })
    }

    @Test
    fun pollOfAnOrderAwaitingPrepaymentEndsWithTheScreen() {
        var polls = 0
        // Every order info request counts one poll and answers with a copy of the stored order
        // flagged waitingPrepayment = 1.
        server.route("GET", "order/info") { polls++; server.orders.single().deepCopy().apply { addProperty("waitingPrepayment", 1) } }
        open()
        addDestination()
        activity.findViewById<View>(R.id.action_button).performClick()
        idleUntil { synchronized(server) { polls } > 0 }
        // The screen is destroyed once at least one poll has happened.
        controller.pause().stop().destroy()
        val seen = synchronized(server) { polls }
        // 15 s of main-looper time plus 1 s of real time give both scheduled and background work
        // room to poll again, and the count must not change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        Thread.sleep(1000)
        assertEquals(seen, synchronized(server) { polls })
    }

    /**
     * Depth-first search that returns the first view, the root included, that passes the test.
     */
    private fun find(view: View, test: (View) -> Boolean): View? = if (test(view)) view
    else (view as? ViewGroup)?.let(::children)?.firstNotNullOfOrNull { find(it, test) }
}
