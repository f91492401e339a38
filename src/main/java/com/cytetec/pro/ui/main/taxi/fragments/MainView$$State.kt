/*
 * Implements MainView as a recorder that sits between the presenter and any attached views. Each
 * interface call is wrapped in a MainCommand carrying the method name as its tag and a strategy
 * class, then passed to dispatch. dispatch hands the command to the view-command queue before
 * touching a view, runs the call on every attached view, then tells the queue the command ran.
 * Whether a call made while no view is attached runs later depends only on the strategy constant
 * each override passes.
 */
package com.cytetec.pro.ui.main.taxi.fragments

import android.graphics.Point
import com.cytetec.pro.data.model.Address
import com.cytetec.pro.data.model.Car
import com.cytetec.pro.data.model.City
import com.cytetec.pro.data.model.Order
import com.cytetec.pro.data.model.Profile
import com.cytetec.pro.data.model.RouteLinePoint
import com.cytetec.pro.data.model.tariff.Tariff
import com.cytetec.pro.data.model.tariff.TariffGroup
import com.cytetec.pro.data.network.RequestStatusListener
import com.cytetec.pro.data.state.ScreenState
import com.google.android.gms.maps.model.LatLng
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy
import moxy.viewstate.strategy.SkipStrategy
import moxy.viewstate.strategy.StateStrategy

/**
 * One command class serves every method: the tag is the method name, so AddToEndSingle keeps
 * the latest call of each method, and the strategies match the annotations on MainView.
 */
class `MainView$$State` : MvpViewState<MainView>(), MainView {
    /**
     * Captures the call as a lambda over the view, so one class covers methods of any signature.
     * The arguments are fixed when the lambda is built, so a replay passes the values from the
     * original call.
     */
    inner class MainCommand internal constructor(
        tag: String,
        strategy: Class<out StateStrategy>,
        private val action: (MainView) -> Unit
    ) : ViewCommand<MainView>(tag, strategy) {
        /**
         * Used when the queue replays stored commands to a newly attached view; dispatch itself
         * calls the lambda directly instead.
         */
        override fun apply(view: MainView) = action(view)
    }

    /**
     * Order matters: beforeApply lets the strategy store the command, then the views run it, and
     * afterApply lets the strategy drop it.
     */
    private fun dispatch(tag: String, strategy: Class<out StateStrategy>, action: (MainView) -> Unit) {
        val command = MainCommand(tag, strategy, action)
        // Recorded before the check, so a view attached later still receives it.
        viewCommands.beforeApply(command)
        // With no view attached, afterApply is never reached, so a command that its strategy
        // stored in beforeApply stays queued. A command under SkipStrategy is not stored, so it is
        // lost.
        if (hasNotView()) {
            return
        }
        // Every attached view gets the same call with the same captured arguments.
        for (view in views) {
            action(view)
        }
        // Reached only after the views have run the call, which is the point where a one-off
        // strategy can discard it.
        viewCommands.afterApply(command)
    }

    /**
     * Strategies are passed as Class objects, as the ViewCommand constructor takes them, and each
     * override picks one of these three.
     */
    private val single = AddToEndSingleStrategy::class.java
    private val once = OneExecutionStateStrategy::class.java
    private val skip = SkipStrategy::class.java

    /**
     * Skip: the marker position reaches only views attached at the moment of the call and is never
     * replayed.
     */
    override fun onMarkerPositionReceived(point: Point) = dispatch("onMarkerPositionReceived", skip) { it.onMarkerPositionReceived(point) }
    override fun onFirstLaunch() = dispatch("onFirstLaunch", skip) { it.onFirstLaunch() }
    override fun init() = dispatch("init", skip) { it.init() }
    /**
     * OneExecution: the command is held until it reaches a view once, so a dialog requested while
     * detached shows when a view next attaches, not on every reattach.
     */
    override fun showNetworkErrorDialog(listener: RequestStatusListener) = dispatch("showNetworkErrorDialog", once) { it.showNetworkErrorDialog(listener) }
    override fun prepareCarsRequest() = dispatch("prepareCarsRequest", skip) { it.prepareCarsRequest() }
    override fun onReverseReceived(address: Address) = dispatch("onReverseReceived", once) { it.onReverseReceived(address) }
    override fun onPolygonDetect(city: City?) = dispatch("onPolygonDetect", once) { it.onPolygonDetect(city) }
    /**
     * AddToEndSingle commands like this one stay in the queue after they are applied, so a
     * reattached view is redrawn from them.
     */
    override fun updateAddressBlock(addressList: List<Address>) = dispatch("updateAddressBlock", single) { it.updateAddressBlock(addressList) }
    override fun showOrderSummaryData(summaryTime: Double, summaryDistance: Double) =
        dispatch("showOrderSummaryData", single) { it.showOrderSummaryData(summaryTime, summaryDistance) }
    override fun initCheckingOrderInfo(processing: Boolean, shouldStartTracking: Boolean) =
        dispatch("initCheckingOrderInfo", once) { it.initCheckingOrderInfo(processing, shouldStartTracking) }
    override fun showOrderCreationWarning() = dispatch("showOrderCreationWarning", once) { it.showOrderCreationWarning() }
    override fun startTracking(orderId: String, orderNumber: String, orderType: String, orderStatus: String, offeredPrice: String?) =
        dispatch("startTracking", once) { it.startTracking(orderId, orderNumber, orderType, orderStatus, offeredPrice) }
    override fun showProfile(profile: Profile?) = dispatch("showProfile", single) { it.showProfile(profile) }
    override fun showOrder(order: Order) = dispatch("showOrder", single) { it.showOrder(order) }
    override fun showTariffOptionsAllowed(allowed: Boolean, hasSelectedOptions: Boolean) =
        dispatch("showTariffOptionsAllowed", single) { it.showTariffOptionsAllowed(allowed, hasSelectedOptions) }
    override fun showTariff(tariff: Tariff?, performRequests: Boolean) = dispatch("showTariff", single) { it.showTariff(tariff, performRequests) }
    override fun showTariffList(tariffList: List<Tariff>, isLongNames: Boolean) =
        dispatch("showTariffList", single) { it.showTariffList(tariffList, isLongNames) }
    override fun showTariffGroup(tariffGroup: TariffGroup?) = dispatch("showTariffGroup", single) { it.showTariffGroup(tariffGroup) }
    override fun showTariffGroupList(tariffGroupList: List<Pair<Boolean, TariffGroup>>) =
        dispatch("showTariffGroupList", single) { it.showTariffGroupList(tariffGroupList) }
    override fun showAddressList(addressList: List<Address>, isShouldCostRequest: Boolean) =
        dispatch("showAddressList", single) { it.showAddressList(addressList, isShouldCostRequest) }
    override fun showMarker(marker: Pair<Boolean, Pair<Boolean, String>>) = dispatch("showMarker", single) { it.showMarker(marker) }
    override fun showRouteLine(route: Pair<List<RouteLinePoint>, List<LatLng>>) = dispatch("showRouteLine", single) { it.showRouteLine(route) }
    override fun showCarList(carList: List<Car>) = dispatch("showCarList", single) { it.showCarList(carList) }
    override fun showScreenState(screenState: ScreenState) = dispatch("showScreenState", single) { it.showScreenState(screenState) }
    override fun showCarsDuration(durationList: List<Int>) = dispatch("showCarsDuration", single) { it.showCarsDuration(durationList) }
}
