/*
 * Defines the commands that the trip presenter sends to the tracking screen.
 * TrackingTripView$$State implements them by queueing each call under its method name.
 */
package com.cytetec.pro.ui.tracking.trip

import com.cytetec.pro.data.model.Address
import com.cytetec.pro.data.model.City
import com.cytetec.pro.data.model.Profile
import com.cytetec.pro.data.model.RouteLinePoint
import com.cytetec.pro.data.model.trip.Trip
import com.cytetec.pro.data.model.trip.TripPoint
import com.cytetec.pro.data.network.response.trip.ClientInfo
import com.cytetec.pro.data.network.response.trip.TripOptionsItem
import com.cytetec.pro.data.network.response.trip.Worker
import com.cytetec.pro.data.state.ScreenState
import com.google.android.gms.maps.model.LatLng
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle

/**
 * Every command keeps its latest call, so a recreated screen shows the last poll at once.
 */
interface TrackingTripView : MvpView {
    /**
     * Client info and tariff name may be null; the option list is never null.
     */
    @AddToEndSingle
    fun showTripInfo(trip: Trip, clientInfo: ClientInfo?, tariffName: String?, optionList: List<TripOptionsItem>)
    @AddToEndSingle
    fun showAddressList(addressList: List<TripPoint>, pointList: List<Address>, startPointId: String, endPointId: String)
    @AddToEndSingle
    fun showRouteLine(route: Pair<List<RouteLinePoint>, List<LatLng>>)
    @AddToEndSingle
    fun showWorker(worker: Worker?)
    /**
     * Carries Loading, Success with an action code, or a Warning text.
     */
    @AddToEndSingle
    fun showScreenState(screenState: ScreenState)
    /**
     * Sent only from onFirstViewAttach, once the profile and its city are known.
     */
    @AddToEndSingle
    fun initVars(profile: Profile, city: City)
}
