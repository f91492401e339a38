/*
 * Polls one order's trip details from the back end and turns each answer into view commands: trip
 * info, address list, route line, worker, and finally the screen state. The profile is read once
 * and shared by every request. pollRequest holds the live request's disposable from onPreExecute
 * until onPostExecute, and requestTripInfo returns early while it is set and not disposed.
 * rejectTripRequest shows loading, then success with an action code, and every failure becomes a
 * warning that names the order.
 */
package com.cytetec.pro.ui.tracking.trip

import android.content.Context
import com.cytetec.pro.R
import com.cytetec.pro.data.model.Address
import com.cytetec.pro.data.model.Profile
import com.cytetec.pro.data.model.RouteLinePoint
import com.cytetec.pro.data.model.trip.TripPoint
import com.cytetec.pro.data.network.RequestCallbackListener
import com.cytetec.pro.data.network.response.order.OrderInfo
import com.cytetec.pro.data.network.response.trip.TripInfoResult
import com.cytetec.pro.data.repository.order.OrderRepository
import com.cytetec.pro.data.repository.profile.ProfileRepository
import com.cytetec.pro.data.repository.shop.ShopRepository
import com.cytetec.pro.data.repository.tenant.TenantRepository
import com.cytetec.pro.data.state.ScreenState
import com.cytetec.pro.data.storage.dao.TenantDao
import com.cytetec.pro.data.storage.mappers.shop.ProviderAddressToAddressMapper
import com.cytetec.pro.util.ErrorUtils
import com.google.android.gms.maps.model.LatLng
import io.reactivex.disposables.Disposable
import moxy.MvpPresenter

/**
 * Follows one placed order (taxi trip or shop delivery) by polling the back end; the fragment
 * drives the poll.
 */
class TrackingTripPresenter(
    private val context: Context,
    private val profileRepository: ProfileRepository,
    private val orderRepository: OrderRepository,
    private val tenantRepository: TenantRepository,
    private val tenantDao: TenantDao,
    private val shopRepository: ShopRepository,
    private val providerAddressToAddressMapper: ProviderAddressToAddressMapper,
    private val id: String,
    private val number: String
) : MvpPresenter<TrackingTripView>() {

    /**
     * Loaded on first use, which is normally onFirstViewAttach; every later request reuses the
     * same profile object.
     */
    private val profile: Profile by lazy { profileRepository.getProfile() }
    // One poll at a time: a slow answer is not overtaken by the next tick.
    private var pollRequest: Disposable? = null

    /**
     * If both the profile's city and the first tenant city are null, initVars is never sent.
     */
    override fun onFirstViewAttach() {
        // The profile's city, else the tenant's first one.
        (tenantRepository.getCity(profile.cityId) ?: tenantDao.getFirstCity())?.let { viewState.initVars(profile, it) }
    }

    fun requestTripInfo(id: String) {
        // A null disposable (no request yet, or cleared in onPostExecute) or a disposed one lets a
        // new poll start; only a live one blocks it.
        if (pollRequest?.isDisposed == false) return
        orderRepository.requestTripInfo(profile, id, object : RequestCallbackListener<TripInfoResult> {
            override fun onPreExecute(disposable: Disposable) {
                // Stored before the answer arrives, so a tick that comes while this request is
                // running hits the guard above.
                pollRequest = disposable
            }

            override fun onSuccess(result: TripInfoResult) {
                // An answer without a trip counts as a failure: warning(null) falls back to the
                // connection message, and no other command is sent.
                val trip = result.trip ?: return viewState.showScreenState(warning(null))
                viewState.showTripInfo(trip, result.clientInfo, result.tariffName, result.options)
                val points = trip.points
                if (points.isNotEmpty()) {
                    // Both lists are in the same order, one address per point, and the first and
                    // last point ids mark start and end. With no points, none of these three
                    // commands is sent, so the view keeps the last ones it had.
                    viewState.showAddressList(points, points.map { toAddress(it) }, points.first().pointId, points.last().pointId)
                    // Points missing lat or lon stay in the address list but leave the line. For
                    // example, three points whose middle one has no lon give a two-point line. The
                    // same coordinates go out twice in one Pair, as RouteLinePoint and as LatLng.
                    val line = points.filter { it.lat != null && it.lon != null }
                        .map { RouteLinePoint(it.lat!!.toDouble(), it.lon!!.toDouble()) }
                    viewState.showRouteLine(Pair(line, line.map { LatLng(it.lat, it.lon) }))
                }
                viewState.showWorker(result.worker)
                // Sent last, after all the content commands of this poll.
                viewState.showScreenState(ScreenState.Success())
            }

            override fun onError(throwable: Throwable) {
                viewState.showScreenState(warning(throwable))
            }

            override fun onPostExecute() {
                // Clearing it here lets the next tick poll again.
                pollRequest = null
            }
        })
    }

    /**
     * A cancelled order closes the screen (action 1).
     */
    fun rejectTripRequest(id: String) {
        // There is no guard here, so every call sends its own request.
        orderRepository.rejectTripRequest(profile, id, object : RequestCallbackListener<OrderInfo> {
            override fun onPreExecute(disposable: Disposable) {
                viewState.showScreenState(ScreenState.Loading)
            }

            override fun onSuccess(result: OrderInfo) {
                // Any status group other than "rejected" gives action 0.
                viewState.showScreenState(ScreenState.Success(if (result.statusGroup == "rejected") 1 else 0))
            }

            override fun onError(throwable: Throwable) {
                viewState.showScreenState(warning(throwable))
            }

            override fun onPostExecute() {}
        })
    }

    private fun warning(throwable: Throwable?): ScreenState {
        // A throwable is mapped to a string resource; a null one uses the connection message.
        val error = context.getString(throwable?.let { ErrorUtils.getErrorDescription(it) } ?: R.string.error_connecting_internet)
        // An empty number falls back to the id. For example, number "" and id "57" give the
        // order_number text for "57", then ": " and the error text.
        return ScreenState.Warning(context.getString(R.string.order_number, number.ifEmpty { id }) + ": " + error)
    }

    /**
     * A shop order's pickup point is the provider's branch, sent under the branch's id; it is
     * shown as that branch.
     */
    private fun toAddress(point: TripPoint): Address =
        shopRepository.getProviderAddress(point.pointId)?.let { providerAddressToAddressMapper.responseToCached(it) }
            ?: Address().apply {
                lat = point.lat
                lon = point.lon
                // Nulls are skipped in the join, so street "Lenin" with no house gives "Lenin".
                label = point.label ?: listOfNotNull(point.street, point.house).joinToString(" ")
                street = point.street
                house = point.house ?: ""
                city = point.city ?: ""
            }
}
