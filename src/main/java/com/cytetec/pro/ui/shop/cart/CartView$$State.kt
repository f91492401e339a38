package com.cytetec.pro.ui.shop.cart

import com.cytetec.pro.data.model.Order
import com.cytetec.pro.data.model.Profile
import com.cytetec.pro.data.model.shop.Provider
import com.cytetec.pro.data.model.shop.other.DeliveryType
import com.cytetec.pro.data.model.tariff.Tariff
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleTagStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy
import moxy.viewstate.strategy.StateStrategy

// Moxy finds this class by the "$$State" suffix of the view name.
class `CartView$$State` : MvpViewState<CartView>(), CartView {

    override fun initVars(profile: Profile, tariff: Tariff, order: Order, provider: Provider, typeList: List<Pair<Boolean, DeliveryType>>) =
        apply(Command("initVars", AddToEndSingleTagStrategy::class.java) { it.initVars(profile, tariff, order, provider, typeList) })

    override fun showDeliveryCost(cost: Double) =
        apply(Command("showDeliveryCost", AddToEndSingleTagStrategy::class.java) { it.showDeliveryCost(cost) })

    override fun notifyDataSetChanged() =
        apply(Command("notifyDataSetChanged", OneExecutionStateStrategy::class.java) { it.notifyDataSetChanged() })

    /**
     * Queued first, so a call made with no view attached waits for the next attach; the strategy
     * then decides whether it stays for later attaches.
     */
    private fun apply(command: Command) {
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { command.apply(it) }
        viewCommands.afterApply(command)
    }

    // The tag strategy keeps one command per tag, and the tag is the method name.
    private class Command(tag: String, strategy: Class<out StateStrategy>, val call: (CartView) -> Unit) :
        ViewCommand<CartView>(tag, strategy) {
        override fun apply(mvpView: CartView) = call(mvpView)
    }
}
