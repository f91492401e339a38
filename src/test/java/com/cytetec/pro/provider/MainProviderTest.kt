package com.cytetec.pro.provider

import android.content.Context
import android.content.DialogInterface
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.cytetec.pro.R
import com.cytetec.pro.data.model.Address
import com.cytetec.pro.data.model.shop.Provider
import com.cytetec.pro.data.repository.profile.ProfileRepository
import com.cytetec.pro.idleUntil
import com.cytetec.pro.simulateFix
import com.cytetec.pro.startBackend
import com.cytetec.pro.ui.dialog.autocomplete.AutocompleteDialog
import com.cytetec.pro.ui.main.provider.MainProviderActivity
import com.cytetec.pro.ui.orders.OrdersActivity
import com.cytetec.pro.ui.other.browse.BrowseActivity
import com.cytetec.pro.ui.other.coupons.CouponActivity
import com.cytetec.pro.ui.other.referral.ReferralActivity
import com.cytetec.pro.ui.other.settings.SettingsActivity
import com.cytetec.pro.ui.own_addresses.OwnAddressActivity
import com.cytetec.pro.ui.payment.PaymentActivity
import com.cytetec.pro.ui.shop.ShopRootActivity
import com.google.gson.Gson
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.net.URL

// A tall screen, so every row of the lists is laid out
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class MainProviderTest {
    private lateinit var server: BackendServer
    /**
     * Looked up on each use, since Robolectric gives every test a new application.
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

    private fun open(lat: Double, lon: Double): ActivityController<MainProviderActivity> {
        // The fix is reported before the screen is built, so the first location read already sees
        // it.
        simulateFix(lat, lon)
        return Robolectric.buildActivity(MainProviderActivity::class.java).setup()
    }

    /**
     * Gathers the text of every TextView, hidden ones included, so a row can match on any of its
     * labels.
     */
    private fun texts(view: View): List<String> = when (view) {
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }

    /**
     * Returns the first direct child with a label containing text as a substring, or null. Rows
     * that are not laid out are not children, which is why the screen is tall.
     */
    private fun row(list: ViewGroup, text: String): View? =
        (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { row -> texts(row).any { text in it } }

    /**
     * A raw down and up at the view's corner reaches touch listeners, which performClick does not
     * call.
     */
    private fun tap(view: View) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
    }

    @Test
    fun providersNearTheFixFilterOpenTheShopAndFillTheCartBar() {
        val activity = open(55.7560, 37.6200).get()
        val content = activity.findViewById<RecyclerView>(R.id.rv_content)
        idleUntil { row(content, "Green Market") != null }
        val base = app.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("base_url", "")
        // The expected label is asked of the back end directly. 55.7560 prints as 55.756 in the
        // query.
        val reverse = Gson().fromJson(URL("${base}geo/reverse?lat=55.756&lon=37.62").readText(), Address::class.java)
        assertEquals(reverse.label, activity.findViewById<TextView>(R.id.tv_address).text.toString())
        // assertEquals on lists also checks that the four names come in this order.
        assertEquals(listOf("Pizza Roma", "Sushi Wave", "Burger Hall", "Green Market"),
            activity.presenter.providerList.map { (it as Provider).name })
        assertTrue("Tverskaya Street, 12" in texts(row(content, "Pizza Roma")!!))

        row(activity.findViewById(R.id.rv_banner), "Free delivery weekend")!!.performClick()
        idleUntil { activity.newsReaderDialog?.dialog?.isShowing == true }
        assertTrue(texts(activity.newsReaderDialog!!.dialog!!.window!!.decorView).any { it.startsWith("Orders over 1000 RUB") })
        activity.newsReaderDialog!!.dismiss()

        val specializations = activity.findViewById<RecyclerView>(R.id.rv_specialization)
        // Tapping a specialization narrows the list to its providers. Tapping it again below
        // clears the filter, which the return of the last provider confirms.
        row(specializations, "Sushi")!!.performClick()
        idleUntil { row(content, "Pizza Roma") == null }
        assertEquals(listOf("Sushi Wave"), activity.presenter.providerList.map { (it as Provider).name })
        row(content, "Sushi Wave")!!.performClick()
        val shop = shadowOf(activity).nextStartedActivity
        assertEquals(ShopRootActivity::class.java.name, shop.component!!.className)
        // The shop screen receives the provider's id as a string extra.
        assertEquals("2", shop.getStringExtra("provider_id"))
        row(specializations, "Sushi")!!.performClick()
        idleUntil { row(content, "Green Market") != null }

        // Another delivery address, typed in: only Burger Hall delivers there, so its catalogue is the screen
        tap(activity.findViewById(R.id.tv_address))
        idleUntil { activity.shopSelectionDialog?.dialog?.isShowing == true }
        val picker = activity.shopSelectionDialog!!.dialog as AlertDialog
        // The picker's entries are matched by their toString against the other-address label, so
        // the position is found without assuming an order.
        val other = (0 until picker.listView.adapter.count)
            .first { picker.listView.adapter.getItem(it).toString() == activity.getString(R.string.address_other) }
        // performItemClick with a null view still calls the list's item listener for that
        // position.
        picker.listView.performItemClick(null, other, 0)
        idleUntil { activity.supportFragmentManager.fragments.any { it is AutocompleteDialog } }
        val search = activity.supportFragmentManager.fragments.filterIsInstance<AutocompleteDialog>().single()
        search.requireView().findViewById<EditText>(R.id.et_input).setText("Leninsky")
        idleUntil { row(search.requireView().findViewById(R.id.ll_rows), "Leninsky") != null }
        row(search.requireView().findViewById(R.id.ll_rows), "Leninsky")!!.performClick()
        // A catalogue row appears once the typed address leaves a single provider, and that
        // provider becomes the presenter's current one.
        idleUntil { row(content, "Cheeseburger") != null }
        assertEquals("Burger Hall", activity.presenter.provider?.name)
        // Going through the categories attaches no scroll listener twice
        val sections = activity.findViewById<RecyclerView>(R.id.rv_section)
        for (name in listOf("Sides", "Burgers", "Sides", "Burgers")) {
            row(sections, name)!!.performClick()
            idleUntil { row(content, name) != null }
        }
        // RecyclerView keeps its scroll listeners in a private list, read here by reflection. If
        // that list equals its distinct form, no listener instance was added twice while switching
        // sections back and forth.
        val listeners = RecyclerView::class.java.getDeclaredField("mScrollListeners").apply { isAccessible = true }
        val attached = listeners.get(content) as List<*>
        assertEquals(attached.distinct(), attached)

        row(content, "Cheeseburger")!!.performClick()
        idleUntil { activity.dialogProduct?.dialog?.isShowing == true }
        (activity.dialogProduct!!.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { activity.findViewById<View>(R.id.bottom_container).visibility == View.VISIBLE }
        val bar = activity.findViewById<TextView>(R.id.tv_button_text).text.toString()
        // The bar shows the total first and the checkout label last. The assertion's message is
        // the bar text itself, so a failure shows what was shown.
        assertTrue(bar, bar.startsWith("350 ") && bar.endsWith(activity.getString(R.string.checkout)))
        assertTrue("× 1" in texts(row(content, "Cheeseburger")!!))
        activity.findViewById<View>(R.id.action_button).performClick()
        assertEquals(ShopRootActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun fixOutsideTheCityShowsTheNotSupportedPopup() {
        // A fix in another city: the popup must show the not-supported message, and no providers
        // are loaded.
        val activity = open(59.93, 30.31).get()
        // latestPopupWindow is the last popup window Robolectric recorded for the app.
        idleUntil { shadowOf(app).latestPopupWindow?.isShowing == true }
        val popup = shadowOf(app).latestPopupWindow!!.contentView
        assertTrue(activity.getString(R.string.shop_address_not_supported) in texts(popup))
        assertTrue(activity.presenter.providerList.isEmpty())
    }

    @Test
    fun drawerListsWhatTheProfileAllowsAndOpensItsScreens() {
        val controller = open(55.7560, 37.6200)
        val activity = controller.get()
        val nav = activity.findViewById<RecyclerView>(R.id.rv_side_nav_options)
        // Each entry's first label is taken as its title, and first() throws on a row with no
        // TextView.
        fun titles() = (0 until nav.childCount).map { texts(nav.getChildAt(it)).first() }
        activity.findViewById<View>(R.id.fab_menu).performClick()
        idleUntil { nav.childCount > 0 }
        // Without sign-in, the drawer lacks the orders entry.
        assertTrue(activity.getString(R.string.menu_my_orders_title) !in titles())

        val profiles = GlobalContext.get().get<ProfileRepository>()
        profiles.updateProfile(profiles.getProfile().apply { clientId = "101"; phone = "79161234567"; authorized = true })
        // A full stop and restart lets the screen re-read the changed profile and rebuild the
        // drawer.
        controller.pause().stop().restart().start().resume()
        idleUntil { activity.getString(R.string.menu_my_orders_title) in titles() }
        val screens = mapOf(
            R.string.menu_payment_title to PaymentActivity::class.java,
            R.string.menu_my_orders_title to OrdersActivity::class.java,
            R.string.menu_my_addresses_title to OwnAddressActivity::class.java,
            R.string.menu_coupons to CouponActivity::class.java,
            R.string.menu_help to BrowseActivity::class.java,
            R.string.menu_options_title to SettingsActivity::class.java,
            R.string.menu_invite to ReferralActivity::class.java
        )
        // nextStartedActivity removes each start as it is read, so every click is checked against
        // its own intent only.
        for ((title, screen) in screens) {
            row(nav, activity.getString(title))!!.performClick()
            assertEquals(screen.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
        row(nav, activity.getString(R.string.share_with_friends))!!.performClick()
        // Sharing goes through a chooser rather than a named screen.
        assertEquals("android.intent.action.CHOOSER", shadowOf(activity).nextStartedActivity.action)
    }
}
