/*
 * Runs the shop flow end to end under Robolectric against a local back end. setUp seeds a
 * signed-in profile, loads cities and tariffs, prepares a shop-type temp order with a delivery
 * address, and loads the provider list, so each test can open ShopRootActivity straight on a
 * catalogue. The tests then walk catalogue, cart and checkout through shared helpers that tap list
 * rows, confirm dialogs and wait on the action button's text. At the end they check the orders the
 * server recorded and the next started activity. The server and shop fields are set again for
 * every test, and tearDown stops Koin before the server.
 */
package com.cytetec.pro.shop

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.cytetec.pro.R
import com.cytetec.pro.data.model.Address
import com.cytetec.pro.data.network.RequestCallbackListener
import com.cytetec.pro.data.repository.order.OrderRepository
import com.cytetec.pro.data.repository.profile.ProfileRepository
import com.cytetec.pro.data.repository.shop.ShopRepository
import com.cytetec.pro.data.repository.tenant.TenantRepository
import com.cytetec.pro.idleUntil
import com.cytetec.pro.simulateFix
import com.cytetec.pro.ui.main.provider.MainProviderActivity
import com.cytetec.pro.startBackend
import com.cytetec.pro.ui.shop.ShopRootActivity
import com.cytetec.pro.ui.tracking.TrackingActivity
import com.google.android.gms.maps.model.LatLng
import io.reactivex.disposables.Disposable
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

// A signed-in client at Tverskaya street, 7 orders from Pizza Roma (branch on Tverskaya, 12, about half a km
// away): delivery costs the shop tariff's 150 + 15 a km.
@RunWith(RobolectricTestRunner::class)
class ShopOrderTest {

    /**
     * Started anew in setUp and stopped in tearDown; its orders list is what the checkout
     * assertions read.
     */
    private lateinit var server: BackendServer
    /**
     * Set by openCatalogue or by the local openShop helper; every view helper reads through it, so
     * one of those must run first.
     */
    private lateinit var shop: ShopRootActivity

    @Before
    fun setUp() {
        // The Koin lookups below need a started Koin context, and nothing in this class starts one
        // before this call.
        server = startBackend()
        val koin = GlobalContext.get()
        val profiles = koin.get<ProfileRepository>()
        // Reads the current profile, overwrites its client fields and writes it back, so the
        // screens see an authorized client in city "1".
        profiles.updateProfile(profiles.getProfile().apply {
            clientId = "101"; phone = "79161234567"; cityId = "1"; balanceCurrency = "RUB"; authorized = true; photo = ""
        })
        val tenant = koin.get<TenantRepository>()
        // The city list is only awaited and then dropped; load blocks until the callback delivers
        // it.
        load { tenant.requestCityList(it) }
        // load returns the list the callback delivered, and it is then stored through
        // saveTariffList.
        tenant.saveTariffList(load { tenant.requestTariffList("1", it) })
        // As the shops screen prepares it: the shop tariff's temp order, delivered to the user's address.
        val orders = koin.get<OrderRepository>()
        // The order's type and delivery mode are set on the returned object, and updateOrder then
        // persists them; setting the fields without that call would leave the stored order
        // unchanged.
        val order = orders.createTempOrder("5").apply { orderType = "SHOP"; deliveryType = "delivery" }
        orders.updateOrder(order)
        // Same coordinates as the fix in secondShopOpensAfterAnOrder, so both ways into the shop
        // start from one point.
        val home = Address(LatLng(55.7579, 37.6117)).apply { label = "Tverskaya street, 7" }
        orders.setAddresses(order.id, listOf(home))
        // Provider list for city "1" around the home address; load waits until it arrives before
        // any test opens the shop.
        load { koin.get<ShopRepository>().requestProviderList("1", home, null, null, it) }
    }

    @After
    fun tearDown() {
        // Koin is stopped first, so a new context can be started for the next test; the server is
        // shut down after it.
        stopKoin()
        server.stop()
    }

    /**
     * Turns a callback request into a blocking call: onSuccess stores the value, onError rethrows,
     * and the main looper is idled until a value is there. Because T is non-null, a stored answer
     * always ends the wait, and answer!! cannot fail once idleUntil has returned.
     */
    private fun <T : Any> load(request: (RequestCallbackListener<T>) -> Unit): T {
        var answer: T? = null
        request(object : RequestCallbackListener<T> {
            override fun onPreExecute(disposable: Disposable) {}
            override fun onSuccess(result: T) { answer = result }
            override fun onError(throwable: Throwable) = throw throwable
            override fun onPostExecute() {}
        })
        idleUntil { answer != null }
        return answer!!
    }

    private fun openCatalogue() {
        // The screen type extra carries a view id, R.id.nav_catalog, and the provider id is "1".
        val intent = Intent(RuntimeEnvironment.getApplication(), ShopRootActivity::class.java)
            .putExtra("shop_screen_type", R.id.nav_catalog).putExtra("provider_id", "1")
        shop = Robolectric.buildActivity(ShopRootActivity::class.java, intent).setup().get()
        // The product list fills asynchronously after setup, so the wait is for a known product's
        // text to appear.
        idleUntil { find(shop.findViewById(R.id.rv_products), "Margherita") != null }
    }

    /**
     * Depth-first search for the first TextView whose whole text equals the given text; partial
     * matches and a null root both give null.
     */
    private fun find(root: View?, text: String): View? = when {
        root is TextView && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), text) }
        else -> null
    }

    /** Taps the product in the catalogue and confirms the dialog with its first type, one piece. */
    private fun addProduct(name: String) {
        val products = shop.findViewById<RecyclerView>(R.id.rv_products)
        // Scrolls to each position in turn and idles 50 ms so the RecyclerView binds that row
        // before it is searched; firstNotNullOf throws NoSuchElementException if no row ever shows
        // the name.
        tap((0 until products.adapter!!.itemCount).firstNotNullOf {
            products.scrollToPosition(it)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            find(products, name)
        })
        // The product dialog opens only after the tap has been processed, so the wait comes before
        // its button is used.
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the cart update that the confirmation queued run before the next step.
        idle()
    }

    /** Taps the list row that holds the view. */
    private fun tap(view: View) {
        var item = view
        // Climbs to the direct child of the RecyclerView, so performClick goes to the row rather
        // than the text inside it; a view outside any RecyclerView ends in a ClassCastException.
        while (item.parent !is RecyclerView) item = item.parent as View
        item.performClick()
    }

    /**
     * Runs every task already due on the main looper, without moving the clock forward.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Looked up anew on each read, so one id serves the catalogue, cart and checkout layouts as
     * the tests move between them.
     */
    private val button get() = shop.findViewById<Button>(R.id.btn_shop_action)

    /**
     * Checks containment, not equality, so "970" also matches a text such as "Place the order:
     * 970".
     */
    private fun awaitButton(text: String) = idleUntil { text in button.text }

    private fun openCart() {
        // In the catalogue the action button opens the cart, whose button then reads Checkout.
        button.performClick()
        awaitButton("Checkout")
    }

    /**
     * type is a string resource id; the option is found by its localized label, and !! throws if
     * no such option is shown.
     */
    private fun chooseDelivery(type: Int) {
        val radio = find(shop.findViewById(R.id.rv_delivery_type), shop.getString(type))!!
        radio.performClick()
        idle()
    }

    @Test
    fun twoProductsGoThroughCartAndCheckoutToTracking() {
        openCatalogue()
        addProduct("Margherita")
        addProduct("Pepperoni")
        openCart()
        // 450 + 520, the free cutlery line, and 158 for half a km of delivery
        awaitButton("1128")
        val lines = shop.findViewById<RecyclerView>(R.id.rv_list)
        listOf("Margherita", "Pepperoni", "Cutlery").forEach { assertTrue(it, find(lines, it) != null) }
        // Pickup removes the delivery charge: 1128 - 158 = 970.
        chooseDelivery(R.string.pickup)
        awaitButton("970")
        // From the cart, this click opens the checkout.
        button.performClick()
        // the checkout's own price check settles the button
        idleUntil { "Place the order: 970" in button.text && button.isEnabled }
        // With pickup, the address row shows the shop's branch instead of the client's address.
        assertEquals("Tverskaya Street, 12", checkoutRow(R.id.tv_address).text)
        assertFalse(checkoutRow(R.id.tv_delivery_cost).isShown)
        button.performClick()
        // The shop screen finishing marks that the order call has returned.
        idleUntil { shop.isFinishing }
        // single() fails unless exactly one order was stored.
        val order = server.orders.single()
        assertEquals("SHOP", order["orderType"].asString)
        assertEquals("pickup", order["deliveryType"].asString)
        // The server's value is a decimal number, so asString gives "970.0" rather than "970".
        assertEquals("970.0", order["summaryCost"].asString)
        // The tracking screen must be the next started activity and must carry the server's order
        // id in its "id" extra.
        val tracking = shadowOf(shop).nextStartedActivity
        assertEquals(TrackingActivity::class.java.name, tracking.component?.className)
        assertEquals(order["orderId"].asString, tracking.getStringExtra("id"))
    }

    @Test
    fun cartUnderMinimumSumBlocksDeliveryButNotPickupAndEmptiesWithItsProduct() {
        openCatalogue()
        // One lemonade is below the minimum sum for delivery: 150 for the drink plus 158 for
        // delivery makes the 308 awaited below, with the button disabled.
        addProduct("Lemonade")
        button.performClick()
        // Waiting for the pickup option shows that the delivery choices are bound before the total
        // is checked.
        idleUntil { find(shop.findViewById(R.id.rv_delivery_type), shop.getString(R.string.pickup)) != null }
        idleUntil { "308" in button.text }
        assertFalse(button.isEnabled)
        chooseDelivery(R.string.pickup)
        // Pickup leaves only the drink's 150, which is enough to enable the button.
        awaitButton("150")
        idleUntil { button.isEnabled }
        // a price check that fails says so
        server.stop()
        // Switching back to delivery starts a new price check, which fails and shows the
        // no-connection toast.
        chooseDelivery(R.string.delivery)
        idleUntil { ShadowToast.getTextOfLatestToast() == shop.getString(R.string.error_no_connection) }
        assertFalse(button.isEnabled)
        // without its only product the cart is empty, though cutlery was left
        val before = ShadowDialog.getLatestDialog()
        tap(find(shop.findViewById(R.id.rv_list), "Lemonade")!!)
        idleUntil { ShadowDialog.getLatestDialog().let { it !== before && it.isShowing } }
        // Minus takes the quantity from one to zero, and the positive button applies the change.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_minus).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(shop.findViewById<View>(R.id.tv_empty_cart).isShown)
    }

    @Test
    fun knownPromoCodeLowersTheTotalAndUnknownDoesNot() {
        openCatalogue()
        addProduct("Margherita")
        addProduct("Pepperoni")
        openCart()
        awaitButton("1128")
        applyPromo("NOSUCHCODE")
        idleUntil { find(shop.findViewById(R.id.cv_additional_text), "Promo code NOSUCHCODE is not valid") != null }
        // An invalid code leaves the total at 1128.
        assertTrue("1128" in button.text)
        // 10 % off the products, not off the delivery: 873 + 158
        applyPromo("WELCOME10")
        awaitButton("1031")
    }

    /**
     * Opens the promo dialog, types the code and applies it; the wait checks for the code field
     * because the latest dialog may still be an earlier one without it.
     */
    private fun applyPromo(code: String) {
        shop.findViewById<View>(R.id.btn_use_promo).performClick()
        idleUntil { ShadowDialog.getLatestDialog()?.findViewById<EditText>(R.id.ed_promo_code) != null }
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.ed_promo_code).setText(code)
        dialog.findViewById<Button>(R.id.btn_apply).performClick()
        idle()
    }

    @Test
    fun checkoutRowsChooseBranchSlotAndRecipientForTheOrder() {
        // the client pays at the card terminal, which the app offers
        RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0).edit().putBoolean("DISPLAY_CARD_TERMINAL", true).commit()
        val profiles = GlobalContext.get().get<ProfileRepository>()
        // The profile's payment type is checked again at the end, after the checkout has refreshed
        // the balances.
        profiles.updateProfile(profiles.getProfile().apply { paymentType = "CARD_TERMINAL" })
        openCatalogue()
        addProduct("Margherita")
        addProduct("Pepperoni")
        openCart()
        awaitButton("1128")
        button.performClick()
        // The checkout opens with its default choices; the wait lasts until its own price check
        // enables the button.
        idleUntil { "Place the order" in button.text && button.isEnabled }
        // pickup at the other branch, on Pokrovka
        chooseOnRow(R.id.tv_address) { rows -> rows.indexOfFirst { "Pokrovka" in it } }
        // Choosing a branch means pickup, so the total drops to 970 and the delivery cost row
        // hides.
        idleUntil { checkoutRow(R.id.tv_address).text == "Pokrovka Street, 20" && "Place the order: 970" in button.text }
        assertFalse(checkoutRow(R.id.tv_delivery_cost).isShown)
        // the second slot
        val slot = chooseOnRow(R.id.tv_order_time) { 1 }
        idleUntil { slot in checkoutRow(R.id.tv_order_time).text && button.isEnabled }
        // another recipient
        checkoutRow(R.id.tv_passenger).performClick()
        // The recipient dialog is recognised by its input field, which also tells it apart from
        // the earlier list dialogs.
        idleUntil { ShadowDialog.getLatestDialog()?.findViewById<EditText>(R.id.et_input) != null }
        val recipient = ShadowDialog.getLatestDialog()
        recipient.findViewById<EditText>(R.id.et_input).setText("Olga")
        recipient.findViewById<Button>(R.id.btn_right).performClick()
        idle()
        assertTrue("Olga" in checkoutRow(R.id.tv_passenger).text)

        button.performClick()
        idleUntil { shop.isFinishing }
        val order = server.orders.single()
        assertEquals("pickup", order["deliveryType"].asString)
        assertEquals("12", order["providerAddressId"].asString)
        // "dd.MM.yyyy HH:mm-HH:mm" is the slot whose id is "yyyyMMddHHmm"
        val (date, time) = slot.split(' ')
        // split(' ') separates the date from the time range; reversing the date's parts gives
        // year, month and day joined, and take(5) keeps the start time, whose colon is then
        // removed.
        assertEquals(date.split('.').reversed().joinToString("") + time.take(5).replace(":", ""), order["timeIntervalId"].asString)
        assertEquals("Olga", order["passenger"].asJsonObject["name"].asString)
        // the balances the checkout refreshed keep the choice
        assertEquals("CARD_TERMINAL", profiles.getProfile().paymentType)
    }

    /**
     * Checkout rows are found by view id on the current shop screen.
     */
    private fun checkoutRow(id: Int) = shop.findViewById<TextView>(id)

    /** Taps the checkout's row and picks an entry of the list it opens; gives the entry's text. */
    private fun chooseOnRow(id: Int, pick: (List<String>) -> Int): String {
        val before = ShadowDialog.getLatestDialog()
        checkoutRow(id).performClick()
        idleUntil { ShadowDialog.getLatestDialog().let { it !== before && it.isShowing } }
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val rows = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        val index = pick(rows)
        list.performItemClick(null, index, 0)
        return rows[index]
    }

    /** Back from the first order's tracking, the shops screen opens a shop again. */
    @Test
    fun secondShopOpensAfterAnOrder() {
        // simulateFix sets the device location that the main screen starts from; it is the same
        // point as the home address in setUp.
        simulateFix(55.7579, 37.6117)
        // The controller, not only the activity, is kept so the main screen can be taken through
        // its lifecycle after tracking.
        val main = Robolectric.buildActivity(MainProviderActivity::class.java).setup()
        // Local helper used twice: it waits for the shop's row, taps it and builds
        // ShopRootActivity from the intent the main screen started.
        fun openShop() {
            val content = main.get().findViewById<RecyclerView>(R.id.rv_content)
            idleUntil { find(content, "Pizza Roma") != null }
            tap(find(content, "Pizza Roma")!!)
            shop = Robolectric.buildActivity(ShopRootActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup().get()
            idleUntil { find(shop.findViewById(R.id.rv_products), "Margherita") != null }
        }
        openShop()
        addProduct("Margherita")
        addProduct("Pepperoni")
        openCart()
        button.performClick()
        idleUntil { "Place the order" in button.text && button.isEnabled }
        button.performClick()
        idleUntil { shop.isFinishing }
        // The tracking screen is built from the intent the shop started.
        val tracking = Robolectric.buildActivity(TrackingActivity::class.java, shadowOf(shop).nextStartedActivity).setup().get()
        tracking.onBackPressed()
        // The intent that back on tracking started is delivered to the existing main activity,
        // which then goes through pause, stop, restart, start and resume as on a return to the
        // foreground.
        main.newIntent(shadowOf(tracking).nextStartedActivity).pause().stop().restart().start().resume()
        openShop()
        addProduct("Pepperoni")
        openCart()
        // The second cart's button becomes enabled, and the server still holds only the first
        // order.
        idleUntil { button.isEnabled }
        assertEquals(1, server.orders.size)
    }
}
