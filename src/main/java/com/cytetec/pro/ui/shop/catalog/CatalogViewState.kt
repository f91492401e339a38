/*
 * Sits between the presenter and any attached CatalogView. Each interface call is wrapped in a
 * command object, queued, forwarded to every attached view and then marked as applied. The command
 * classes keep the call's arguments so the queue can replay a pending call on a view that attaches
 * later. Under the one-execution strategy, a command stays queued while no view is attached and is
 * removed once it has run.
 */
package com.cytetec.pro.ui.shop.catalog

import com.cytetec.pro.data.model.Address
import com.cytetec.pro.data.model.Order
import com.cytetec.pro.data.model.Profile
import com.cytetec.pro.data.model.base.IHasId
import com.cytetec.pro.data.model.shop.Provider
import com.cytetec.pro.data.model.shop.ProviderAddress
import com.cytetec.pro.data.model.shop.Section
import com.cytetec.pro.data.model.tariff.Tariff
import com.cytetec.pro.data.state.ScreenState

import kotlin.Pair

import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

class `CatalogView$$State` : MvpViewState<CatalogView>(), CatalogView {

    override fun initVars(profile: Profile, order: Order, currentAddress: Address, tariff: Tariff) {
        val command = InitVarsCommand(profile, order, currentAddress, tariff)
        // Queue the command before checking for views, so a call made while no view is attached is
        // kept and applied on attach instead of being lost.
        viewCommands.beforeApply(command)
        // Returning here skips afterApply, which leaves the queued command pending for the next
        // view.
        if (hasNotView()) {
            return
        }
        views.forEach { view ->
            view.initVars(profile, order, currentAddress, tariff)
        }
        // afterApply lets the one-execution strategy drop the command, so a view that reattaches
        // does not receive the same call again.
        viewCommands.afterApply(command)
    }

    override fun showSectionList(sectionList: List<Section>, products: List<IHasId>) {
        val command = ShowSectionListCommand(sectionList, products)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        views.forEach { view ->
            view.showSectionList(sectionList, products)
        }
        viewCommands.afterApply(command)
    }

    /**
     * The provider and its optional address travel together as one pair, and its second element
     * may be null.
     */
    override fun showProvider(pair: Pair<Provider, ProviderAddress?>) {
        val command = ShowProviderCommand(pair)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        views.forEach { view ->
            view.showProvider(pair)
        }
        viewCommands.afterApply(command)
    }

    /**
     * Both address and hours may be null and are forwarded unchanged.
     */
    override fun showProviderAddress(address: ProviderAddress?, hours: Pair<String, String>?) {
        val command = ShowProviderAddressCommand(address, hours)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        views.forEach { view ->
            view.showProviderAddress(address, hours)
        }
        viewCommands.afterApply(command)
    }

    override fun showScreenState(screenState: ScreenState) {
        val command = ShowScreenStateCommand(screenState)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        views.forEach { view ->
            view.showScreenState(screenState)
        }
        viewCommands.afterApply(command)
    }

    /**
     * Holds the initVars arguments for replay. The name string identifies the command, and the
     * strategy class tells the queue how long to keep it.
     */
    inner class InitVarsCommand(
        val profile: Profile,
        val order: Order,
        val currentAddress: Address,
        val tariff: Tariff
    ) : ViewCommand<CatalogView>("initVars", OneExecutionStateStrategy::class.java) {
        /**
         * Run by the queue when a view attaches while this command is still pending.
         */
        override fun apply(view: CatalogView) {
            view.initVars(profile, order, currentAddress, tariff)
        }
    }

    inner class ShowSectionListCommand(
        val sectionList: List<Section>,
        val products: List<IHasId>
    ) : ViewCommand<CatalogView>("showSectionList", OneExecutionStateStrategy::class.java) {
        override fun apply(view: CatalogView) {
            view.showSectionList(sectionList, products)
        }
    }

    inner class ShowProviderCommand(
        val pair: Pair<Provider, ProviderAddress?>
    ) : ViewCommand<CatalogView>("showProvider", OneExecutionStateStrategy::class.java) {
        override fun apply(view: CatalogView) {
            view.showProvider(pair)
        }
    }

    /**
     * Keeps the nullable address and hours as given, so a replay shows exactly what the presenter
     * sent.
     */
    inner class ShowProviderAddressCommand(
        val address: ProviderAddress?,
        val hours: Pair<String, String>?
    ) : ViewCommand<CatalogView>("showProviderAddress", OneExecutionStateStrategy::class.java) {
        override fun apply(view: CatalogView) {
            view.showProviderAddress(address, hours)
        }
    }

    inner class ShowScreenStateCommand(
        val screenState: ScreenState
    ) : ViewCommand<CatalogView>("showScreenState", OneExecutionStateStrategy::class.java) {
        override fun apply(view: CatalogView) {
            view.showScreenState(screenState)
        }
    }

}
