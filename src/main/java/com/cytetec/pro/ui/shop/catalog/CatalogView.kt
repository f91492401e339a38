/*
 * Declares the calls a presenter uses to drive the catalog screen, passing session data, the
 * section and product lists, the provider, its address with hours, and the overall screen state.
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

import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

interface CatalogView : MvpView {
    /**
     * OneExecution delivers each call to an attached view once: if no view is attached it is held
     * until one attaches, and after running it is not replayed.
     */
    @OneExecution
    fun initVars(profile: Profile, order: Order, currentAddress: Address, tariff: Tariff)
    @OneExecution
    fun showSectionList(sectionList: List<Section>, products: List<IHasId>)
    @OneExecution
    fun showProvider(pair: Pair<Provider, ProviderAddress?>)
    @OneExecution
    fun showProviderAddress(address: ProviderAddress?, hours: Pair<String, String>?)

    @OneExecution
    fun showScreenState(screenState: ScreenState)
}
