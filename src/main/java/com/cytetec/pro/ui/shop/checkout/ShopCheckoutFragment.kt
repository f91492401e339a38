/*
 * Shows a shop order before it is placed and passes the user's choices to ShopCheckoutPresenter,
 * which answers through the ShopCheckoutView methods below. The rows open dialogs for address,
 * address search, time interval and passenger, or open the payment screen. Each result goes back
 * to the presenter, which then pushes the new address, cost, time and screen state to this view.
 * The fragment keeps a few display values (currency, bonus, the last order) that later callbacks
 * read. It drives ShopRootActivity's state and bottom button, and polls order info on a
 * main-thread handler while a payment is being checked.
 */
package com.cytetec.pro.ui.shop.checkout

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.cytetec.pro.R
import com.cytetec.pro.data.model.Address
import com.cytetec.pro.data.model.Order
import com.cytetec.pro.data.model.Passenger
import com.cytetec.pro.data.model.PaymentType
import com.cytetec.pro.data.model.Profile
import com.cytetec.pro.data.model.tariff.Tariff
import com.cytetec.pro.data.model.base.Point
import com.cytetec.pro.data.state.ScreenState
import com.cytetec.pro.ui.dialog.address_shop_selection.AddressShopSelectionDialog
import com.cytetec.pro.ui.dialog.autocomplete.AutocompleteDialog
import com.cytetec.pro.ui.dialog.passenger.SelectPassengerDialog
import com.cytetec.pro.ui.payment.PaymentActivity
import com.cytetec.pro.ui.shop.ShopRootActivity
import com.cytetec.pro.ui.tracking.TrackingActivity
import com.cytetec.pro.util.RoundUtils
import com.cytetec.pro.util.business.BusinessUtils
import com.cytetec.pro.util.runnable
import com.cytetec.pro.util.show
import com.cytetec.pro.util.ui.UiUtils
import com.cytetec.pro.util.ui.setVisibility
import moxy.MvpAppCompatFragment
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.get

/**
 * The shop order before it is placed: where, how, when, who and what it costs. ShopRootActivity's
 * bottom button places it.
 */
class ShopCheckoutFragment : MvpAppCompatFragment(), ShopCheckoutView {

    /**
     * The presenter comes from Koin through Moxy's delegate, so one instance outlives a recreated
     * view.
     */
    val presenter by moxyPresenter { get<ShopCheckoutPresenter>() }

    /**
     * This symbol is appended to every price. It stays empty until initVars or showProfile sets
     * it, so a cost shown earlier has no symbol.
     */
    private var currency = ""
    /**
     * This is the last order the presenter sent. initCheckingOrderInfo reads its id and number to
     * open tracking, and skips tracking while it is null.
     */
    private var order: Order? = null
    /**
     * The bonus text is kept so showBonusUpdateState can restore it after the loading label. It is
     * "0" until a profile arrives.
     */
    private var bonus = "0"
    /**
     * The handler uses the main looper, so the poll runs on the UI thread. Its pending callbacks
     * are removed in onDestroyView and before each restart of the poll.
     */
    private val handler = Handler(Looper.getMainLooper())
    // While a prepaid order waits for its payment, its state is asked for every 5 s.
    private val orderInfoPoll = runnable {
        presenter.requestOrderInfo()
        // The runnable reschedules itself after every request, so it stops only when
        // removeCallbacks is called.
        handler.postDelayed(this, 5000L)
    }

    /**
     * The host must be a ShopRootActivity; the cast throws otherwise, and requireActivity throws
     * when the fragment is detached.
     */
    private val shopActivity get() = requireActivity() as ShopRootActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_shop_checkout, container, false)

    /**
     * Each row chooses its part of the order: where and how, when, for whom and how it is paid.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        row(R.id.tv_address).setOnClickListener { chooseAddress() }
        // Both rows open the same dialog, because that dialog returns an address and a delivery
        // type together.
        row(R.id.tv_delivery_type).setOnClickListener { chooseAddress() }
        row(R.id.tv_order_time).setOnClickListener { chooseInterval() }
        row(R.id.tv_passenger).setOnClickListener {
            // The dialog starts from the presenter's current friend passenger. A null selection is
            // passed to updatePassenger as it is.
            SelectPassengerDialog(presenter.passengerFriend, object : SelectPassengerDialog.OnPassengerSelectedListener {
                override fun onSelected(passenger: Passenger?) = presenter.updatePassenger(passenger)
            }).show(childFragmentManager)
        }
        // Payment is chosen on its own screen. onResume refreshes the payment list when the user
        // comes back.
        row(R.id.tv_payment).setOnClickListener { startActivity(Intent(requireContext(), PaymentActivity::class.java)) }
    }

    /**
     * The customer's address, another one typed in, or pickup at one of the provider's branches.
     */
    private fun chooseAddress() {
        val pickup = presenter.deliveryType == "pickup"
        // Pickup preselects the provider's chosen branch, and delivery preselects the checkout's
        // current address. The root activity's address is passed as the customer's own address.
        AddressShopSelectionDialog(
            presenter.getProvider(),
            if (pickup) presenter.getSelectedProviderAddress() else presenter.currentAddress,
            shopActivity.presenter.currentAddress,
            object : AddressShopSelectionDialog.OnAddressUpdatedListener {
                override fun onAddressSelected(address: Point, deliveryType: String) {
                    // Choosing an Address whose useType is "FAKE" opens the typed search instead
                    // of updating the order.
                    if ((address as? Address)?.useType == "FAKE") searchAddress()
                    else presenter.updateAddress(address, deliveryType)
                }
            }
        ).show(childFragmentManager)
    }

    private fun searchAddress() {
        val near = presenter.currentAddress
        val search = AutocompleteDialog.newInstance(Bundle().apply {
            // The current address's coordinates go to the search under "user_coords_key". A null
            // lat or lon is passed as an empty string.
            putStringArrayList("user_coords_key", arrayListOf(near.lat.orEmpty(), near.lon.orEmpty()))
        })
        search.setListener(object : AutocompleteDialog.OnAddressSelectedListener {
            override fun onAddressSelected(address: Address?) {
                // A searched address always means delivery. A null result leaves the order
                // unchanged.
                address?.let { presenter.updateAddress(it, "delivery") }
            }
        })
        search.show(childFragmentManager)
    }

    private fun chooseInterval() {
        val intervals = presenter.timeIntervals
        AlertDialog.Builder(requireContext())
            .setSingleChoiceItems(
                intervals.map { "${it.date} ${it.value}" }.toTypedArray(),
                intervals.indexOfFirst { it.intervalId == presenter.order.orderTimeInterval }
            ) { dialog, which ->
                presenter.onIntervalSelected(intervals[which])
                // Closing on the first tap makes the single-choice list a picker with no OK
                // button; which indexes the same list the labels were built from.
                dialog.dismiss()
            }
            .show()
    }

    override fun onResume() {
        super.onResume()
        // The refresh runs every time the screen returns, for example after PaymentActivity
        // closes, so the payment row follows the choice made there.
        presenter.refreshPaymentList()
    }

    override fun onDestroyView() {
        // The poll is stopped before the view goes, because each run calls the presenter and its
        // answers call requireView.
        handler.removeCallbacks(orderInfoPoll)
        super.onDestroyView()
    }

    fun createOrder() {
        // The comment is read from the field at the moment of ordering and trimmed. requireView
        // throws if the view is already gone.
        presenter.createOrder(false, requireView().findViewById<EditText>(R.id.ed_comment).text.toString().trim())
    }

    /**
     * Rows are looked up on every call, so this may only run while the view exists.
     */
    private fun row(id: Int) = requireView().findViewById<TextView>(id)

    /**
     * With the order known, the branch and its earliest time are settled and the price is asked.
     */
    override fun initVars(profile: Profile, order: Order, tariff: Tariff) {
        this.order = order
        bonus = profile.bonusValue
        currency = BusinessUtils.getCurrencySymbol(requireContext(), profile.balanceCurrency)
        // The order and profile values used by later callbacks are kept, and the comment field is
        // filled from the order.
        requireView().findViewById<EditText>(R.id.ed_comment).setText(order.comment)
        presenter.checkProviderAddress()
        // The address row follows the cart's choice: the chosen branch for pickup, the customer's
        // address for delivery. Either change asks the price itself.
        val atBranch = presenter.currentAddress.useType == "PROVIDER"
        // Example: with "pickup" and a current address whose useType is not "PROVIDER", the
        // selected branch is applied. With "delivery" and a "PROVIDER" address, the root's address
        // is applied. Matching pairs only ask the price.
        when {
            presenter.deliveryType == "pickup" && !atBranch ->
                presenter.updateAddress(presenter.getSelectedProviderAddress(), "pickup")
            presenter.deliveryType == "delivery" && atBranch ->
                presenter.updateAddress(shopActivity.presenter.currentAddress, "delivery")
            else -> presenter.getOrderPrice()
        }
    }

    override fun showAddress(address: Address) {
        row(R.id.tv_address).text = address.label
    }

    override fun showDeliveryType(deliveryType: String) {
        // Any value other than "delivery" is shown as pickup.
        row(R.id.tv_delivery_type).text = getString(if (deliveryType == "delivery") R.string.delivery else R.string.pickup)
    }

    override fun showPassenger(isEmpty: Boolean, passenger: Passenger?) {
        // With no passenger the order is for the user. Otherwise the first and last name are
        // shown, trimmed so an empty last name leaves no trailing space.
        row(R.id.tv_passenger).text = if (isEmpty || passenger == null) getString(R.string.passenger_self)
        else getString(R.string.passenger_other, "${passenger.name} ${passenger.lastName}".trim())
    }

    override fun changeAddressIsSupportedStatus(isSupported: Boolean) {
        if (!isSupported) showWarning(getString(R.string.address_out_of_city))
        // An unsupported address shows the out-of-city warning and puts the root into "BLOCKED". A
        // supported one returns it to "IDLE".
        shopActivity.showState(if (isSupported) "IDLE" else "BLOCKED")
    }

    override fun showScreenState(screenState: ScreenState) {
        val overlay = requireView().findViewById<View>(R.id.fullscreen_dialog)
        // Loading covers the screen and sets the root to "LOADING". Warning hides the cover and
        // shows its message, empty when null. Any other state hides both the cover and the warning
        // row.
        when (screenState) {
            is ScreenState.Loading -> {
                UiUtils.changeFullscreenDialogState(overlay, "LOADING", null, null)
                shopActivity.showState("LOADING")
            }
            is ScreenState.Warning -> {
                UiUtils.changeFullscreenDialogState(overlay, "HIDDEN", null, null)
                showWarning(screenState.errorMessage ?: "")
                shopActivity.showState("IDLE")
            }
            else -> {
                UiUtils.changeFullscreenDialogState(overlay, "HIDDEN", null, null)
                row(R.id.tv_warning).setVisibility(false)
                shopActivity.showState("IDLE")
            }
        }
    }

    override fun initCheckingOrderInfo(processing: Boolean, shouldStartTracking: Boolean) {
        val overlay = requireView().findViewById<View>(R.id.fullscreen_dialog)
        // The previous poll is removed first, so repeated calls never run two polls at once.
        handler.removeCallbacks(orderInfoPoll)
        if (processing) {
            UiUtils.changeFullscreenDialogState(overlay, "WARNING", null, getString(R.string.order_checking_payment))
            // The first request comes 5 s after the checking cover appears; the runnable then
            // repeats itself.
            handler.postDelayed(orderInfoPoll, 5000L)
        } else {
            UiUtils.changeFullscreenDialogState(overlay, "HIDDEN", null, null)
        }
        // Tracking opens only for an order already received. While order is null the flag has no
        // effect.
        if (shouldStartTracking) order?.let { startTracking(it.orderId, it.orderNumber, "SHOP") }
    }

    /**
     * The placed order is followed on the tracking screen; the shop is done.
     */
    override fun startTracking(orderId: String, orderNumber: String?, orderType: String) {
        // The tracking screen allows back, and its back leads to the main screen, as the two
        // extras ask.
        startActivity(
            Intent(requireActivity(), TrackingActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("id", orderId)
                .putExtra("number", orderNumber)
                .putExtra("type", orderType)
                .putExtra("arg_allow_back_action", true)
                .putExtra("arg_is_back_to_main", true)
        )
        // The root activity is finished so that back from tracking does not return to this
        // checkout.
        requireActivity().finish()
    }

    override fun showCostValue(summaryCost: Double, summaryCostNoDiscount: Double?, deliveryCost: Double?, discount: String?) {
        val cost = "${RoundUtils.getCostInteger(summaryCost)} $currency"
        // A null, empty or "0" discount shows only the cost. Otherwise the undiscounted cost and
        // the percentage follow in parentheses, as "cost (full −discount%)".
        row(R.id.tv_cost).text = if (discount.isNullOrEmpty() || discount == "0") cost
        else "$cost (${RoundUtils.getCostInteger(summaryCostNoDiscount)} $currency −$discount%)"
        row(R.id.tv_delivery_cost).apply {
            // The delivery cost is shown only for delivery with a known cost; its text is set even
            // while hidden.
            setVisibility(deliveryCost != null && presenter.deliveryType == "delivery")
            text = getString(R.string.delivery_cost, "${RoundUtils.getCostInteger(deliveryCost)} $currency")
        }
        // The bottom button reuses the same cost string, so its price matches the cost row.
        shopActivity.setBottomButtonText(getString(R.string.create_order, cost))
    }

    /**
     * (false, false) comes only when the shop takes no more orders today: nothing can be ordered.
     */
    override fun showOrderTime(time: String, isAvailable: Boolean?, isToday: Boolean?) {
        row(R.id.tv_order_time).text = getString(R.string.order_time, time)
        // Any other combination, including nulls, leaves the root's state as it is.
        if (isAvailable == false && isToday == false) shopActivity.showState("BLOCKED")
    }

    override fun showOrderCreationWarning() = showWarning(getString(R.string.order_not_created))

    override fun showWarning(text: String) {
        // The row stays visible until a screen state other than Loading or Warning hides it.
        row(R.id.tv_warning).apply {
            this.text = text
            setVisibility(true)
        }
    }

    override fun showBonusUpdateState(state: ScreenState) {
        // While loading, the bonus row shows the loading label; any other state shows the stored
        // bonus.
        row(R.id.tv_bonus).text = getString(R.string.bonuses, if (state is ScreenState.Loading) getString(R.string.loading) else bonus)
    }

    override fun showProfile(profile: Profile) {
        // A new profile changes the currency and bonus for later prices; the cost row is not
        // redrawn here.
        currency = BusinessUtils.getCurrencySymbol(requireContext(), profile.balanceCurrency)
        bonus = profile.bonusValue
        row(R.id.tv_bonus).text = getString(R.string.bonuses, bonus)
    }

    override fun showPayment(payment: PaymentType) {
        row(R.id.tv_payment).text = getString(R.string.payment, BusinessUtils.getPaymentLabel(requireContext(), payment.paymentType))
    }

    override fun showOrder(order: Order) {
        // The order is only stored here. initCheckingOrderInfo reads it when it starts tracking.
        this.order = order
    }
}
