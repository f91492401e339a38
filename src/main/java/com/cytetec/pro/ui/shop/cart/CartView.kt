/*
 * Declares the commands the cart presenter sends to its view, which Moxy's generated state queues.
 * For initVars and showDeliveryCost, the view state keeps only the latest call and replays it to
 * each view that attaches; notifyDataSetChanged runs once and is not kept.
 */
package com.cytetec.pro.ui.shop.cart

import com.cytetec.pro.data.model.Order
import com.cytetec.pro.data.model.Profile
import com.cytetec.pro.data.model.shop.Provider
import com.cytetec.pro.data.model.shop.other.DeliveryType
import com.cytetec.pro.data.model.tariff.Tariff
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution

interface CartView : MvpView {
    /**
     * Replayed to a recreated view, whose lateinit fields would otherwise stay unset.
     */
    @AddToEndSingle
    fun initVars(profile: Profile, tariff: Tariff, order: Order, provider: Provider, typeList: List<Pair<Boolean, DeliveryType>>)

    @AddToEndSingle
    fun showDeliveryCost(cost: Double)

    @OneExecution
    fun notifyDataSetChanged()
}
