/*
 * Runs the shop screen's order flow. On first attach it loads the temporary order's saved
 * addresses, the profile and the tariff into the view. The update methods write the delivery type,
 * delivery cost, promo and provider address both to OrderRepository and to the cached `order`, so
 * the two stay in step. checkTotalSum picks a provider address, asks the server for a price,
 * merges the returned cart into local storage and moves the view through LOADING, IDLE and
 * BLOCKED. `currentAddress` is set only in onFirstViewAttach, so getProviderAddress and
 * checkTotalSum must run after it.
 */
package com.cytetec.pro.ui.shop

import android.content.Context
import android.widget.Toast
import com.google.android.gms.maps.model.LatLng
import com.cytetec.pro.data.model.Address
import com.cytetec.pro.data.model.Passenger
import com.cytetec.pro.data.model.Profile
import com.cytetec.pro.data.model.shop.CartItem
import com.cytetec.pro.data.model.shop.Provider
import com.cytetec.pro.data.model.shop.ProviderAddress
import com.cytetec.pro.data.network.RequestCallbackListener
import com.cytetec.pro.data.network.response.order.CostResult
import com.cytetec.pro.data.repository.order.OrderRepository
import com.cytetec.pro.data.repository.profile.ProfileRepository
import com.cytetec.pro.data.repository.shop.ShopRepository
import com.cytetec.pro.data.repository.tenant.TenantRepository
import com.cytetec.pro.data.storage.mappers.shop.ProviderAddressToAddressMapper
import com.cytetec.pro.util.DetectCity
import com.cytetec.pro.util.DistanceGPS
import com.cytetec.pro.util.ErrorUtils
import io.reactivex.disposables.Disposable
import moxy.InjectViewState
import moxy.MvpPresenter

@InjectViewState
class ShopRootPresenter(private val context: Context,
                        private val shopRepository: ShopRepository,
                        private val orderRepository : OrderRepository,
                        private val profileRepository: ProfileRepository,
                        private val tenantRepository: TenantRepository,
                        private val providerAddressToAddressMapper: ProviderAddressToAddressMapper
                        ) : MvpPresenter<ShopRootView>() {

    var profile: Profile? = null
    private var addressId = ""
    /**
     * Starts as the first saved address of the order; it is the customer point used for the
     * nearest-branch search and the city check.
     */
    lateinit var currentAddress: Address
    /**
     * Built once, at construction, from the tenant's city list.
     */
    private val detectCity = DetectCity(tenantRepository.getTenantCityList())
    /**
     * Holds the order's saved addresses at first, then checkTotalSum replaces it with the list it
     * sends for pricing.
     */
    private var addressList: MutableList<Address> = mutableListOf()
    val tariffId by lazy { order.tariffId }
    /**
     * Lazy, but the `deliveryType` initializer below reads it during construction, so a temporary
     * order must already exist when the presenter is created. Otherwise the `!!` throws.
     */
    val order by lazy { orderRepository.getTempOrder()!! }
    var deliveryType = order.deliveryType
    var deliveryCost: Double = 0.0
    var buttonState = "IDLE"


    override fun onFirstViewAttach() {

        // Throws if the order has no saved addresses, because index 0 is read unconditionally.
        addressList = orderRepository.getAddresses(orderRepository.getTempOrder()!!.id)!!.toMutableList()
        currentAddress = addressList[0]

        profile = profileRepository.getProfile()
        deliveryCost = order.deliveryCost
        val tariff = tenantRepository.getTariff(order.tariffId)
        viewState.initVars(profile!!, order, tariff)
    }

    fun updateProfile() {
        profile = profileRepository.getProfile()
    }

    /**
     * True only when DetectCity matches the point to one of the tenant's cities.
     */
    fun checkIfAddressIsInCity(latLng: LatLng): Boolean {
        return detectCity.getCity(latLng.latitude, latLng.longitude) != null
    }

    /**
     * A null id returns false without querying the repository.
     */
    fun isProviderExist(providerId : String?) : Boolean {
        return providerId != null && getProvider(providerId) != null
    }

    /**
     * Copies the provider address id and delivery type from the stored order into the cached
     * `order` through the update methods, then returns the cached type, or "" when it has none.
     */
    fun checkDeliveryType() :String {
        orderRepository.getTempOrder()?.let {
            it.providerAddressId?.let { providerAddressId -> updateOrderProviderAddressId(providerAddressId) }
            it.deliveryType?.let {
                type -> updateDeliveryType(type)
            }
        }
        return order.deliveryType ?: ""
    }

    fun setOrderPromo(promo: String) {
        orderRepository.setOrderPromo(order.id, promo)
        order.setPromo(promo)
    }

    /**
     * Like the other setters, writes the repository first and then the in-memory order, so a later
     * price request sees the same value that was saved.
     */
    fun updateOrderProviderAddressId(addressId : String?) {
        orderRepository.setOrderProviderAddress(order.id, addressId)
        order.setProviderAddressId(addressId)
    }

    /**
     * Also updates the `deliveryType` field, which checkTotalSum reads to decide whether the
     * customer address is sent.
     */
    fun updateDeliveryType(type: String) {
        deliveryType = type
        order.setDeliveryType(type)
        orderRepository.setOrderDeliveryType(order.id, type)
    }

    fun updateDeliveryCost(cost: Double) {
        deliveryCost = cost
        order.setDeliveryCost(cost)
        orderRepository.setOrderDeliveryCost(order.id, cost)
    }

    fun getCart(tariffId: String) : List<CartItem> {
        return shopRepository.getCartList(tariffId)
    }

    fun getProvider(providerId: String) : Provider? {
        return shopRepository.getProvider(providerId)
    }

    fun getSummaryCost(tariffId: String): Double {
        return shopRepository.getCartSummaryCost(tariffId)
    }

    fun deleteCart(tariffId: String) {
        shopRepository.deleteCartList(tariffId)
    }


    /**
     * A saved provider address id wins; otherwise the branch nearest `currentAddress` is used.
     * Either `!!` throws when nothing is found, which is why checkTotalSum checks for an empty
     * branch list first.
     */
    fun getProviderAddress(providerId: String) : ProviderAddress {
        return if (order.providerAddressId.isNullOrEmpty()) {
            getNearestAddress(providerId, currentAddress)!!
        } else shopRepository.getProviderAddress(order.providerAddressId!!)!!

    }

    fun checkTotalSum(context: Context, tariffId: String, isCartFragment : Boolean) {

        // The provider is taken from the first cart item, so an empty cart throws here.
        val cartProviderId = shopRepository.getCartList(tariffId)[0].providerId!!
        // With no branches there is nothing to price, so the view state is left unchanged.
        if (shopRepository.getProviderAddressList(cartProviderId).isEmpty()) {
            return
        }
        val address = getProviderAddress(cartProviderId)
        addressId = address.addressId
        orderRepository.setOrderProviderAddress(order.id, addressId)
        order.setProviderAddressId(addressId)


        // Sends the provider address first and adds the customer address only for "delivery". For
        // example, a pickup order sends one address and a delivery order sends two.
        addressList = mutableListOf()
        addressList.add(providerAddressToAddressMapper.responseToCached(address))
        if (deliveryType == "delivery")
        {
            addressList.add(currentAddress)
        }

        // The bonus is reset to "0" before every price request.
        orderRepository.setOrderBonus(order.id, "0")
        order.setBonus("0")
        orderRepository.getOrderPrice(context, order, null, profile!!, addressList, order.promo,
                Passenger("", ""),
                shopRepository.getCartList(tariffId),
                getSummaryCost(order.tariffId).toString(),
                deliveryType, addressId, false,
                object : RequestCallbackListener<CostResult> {
                    override fun onPreExecute(disposable: Disposable) {

                    }

                    // Told, and held until the next check, since an unchecked cart may be under
                    // the shop's minimum
                    override fun onError(throwable: Throwable) {
                        throwable.printStackTrace()
                        Toast.makeText(context, ErrorUtils.getErrorDescription(throwable), Toast.LENGTH_LONG).show()
                        viewState.showState("BLOCKED")
                    }

                    override fun onSuccess(result: CostResult) {
                        // The server's delivery cost is saved to the field, the cached order and
                        // the repository.
                        updateDeliveryCost(result.deliveryCost!!.toDouble())
                        // On the cart screen an address outside the served cities blocks the order
                        if ((!isCartFragment || checkIfAddressIsInCity(currentAddress.location))) viewState.showState("IDLE") else viewState.showState("BLOCKED")
                        // Promo-free items are cleared before the merge, so only the items in this
                        // result go back into the cart.
                        shopRepository.deletePromoFreeCartItems()
                        result.cartItems?.let {
                            // Merge the server's cart into the local one; items missing locally are inserted
                            val newList = mutableListOf<CartItem>()
                            val cartList = shopRepository.getCartList(tariffId)
                            // Merges the server cart into the local one. For example, with local A
                            // and B and server A×3 and C, A's quantity and prices are updated, C
                            // is inserted, and B stays stored but is left out of the list shown.
                            for (cart in it) {
                                var existed = false
                                for (cartItem in cartList) {
                                    if (cartItem.productId == cart.productId) {
                                        existed = true
                                        cartItem.setQuantity(cart.quantity!!)
                                        cartItem.setPriceWithDiscount(cart.priceWithDiscount?.toDouble()?.toString())
                                        cartItem.setPrice((cart.price ?: 0.0).toString())
                                        shopRepository.updateCartItem(cartItem)
                                        newList.add(cartItem)
                                    }
                                }
                                if (!existed) {
                                    val cartItem = CartItem()
                                    // A new item with no quantity defaults to 1, while a matched
                                    // item requires one.
                                    cartItem.setQuantity(cart.quantity?:1)
                                    cartItem.setPriceWithDiscount(cart.priceWithDiscount?.toDouble()?.toString())
                                    cartItem.setPrice((cart.price ?: 0.0).toString())
                                    cartItem.setProductName(cart.name)
                                    cartItem.setTypeId(cart.typeId ?: "0")
                                    cartItem.setSectionId("0")
                                    cartItem.setTypeName(cart.typeName)
                                    cartItem.setProductId(cart.productId!!)
                                    cartItem.setTariffId(tariffId)
                                    cartItem.setSelectedByUser(false)
                                    cartItem.setProviderId(cartProviderId)
                                    // Server-added items get the largest possible sort key.
                                    cartItem.setSort(Int.MAX_VALUE)
                                    shopRepository.insertCartItem(cartItem)
                                    newList.add(cartItem)
                                }
                            }
                            // A discount of "0" is passed as null. A missing summary cost becomes
                            // 0.0, and an unparsable undiscounted cost becomes null.
                            viewState.showReceivedCartItems(newList, result.summaryCost?.toDouble()?:0.0, result.summaryCostNoDiscount?.toDoubleOrNull(), result.deliveryCost!!.toDouble(), if (result.discount != "0") result.discount else null, result.commentOrder)
                        }

                    }

                    override fun onPostExecute() {

                    }

                })
        // Shown once the request is started; its answer replaces it with IDLE or BLOCKED.
        viewState.showState("LOADING")
    }

    /**
     * Scans the branches linearly and keeps the first one with the smallest distance, so ties keep
     * the earlier branch. For example, distances 5, 2 and 2 select the second branch. Returns null
     * for an empty list, and a missing lat or lon throws.
     */
    private fun getNearestAddress(providerId: String, address: Address) :ProviderAddress? {
        val addressList = shopRepository.getProviderAddressList(providerId)

        if (addressList.isEmpty()) return null
        var nearestAddress = addressList[0]
        if (addressList.size > 1) {
            for (i in 1 until addressList.size) {
                val checkAddress = addressList[i]
                if ((DistanceGPS.getDistance(checkAddress.lat!!.toDouble(), checkAddress.lon!!.toDouble(),
                                address.lat!!.toDouble(), address.lon!!.toDouble())
                                < DistanceGPS.getDistance(nearestAddress.lat!!.toDouble(), nearestAddress.lon!!.toDouble(),
                                address.lat!!.toDouble(), address.lon!!.toDouble() )
                                )) {
                    nearestAddress = checkAddress
                }

            }

        }
        return nearestAddress

    }

    /**
     * Shop caches are wiped only when this tariff's cart is empty; while the cart has items, all
     * of them are kept.
     */
    fun clearShopData() {
        val cartProductList = shopRepository.getCartList(tariffId)
        if (cartProductList.isEmpty()) {
            shopRepository.deleteCartList()
            shopRepository.deleteSectionList()
            shopRepository.deleteProductList()
            shopRepository.deleteProductTypeList()
            shopRepository.deleteProductAdditiveList()
            shopRepository.deleteSpecializationList()
        }
    }
}
