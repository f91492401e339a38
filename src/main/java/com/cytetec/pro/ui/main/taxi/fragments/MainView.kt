/*
 * Declares everything the taxi screen's presenter can tell its view. The Moxy strategy annotation
 * on each method sets how MainView$$State treats that call across detach and reattach. Skip calls
 * reach only a view present at call time, OneExecution calls are held until delivered once, and
 * AddToEndSingle calls stay recorded. MainView$$State repeats each choice as a constant, so
 * changing an annotation here means changing the matching override there.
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
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution
import moxy.viewstate.strategy.alias.Skip

/**
 * Screen state (show*) is kept and replayed to a reattached view; one-off actions are not.
 */
interface MainView : MvpView {
    /**
     * Skip: a position computed while the view is detached is dropped rather than queued.
     */
    @Skip
    fun onMarkerPositionReceived(point: Point)

    @Skip
    fun onFirstLaunch()

    /**
     * Skip, so init is not replayed when a view reattaches; a new view gets only the recorded
     * AddToEndSingle calls.
     */
    @Skip
    fun init()

    @OneExecution
    fun showNetworkErrorDialog(listener: RequestStatusListener)

    @Skip
    fun prepareCarsRequest()

    @OneExecution
    fun onReverseReceived(address: Address)

    // The map's city check, run also for a pickup that did not come from a map move.
    @OneExecution
    fun onPolygonDetect(city: City?)

    @AddToEndSingle
    fun updateAddressBlock(addressList: List<Address>)

    @AddToEndSingle
    fun showOrderSummaryData(summaryTime: Double, summaryDistance: Double)

    /**
     * OneExecution: this call is delivered once even if the view detaches first, and it is not
     * re-run on later reattaches.
     */
    @OneExecution
    fun initCheckingOrderInfo(processing: Boolean, shouldStartTracking: Boolean)

    @OneExecution
    fun showOrderCreationWarning()

    /**
     * offeredPrice is the only nullable argument; the other four strings are required.
     */
    @OneExecution
    fun startTracking(orderId: String, orderNumber: String, orderType: String, orderStatus: String, offeredPrice: String?)

    @AddToEndSingle
    fun showProfile(profile: Profile?)

    @AddToEndSingle
    fun showOrder(order: Order)

    @AddToEndSingle
    fun showTariffOptionsAllowed(allowed: Boolean, hasSelectedOptions: Boolean)

    @AddToEndSingle
    fun showTariff(tariff: Tariff?, performRequests: Boolean)

    @AddToEndSingle
    fun showTariffList(tariffList: List<Tariff>, isLongNames: Boolean)

    @AddToEndSingle
    fun showTariffGroup(tariffGroup: TariffGroup?)

    @AddToEndSingle
    fun showTariffGroupList(tariffGroupList: List<Pair<Boolean, TariffGroup>>)

    @AddToEndSingle
    fun showAddressList(addressList: List<Address>, isShouldCostRequest: Boolean)

    /**
     * The nested pairs carry two flags and a string with no names. The meaning of each position is
     * fixed only by the code that builds the pair and the code that reads it.
     */
    @AddToEndSingle
    fun showMarker(marker: Pair<Boolean, Pair<Boolean, String>>)

    /**
     * The first list holds route points and the second the LatLng path; RouteLineRunnable draws
     * only the second.
     */
    @AddToEndSingle
    fun showRouteLine(route: Pair<List<RouteLinePoint>, List<LatLng>>)

    @AddToEndSingle
    fun showCarList(carList: List<Car>)

    @AddToEndSingle
    fun showScreenState(screenState: ScreenState)

    @AddToEndSingle
    fun showCarsDuration(durationList: List<Int>)
}
