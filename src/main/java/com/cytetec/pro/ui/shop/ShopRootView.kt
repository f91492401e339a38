/*
 * Declares what a shop presenter can ask of its root screen: setup with profile, order and tariff,
 * bottom button and state text, and cart items with totals. Every call runs once under Moxy's
 * one-execution strategy.
 */
package com.cytetec.pro.ui.shop

import com.cytetec.pro.data.model.Order
import com.cytetec.pro.data.model.Profile
import com.cytetec.pro.data.model.shop.CartItem
import com.cytetec.pro.data.model.tariff.Tariff

import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

interface ShopRootView : MvpView {
    @OneExecution
    fun initVars(profile: Profile?, order: Order?, tariff: Tariff?)
    @OneExecution
    fun setBottomButtonText(text: String?)
    @OneExecution
    fun showState(state: String?)
    @OneExecution
    fun showReceivedCartItems(
        cartList: MutableList<CartItem>?,
        summaryCost: Double,
        summaryCostNoDiscount: Double?,
        deliveryCost: Double,
        discount: String?,
        comment: String?
    )
}
