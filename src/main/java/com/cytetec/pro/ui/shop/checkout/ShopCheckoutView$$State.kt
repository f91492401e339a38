/*
 * Moxy view state for ShopCheckoutView. Every view call is wrapped in a Command tagged with its
 * method name and handed to viewCommands, whose strategy decides what is kept. Kept commands are
 * replayed to a view that attaches later. keep stores the newest call per method, and once stores
 * a call until it has been delivered. Each call reaches all attached views at once, or waits when
 * none is attached.
 */
package com.cytetec.pro.ui.shop.checkout

import com.cytetec.pro.data.model.Address
import com.cytetec.pro.data.model.Order
import com.cytetec.pro.data.model.Passenger
import com.cytetec.pro.data.model.PaymentType
import com.cytetec.pro.data.model.Profile
import com.cytetec.pro.data.model.tariff.Tariff
import com.cytetec.pro.data.state.ScreenState
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleTagStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy
import moxy.viewstate.strategy.StateStrategy

// Moxy finds this class by the "$$State" suffix of the view name.
class `ShopCheckoutView$$State` : MvpViewState<ShopCheckoutView>(), ShopCheckoutView {

    /**
     * Each tag is the method's own name, so the single-tag strategy replaces calls per method
     * only.
     */
    override fun initVars(profile: Profile, order: Order, tariff: Tariff) =
        keep("initVars") { it.initVars(profile, order, tariff) }

    override fun showAddress(address: Address) = keep("showAddress") { it.showAddress(address) }

    override fun showDeliveryType(deliveryType: String) =
        keep("showDeliveryType") { it.showDeliveryType(deliveryType) }

    override fun showPassenger(isEmpty: Boolean, passenger: Passenger?) =
        keep("showPassenger") { it.showPassenger(isEmpty, passenger) }

    override fun changeAddressIsSupportedStatus(isSupported: Boolean) =
        keep("changeAddressIsSupportedStatus") { it.changeAddressIsSupportedStatus(isSupported) }

    override fun showScreenState(screenState: ScreenState) =
        keep("showScreenState") { it.showScreenState(screenState) }

    override fun initCheckingOrderInfo(processing: Boolean, shouldStartTracking: Boolean) =
        once("initCheckingOrderInfo") { it.initCheckingOrderInfo(processing, shouldStartTracking) }

    override fun startTracking(orderId: String, orderNumber: String?, orderType: String) =
        once("startTracking") { it.startTracking(orderId, orderNumber, orderType) }

    override fun showCostValue(summaryCost: Double, summaryCostNoDiscount: Double?, deliveryCost: Double?, discount: String?) =
        keep("showCostValue") { it.showCostValue(summaryCost, summaryCostNoDiscount, deliveryCost, discount) }

    override fun showOrderTime(time: String, isAvailable: Boolean?, isToday: Boolean?) =
        keep("showOrderTime") { it.showOrderTime(time, isAvailable, isToday) }

    override fun showOrderCreationWarning() = once("showOrderCreationWarning") { it.showOrderCreationWarning() }

    /**
     * Warnings run once, so a recreated view does not show an old warning again.
     */
    override fun showWarning(text: String) = once("showWarning") { it.showWarning(text) }

    override fun showBonusUpdateState(state: ScreenState) =
        keep("showBonusUpdateState") { it.showBonusUpdateState(state) }

    override fun showProfile(profile: Profile) = keep("showProfile") { it.showProfile(profile) }

    override fun showPayment(payment: PaymentType) = keep("showPayment") { it.showPayment(payment) }

    override fun showOrder(order: Order) = keep("showOrder") { it.showOrder(order) }

    // The latest call per method is kept for views that attach later.
    private fun keep(tag: String, call: (ShopCheckoutView) -> Unit) =
        apply(Command(tag, AddToEndSingleTagStrategy::class.java, call))

    // Delivered once, to the views attached now or to the next one that attaches.
    private fun once(tag: String, call: (ShopCheckoutView) -> Unit) =
        apply(Command(tag, OneExecutionStateStrategy::class.java, call))

    private fun apply(command: Command) {
        // beforeApply records the command by its strategy before any view sees it, so a call made
        // without a view is not lost.
        viewCommands.beforeApply(command)
        // With no view attached, the command waits in viewCommands until one attaches.
        if (hasNotView()) return
        views.forEach { command.apply(it) }
        // afterApply lets the strategy drop the command after delivery; that is how one-shot
        // commands run only once.
        viewCommands.afterApply(command)
    }

    private class Command(tag: String, strategy: Class<out StateStrategy>, val call: (ShopCheckoutView) -> Unit) :
        ViewCommand<ShopCheckoutView>(tag, strategy) {
        /**
         * The command forwards to its stored lambda, so each method needs only a tag and a call.
         */
        override fun apply(mvpView: ShopCheckoutView) = call(mvpView)
    }
}
