/*
 * Keeps orders and their related rows in LocalStore, each under its own kind: addresses have the
 * order id as parent, and passenger, car filter and tariff options are keyed or grouped by that
 * id. Network methods pass their arguments to ApiService and hand the reply to the listener
 * through deliver. Most setters go through edit, which loads the order, changes one field and
 * writes it back. The store keeps JSON copies, so a changed Order or Address object is saved only
 * by another put.
 */
package com.cytetec.pro.data.repository.order

import com.cytetec.pro.data.model.CarModel
import android.content.Context
import com.cytetec.pro.data.model.Address
import com.cytetec.pro.data.model.Order
import com.cytetec.pro.data.model.Passenger
import com.cytetec.pro.data.model.Profile
import com.cytetec.pro.data.model.shop.CartItem
import com.cytetec.pro.data.model.shop.OrderTimeInterval
import com.cytetec.pro.data.network.ApiService
import com.cytetec.pro.data.network.OrderRequest
import com.cytetec.pro.data.network.RequestCallbackListener
import com.cytetec.pro.data.network.deliver
import com.cytetec.pro.data.network.response.order.CostResult
import com.cytetec.pro.data.network.response.order.CreateOrderResult
import com.cytetec.pro.data.network.response.order.OrderInfo
import com.cytetec.pro.data.storage.LocalStore
import java.util.UUID
import com.cytetec.pro.data.network.response.trip.TripInfoResult

/**
 * Orders on the device, above all the "temp" one the user is preparing, with their addresses,
 * passenger and delivery slots; and the order requests to the back end.
 */
class OrderRepository(private val store: LocalStore, private val apiService: ApiService) {

    /**
     * Scans every stored order in first-write order and returns the last one whose status is
     * "temp", or null when there is none.
     */
    fun getTempOrder(): Order? = store.list<Order>(ORDER).lastOrNull { it.status == "temp" }

    /**
     * Starts a fresh temp order; the previous one goes, with its addresses and passenger.
     */
    fun createTempOrder(tariffId: String = ""): Order {
        // The lookup runs before the new order is stored, so only an earlier temp order can be
        // deleted here.
        getTempOrder()?.let { deleteOrder(it.id) }
        return Order("temp").also {
            // The tariff id is set before put because put stores a JSON snapshot, and later
            // changes to the object would not be saved.
            it.tariffId = tariffId
            store.put(ORDER, it.id, it)
        }
    }

    fun getOrder(id: String): Order? = store.get(ORDER, id)

    fun updateOrder(order: Order) = store.put(ORDER, order.id, order)

    /**
     * Addresses are grouped under the order id and the passenger row is keyed by it, so these
     * deletes reach them without loading the order.
     */
    fun deleteOrder(id: String) {
        store.delete(ORDER, id)
        store.deleteAll(ADDRESS, id)
        store.delete(PASSENGER, id)
    }

    /**
     * Returns an empty list, not null, when the order has no points.
     */
    fun getAddresses(orderId: String): List<Address>? = addresses(orderId)

    /**
     * sortedBy is stable, so points with equal position keep the store's first-write order.
     */
    private fun addresses(orderId: String) = store.list<Address>(ADDRESS, orderId).sortedBy { it.position }

    /**
     * first and last throw NoSuchElementException when the order has no points; with one point,
     * both return it.
     */
    fun getFirstAddress(orderId: String): Address = addresses(orderId).first()

    fun getLastAddress(orderId: String): Address = addresses(orderId).last()

    fun insertAddress(address: Address) {
        // An empty id marks a new point; the random UUID is written onto the caller's object, so a
        // later put of the same object updates that row.
        if (address.id.isEmpty()) address.id = UUID.randomUUID().toString()
        store.put(ADDRESS, address.id, address, address.orderId)
    }

    fun deleteAddress(address: Address) = store.delete(ADDRESS, address.id)

    /**
     * Replaces all of the order's points; list order becomes position.
     */
    fun setAddresses(orderId: String, list: List<Address>) {
        // Clearing first removes points left out of the new list; since every row is then
        // re-inserted, read order also follows the list, e.g. [B, A] gives B position 0 and A
        // position 1.
        store.deleteAll(ADDRESS, orderId)
        list.forEachIndexed { index, address ->
            address.orderId = orderId
            address.position = index
            insertAddress(address)
        }
    }

    fun getPassenger(orderId: String): Passenger? = store.get(PASSENGER, orderId)

    fun setPassenger(orderId: String, passenger: Passenger?) {
        // The passenger is kept twice, as its own row keyed by the order id and inside the order
        // through edit; null clears both.
        if (passenger == null) store.delete(PASSENGER, orderId) else store.put(PASSENGER, orderId, passenger)
        edit(orderId) { it.passenger = passenger }
    }

    fun setOrderPromo(orderId: String, promo: String) = edit(orderId) { it.promo = promo }

    fun setOrderProviderAddress(orderId: String, addressId: String?) = edit(orderId) { it.providerAddressId = addressId }

    fun setOrderDeliveryType(orderId: String, type: String) = edit(orderId) { it.deliveryType = type }

    fun setOrderDeliveryCost(orderId: String, cost: Double) = edit(orderId) { it.deliveryCost = cost }

    fun setOrderBonus(orderId: String, bonus: String) = edit(orderId) { it.bonus = bonus }

    /**
     * Keeps the back end's id of the placed order.
     */
    fun setOrderNumber(orderId: String, number: String) = edit(orderId) { it.orderId = number }

    fun setOrderTimeInterval(orderId: String, intervalId: String) = edit(orderId) { it.orderTimeInterval = intervalId }

    fun getOrderTimeInterval(intervalId: String?): OrderTimeInterval? = intervalId?.let { store.get(INTERVAL, it) }

    fun insertOrderTimeInterval(interval: OrderTimeInterval) {
        // An interval without an intervalId has no key and is not stored.
        interval.intervalId?.let { store.put(INTERVAL, it, interval) }
    }

    fun getOrderPrice(
        context: Context, order: Order, timeInterval: OrderTimeInterval?, profile: Profile,
        addresses: List<Address>, promo: String?, passenger: Passenger?, cart: List<CartItem>,
        summaryCost: String, deliveryType: String?, providerAddressId: String, useBonus: Boolean,
        listener: RequestCallbackListener<CostResult>
    ) {
        // Builds the same OrderRequest as createOrderRequest, leaving prepayment and intercom
        // false and apartment, floor and quantity null.
        apiService.getOrderCost(
            request(order, timeInterval, profile, addresses, promo, passenger, cart, summaryCost,
                deliveryType, providerAddressId, useBonus)
        ).deliver(listener)
    }

    fun createOrderRequest(
        context: Context, order: Order, timeInterval: OrderTimeInterval?, profile: Profile,
        addresses: List<Address>, promo: String?, prepaymentRequired: Boolean, passenger: Passenger?,
        cart: List<CartItem>, summaryCost: String, deliveryType: String, providerAddressId: String,
        apartment: String?, withIntercom: Boolean, floor: String?,
        listener: RequestCallbackListener<CreateOrderResult>, quantity: String? = null
    ) {
        // useBonus is always false for creation; order.bonus is still sent, as read by request.
        apiService.createOrder(
            request(order, timeInterval, profile, addresses, promo, passenger, cart, summaryCost,
                deliveryType, providerAddressId, false, prepaymentRequired, withIntercom, apartment, floor, quantity)
        ).deliver(listener)
    }

    fun requestOrderInfo(
        profile: Profile, withWorker: Boolean, withCar: Boolean, orderId: String,
        listener: RequestCallbackListener<OrderInfo>
    ) {
        apiService.getOrderInfo(orderId, profile.clientId, withWorker, withCar).deliver(listener)
    }

    // The taxi order screen: address look-ups, the client's own addresses and active orders.
    fun requestReverse(lat: Double, lon: Double, listener: RequestCallbackListener<Address>) {
        apiService.getReverse(lat, lon).deliver(listener)
    }

    fun searchAddress(text: String, lat: Double, lon: Double, listener: RequestCallbackListener<List<Address>>) {
        apiService.searchAddress(text, lat, lon).deliver(listener)
    }

    fun requestClientAddresses(profile: Profile, listener: RequestCallbackListener<List<Address>>) {
        apiService.getClientAddresses(profile.clientId, profile.phone, profile.cityId).deliver(listener)
    }

    fun getHistoryAddresses(): List<Address> = store.list("history_address")

    fun saveHistoryAddresses(list: List<Address>) {
        // Entries are keyed "0", "1", ... by list index, so reads keep the list's order; clearing
        // first drops entries past the new list's length.
        store.deleteAll("history_address")
        list.forEachIndexed { index, address -> store.put("history_address", index.toString(), address) }
    }

    fun requestActiveOrders(profile: Profile, listener: RequestCallbackListener<List<OrderInfo>>) {
        apiService.getActiveOrders(profile.clientId, profile.phone).deliver(listener)
    }

    /**
     * The car models the user does not want for the order.
     */
    fun getCheckedCarModels(orderId: String): List<CarModel> = store.list("car_filter", orderId)

    fun setCheckedCarModels(orderId: String, list: List<CarModel>) {
        store.deleteAll("car_filter", orderId)
        // Keys join order id and model id, e.g. order "o1" and model "m5" give "o1/m5", so one
        // model can be filtered in several orders; the order id as parent lets getCheckedCarModels
        // read only this order's models.
        list.forEach { store.put("car_filter", orderId + "/" + it.modelId, it, orderId) }
    }

    /**
     * The ids of the tariff options (wishes) chosen for the order.
     */
    fun getTariffOptionIds(orderId: String): List<String> =
        store.get("tariff_options", orderId, Array<String>::class.java)?.toList() ?: emptyList()

    /**
     * The list is stored as a JSON array, which getTariffOptionIds reads back as Array<String>; if
     * nothing is stored, that read gives an empty list.
     */
    fun setTariffOptionIds(orderId: String, ids: List<String>) = store.put("tariff_options", orderId, ids)

    // The shops main screen needs each active order's type to open the right screen.
    fun requestActiveOrderList(profile: Profile, listener: RequestCallbackListener<List<Order>>) {
        apiService.getActiveOrderList(profile.clientId, profile.phone).deliver(listener)
    }

    /**
     * Argument order follows OrderRequest's positional constructor; tariff options and the car
     * filter are read from the store at call time, and only the model ids of filtered cars are
     * sent.
     */
    private fun request(
        order: Order, timeInterval: OrderTimeInterval?, profile: Profile, addresses: List<Address>,
        promo: String?, passenger: Passenger?, cart: List<CartItem>, summaryCost: String,
        deliveryType: String?, providerAddressId: String, useBonus: Boolean,
        prepaymentRequired: Boolean = false, withIntercom: Boolean = false,
        apartment: String? = null, floor: String? = null, quantity: String? = null
    ) = OrderRequest(
        order.tariffId, profile.cityId, profile.clientId, profile.phone, profile.paymentType,
        profile.pan, profile.company, order.orderType, order.orderTime, order.comment, order.bonus,
        addresses, promo, passenger, cart, summaryCost, deliveryType, providerAddressId,
        timeInterval?.intervalId, useBonus, prepaymentRequired, withIntercom, apartment, floor, quantity,
        getTariffOptionIds(order.id), getCheckedCarModels(order.id).map { it.modelId }
    )

    /**
     * Load, change, save: for an id with no stored order, the change lambda never runs and nothing
     * is written.
     */
    private fun edit(orderId: String, change: (Order) -> Unit) {
        getOrder(orderId)?.let {
            change(it)
            updateOrder(it)
        }
    }

    companion object {
        const val ORDER = "order"
        const val ADDRESS = "address"
        const val PASSENGER = "passenger"
        const val INTERVAL = "time_interval"
    }

    // The tracking screen's poll of a placed order, and its cancellation.
    fun requestTripInfo(profile: Profile, orderId: String, listener: RequestCallbackListener<TripInfoResult>) {
        apiService.getTripInfo(orderId, profile.clientId).deliver(listener)
    }

    fun rejectTripRequest(profile: Profile, orderId: String, listener: RequestCallbackListener<OrderInfo>) {
        // Cancellation only calls the back end; the stored order is left as it is.
        apiService.rejectOrder(orderId, profile.clientId).deliver(listener)
    }
}
