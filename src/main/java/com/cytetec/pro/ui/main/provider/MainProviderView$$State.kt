/*
 * Records every call made to MainProviderView and forwards it to each attached view, so a view
 * that attaches later is brought up to date by replay. Each interface method builds a matching
 * ViewCommand and passes it to the shared viewCommands queue through beforeApply. The method then
 * returns early when no view is attached; otherwise it calls the same method on every attached
 * view and ends with afterApply. The strategy class named in each command decides what the queue
 * keeps: AddToEndSingle commands keep only the latest call per tag, and OneExecution commands are
 * dropped once delivered.
 */
package com.cytetec.pro.ui.main.provider

import com.cytetec.pro.data.model.Profile
import com.cytetec.pro.data.model.base.IHasId
import com.cytetec.pro.data.model.base.Point
import com.cytetec.pro.data.model.shop.News
import com.cytetec.pro.data.model.shop.Provider
import com.cytetec.pro.data.model.shop.ProviderAddress
import com.cytetec.pro.data.model.shop.Section
import com.google.android.gms.maps.model.LatLng
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy

/**
 * Views in the inherited views collection receive calls live. viewCommands is one queue shared by
 * every method, so its order across methods is the order a replay uses.
 */
class `MainProviderView$$State` : MvpViewState<MainProviderView>(), MainProviderView {

    /**
     * Captures spanSize so a replay reapplies the same value. The tag string is the key
     * AddToEndSingleStrategy uses to drop an earlier command of this method: calling with 2 and
     * then 3 leaves only the 3 queued.
     */
    inner class ConfigContentSpanSizeCommand internal constructor(val spanSize: Int) :
        ViewCommand<MainProviderView>("configContentSpanSize", AddToEndSingleStrategy::class.java) {
        override fun apply(view: MainProviderView) {
            view.configContentSpanSize(spanSize)
        }
    }

    override fun configContentSpanSize(spanSize: Int) {
        val command = ConfigContentSpanSizeCommand(spanSize)
        // beforeApply has to come before the view check, because it is what queues the command; a
        // call made while nothing is attached is still delivered on the next attach.
        viewCommands.beforeApply(command)
        // With no attached view the method stops here and afterApply is skipped, so the command
        // waits in the queue for replay.
        if (hasNotView()) {
            return
        }
        // Calls the view method directly rather than command.apply. Both end in the same view
        // call, so a parameter change must be made in both places.
        for (view in views) {
            view.configContentSpanSize(spanSize)
        }
        // For AddToEndSingle this leaves the queue as beforeApply set it, so the command stays
        // available to views that attach later.
        viewCommands.afterApply(command)
    }

    /**
     * showBannerList and showNewsList take the same List<News> type but use different tags, so
     * each keeps its own latest list in the queue.
     */
    inner class ShowBannerListCommand internal constructor(val newsList: List<News>) :
        ViewCommand<MainProviderView>("showBannerList", AddToEndSingleStrategy::class.java) {
        override fun apply(view: MainProviderView) {
            view.showBannerList(newsList)
        }
    }

    override fun showBannerList(newsList: List<News>) {
        val command = ShowBannerListCommand(newsList)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.showBannerList(newsList)
        }
        viewCommands.afterApply(command)
    }

    /**
     * Each pair joins a provider with one of its addresses, and the pairs are passed through
     * unchanged.
     */
    inner class ShowProviderListCommand internal constructor(val provideList: List<Pair<Provider, ProviderAddress>>) :
        ViewCommand<MainProviderView>("showProviderList", AddToEndSingleStrategy::class.java) {
        override fun apply(view: MainProviderView) {
            view.showProviderList(provideList)
        }
    }

    override fun showProviderList(provideList: List<Pair<Provider, ProviderAddress>>) {
        val command = ShowProviderListCommand(provideList)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.showProviderList(provideList)
        }
        viewCommands.afterApply(command)
    }

    inner class ShowSpecializationListCommand internal constructor(val specializationList: List<IHasId>) :
        ViewCommand<MainProviderView>("showSpecializationList", AddToEndSingleStrategy::class.java) {
        override fun apply(view: MainProviderView) {
            view.showSpecializationList(specializationList)
        }
    }

    override fun showSpecializationList(specializationList: List<IHasId>) {
        val command = ShowSpecializationListCommand(specializationList)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.showSpecializationList(specializationList)
        }
        viewCommands.afterApply(command)
    }

    inner class ShowSectionListCommand internal constructor(val sectionList: List<Section>) :
        ViewCommand<MainProviderView>("showSectionList", AddToEndSingleStrategy::class.java) {
        override fun apply(view: MainProviderView) {
            view.showSectionList(sectionList)
        }
    }

    override fun showSectionList(sectionList: List<Section>) {
        val command = ShowSectionListCommand(sectionList)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.showSectionList(sectionList)
        }
        viewCommands.afterApply(command)
    }

    /**
     * Both lists travel in one command, so a replay restores sections and products together, and a
     * later call replaces both at once.
     */
    inner class ShowProductListCommand internal constructor(val sectionList: List<Section>, val products: List<IHasId>) :
        ViewCommand<MainProviderView>("showProductList", AddToEndSingleStrategy::class.java) {
        override fun apply(view: MainProviderView) {
            view.showProductList(sectionList, products)
        }
    }

    override fun showProductList(sectionList: List<Section>, products: List<IHasId>) {
        val command = ShowProductListCommand(sectionList, products)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.showProductList(sectionList, products)
        }
        viewCommands.afterApply(command)
    }

    inner class ShowNewsListCommand internal constructor(val newsList: List<News>) :
        ViewCommand<MainProviderView>("showNewsList", AddToEndSingleStrategy::class.java) {
        override fun apply(view: MainProviderView) {
            view.showNewsList(newsList)
        }
    }

    override fun showNewsList(newsList: List<News>) {
        val command = ShowNewsListCommand(newsList)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.showNewsList(newsList)
        }
        viewCommands.afterApply(command)
    }

    inner class ShowAddressCommand internal constructor(val address: Point) :
        ViewCommand<MainProviderView>("showAddress", AddToEndSingleStrategy::class.java) {
        override fun apply(view: MainProviderView) {
            view.showAddress(address)
        }
    }

    override fun showAddress(address: Point) {
        val command = ShowAddressCommand(address)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.showAddress(address)
        }
        viewCommands.afterApply(command)
    }

    /**
     * OneExecutionStateStrategy keeps this command only until it is delivered, because afterApply
     * removes it, so a re-attached view does not open the popup again. If it is called with no
     * view attached, afterApply is skipped and the command stays queued until the next attach.
     */
    inner class DisplayPopupWindowCommand internal constructor() :
        ViewCommand<MainProviderView>("displayPopupWindow", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MainProviderView) {
            view.displayPopupWindow()
        }
    }

    override fun displayPopupWindow() {
        val command = DisplayPopupWindowCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.displayPopupWindow()
        }
        viewCommands.afterApply(command)
    }

    /**
     * Commands with no arguments still go through the queue, so a view that attaches later
     * receives this configuration call in its queued position.
     */
    inner class ConfigBannersCommand internal constructor() :
        ViewCommand<MainProviderView>("configBanners", AddToEndSingleStrategy::class.java) {
        override fun apply(view: MainProviderView) {
            view.configBanners()
        }
    }

    override fun configBanners() {
        val command = ConfigBannersCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.configBanners()
        }
        viewCommands.afterApply(command)
    }

    inner class ConfigSpecializationCommand internal constructor() :
        ViewCommand<MainProviderView>("configSpecialization", AddToEndSingleStrategy::class.java) {
        override fun apply(view: MainProviderView) {
            view.configSpecialization()
        }
    }

    override fun configSpecialization() {
        val command = ConfigSpecializationCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.configSpecialization()
        }
        viewCommands.afterApply(command)
    }

    inner class ShowCatalogViewCommand internal constructor() :
        ViewCommand<MainProviderView>("showCatalogView", AddToEndSingleStrategy::class.java) {
        override fun apply(view: MainProviderView) {
            view.showCatalogView()
        }
    }

    override fun showCatalogView() {
        val command = ShowCatalogViewCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.showCatalogView()
        }
        viewCommands.afterApply(command)
    }

    /**
     * AddToEndSingle moves each command to the end on every call, so the queue follows the order
     * of each method's latest call. For example, calling showSectionList and then clearContentList
     * makes a replay clear the content after showing the sections.
     */
    inner class ClearContentListCommand internal constructor() :
        ViewCommand<MainProviderView>("clearContentList", AddToEndSingleStrategy::class.java) {
        override fun apply(view: MainProviderView) {
            view.clearContentList()
        }
    }

    override fun clearContentList() {
        val command = ClearContentListCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.clearContentList()
        }
        viewCommands.afterApply(command)
    }

    /**
     * On replay this runs at the position of its latest call, so a late view gets the profile
     * before other commands only if initVars was last called before them.
     */
    inner class InitVarsCommand internal constructor(val profile: Profile) :
        ViewCommand<MainProviderView>("initVars", AddToEndSingleStrategy::class.java) {
        override fun apply(view: MainProviderView) {
            view.initVars(profile)
        }
    }

    override fun initVars(profile: Profile) {
        val command = InitVarsCommand(profile)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.initVars(profile)
        }
        viewCommands.afterApply(command)
    }

    inner class ShowProfileCommand internal constructor(val profile: Profile) :
        ViewCommand<MainProviderView>("showProfile", AddToEndSingleStrategy::class.java) {
        override fun apply(view: MainProviderView) {
            view.showProfile(profile)
        }
    }

    override fun showProfile(profile: Profile) {
        val command = ShowProfileCommand(profile)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.showProfile(profile)
        }
        viewCommands.afterApply(command)
    }

    /**
     * Only the latest location is kept for replay.
     */
    inner class ShowCurrentLocationCommand internal constructor(val location: LatLng) :
        ViewCommand<MainProviderView>("showCurrentLocation", AddToEndSingleStrategy::class.java) {
        override fun apply(view: MainProviderView) {
            view.showCurrentLocation(location)
        }
    }

    override fun showCurrentLocation(location: LatLng) {
        val command = ShowCurrentLocationCommand(location)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.showCurrentLocation(location)
        }
        viewCommands.afterApply(command)
    }

    /**
     * This is one-shot like displayPopupWindow: a tracking start is delivered once and is not
     * replayed. offeredPrice is the only nullable argument and is passed on as it is, null
     * included.
     */
    inner class StartTrackingCommand internal constructor(val orderId: String, val orderNumber: String, val orderType: String, val orderStatus: String, val offeredPrice: String?) :
        ViewCommand<MainProviderView>("startTracking", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MainProviderView) {
            view.startTracking(orderId, orderNumber, orderType, orderStatus, offeredPrice)
        }
    }

    override fun startTracking(orderId: String, orderNumber: String, orderType: String, orderStatus: String, offeredPrice: String?) {
        val command = StartTrackingCommand(orderId, orderNumber, orderType, orderStatus, offeredPrice)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.startTracking(orderId, orderNumber, orderType, orderStatus, offeredPrice)
        }
        viewCommands.afterApply(command)
    }

    /**
     * This is one-shot, so a message already shown is not shown again when the view re-attaches. A
     * message sent while no view is attached is shown on the next attach.
     */
    inner class ShowSnackbarCommand internal constructor(val text: String) :
        ViewCommand<MainProviderView>("showSnackbar", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MainProviderView) {
            view.showSnackbar(text)
        }
    }

    override fun showSnackbar(text: String) {
        val command = ShowSnackbarCommand(text)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.showSnackbar(text)
        }
        viewCommands.afterApply(command)
    }

}
