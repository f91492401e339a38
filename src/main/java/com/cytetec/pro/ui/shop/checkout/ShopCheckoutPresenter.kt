/*
 * Runs the shop checkout screen. onFirstViewAttach loads the temporary order, its tariff, the
 * profile, the cart and the passenger, and every later method works on those shared fields, mainly
 * order, addressList, addressId and providerId. Address and delivery-type changes go through
 * updateAddress, which rewrites the order's first stored address, persists the order and asks for
 * a new price. getOrderPrice first rebuilds addressList through prepareAddresses, then sends
 * orderAddresses and stores the delivery slots it gets back. Order times are checked against the
 * provider address's working hours in checkProviderAddress and prepareOrderTime, which share
 * minOrderTime. createOrder submits the order, and once it no longer waits for prepayment,
 * directly or later through requestOrderInfo, the order is saved with its number and the cached
 * shop data is removed.
 */
package com.cytetec.pro.ui.shop.checkout

import android.content.Context
import android.widget.Toast
import com.google.android.gms.maps.model.LatLng
import com.cytetec.pro.AppParams
import com.cytetec.pro.R
import com.cytetec.pro.data.PreferencesHelper
import com.cytetec.pro.data.model.Address
import com.cytetec.pro.data.model.Country
import com.cytetec.pro.data.model.Order
import com.cytetec.pro.data.model.Passenger
import com.cytetec.pro.data.model.PaymentType
import com.cytetec.pro.data.model.Profile
import com.cytetec.pro.data.model.base.Point
import com.cytetec.pro.data.model.shop.CartItem
import com.cytetec.pro.data.model.shop.OrderTimeInterval
import com.cytetec.pro.data.model.shop.Provider
import com.cytetec.pro.data.model.shop.ProviderAddress
import com.cytetec.pro.data.model.tariff.Tariff
import com.cytetec.pro.data.network.RequestCallbackListener
import com.cytetec.pro.data.network.response.ClientBalancesResult
import com.cytetec.pro.data.network.response.order.CostResult
import com.cytetec.pro.data.network.response.order.CreateOrderResult
import com.cytetec.pro.data.network.response.order.OrderInfo
import com.cytetec.pro.data.repository.order.OrderRepository
import com.cytetec.pro.data.repository.profile.ProfileRepository
import com.cytetec.pro.data.repository.shop.ShopRepository
import com.cytetec.pro.data.repository.tenant.TenantRepository
import com.cytetec.pro.data.state.ScreenState
import com.cytetec.pro.data.storage.mappers.order.TimeIntervalToOrderTimeIntervalMapper
import com.cytetec.pro.data.storage.mappers.shop.ProviderAddressToAddressMapper
import com.cytetec.pro.util.CollectionHelper
import com.cytetec.pro.util.DateUtils
import com.cytetec.pro.util.DetectCity
import com.cytetec.pro.util.DistanceGPS
import com.cytetec.pro.util.ErrorUtils
import io.reactivex.disposables.Disposable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import moxy.MvpPresenter
import timber.log.Timber

/**
 * Most lateinit fields are assigned in onFirstViewAttach, so reading order, tariff, profile,
 * deliveryType, providerId or currentAddress before that runs throws
 * UninitializedPropertyAccessException.
 */
class ShopCheckoutPresenter(val context: Context,
                        private val profileRepository: ProfileRepository,
                        private val orderRepository: OrderRepository,
                        private val shopRepository: ShopRepository,
                        private val tenantRepository: TenantRepository,
                        private val preferencesHelper: PreferencesHelper,
                        private val providerAddressToAddressMapper: ProviderAddressToAddressMapper,
                        private val timeIntervalToOrderTimeIntervalMapper: TimeIntervalToOrderTimeIntervalMapper)
    : MvpPresenter<ShopCheckoutView>() {

    lateinit var deliveryType: String
    /**
     * Copied from order.tariffId; it keys the cart in shopRepository for getCartList and
     * deleteCartList.
     */
    var tariffId = ""
    lateinit var providerId: String
    /**
     * Id of the provider address used for pricing and working hours; prepareAddresses replaces it
     * with the id of the stored provider address.
     */
    var addressId = ""
    /**
     * Earliest allowed order time in "dd.MM.yyyy HH:mm:ss" form, set by checkProviderAddress when
     * an immediate order is not possible; while empty, prepareOrderTime works out its own earliest
     * time.
     */
    var minOrderTime = ""
    lateinit var order: Order
    lateinit var tariff: Tariff
    lateinit var profile: Profile
    var currency: String? = null
    lateinit var currentAddress: Address
    /**
     * Built once from the tenant's city list when the presenter is created; checkIfAddressIsInCity
     * queries it.
     */
    private val detectCity = DetectCity(tenantRepository.getTenantCityList())
    var payments = listOf<PaymentType>()
    var cartList = mutableListOf<CartItem>()
    /**
     * Copy of order.bonus, updated only by refreshBonusCount.
     */
    var paymentBonuses = 0.0
    /**
     * Seeded from the stored order in onFirstViewAttach.
     */
    var deliveryCost = 0.0
    /**
     * Always two slots: index 0 holds the provider address and index 1 the customer's address.
     * Both are empty placeholders until prepareAddresses or checkProviderAddress fills them.
     */
    var addressList: MutableList<Address> = mutableListOf(Address(), Address())
    /**
     * Other person the order is placed for; null means the customer, and showPassenger receives
     * that null check as its first flag.
     */
    var passengerFriend: Passenger? = null
    /**
     * The delivery slots of the last price answer, for the time row to choose from.
     */
    var timeIntervals = listOf<OrderTimeInterval>()

    /**
     * Both `!!` reads of getTempOrder require a temporary order to exist. The order also needs a
     * non-null deliveryType and providerAddressId, and the cart for its tariff must not be empty.
     * The balance request only starts here, and its results arrive later through callbacks.
     */
    override fun onFirstViewAttach() {
        currentAddress = orderRepository.getLastAddress(orderRepository.getTempOrder()!!.id)
        order = orderRepository.getTempOrder()!!
        tariffId = order.tariffId
        tariff = tenantRepository.getTariff(tariffId)
        // Bonus data is attached to the tariff before initVars so that the view receives it
        // together with the tariff.
        tariff.bonusData = tenantRepository.getBonusData(tariffId)
        profile = profileRepository.getProfile()
        deliveryCost = order.deliveryCost
        deliveryType = order.deliveryType!!
        cartList = shopRepository.getCartList(tariffId).toMutableList()
        // The provider is taken from the first cart item, so an empty cart throws
        // IndexOutOfBoundsException here.
        providerId = cartList[0].providerId!!
        payments = profileRepository.getPaymentList()
        addressId = order.providerAddressId!!
        viewState.initVars(profile, order, tariff)
        viewState.showAddress(currentAddress)
        viewState.showDeliveryType(deliveryType)
        getClientBalance()
        passengerFriend = orderRepository.getPassenger(order.id)
        viewState.showPassenger(passengerFriend == null, passengerFriend)
    }

    /**
     * Reloads the order's last stored address, for example after another screen edited it. Only
     * currentAddress and the view change; slot 1 of addressList keeps its old value until
     * prepareAddresses runs.
     */
    fun refreshAddressView() {
        val address = orderRepository.getLastAddress(order.id)
        viewState.showAddress(address)
        currentAddress = address

    }

    /**
     * Rebuilds the two address slots from stored data before a price request. With no provider
     * addresses it shows a long toast and throws IndexOutOfBoundsException, which propagates out
     * of getOrderPrice. Otherwise the address named by order.providerAddressId must exist in the
     * repository.
     */
    fun prepareAddresses() {
        if(providerAddresses.isEmpty()) {
            Toast.makeText(context,"Provider should have at least one address",Toast.LENGTH_LONG).show()
            throw IndexOutOfBoundsException("Provider should have at least one address")
        } else {
            val providerAddress = shopRepository.getProviderAddress(order.providerAddressId!!)!!
            addressList[0] = providerAddressToAddressMapper.responseToCached(providerAddress)
            addressList[1] = currentAddress
            // The id is written to addressId, to the repository and to the in-memory order, so
            // createOrder, checkProviderAddress and the stored order all refer to the same
            // provider address.
            val providerAddressId = providerAddress.addressId
            addressId = providerAddressId
            orderRepository.setOrderProviderAddress(order.id, providerAddressId)
            order.providerAddressId = providerAddressId
        }
    }

    /**
     * Keeps the field, the in-memory order, the stored order and the view in agreement;
     * orderAddresses decides on this field.
     */
    fun setOrderDeliveryType(deliveryType: String) {
        this.deliveryType = deliveryType
        order.deliveryType = deliveryType
        orderRepository.setOrderDeliveryType(order.id, deliveryType)
        viewState.showDeliveryType(deliveryType)
    }

    /**
     * Handles a newly chosen point in one of three cases. A ProviderAddress becomes the pickup
     * address at position 0. An Address becomes the delivery address when the provider delivers.
     * For a provider without delivery, an Address is mapped to the nearest provider branch. In
     * every case the order is then persisted, the delivery type is set, the interval is cleared
     * and a new price is requested.
     */
    fun updateAddress(address: Point, deliveryType: String) {
        if (address is ProviderAddress) {
            order.providerAddressId = address.addressId
            val pickupAddress = providerAddressToAddressMapper.responseToCached(address)
            pickupAddress.orderId = order.id
            pickupAddress.position = 0
            val fetchedAddressList = orderRepository.getAddresses(order.id)
            // Only the first stored address is deleted before the insert, so the entry is replaced
            // instead of the order's address list growing.
            if (fetchedAddressList != null && fetchedAddressList.isNotEmpty())
                orderRepository.deleteAddress(orderRepository.getFirstAddress(order.id))
            orderRepository.insertAddress(pickupAddress)
            currentAddress = providerAddressToAddressMapper.responseToCached(address)
            viewState.showAddress(currentAddress)
            // A pickup point is marked as supported without any city check.
            viewState.changeAddressIsSupportedStatus(true)
        } else if (address is Address) {
            // The provider's deliveryType string is turned into a list, and the presence of
            // "delivery" in it decides the branch.
            if (CollectionHelper.convertStringToList(getProvider().deliveryType).contains("delivery")) {
                address.orderId = order.id
                val fetchedAddressList = orderRepository.getAddresses(order.id)
                if (fetchedAddressList != null && fetchedAddressList.isNotEmpty()) {
                    val firstAddress = orderRepository.getFirstAddress(order.id)
                    orderRepository.deleteAddress(firstAddress)
                }
                orderRepository.insertAddress(address)
                currentAddress = address
                viewState.showAddress(address)
            } else {
                // For a provider that only offers pickup, the typed address just selects the
                // closest branch. That branch becomes the order's provider address, currentAddress
                // and the shown address.
                val nearest = getNearestAddress(providerId, address)
                if (nearest != null) {
                    order.providerAddressId = nearest.addressId
                    currentAddress = providerAddressToAddressMapper.responseToCached(nearest)
                }
                val nearestAddress = providerAddressToAddressMapper.responseToCached(nearest!!)
                nearestAddress.orderId = order.id
                nearestAddress.position = 0
                val fetchedAddressList = orderRepository.getAddresses(order.id)
                if (fetchedAddressList != null && fetchedAddressList.isNotEmpty())
                    orderRepository.deleteAddress(orderRepository.getFirstAddress(order.id))
                orderRepository.insertAddress(nearestAddress)
                viewState.showAddress(providerAddressToAddressMapper.responseToCached(nearest))
            }
            // The city check uses the typed address's location, even when the address shown is the
            // nearest branch.
            viewState.changeAddressIsSupportedStatus(checkIfAddressIsInCity(address.location))
        }
        updateOrder(order)
        setOrderDeliveryType(deliveryType)
        // Clearing the interval makes the next price answer select its first slot again, as the
        // null check in getOrderPrice's onSuccess shows.
        order.orderTimeInterval = null
        getOrderPrice()
    }

    /**
     * True when DetectCity matches the point to one of the tenant's cities.
     */
    fun checkIfAddressIsInCity(latLng: LatLng): Boolean {
        return detectCity.getCity(latLng.latitude, latLng.longitude) != null
    }

    private fun getNearestAddress(providerId: String, address: Address): ProviderAddress? {
        val locationList = shopRepository.getProviderAddressList(providerId)
        if (locationList.isEmpty()) return null
        var nearest = locationList[0]
        if (locationList.size > 1)
            for (i in 1 until locationList.size) {
                val tempLocation = locationList[i]
                val newDistance = DistanceGPS.getDistance(
                    tempLocation.lat!!.toDouble(),
                    tempLocation.lon!!.toDouble(),
                    address.lat!!.toDouble(),
                    address.lon!!.toDouble()
                )
                val oldDistance = DistanceGPS.getDistance(
                    nearest.lat!!.toDouble(),
                    nearest.lon!!.toDouble(),
                    address.lat!!.toDouble(),
                    address.lon!!.toDouble()
                )
                if (newDistance < oldDistance)
                    nearest = locationList[i]
            }
        return nearest
    }

    /**
     * The provider must be cached in shopRepository, because `!!` throws otherwise.
     */
    fun getProvider(): Provider {
        return shopRepository.getProvider(providerId)!!
    }

    /**
     * The interval is looked up only when AppParams.WITH_SHOP_INTERVALS is set. The cart is reread
     * from the repository rather than taken from cartList. On success the server id is saved on
     * the order. If the order waits for prepayment, the view starts checking the order and
     * requestOrderInfo finishes it; otherwise the order is finalized and tracking starts. Errors
     * show a warning screen state.
     */
    fun createOrder(withIntercom: Boolean, comment: String) {
        order.comment = comment
        order.orderType = "SHOP"
        val timeInterval = if (AppParams.WITH_SHOP_INTERVALS) {
            orderRepository.getOrderTimeInterval(order.orderTimeInterval)
        } else null
        val prepaymentRequired = tariff.prepaymentRequired
        orderRepository.createOrderRequest(
            context,
            order,
            timeInterval,
            profile,
            orderAddresses,
            order.promo,
            prepaymentRequired,
            passengerFriend,
            shopRepository.getCartList(tariffId),
            getSummaryCost(),
            deliveryType,
            addressId,
            null,
            withIntercom,
            null,
            object : RequestCallbackListener<CreateOrderResult> {
                override fun onPreExecute(disposable: Disposable) {}

                override fun onError(throwable: Throwable) {
                    throwable.printStackTrace()
                    viewState.showScreenState(ScreenState.Warning(context.getString(ErrorUtils.getErrorDescription(throwable))))
                }

                override fun onSuccess(result: CreateOrderResult) {
                    order.orderId = result.orderId.toString()
                    orderRepository.setOrderNumber(order.id, result.orderId.toString())
                    val waitingToPay = result.waitingForPrepayment
                    // A null or any value other than 1 counts as not waiting, so the order is
                    // finalized at once.
                    if (waitingToPay != null && waitingToPay == 1) {
                        viewState.initCheckingOrderInfo(true, false)
                    } else {
                        order.status = result.type
                        order.orderNumber = result.orderNumber
                        order.orderType = "SHOP"
                        updateOrder(order)
                        // The cart and catalogue caches are dropped only after the order has been
                        // saved with its status and number.
                        clearShopData()
                        viewState.startTracking(order.orderId, order.orderNumber, "SHOP")
                    }
                }

                override fun onPostExecute() {}
            })
    }

    /**
     * Calls prepareAddresses first, which can throw before any request is made. A loading state is
     * shown while the request runs. On success the cost is shown and, when intervals are enabled,
     * the returned delivery slots are stored and one of them is displayed.
     */
    fun getOrderPrice() {
        prepareAddresses()
        val timeInterval = if (AppParams.WITH_SHOP_INTERVALS) {
            orderRepository.getOrderTimeInterval(order.orderTimeInterval)
        } else null
        val passenger = order.passenger
        orderRepository.getOrderPrice(
            context,
            order,
            timeInterval,
            profile,
            orderAddresses,
            order.promo,
            passenger,
            shopRepository.getCartList(tariffId),
            getSummaryCost(),
            deliveryType,
            addressId,
            false,
            object : RequestCallbackListener<CostResult> {
                override fun onPreExecute(disposable: Disposable) {
                    viewState.showScreenState(ScreenState.Loading)
                }

                override fun onError(throwable: Throwable) {
                    throwable.printStackTrace()
                    viewState.showScreenState(ScreenState.Warning(context.getString(ErrorUtils.getErrorDescription(throwable))))
                }

                override fun onSuccess(result: CostResult) {
                    viewState.showScreenState(ScreenState.Success())
                    // The order's bonus is added back to the returned cost. For example,
                    // summaryCost "450" with order.bonus 50 is shown as 500.0, and a null
                    // summaryCost counts as 0.
                    val summaryCost = (result.summaryCost?.toDouble() ?: 0.0) + order.bonus.toDouble()
                    val summaryCostNoDiscount = result.summaryCostNoDiscount?.toDoubleOrNull()
                    val deliveryCost = result.deliveryCost?.toDoubleOrNull()
                    viewState.showCostValue(
                        summaryCost,
                        summaryCostNoDiscount,
                        deliveryCost,
                        result.discount
                    )
                    if (AppParams.WITH_SHOP_INTERVALS) {
                        // timeIntervals is replaced even with an empty list, so the time row then
                        // has no slots to offer.
                        val intervalList = timeIntervalToOrderTimeIntervalMapper.responseToCachedList(result.timeInterval)
                        timeIntervals = intervalList
                        // With no slots, the "taking is over" text is shown and both flags are
                        // false.
                        if (intervalList.isEmpty()) viewState.showOrderTime(
                            context.getString(R.string.shop_taking_is_over), false, false
                        )
                        else {
                            // Each slot is stored so that getOrderTimeInterval can later resolve
                            // it by id.
                            for (interval in intervalList) {
                                orderRepository.insertOrderTimeInterval(interval)
                            }
                            // When no slot is chosen yet, as after updateAddress, the first slot
                            // becomes the order's interval, is stored and is shown as "date
                            // value".
                            if (order.orderTimeInterval == null) {
                                val interval = intervalList[0]
                                order.orderTimeInterval = interval.intervalId
                                orderRepository.setOrderTimeInterval(
                                    order.id,
                                    interval.intervalId!!
                                )
                                viewState.showOrderTime(
                                    interval.date + " " + interval.value,
                                    true,
                                    true
                                )
                            } else {
                                // An existing choice is read back from the repository; if it is
                                // not found, nothing is shown.
                                val interval =
                                    orderRepository.getOrderTimeInterval(order.orderTimeInterval!!)
                                interval?.let {
                                    viewState.showOrderTime(
                                        interval.date + " " + interval.value,
                                        true,
                                        true
                                    )
                                }
                            }
                        }
                    }
                }

                override fun onPostExecute() {}
            })
    }

    /**
     * Checks the status of the created order through order.orderId. "rejected" stops the check and
     * shows a warning. waitingPrepayment 0 finalizes the order the same way createOrder does and
     * reports success. Any other answer leaves the order and the view as they are, and errors are
     * only logged.
     */
    fun requestOrderInfo() {
        orderRepository.requestOrderInfo(
            profile,
            false,
            false,
            order.orderId,
            object: RequestCallbackListener<OrderInfo> {
                override fun onPreExecute(disposable: Disposable) {}

                override fun onError(throwable: Throwable) {
                    throwable.printStackTrace()
                    Timber.e("onError ${throwable.message}")
                }

                override fun onSuccess(result: OrderInfo) {
                    when {
                        result.statusGroup == "rejected" -> {
                            viewState.initCheckingOrderInfo(false, false)
                            viewState.showOrderCreationWarning()
                        }
                        result.waitingPrepayment == 0 -> {
                            order.status = result.statusGroup
                            order.orderId = result.orderId.toString()
                            order.orderNumber = result.orderNumber
                            order.orderType = "SHOP"
                            updateOrder(order)
                            clearShopData()
                            viewState.initCheckingOrderInfo(false, true)
                        }
                    }
                }

                override fun onPostExecute() {}
            }
        )
    }

    /**
     * Checks a picked time orderTime ("dd.MM.yyyy HH:mm:ss", or empty for none) against the
     * working hours of provider address addressId. It then sets order.orderTime, shows the result
     * and persists the order. The outer branch depends on whether checkProviderAddress has set
     * minOrderTime.
     */
    fun prepareOrderTime(orderTime: String) {
        val provider = shopRepository.getProvider(providerId)!!
        val providerAddress = shopRepository.getProviderAddress(addressId)!!
        val locationTime = shopRepository.getWorkingHours(providerAddress)
        // Converts minutes to milliseconds; for example, averageDeliveryTime 30 becomes 1,800,000
        // ms.
        val deliveryTime = provider.averageDeliveryTime.toLong() * 1000 * 60
        val preparingTime = provider.averageCookingTime.toLong() * 1000 * 60
        // Now plus preparation plus delivery; it becomes the order time only when there is neither
        // a pick nor a minOrderTime.
        val closest = Date().time + preparingTime + deliveryTime
        // working hours pass midnight when the opening time is not before the closing time
        val closedForNight =
            !DateUtils.compareTime(
                locationTime.first,
                locationTime.second
            )

        // All stored order times use this pattern, and parse throws ParseException for any other
        // form.
        val timeSdf = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault())

        val hourMinuteSdf = SimpleDateFormat("HH:mm", Locale.getDefault())
        val sdfDate = SimpleDateFormat("dd.MM", Locale.getDefault())
        if (minOrderTime.isEmpty()) {
            val fakeTime: Date
            var compareTime: Boolean
            if (orderTime.isNotEmpty()) {
                // In this branch the earliest acceptable pick is now plus 10 minutes, not the
                // preparation and delivery estimate.
                val calendar = Calendar.getInstance()
                calendar.time = Date()
                calendar.add(Calendar.MINUTE, 10)
                val earliestTime = calendar.time.time
                hourMinuteSdf.format(earliestTime)
                val time = timeSdf.parse(orderTime).time
                val currentTimeDate = hourMinuteSdf.format(time)

                val orderTimeDate = timeSdf.format(timeSdf.parse(orderTime))
                val todayDate = timeSdf.format(Date(earliestTime))
                compareTime =
                    DateUtils.compareDate(orderTimeDate, todayDate)
                val isBeforeOpening: Boolean
                val isBeforeClosing: Boolean
                // With overnight hours 10:00 to 02:00, a pick at 23:00 is before closing because
                // it follows 10:00. A pick at 05:00 is neither after 10:00 nor before 02:00, so it
                // is not before closing.
                if (closedForNight) {
                    isBeforeClosing = DateUtils.compareTime(locationTime.first, currentTimeDate)
                            || DateUtils.compareTime(currentTimeDate, locationTime.second)
                } else {
                    isBeforeClosing = DateUtils.compareTime(currentTimeDate, locationTime.second)
                }
                // For the same 10:00 to 02:00 hours, 05:00 lies before 10:00 and after 02:00, so
                // it counts as before opening and is rejected.
                isBeforeOpening = if (closedForNight) {
                    DateUtils.compareTime(currentTimeDate, locationTime.first)
                            && DateUtils.compareTime(locationTime.second, currentTimeDate)
                } else {
                    DateUtils.compareTime(currentTimeDate, locationTime.first)
                }
                // A time is accepted when isBeforeClosing holds and isBeforeOpening does not.
                if (isBeforeClosing && !isBeforeOpening) {
                    fakeTime = Date(time)
                    order.orderTime = timeSdf.format(time)
                    viewState.showOrderTime(hourMinuteSdf.format(time), null, compareTime)
                } else {
                    // A rejected pick is replaced by now plus 10 minutes. The warning shows that
                    // time through DateUtils.getFakeTimeFromString with the profile, and the flag
                    // is forced to true.
                    order.orderTime = timeSdf.format(earliestTime)
                    fakeTime = DateUtils.getFakeTimeFromString(timeSdf.format(earliestTime), profile)
                    viewState.showWarning(
                        context.getString(
                            R.string.required_order_time_from,
                            hourMinuteSdf.format(fakeTime)
                        )
                    )
                    compareTime = true
                }

            } else {
                // Without a pick, the estimate closest becomes the order time.
                fakeTime =
                    Date(closest)
                order.orderTime = timeSdf.format(closest)
                compareTime = true
            }
            viewState.showOrderTime(hourMinuteSdf.format(fakeTime), null, compareTime)
        } else {
            // Baseline for this branch; minOrderTime must already be in the stored pattern.
            val minTime = timeSdf.parse(minOrderTime).time
            // Without a pick, minOrderTime itself is used. The flag is the negation of
            // DateUtils.compareDateTime on now (full pattern) and the day part ("dd.MM") of
            // minOrderTime.
            if (orderTime.isEmpty()) {
                val currentTimeDate = hourMinuteSdf.format(minTime)
                order.orderTime = minOrderTime
                val orderTimeDate = timeSdf.format(Date())
                val todayDate = sdfDate.format(timeSdf.parse(minOrderTime))
                val compareTime =
                    !DateUtils.compareDateTime(orderTimeDate, todayDate)
                viewState.showOrderTime(currentTimeDate, null, compareTime)
            } else {
                val time = timeSdf.parse(orderTime).time

                val currentTimeDate = hourMinuteSdf.format(time)
                val isBeforeOpening: Boolean
                val isBeforeClosing: Boolean
                if (closedForNight) {
                    isBeforeClosing = DateUtils.compareTime(locationTime.first, currentTimeDate)
                            || DateUtils.compareTime(currentTimeDate, locationTime.second)
                } else {
                    isBeforeClosing = DateUtils.compareTime(currentTimeDate, locationTime.second)
                }
                isBeforeOpening = if (closedForNight) {
                    DateUtils.compareTime(currentTimeDate, locationTime.first)
                            && DateUtils.compareTime(locationTime.second, currentTimeDate)
                } else {
                    DateUtils.compareTime(currentTimeDate, locationTime.first)
                }
                // A pick outside working hours falls back to minOrderTime. The "required from"
                // warning appears only when compareTime and isBeforeOpening both hold; any other
                // case asks for another time.
                if (isBeforeClosing && !isBeforeOpening) {
                    // An accepted pick gets a true flag only when compareDate holds and minTime
                    // falls on today.
                    val compareTime = DateUtils.compareDate(
                        timeSdf.format(time),
                        timeSdf.format(minTime)
                    )
                            && DateUtils.isToday(minTime)
                    order.orderTime = timeSdf.format(time)
                    viewState.showOrderTime(hourMinuteSdf.format(time), null, compareTime)
                } else {
                    val orderTimeDate = timeSdf.format(timeSdf.parse(minOrderTime).time)
                    val todayDate = timeSdf.format(minTime)
                    val compareTime = DateUtils.compareDate(
                        orderTimeDate,
                        todayDate
                    )
                    order.orderTime = minOrderTime
                    val fakeTime =
                        DateUtils.getFakeTimeFromString(
                            minOrderTime,
                            profile
                        )
                    if (compareTime && isBeforeOpening) {
                        viewState.showWarning(
                            context.getString(
                                R.string.required_order_time_from,
                                hourMinuteSdf.format(fakeTime)
                            )
                        )
                    } else viewState.showWarning(context.getString(R.string.error_choose_other_time))
                    viewState.showOrderTime(
                        hourMinuteSdf.format(timeSdf.parse(order.orderTime).time),
                        null,
                        compareTime
                    )
                }
            }
        }
        // Every branch ends by persisting the order and refreshing the view.
        updateOrder(order)
    }

    /**
     * Stores the chosen slot and requests a new price. Because the interval is now non-null,
     * getOrderPrice keeps this choice. The view's time row is updated at once, before the price
     * answer arrives.
     */
    fun onIntervalSelected(item: OrderTimeInterval) {
        order.orderTimeInterval = item.intervalId
        orderRepository.setOrderTimeInterval(order.id, item.intervalId!!)
        getOrderPrice()
        viewState.showOrderTime("${item.date} ${item.value}", true, null)
    }

    /**
     * Like prepareAddresses, it fills both address slots, but it finds the provider address by the
     * pair providerId and addressId and throws without a toast when none exist. When intervals are
     * disabled, it also works out the earliest order time and shows it.
     */
    fun checkProviderAddress() {
        if(shopRepository.getProviderAddressList(providerId).isEmpty()) {
            throw IndexOutOfBoundsException("Provider should have at least one address")
        } else {
            val providerAddress = shopRepository.getProviderAddress(providerId, addressId)!!
            addressList[0] = providerAddressToAddressMapper.responseToCached(providerAddress)
            addressList[1] = currentAddress
            order.providerAddressId = providerAddress.addressId
            orderRepository.setOrderProviderAddress(order.id, providerAddress.addressId)
        }
        if (!AppParams.WITH_SHOP_INTERVALS) {
            val provider = shopRepository.getProvider(providerId)!!
            val providerAddress = shopRepository.getProviderAddress(addressId)!!
            val locationTime = shopRepository.getWorkingHours(providerAddress)
            val deliveryTime = provider.averageDeliveryTime.toLong() * 1000 * 60
            val preparingTime = provider.averageCookingTime.toLong() * 1000 * 60
            val closest = Date().time + deliveryTime + preparingTime
            val timeSdf =
                SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault())
            val dateTime = timeSdf.format(Date(closest))
            val hourMinuteSdf =
                SimpleDateFormat("HH:mm", Locale.getDefault())
            val closedForNight =
                !DateUtils.compareTime(locationTime.first, locationTime.second)
            val isBeforeClosing: Boolean
            if (closedForNight) {
                // Overnight case traced with 10:00 to 02:00 hours: a closest time of 23:30 gives
                // true because 02:00 precedes it, and 01:00 gives false.
                isBeforeClosing = DateUtils.compareTime(locationTime.second, hourMinuteSdf.format(closest))
            } else isBeforeClosing =
                DateUtils.compareTime(hourMinuteSdf.format(closest), locationTime.second)
            // This check compares the current clock time, not closest, with the opening time.
            val isBeforeOpening =
                DateUtils.compareTime(hourMinuteSdf.format(Date().time), locationTime.first)

            // An immediate order needs the address to report working now and both checks to pass.
            // minOrderTime is then cleared, so prepareOrderTime computes its own earliest time.
            if (providerAddress.isWorkingNow && isBeforeClosing && !isBeforeOpening) {
                minOrderTime = ""
                order.orderTime = dateTime
                viewState.showOrderTime(hourMinuteSdf.format(timeSdf.parse(dateTime).time), null, true)
            } else {
                // the provider's opening time, tomorrow if today's ordering is already over
                val calendar = Calendar.getInstance()
                calendar.time = Date()
                if (!isBeforeClosing) calendar.add(Calendar.DAY_OF_YEAR, 1)
                // The opening time must be "HH:mm": splitting on ":" gives the hour and the
                // minute, and any other form throws.
                calendar.set(Calendar.HOUR_OF_DAY, locationTime.first.split(":".toRegex()).toTypedArray()[0].toInt())
                calendar.set(Calendar.MINUTE, locationTime.first.split(":".toRegex()).toTypedArray()[1].toInt())
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                // Before opening, today's opening time plus preparation and delivery is used;
                // later the same day, closest is used; after closing, tomorrow's opening plus both
                // durations. For example, with opening at 09:00, 20 minutes of cooking and 30 of
                // delivery, at 07:00 this gives 09:50 today.
                val minTime =
                    if (isBeforeClosing) {
                        if (isBeforeOpening) {
                            Date(
                                calendar.time.time + deliveryTime + preparingTime
                            )
                        } else {
                            Date(
                                closest
                            )
                        }
                    } else {
                        Date(
                            calendar.time.time + deliveryTime + preparingTime
                        )
                    }
                minOrderTime = timeSdf.format(minTime)
                order.orderTime = minOrderTime
                // The third flag is isBeforeClosing, which is false when the time has moved to the
                // next day.
                viewState.showOrderTime(hourMinuteSdf.format(timeSdf.parse(minOrderTime).time), null, isBeforeClosing)
            }
            updateOrder(order)
        }
    }

    /**
     * Fetches balances and rebuilds the local payment list. The old list is deleted, then CASH is
     * added, CARD_TERMINAL only when that preference is enabled, and each card id. The profile's
     * payment choice is then checked against the new list. On error the bonus state becomes
     * Success(0), and the profile and payments are left unchanged.
     */
    private fun getClientBalance() {
        tenantRepository.getClientBalance(profile, object: RequestCallbackListener<ClientBalancesResult> {
            override fun onPreExecute(disposable: Disposable) {
                viewState.showBonusUpdateState(ScreenState.Loading)
            }

            override fun onError(throwable: Throwable) {
                viewState.showBonusUpdateState(ScreenState.Success(0))
            }

            override fun onSuccess(result: ClientBalancesResult) {
                // The profile is reloaded from the repository. Changes are saved and shown, but
                // the presenter's profile field is not reassigned here.
                val profile = profileRepository.getProfile()
                profileRepository.deletePaymentList()

                profile.balanceCurrency = result.currency?.code ?: ""
                profile.balanceValue = result.personalBalance?.value ?: "0"
                // The credit limit is stored negated by prefixing "-", so "500" becomes "-500".
                profile.creditLimit = "-" + result.personalBalance?.creditLimit
                profile.bonusValue = result.personalBonus?.value ?: "0"
                profile.bonusId = result.clientBalancesBonusSystem?.id!!
                profile.bonusUdsState = result.clientBalancesBonusSystem?.active!!
                profileRepository.addPaymentType("CASH", "CASH", null, null, null)
                if (preferencesHelper.isPrefEnabled("DISPLAY_CARD_TERMINAL"))
                    profileRepository.addPaymentType("CARD_TERMINAL", "CARD_TERMINAL", null, null, null)
                result.cards.forEach {
                    // Each card id is added as a CARD payment only when no payment is found for
                    // that id, so a repeated id produces one entry.
                    if (profileRepository.getPaymentByType(it) == null) profileRepository.addPaymentType(
                        it,
                        "CARD",
                        null,
                        null,
                        null
                    )
                }
                // A saved card, company or phone is cleared when its payment entry no longer
                // exists. Another type is kept while it is listed, and otherwise falls back to the
                // first listed payment, CASH.
                if (profile.paymentType == "CARD") {
                    val payment = profileRepository.getPayment(profile.pan)
                    if (payment == null) {
                        profile.paymentType = "INDEFINED"
                        profile.pan = ""
                    }
                } else if (profile.paymentType == "CORP_BALANCE") {
                    val payment = profileRepository.getPayment(profile.company)
                    if (payment == null) {
                        profile.company = ""
                    }
                } else if (profile.paymentType == "PERSONAL_ACCOUNT") {
                    val payment = profileRepository.getPayment(profile.phone)
                    if (payment == null) {
                        profile.phone = ""
                    }
                } else {
                    val payment = profileRepository.getPayment(profile.paymentType)
                    if (payment == null) {
                        val paymentList = profileRepository.getPaymentList()
                        if (paymentList.isNotEmpty()) {
                            profile.paymentType = paymentList[0].paymentType
                            if (paymentList[0].paymentType == "CARD") profile.pan =
                                paymentList[0].paymentId
                            else if (paymentList[0].paymentType == "CORP_BALANCE") profile.company =
                                paymentList[0].paymentId
                        } else {
                            profile.pan = ""
                            profile.company = ""
                            profile.paymentType = "INDEFINED"
                        }
                    }
                }
                profileRepository.updateProfile(profile)
                viewState.showProfile(profile)
                viewState.showBonusUpdateState(ScreenState.Success())
            }

            override fun onPostExecute() {}

        })
    }

    /**
     * Replaces the in-memory order with the stored temporary order, then copies its bonus.
     */
    fun refreshBonusCount() {
        order = orderRepository.getTempOrder()!!
        paymentBonuses = order.bonus.toDouble()
    }

    /**
     * For a CARD payment the specific card is looked up by pan. When nothing matches, an INDEFINED
     * placeholder is shown.
     */
    fun refreshPaymentList() {
        profile = profileRepository.getProfile()
        payments = profileRepository.getPaymentList()
        var payment = profileRepository.getPaymentByType(profile.paymentType)
        if (payment != null && payment.paymentType == "CARD") {
            payment = profileRepository.getPayment(profile.pan)
        }
        viewState.showProfile(profile)
        viewState.showPayment(payment ?: PaymentType("INDEFINED", "INDEFINED"))
    }

    fun refreshPassengers() {
        viewState.showPassenger(passengerFriend == null, passengerFriend)
    }

    /**
     * Drops this tariff's cart and every cached catalogue list. Here it is called only after an
     * order is finalized in createOrder or requestOrderInfo.
     */
    fun clearShopData() {
        shopRepository.deleteCartList(tariffId)
        shopRepository.deleteSectionList()
        shopRepository.deleteProductList()
        shopRepository.deleteSpecializationList()
        shopRepository.deleteProviderList()
        shopRepository.deleteProviderAddressList()
    }

    /**
     * Uses the order's current providerAddressId together with providerId; both lookups must
     * succeed.
     */
    fun getSelectedProviderAddress(): ProviderAddress =
        shopRepository.getProviderAddress(providerId, order.providerAddressId!!)!!

    fun getCountry(code: String): Country? {
        return profileRepository.getCountryByCode(code)
    }

    /**
     * For any delivery type other than "delivery", only the provider slot is sent. For "delivery",
     * both slots are sent, provider first.
     */
    val orderAddresses: List<Address>
        get() = if (deliveryType != "delivery") addressList.subList(0, 1) else addressList

    val providerAddresses
        get() = shopRepository.getProviderAddressList(providerId)

    /**
     * The cart total is computed by the repository for order.tariffId and passed on as a string.
     */
    fun getSummaryCost() = shopRepository.getCartSummaryCost(order.tariffId).toString()

    fun getWorkingHours(address: ProviderAddress) = shopRepository.getWorkingHours(address)

    fun updateCurrentAddress(address: Address) {
        currentAddress = address
    }

    fun updatePassenger(passenger: Passenger?) {
        passengerFriend = passenger
        viewState.showPassenger(passengerFriend == null, passengerFriend)
    }

    /**
     * The single path for persisting the order and refreshing the view; reassigning this.order
     * keeps the field equal to what was saved.
     */
    private fun updateOrder(order: Order) {
        this.order = order
        orderRepository.updateOrder(order)
        viewState.showOrder(order)
    }
}
