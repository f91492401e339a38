/*
 * Relays each ShopRootView call from a presenter to the attached views and queues it with Moxy
 * when no view is attached. Every method builds a command holding its arguments and registers it
 * through viewCommands.beforeApply. If views exist, it calls each one directly and then removes
 * the command through afterApply. If none exist, it returns early and leaves the command queued,
 * and its apply replays the call once on the next view to attach.
 */
package com.cytetec.pro.ui.shop

import com.cytetec.pro.data.model.Order
import com.cytetec.pro.data.model.Profile
import com.cytetec.pro.data.model.shop.CartItem
import com.cytetec.pro.data.model.tariff.Tariff

import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

// Moxy finds this class by the "$$State" suffix of the view name.
class `ShopRootView$$State` : MvpViewState<ShopRootView>(), ShopRootView {
    override fun initVars(profile: Profile?, order: Order?, tariff: Tariff?) {
        val command: InitVarsCommand = InitVarsCommand(profile, order, tariff)
        // Registering the command first is what lets the early return below keep it for replay.
        viewCommands.beforeApply(command)
        // Returning here skips afterApply, so the setup data stays queued until a view attaches
        // and is then delivered once.
        if (hasNotView()) {
            return
        }
        for (v in views) {
            v.initVars(profile, order, tariff)
        }
        // Removing the command after direct delivery stops a reattached view from running initVars
        // again with the same data.
        viewCommands.afterApply(command)
    }

    override fun setBottomButtonText(text: String?) {
        val command: SetBottomButtonTextCommand = SetBottomButtonTextCommand(text)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        for (v in views) {
            v.setBottomButtonText(text)
        }
        viewCommands.afterApply(command)
    }

    override fun showReceivedCartItems(
        cartList: MutableList<CartItem>?,
        summaryCost: Double,
        summaryCostNoDiscount: Double?,
        deliveryCost: Double,
        discount: String?,
        comment: String?
    ) {
        // The command keeps a reference to the same cartList instance, so any change made to that
        // list before a queued replay shows up in the replayed call.
        val command: ShowReceivedCartItemsCommand =
            ShowReceivedCartItemsCommand(
                cartList, summaryCost, summaryCostNoDiscount,
                deliveryCost, discount, comment
            )
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        for (v in views) {
            v.showReceivedCartItems(
                cartList, summaryCost, summaryCostNoDiscount,
                deliveryCost, discount, comment
            )
        }
        // Once delivered, the cart snapshot is dropped and is not shown again on reattach.
        viewCommands.afterApply(command)
    }

    override fun showState(state: String?) {
        val command: ShowStateCommand = ShowStateCommand(state)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        for (v in views) {
            v.showState(state)
        }
        viewCommands.afterApply(command)
    }

    /**
     * Holds all three setup arguments, so a view that attaches late receives them together in a
     * single call.
     */
    inner class InitVarsCommand internal constructor(
        @JvmField val profile: Profile?,
        @JvmField val order: Order?,
        @JvmField val tariff: Tariff?
    ) :
        ViewCommand<ShopRootView>("initVars", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: ShopRootView) {
            mvpView.initVars(profile, order, tariff)
        }
    }

    inner class SetBottomButtonTextCommand internal constructor(@JvmField val text: String?) :
        ViewCommand<ShopRootView>(
            "setBottomButtonText",
            OneExecutionStateStrategy::class.java
        ) {
        override fun apply(mvpView: ShopRootView) {
            mvpView.setBottomButtonText(text)
        }
    }

    /**
     * summaryCost and deliveryCost are non-null Doubles, while summaryCostNoDiscount, discount and
     * comment may be null, and replay passes them on exactly as stored.
     */
    inner class ShowReceivedCartItemsCommand internal constructor(
        @JvmField val cartList: MutableList<CartItem>?,
        @JvmField val summaryCost: Double,
        @JvmField val summaryCostNoDiscount: Double?,
        @JvmField val deliveryCost: Double,
        @JvmField val discount: String?,
        @JvmField val comment: String?
    ) :
        ViewCommand<ShopRootView>(
            "showReceivedCartItems",
            OneExecutionStateStrategy::class.java
        ) {
        /**
         * Arguments go back in the interface's order, so the replayed call matches the direct call
         * in showReceivedCartItems.
         */
        override fun apply(mvpView: ShopRootView) {
            mvpView.showReceivedCartItems(
                cartList,
                summaryCost,
                summaryCostNoDiscount,
                deliveryCost,
                discount,
                comment
            )
        }
    }

    /**
     * Keeps the state text, which may be null, for replay; the string names this command to Moxy.
     */
    inner class ShowStateCommand internal constructor(@JvmField val state: String?) :
        ViewCommand<ShopRootView>("showState", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: ShopRootView) {
            mvpView.showState(state)
        }
    }
}
