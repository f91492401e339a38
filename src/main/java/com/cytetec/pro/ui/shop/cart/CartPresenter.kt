package com.cytetec.pro.ui.shop.cart

import android.content.Context
import com.cytetec.pro.R
import com.cytetec.pro.data.model.Address
import com.cytetec.pro.data.model.Order
import com.cytetec.pro.data.model.Profile
import com.cytetec.pro.data.model.shop.CartItem
import com.cytetec.pro.data.model.shop.Product
import com.cytetec.pro.data.model.shop.ProductType
import com.cytetec.pro.data.model.shop.Provider
import com.cytetec.pro.data.model.shop.other.DeliveryType
import com.cytetec.pro.data.repository.order.OrderRepository
import com.cytetec.pro.data.repository.profile.ProfileRepository
import com.cytetec.pro.data.repository.shop.ShopRepository
import com.cytetec.pro.data.repository.tenant.TenantRepository
import com.cytetec.pro.util.CollectionHelper
import com.cytetec.pro.util.DetectCity
import com.google.android.gms.maps.model.LatLng
import moxy.MvpPresenter

/**
 * The cart of the temp order's tariff: its lines, the cutlery line, the delivery types the
 * provider offers and the sums the fragment checks against the provider's minimum.
 */
class CartPresenter(
    private val context: Context,
    private val shopRepository: ShopRepository,
    private val orderRepository: OrderRepository,
    private val profileRepository: ProfileRepository,
    private val tenantRepository: TenantRepository
) : MvpPresenter<CartView>() {

    private lateinit var order: Order
    private lateinit var profile: Profile
    private var provider: Provider? = null
    private val detectCity = DetectCity(tenantRepository.getTenantCityList())

    /**
     * The provider is the one of the cart's lines, or of the order's chosen branch when the cart
     * is empty; with neither there is nothing to show.
     */
    override fun onFirstViewAttach() {
        refreshState()
        profile = profileRepository.getProfile()
        val providerId = shopRepository.getCartList(order.tariffId).firstOrNull()?.providerId
            ?: order.providerAddressId?.let { shopRepository.getProviderAddress(it)?.providerId }
        provider = providerId?.let { shopRepository.getProvider(it) }
        provider?.let { viewState.initVars(profile, tenantRepository.getTariff(order.tariffId), order, it, getTypeList()) }
    }

    /**
     * Re-reads the order, which the checkout may have changed.
     */
    fun refreshState() {
        order = orderRepository.getTempOrder()!!
    }

    fun refreshProfile() {
        profile = profileRepository.getProfile()
    }

    fun setOrderPromo(promo: String) {
        orderRepository.setOrderPromo(order.id, promo)
        order.promo = promo
    }

    fun getProduct(productId: String, sectionId: String): Product? =
        shopRepository.getProduct(productId)?.takeIf { it.sectionId == null || it.sectionId == sectionId }

    fun getProductType(productId: String, typeId: String): ProductType? =
        shopRepository.getProductTypeList(productId).firstOrNull { it.typeId == typeId }

    /**
     * The additives of the variants chosen for the product in this cart, by name.
     */
    fun getCheckedAdditiveNames(productId: String, tariffId: String, sectionId: String): List<String> =
        getCartList(tariffId)
            .filter { it.productId == productId && it.sectionId == sectionId }
            .flatMap { line -> shopRepository.getProductAdditiveList(line.typeId).map { it.name } }
            .distinct()

    fun getCartList(tariffId: String): List<CartItem> = shopRepository.getCartList(tariffId)

    fun findCutlery(tariffId: String): CartItem? =
        getCartList(tariffId).firstOrNull { it.productName == context.getString(R.string.cutlery) }

    fun clearCartList() = shopRepository.deleteCartList(order.tariffId)

    /**
     * Adds the free cutlery line once, to a cart that holds something: cutlery alone is no order.
     */
    fun createCutlery(tariffId: String, name: String) {
        val cart = getCartList(tariffId)
        if (cart.isEmpty() || findCutlery(tariffId) != null) return
        shopRepository.insertCartItem(CartItem().apply {
            productId = CUTLERY_ID
            productName = name
            providerId = cart[0].providerId
            this.tariffId = tariffId
            price = "0"
            quantity = 1
            // Listed after every product.
            sort = Int.MAX_VALUE
        })
    }

    fun getSelectedDeliveryType(): DeliveryType =
        DeliveryType.entries.firstOrNull { it.value == order.deliveryType } ?: getTypeList().first { it.first }.second

    /**
     * What the lines cost now: the back end's discounted price where it sent one.
     */
    fun getCartSummaryCost(tariffId: String): Double =
        getCartList(tariffId).sumOf { (it.priceWithDiscount?.toDoubleOrNull() ?: it.price.toDoubleOrNull() ?: 0.0) * it.quantity }

    fun getCartSummaryCostBasic(tariffId: String): Double? = shopRepository.getCartSummaryCost(tariffId)

    fun updateDeliveryCost(cost: Double) {
        orderRepository.setOrderDeliveryCost(order.id, cost)
        order.deliveryCost = cost
        viewState.showDeliveryCost(cost)
    }

    fun updateDeliveryType(type: DeliveryType) {
        orderRepository.setOrderDeliveryType(order.id, type.value)
        order.deliveryType = type.value
    }

    /**
     * The provider's delivery types, the order's own one flagged; the first when the order has
     * none the provider offers.
     */
    fun getTypeList(): List<Pair<Boolean, DeliveryType>> {
        val types = CollectionHelper.convertStringToList(provider?.deliveryType)
            .mapNotNull { name -> DeliveryType.entries.firstOrNull { it.value == name.trim() } }
            .ifEmpty { listOf(DeliveryType.DELIVERY) }
        val selected = types.firstOrNull { it.value == order.deliveryType } ?: types[0]
        return types.map { Pair(it == selected, it) }
    }

    fun checkIfAddressIsInCity(latLng: LatLng): Boolean = detectCity.getCity(latLng.latitude, latLng.longitude) != null

    fun getCurrentAddress(): Address = orderRepository.getFirstAddress(order.id)

    companion object {
        const val CUTLERY_ID = "cutlery"
    }
}
