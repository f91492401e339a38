package com.cytetec.pro.ui.main.taxi.fragments

import android.content.Context
import android.graphics.Point
import com.cytetec.pro.R
import com.cytetec.pro.data.PreferencesHelper
import com.cytetec.pro.data.model.Address
import com.cytetec.pro.data.model.Car
import com.cytetec.pro.data.model.City
import com.cytetec.pro.data.model.Order
import com.cytetec.pro.data.model.Profile
import com.cytetec.pro.data.model.tariff.Tariff
import com.cytetec.pro.data.model.tariff.TariffGroup
import com.cytetec.pro.data.network.RequestCallbackListener
import com.cytetec.pro.data.network.RequestStatusListener
import com.cytetec.pro.data.network.response.ClientBalancesResult
import com.cytetec.pro.data.network.response.order.CostResult
import com.cytetec.pro.data.network.response.order.CreateOrderResult
import com.cytetec.pro.data.network.response.order.OrderInfo
import com.cytetec.pro.data.network.response.trip.TripOptionsItem
import com.cytetec.pro.data.repository.order.OrderRepository
import com.cytetec.pro.data.repository.profile.ProfileRepository
import com.cytetec.pro.data.repository.tenant.TenantRepository
import com.cytetec.pro.data.state.ScreenState
import com.cytetec.pro.util.DetectCity
import com.cytetec.pro.util.ErrorUtils
import com.google.android.gms.maps.model.LatLng
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import moxy.MvpPresenter
import timber.log.Timber
import java.util.Date

/**
 * The taxi order being prepared: the temp order with its points, the tariff lists of the city,
 * the price, and placing the order until the back end accepts it.
 */
class MainPresenter(
    private val context: Context,
    private val profileRepository: ProfileRepository,
    private val orderRepository: OrderRepository,
    private val tenantRepository: TenantRepository,
    private val preferencesHelper: PreferencesHelper
) : MvpPresenter<MainView>() {

    var profile: Profile = profileRepository.getProfile()
    var tariff: Tariff? = null
    var order: Order = orderRepository.getTempOrder() ?: orderRepository.createTempOrder()

    /**
     * The options (wishes) the current tariff offers.
     */
    var tariffOptions: List<TripOptionsItem> = emptyList()

    private var addresses: MutableList<Address> = mutableListOf()
    private var tariffList: List<Tariff> = emptyList()
    private var tariffGroupId: String? = null
    private var offeredPrice: String? = null
    private var costRequest: Disposable? = null
    // The points and chosen options the cards' prices were computed for.
    private var pricedFor: Pair<List<LatLng>, List<String>>? = null
    private var reverseRequest: Disposable? = null
    private val requests = CompositeDisposable()

    private fun <T> listener(
        onStart: (Disposable) -> Unit = {},
        onError: (Throwable) -> Unit = { Timber.e(it) },
        onSuccess: (T) -> Unit
    ) = object : RequestCallbackListener<T> {
        override fun onPreExecute(disposable: Disposable) {
            requests.add(disposable)
            onStart(disposable)
        }

        override fun onSuccess(result: T) = onSuccess(result)
        override fun onError(throwable: Throwable) = onError(throwable)
        override fun onPostExecute() {}
    }

    private fun repeatable(action: () -> Unit): (Throwable) -> Unit = {
        Timber.e(it)
        viewState.showNetworkErrorDialog(object : RequestStatusListener {
            override fun onRepeat() = action()
        })
    }

    /**
     * A first start has no tenant cities stored: they are fetched, and the map then looks up the
     * city at the current location again.
     */
    override fun onFirstViewAttach() {
        if (tenantRepository.getTenantCityList().isEmpty()) requestCityList()
    }

    private fun requestCityList() {
        tenantRepository.requestCityList(listener<List<City>>(onError = repeatable { requestCityList() }) {
            viewState.onFirstLaunch()
        })
    }

    /**
     * Shows the stored profile at once; a signed-in client's balances then come from the back end.
     */
    fun checkProfileUpdates() {
        profile = profileRepository.getProfile()
        viewState.showProfile(profile)
        if (!profile.authorized) return
        tenantRepository.getClientBalance(profile, listener<ClientBalancesResult> { result ->
            result.currency?.code?.let { profile.balanceCurrency = it }
            profile.balanceValue = result.personalBalance?.value ?: profile.balanceValue
            profile.bonusValue = result.personalBonus?.value ?: profile.bonusValue
            profileRepository.updateProfile(profile)
            viewState.showProfile(profile)
        })
    }

    /**
     * The order being prepared survives restarts; a new one starts with a "locating" pickup that
     * the first reverse geocoding replaces.
     */
    fun prepareTempOrder() {
        order = orderRepository.getTempOrder() ?: orderRepository.createTempOrder(tariff?.tariffId ?: "")
        addresses = orderRepository.getAddresses(order.id).orEmpty().toMutableList()
        if (addresses.isEmpty()) addresses.add(Address(false, "FAKE", context.getString(R.string.locating)))
        viewState.showOrder(order)
        showAddresses(false)
    }

    /**
     * A signed-in client with an order under way goes straight to its tracking.
     */
    fun checkOrderAndAddress(checkStatus: Boolean) {
        if (!checkStatus || !profile.authorized) return
        orderRepository.requestActiveOrders(profile, listener<List<OrderInfo>> { result ->
            result.firstOrNull()?.let {
                viewState.startTracking(it.orderId.orEmpty(), it.orderNumber.orEmpty(), "TAXI", it.status.orEmpty(), null)
            }
        })
    }

    fun requestReverse(latLng: LatLng) {
        reverseRequest?.dispose()
        orderRepository.requestReverse(latLng.latitude, latLng.longitude, listener<Address>(
            onStart = { reverseRequest = it },
            onError = repeatable { requestReverse(latLng) }
        ) { address ->
            if (address.isAddressEmpty) {
                address.lat = latLng.latitude.toString()
                address.lon = latLng.longitude.toString()
            }
            // The pickup is known: the pin takes its place above the sheet (the point is not used).
            viewState.onMarkerPositionReceived(Point())
            viewState.onReverseReceived(address)
        })
    }

    /**
     * Placeholder points ("locating", "not served") are shown but never stored with the order. A
     * new pickup from the search or the map pick gets the city check that a map move runs.
     */
    fun updateAddresses(addresses: MutableList<Address>, shouldRequestCost: Boolean) {
        val picked = addresses.firstOrNull()?.takeIf { it.useType == "AUTOCOMPLETE" && it !== this.addresses.firstOrNull() }
        this.addresses = addresses.toMutableList()
        if (this.addresses.none { it.useType == "FAKE" }) orderRepository.setAddresses(order.id, this.addresses)
        showAddresses(shouldRequestCost)
        picked?.location?.let { viewState.onPolygonDetect(DetectCity(tenantRepository.getTenantCityList()).getCity(it.latitude, it.longitude)) }
    }

    /**
     * The summary goes first: the view shows it with the next address block. The trip's time,
     * distance and route line come with the price (getOrderPrice).
     */
    private fun showAddresses(shouldRequestCost: Boolean) {
        viewState.showOrderSummaryData(0.0, 0.0)
        viewState.showAddressList(addresses, shouldRequestCost)
    }

    fun isCityChanged(city: City): Boolean = profile.cityId != city.cityId

    fun updateProfile(profile: Profile) {
        this.profile = profile
        profileRepository.updateProfile(profile)
        viewState.showProfile(profile)
    }

    fun getLocalTariffList(): List<Tariff> = tenantRepository.getTariffList(profile.cityId)

    /**
     * Tariffs and groups of the profile's city from the back end; the time of the answer makes the
     * stored list fresh for the next start.
     */
    fun getTariffListRequest() {
        val cityId = profile.cityId
        tenantRepository.requestTariffList(cityId, listener<List<Tariff>>(onError = repeatable { getTariffListRequest() }) { result ->
            tenantRepository.saveTariffList(result)
            preferencesHelper.setText("save_tariff", Date().time.toString())
            tenantRepository.requestTariffGroupList(cityId, listener<List<TariffGroup>>(onError = {
                Timber.e(it)
                refreshTariffList(tariffGroupId)
            }) { groups ->
                tenantRepository.saveTariffGroupList(groups.sortedBy { it.sort })
                refreshTariffList(tariffGroupId)
            })
        })
    }

    /**
     * Shows the stored tariffs of the group (the first group when none is chosen yet) and keeps
     * the chosen tariff when it is among them. The store is read off the main thread, so the list
     * reaches the view after the caller (onPolygonDetect) has finished its own panel changes.
     */
    fun refreshTariffList(groupId: String?) {
        Single.fromCallable { Pair(tenantRepository.getTariffGroupList(), getLocalTariffList()) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ showTariffs(groupId, it.first, it.second) }, { Timber.e(it) })
            .let { requests.add(it) }
    }

    private fun showTariffs(groupId: String?, groups: List<TariffGroup>, all: List<Tariff>) {
        val group = groups.firstOrNull { it.groupId == groupId } ?: groups.firstOrNull()
        tariffGroupId = group?.groupId
        viewState.showTariffGroup(group)
        viewState.showTariffGroupList(groups.map { Pair(it == group, it) })

        val list = all.filter { group == null || it.groupId == group.groupId }.ifEmpty { all }
        val selectedId = tariff?.tariffId ?: order.tariffId
        val selected = list.firstOrNull { it.tariffId == selectedId } ?: list.firstOrNull()
        list.forEach { it.isSelected = it == selected }
        tariffList = list
        viewState.showTariffList(list, list.any { it.name.length > LONG_NAME })
        selectTariff(selected)
    }

    fun clearTariffList() {
        tariff = null
        tariffList = emptyList()
        tariffOptions = emptyList()
        viewState.showTariffList(emptyList(), false)
        viewState.showTariffGroupList(emptyList())
        viewState.showTariffOptionsAllowed(false, false)
    }

    fun getClientHistoryAddress(profile: Profile) {
        orderRepository.requestClientAddresses(profile, listener<List<Address>> { orderRepository.saveHistoryAddresses(it) })
    }

    fun onTariffSelected(tariff: Tariff) {
        tariffList = tariffList.map { if (it == tariff) tariff else it }
        selectTariff(tariff)
    }

    fun onTariffGroupSelected(group: TariffGroup) {
        tariffGroupId = group.groupId
        viewState.showTariffGroup(group)
    }

    /**
     * The view asks for the price and cars itself when the tariff is shown with requests.
     */
    private fun selectTariff(selected: Tariff?) {
        tariff = selected
        selected?.let {
            order.tariffId = it.tariffId
            orderRepository.updateOrder(order)
        }
        viewState.showTariff(selected, selected != null)
        requestTariffOptions(selected)
    }

    private fun requestTariffOptions(selected: Tariff?) {
        tariffOptions = emptyList()
        viewState.showTariffOptionsAllowed(false, false)
        if (selected == null || selected.forShop || selected.tariffLink == "1") return
        tenantRepository.requestTariffOptions(selected.tariffId, listener<List<TripOptionsItem>> { result ->
            if (tariff?.tariffId != selected.tariffId) return@listener
            tariffOptions = result
            viewState.showTariffOptionsAllowed(result.isNotEmpty(), getCheckedTariffOptionIds().isNotEmpty())
        })
    }

    /**
     * The chosen options the current tariff still offers.
     */
    fun getCheckedTariffOptionIds(): List<String> {
        val offered = tariffOptions.mapNotNull { it.optionId }
        return orderRepository.getTariffOptionIds(order.id).filter { offered.contains(it) }
    }

    fun updateTariffOptions(checkedIds: List<String>) {
        orderRepository.setTariffOptionIds(order.id, checkedIds)
        viewState.showTariffOptionsAllowed(tariffOptions.isNotEmpty(), checkedIds.isNotEmpty())
    }

    fun getTariffOptionNames(tariffId: String): String {
        if (tariffId != tariff?.tariffId) return ""
        val checked = getCheckedTariffOptionIds()
        return tariffOptions.filter { checked.contains(it.optionId) }.joinToString(", ") { it.name.orEmpty() }
    }

    fun updateMarker(marker: Pair<Boolean, Pair<Boolean, String>>) {
        viewState.showMarker(marker)
    }

    /**
     * The price of the current tariff for the current points; the free cars near the pickup come
     * with it. Nothing is asked while the pickup is a placeholder. Other points or options take
     * the other cards' prices away.
     */
    fun getOrderPrice() {
        val current = tariff ?: return
        if (addresses.isEmpty() || addresses.any { it.useType == "FAKE" || it.isAddressEmpty }) return
        val basis = Pair(addresses.map { it.location }, orderRepository.getTariffOptionIds(order.id))
        if (basis != pricedFor && tariffList.any { it.predvPrice != null }) {
            tariffList.forEach { it.predvPrice = null }
            viewState.showTariffList(tariffList, tariffList.any { it.name.length > LONG_NAME })
        }
        pricedFor = basis
        order.tariffId = current.tariffId
        orderRepository.getOrderPrice(
            context, order, null, profile, addresses, order.promo, order.passenger, emptyList(), "0", null, "", false,
            listener<CostResult>(onStart = { costRequest = it }) { result ->
                current.predvPrice = result.summaryCost
                order.price = result.summaryCost
                orderRepository.updateOrder(order)
                tariffList.firstOrNull { it.tariffId == current.tariffId }?.predvPrice = result.summaryCost
                viewState.showTariffList(tariffList, tariffList.any { it.name.length > LONG_NAME })
                // The durations redraw the map's objects, so the route line follows them.
                viewState.showCarsDuration(result.carsDuration.orEmpty())
                val line = result.routeLine.orEmpty()
                if (line.size > 1) viewState.showRouteLine(Pair(line, line.map { LatLng(it.lat, it.lon) }))
                viewState.showOrderSummaryData(result.summaryTime ?: 0.0, result.summaryDistance ?: 0.0)
                viewState.updateAddressBlock(addresses)
            }
        )
        val pickup = addresses[0].location
        tenantRepository.requestFreeCars(pickup.latitude, pickup.longitude, current.tariffId, listener<List<Car>> {
            viewState.showCarList(it)
        })
    }

    fun cancelOrderPriceRequest() {
        costRequest?.dispose()
    }

    /**
     * Places the order; the view then polls requestOrderInfo until the back end decides.
     */
    fun createOrder(price: String?, qty: String?, prepaymentRequired: Boolean) {
        val current = tariff ?: return
        order.tariffId = current.tariffId
        order.orderType = "TAXI"
        offeredPrice = price
        viewState.showScreenState(ScreenState.Loading)
        orderRepository.createOrderRequest(
            context, order, null, profile, addresses, order.promo, prepaymentRequired, order.passenger, emptyList(),
            price ?: order.price ?: "0", "", "", null, false, null,
            quantity = qty, listener = listener<CreateOrderResult>(onError = {
                Timber.e(it)
                viewState.showScreenState(ScreenState.Warning(context.getString(ErrorUtils.getErrorDescription(it))))
            }) { result ->
                order.status = result.type ?: "new"
                order.orderId = result.orderId.orEmpty()
                order.orderNumber = result.orderNumber
                orderRepository.updateOrder(order)
                viewState.initCheckingOrderInfo(true, false)
            }
        )
    }

    /**
     * Rejected orders stop the polling with a warning; an accepted one (no prepayment awaited)
     * stops it and opens tracking.
     */
    fun requestOrderInfo() {
        orderRepository.requestOrderInfo(profile, false, false, order.orderId, listener<OrderInfo> { result ->
            when {
                result.statusGroup == "rejected" -> {
                    viewState.initCheckingOrderInfo(false, false)
                    viewState.showOrderCreationWarning()
                }
                (result.waitingPrepayment ?: 0) == 0 -> {
                    order.status = result.status ?: result.statusGroup
                    order.orderNumber = result.orderNumber ?: order.orderNumber
                    orderRepository.updateOrder(order)
                    viewState.initCheckingOrderInfo(false, true)
                }
            }
        })
    }

    /**
     * Opens tracking of the placed order; the screen goes on with a new temp order from the same
     * pickup, its tariff's rows showing the order's own (still empty) options and filter.
     */
    fun startTracking() {
        val placed = order
        viewState.showScreenState(ScreenState.Success())
        viewState.startTracking(
            placed.orderId, placed.orderNumber.orEmpty(), if (offeredPrice != null) "TAXI_OFFERED" else "TAXI",
            placed.status.orEmpty(), offeredPrice
        )
        offeredPrice = null
        order = orderRepository.createTempOrder(placed.tariffId)
        updateAddresses(addresses.take(1).toMutableList(), false)
        viewState.showOrder(order)
        selectTariff(tariff)
    }

    fun isCarFilerSizeEmpty(): Boolean = orderRepository.getCheckedCarModels(order.id).isEmpty()

    fun getCheckedCarModelNames(): String = orderRepository.getCheckedCarModels(order.id).joinToString(", ") { it.name }

    fun resetCheckedCarModelList() {
        orderRepository.setCheckedCarModels(order.id, emptyList())
    }

    /**
     * The placed order takes its filter and options with it; nothing of them is kept.
     */
    fun resetAllCheckedCarModelList() {
        resetCheckedCarModelList()
        orderRepository.setTariffOptionIds(order.id, emptyList())
    }

    fun prepareOrderTime(time: String) {
        order.orderTime = time
        updateOrder(order)
    }

    fun updateOrder(order: Order) {
        this.order = order
        orderRepository.setPassenger(order.id, order.passenger)
        orderRepository.updateOrder(order)
        viewState.showOrder(order)
    }

    override fun onDestroy() {
        requests.dispose()
        super.onDestroy()
    }

    private companion object {
        // Tariff names longer than this need the wide cards.
        const val LONG_NAME = 12
    }
}
