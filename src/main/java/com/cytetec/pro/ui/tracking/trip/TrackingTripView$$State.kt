/*
 * Implements the view by wrapping each call in a tagged command, putting it in Moxy's command
 * queue and applying it to every attached view. Each method uses its own name as the tag and goes
 * through keep, so the queue holds at most one command per method. Those are replayed to a view
 * when it attaches.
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
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleTagStrategy

// Moxy finds this class by the "$$State" suffix of the view name.
class `TrackingTripView$$State` : MvpViewState<TrackingTripView>(), TrackingTripView {

    /**
     * Each tag must stay unique to its method; two methods that share a tag would replace each
     * other's stored call.
     */
    override fun showTripInfo(trip: Trip, clientInfo: ClientInfo?, tariffName: String?, optionList: List<TripOptionsItem>) =
        keep("showTripInfo") { it.showTripInfo(trip, clientInfo, tariffName, optionList) }

    override fun showAddressList(addressList: List<TripPoint>, pointList: List<Address>, startPointId: String, endPointId: String) =
        keep("showAddressList") { it.showAddressList(addressList, pointList, startPointId, endPointId) }

    override fun showRouteLine(route: Pair<List<RouteLinePoint>, List<LatLng>>) =
        keep("showRouteLine") { it.showRouteLine(route) }

    override fun showWorker(worker: Worker?) = keep("showWorker") { it.showWorker(worker) }

    override fun showScreenState(screenState: ScreenState) =
        keep("showScreenState") { it.showScreenState(screenState) }

    override fun initVars(profile: Profile, city: City) = keep("initVars") { it.initVars(profile, city) }

    /**
     * Queued first, so a call made with no view attached waits for the next attach; the tag
     * strategy keeps only the latest call of each method.
     */
    private fun keep(tag: String, call: (TrackingTripView) -> Unit) {
        val command = Command(tag, call)
        // The strategy adds the command to the queue and drops the earlier one with the same tag.
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        // With several views attached, each one gets the same call.
        views.forEach { command.apply(it) }
        // This runs only after delivery, so the strategy's post-apply step is skipped when no view
        // is attached.
        viewCommands.afterApply(command)
    }

    /**
     * The strategy class is fixed here, so the interface's annotations are not read by this class.
     */
    private class Command(tag: String, val call: (TrackingTripView) -> Unit) :
        ViewCommand<TrackingTripView>(tag, AddToEndSingleTagStrategy::class.java) {
        /**
         * Runs the stored closure, which holds the original arguments.
         */
        override fun apply(mvpView: TrackingTripView) = call(mvpView)
    }
}
