/*
 * Contract between ShopCheckoutPresenter and ShopCheckoutFragment. The Moxy annotations decide
 * replay: AddToEndSingle keeps the newest call of each method for a view that attaches later, and
 * OneExecution delivers a call once. The hand-written ShopCheckoutView$$State follows the same
 * split.
 */
package com.cytetec.pro.ui.shop.checkout

import com.cytetec.pro.data.model.Address
import com.cytetec.pro.data.model.Order
import com.cytetec.pro.data.model.Passenger
import com.cytetec.pro.data.model.PaymentType
import com.cytetec.pro.data.model.Profile
import com.cytetec.pro.data.model.tariff.Tariff
import com.cytetec.pro.data.state.ScreenState
import com.cytetec.pro.ui.base.MyMvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution

/**
 * What the checkout shows is replayed to a recreated view; one-off actions (tracking, warnings,
 * the prepayment poll) run once.
 */
interface ShopCheckoutView : MyMvpView {
    /**
     * initVars is replayed, so a recreated view runs its address check and price request again.
     */
    @AddToEndSingle
    fun initVars(profile: Profile, order: Order, tariff: Tariff)
    @AddToEndSingle
    fun showAddress(address: Address)
    @AddToEndSingle
    fun showDeliveryType(deliveryType: String)
    @AddToEndSingle
    fun showPassenger(isEmpty: Boolean, passenger: Passenger?)
    @AddToEndSingle
    fun changeAddressIsSupportedStatus(isSupported: Boolean)
    @AddToEndSingle
    fun showScreenState(screenState: ScreenState)
    /**
     * Starting the poll is one-shot, so a recreated view does not restart polling by replay.
     */
    @OneExecution
    fun initCheckingOrderInfo(processing: Boolean, shouldStartTracking: Boolean)
    @OneExecution
    fun startTracking(orderId: String, orderNumber: String?, orderType: String)
    @AddToEndSingle
    fun showCostValue(summaryCost: Double, summaryCostNoDiscount: Double?, deliveryCost: Double?, discount: String?)
    @AddToEndSingle
    fun showOrderTime(time: String, isAvailable: Boolean?, isToday: Boolean?)
    @OneExecution
    fun showOrderCreationWarning()
    @OneExecution
    fun showWarning(text: String)
    @AddToEndSingle
    fun showBonusUpdateState(state: ScreenState)
    @AddToEndSingle
    fun showPayment(payment: PaymentType)
    @AddToEndSingle
    fun showOrder(order: Order)
}
