package com.cytetec.pro.ui.shop

import android.os.Bundle
import android.widget.Button
import androidx.fragment.app.Fragment
import com.cytetec.pro.R
import com.cytetec.pro.data.model.Order
import com.cytetec.pro.data.model.Profile
import com.cytetec.pro.data.model.shop.CartItem
import com.cytetec.pro.data.model.tariff.Tariff
import com.cytetec.pro.ui.base.MvpLocalizedCompatActivity
import com.cytetec.pro.ui.shop.cart.CartFragment
import com.cytetec.pro.ui.shop.catalog.CatalogFragment
import com.cytetec.pro.ui.shop.checkout.ShopCheckoutFragment
import com.cytetec.pro.util.RoundUtils
import com.cytetec.pro.util.business.BusinessUtils
import com.cytetec.pro.util.ui.setVisibility
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.get

/**
 * The shop: catalogue, cart and checkout in turn, with one bottom button that moves on (to the
 * cart, to the checkout, then places the order) and shows the sum.
 */
class ShopRootActivity : MvpLocalizedCompatActivity(), ShopRootView {

    val presenter by moxyPresenter { get<ShopRootPresenter>() }

    /**
     * Set when the cart opens from the catalogue, so the catalogue reloads its counts on return.
     */
    var isCartScreenWasStarted = false

    // Opened from the shops main screen, which already names the shop.
    val isProviderMainMode: Boolean
        get() = intent.getStringExtra("shop_screen_caller") == "shop_screen_caller_provider"

    private var profile: Profile? = null
    private var providerId: String? = null
    private var state: String? = "IDLE"
    private var serverTotal: Double? = null
    private var cartCheckPending = false

    private val actionButton get() = findViewById<Button>(R.id.btn_shop_action)
    private val current: Fragment? get() = supportFragmentManager.findFragmentById(R.id.shop_container)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop_root)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        intent.getStringExtra("shop_screen_title")?.let { title = it }
        providerId = intent.getStringExtra("provider_id")
        presenter.checkDeliveryType()
        actionButton.setOnClickListener { moveOn() }
        supportFragmentManager.addOnBackStackChangedListener {
            serverTotal = null
            setCost()
        }
        if (savedInstanceState == null) {
            val fragment = if (intent.getIntExtra("shop_screen_type", R.id.nav_catalog) == R.id.nav_cart) {
                CartFragment()
            } else {
                CatalogFragment().apply {
                    arguments = Bundle().apply {
                        putString("provider_id", providerId)
                        putString("section_id", intent.getStringExtra("section_id"))
                    }
                }
            }
            supportFragmentManager.beginTransaction().replace(R.id.shop_container, fragment).commit()
        }
    }

    // A payment type chosen meanwhile goes into the next price check.
    override fun onResume() {
        super.onResume()
        presenter.updateProfile()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    private fun moveOn() {
        when (val fragment = current) {
            is CatalogFragment -> {
                isCartScreenWasStarted = true
                open(CartFragment())
            }
            is CartFragment -> open(ShopCheckoutFragment())
            is ShopCheckoutFragment -> fragment.createOrder()
        }
    }

    private fun open(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.shop_container, fragment)
            .addToBackStack(null)
            .commit()
    }

    override fun initVars(profile: Profile?, order: Order?, tariff: Tariff?) {
        this.profile = profile
        if (cartCheckPending) checkCart("")
        setCost()
    }

    /**
     * Asks the back end for the cart's prices; an empty cart has nothing to ask about and can't
     * be ordered.
     */
    fun checkCart(s: String) {
        // A fragment's presenter starts before this screen's: the check waits for its initVars.
        if (presenter.profile == null) {
            cartCheckPending = true
            return
        }
        cartCheckPending = false
        if (presenter.getCart(presenter.tariffId).isEmpty()) {
            showState("BLOCKED")
        } else {
            presenter.checkTotalSum(this, presenter.tariffId, current is CartFragment)
        }
        setCost()
    }

    fun setOrderPromo(promo: String) = presenter.setOrderPromo(promo)

    // Pickup and delivery are priced apart by the back end.
    fun setDeliveryType(type: String) {
        presenter.updateDeliveryType(type)
        serverTotal = null
        checkCart("")
    }

    /**
     * The button's sum: the back end's total once it has answered, else the cart's lines plus
     * the delivery cost when delivering.
     */
    fun setCost() {
        val cart = presenter.getCart(presenter.tariffId)
        val sum = serverTotal ?: (presenter.getSummaryCost(presenter.tariffId) +
                if (presenter.deliveryType == "delivery") presenter.deliveryCost else 0.0)
        val cost = "${RoundUtils.getCostInteger(sum)} ${BusinessUtils.getCurrencySymbol(this, profile?.balanceCurrency)}"
        val text = when (current) {
            is CartFragment -> getString(R.string.to_checkout, cost)
            is ShopCheckoutFragment -> getString(R.string.create_order, cost)
            else -> getString(R.string.to_cart, cost)
        }
        setBottomButtonText(text)
        actionButton.setVisibility(cart.isNotEmpty())
        // The catalogue's button only opens the cart, which is always allowed.
        actionButton.isEnabled = state == "IDLE" || current is CatalogFragment
    }

    /**
     * In main mode the screen title is the section's; the provider's name goes below it.
     */
    fun updateAppBarState(providerId: String) {
        this.providerId = providerId
        if (isProviderMainMode) supportActionBar?.subtitle = presenter.getProvider(providerId)?.name
        setCost()
    }

    override fun setBottomButtonText(text: String?) {
        actionButton.text = text
    }

    /**
     * Only an IDLE cart can move on; LOADING and BLOCKED hold the button.
     */
    override fun showState(state: String?) {
        this.state = state
        setCost()
    }

    override fun showReceivedCartItems(
        cartList: MutableList<CartItem>?,
        summaryCost: Double,
        summaryCostNoDiscount: Double?,
        deliveryCost: Double,
        discount: String?,
        comment: String?
    ) {
        (current as? CartFragment)?.showReceivedCartItems(
            cartList ?: mutableListOf(), summaryCost, summaryCostNoDiscount, deliveryCost, discount, comment
        )
        serverTotal = summaryCost
        setCost()
    }
}
