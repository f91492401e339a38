package com.cytetec.pro.ui.main.provider

import android.content.Context
import com.cytetec.pro.R
import com.cytetec.pro.data.model.Address
import com.cytetec.pro.data.model.City
import com.cytetec.pro.data.model.Order
import com.cytetec.pro.data.model.Profile
import com.cytetec.pro.data.model.base.IHasId
import com.cytetec.pro.data.model.base.Point
import com.cytetec.pro.data.model.shop.CartItem
import com.cytetec.pro.data.model.shop.CategoryTitle
import com.cytetec.pro.data.model.shop.News
import com.cytetec.pro.data.model.shop.Product
import com.cytetec.pro.data.model.shop.ProductPhoto
import com.cytetec.pro.data.model.shop.Provider
import com.cytetec.pro.data.model.shop.ProviderAddress
import com.cytetec.pro.data.model.shop.Section
import com.cytetec.pro.data.model.shop.Specialization
import com.cytetec.pro.data.model.tariff.Tariff
import com.cytetec.pro.data.network.RequestCallbackListener
import com.cytetec.pro.data.repository.order.OrderRepository
import com.cytetec.pro.data.repository.profile.ProfileRepository
import com.cytetec.pro.data.repository.shop.ShopRepository
import com.cytetec.pro.data.repository.tenant.TenantRepository
import com.cytetec.pro.util.DetectCity
import com.cytetec.pro.util.DistanceGPS
import com.cytetec.pro.util.ErrorUtils
import com.google.android.gms.maps.model.LatLng
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import moxy.MvpPresenter

/**
 * The shops main screen: finds the city of the delivery point, then lists the city's providers,
 * or the catalogue when the city has a single provider, with the news around them.
 */
class MainProviderPresenter(
    private val context: Context,
    private val profileRepository: ProfileRepository,
    private val tenantRepository: TenantRepository,
    private val shopRepository: ShopRepository,
    private val orderRepository: OrderRepository
) : MvpPresenter<MainProviderView>() {

    /**
     * The temp order the shop screens continue; set once the city's shop tariff is known.
     */
    lateinit var order: Order

    var providerId: String? = null
    var provider: Provider? = null
    var tariffId: String? = null

    val bannerList: MutableList<News> = mutableListOf()
    var sectionList: MutableList<Section> = mutableListOf()
    val productList: MutableList<IHasId> = mutableListOf()
    val newsList: MutableList<News> = mutableListOf()
    val providerList: MutableList<IHasId> = mutableListOf()
    val specializationList: MutableList<IHasId> = mutableListOf()

    val cartList: List<CartItem>
        get() = tariffId?.let { shopRepository.getCartList(it) } ?: emptyList()

    /**
     * Two product columns; a provider whose catalogue is made of sections shows them in three.
     */
    var spanCount = 2
    var selectedCategoryId: String? = null
    var cityIdWasChanged = false

    /**
     * The delivery address or, for pickup, the provider's branch.
     */
    var selectedAddress: Point? = null
    var currentAddress: Address? = null

    private var profile: Profile = profileRepository.getProfile()
    private var detectCity = DetectCity(tenantRepository.getTenantCityList())
    private var specializationId: String? = null
    private val disposables = CompositeDisposable()

    init {
        // Queued before anything the location lookup may send while no view is attached yet, so a
        // replay always hands the view its profile first.
        viewState.initVars(profile)
        viewState.configBanners()
    }

    override fun onDestroy() {
        disposables.dispose()
    }

    fun isOrderInitialized(): Boolean = this::order.isInitialized

    /**
     * Without a location (permission refused) the profile's city, or the first one, stands in.
     * The tenant's cities are fetched first when none is stored.
     */
    fun locationSetup(location: LatLng?, isCurrent: Boolean) {
        if (tenantRepository.getTenantCityList().isEmpty()) {
            request<List<City>>({ tenantRepository.requestCityList(it) }) {
                detectCity = DetectCity(it)
                if (it.isNotEmpty()) locationSetup(location, isCurrent)
            }
            return
        }
        val point = location ?: cityCentre()
        val city = detectCity.getCity(point.latitude, point.longitude)
        if (city == null) {
            viewState.displayPopupWindow()
        } else if (city.cityId != profile.cityId || !isOrderInitialized()) {
            profile.cityId = city.cityId
            profile.balanceCurrency = city.currency
            profileRepository.updateProfile(profile)
            viewState.showProfile(profile)
            viewState.clearContentList()
            tariffId = null
            loadCity(city.cityId)
        }
        if (location != null) viewState.showCurrentLocation(location)
        requestReverse(point, "delivery", isCurrent && location != null)
    }

    private fun cityCentre(): LatLng {
        val cities = tenantRepository.getTenantCityList()
        val city = cities.firstOrNull { it.cityId == profile.cityId } ?: cities.first()
        return LatLng(city.lat ?: 0.0, city.lon ?: 0.0)
    }

    /**
     * The shop tariff decides the cart and the temp order; news fill the banners and the list.
     */
    private fun loadCity(cityId: String) {
        request<List<Tariff>>({ tenantRepository.requestTariffList(cityId, it) }) { tariffs ->
            tenantRepository.saveTariffList(tariffs)
            // A single provider's own tariff, when it came first, is kept.
            if (tariffId == null) {
                tariffs.firstOrNull { it.tariffType == Tariff.TARIFF_TYPE_SHOP }?.let { setupOrder(it.tariffId) }
            }
        }
        request<List<News>>({ tenantRepository.requestNewsList(cityId, it) }) { news ->
            bannerList.clear()
            bannerList.addAll(news.filter { !it.image.isNullOrEmpty() })
            viewState.showBannerList(bannerList.toList())
            viewState.showNewsList(news.filter { it.image.isNullOrEmpty() })
        }
        specializationId = null
        request<List<Specialization>>({ shopRepository.requestSpecializationList(cityId, it) }) {
            specializationList.clear()
            specializationList.addAll(it)
            // Sent with every list: a city change hides the strip and configSpecialization shows it.
            viewState.configSpecialization()
            viewState.showSpecializationList(specializationList.toList())
        }
    }

    private fun setupOrder(shopTariffId: String) {
        tariffId = shopTariffId
        order = orderRepository.getTempOrder()?.takeIf { it.tariffId == shopTariffId }
            ?: orderRepository.createTempOrder(shopTariffId)
        order.orderType = "SHOP"
        if (order.deliveryType == null) order.deliveryType = "delivery"
        orderRepository.updateOrder(order)
        (selectedAddress as? Address)?.let { storeDeliveryAddress(it) }
    }

    fun checkIfAddressInDifferentCity(latLng: LatLng): Boolean {
        val city = detectCity.getCity(latLng.latitude, latLng.longitude)
        return city != null && city.cityId != profile.cityId
    }

    fun checkIfAddressIsOnCity(latLng: LatLng): Boolean =
        detectCity.getCity(latLng.latitude, latLng.longitude) != null

    /**
     * Without an answer from the back end the point is shown by its coordinates.
     */
    fun requestReverse(latLng: LatLng, deliveryType: String, isCurrent: Boolean) {
        request<Address>({ orderRepository.requestReverse(latLng.latitude, latLng.longitude, it) }, {
            val address = Address(latLng)
            address.label = "%.5f, %.5f".format(latLng.latitude, latLng.longitude)
            onReverse(address, latLng, deliveryType, isCurrent)
        }) { onReverse(it, latLng, deliveryType, isCurrent) }
    }

    private fun onReverse(address: Address, latLng: LatLng, deliveryType: String, isCurrent: Boolean) {
        // The point asked about is kept when the answer carries no coordinates of its own.
        if (address.isAddressEmpty) {
            address.lat = latLng.latitude.toString()
            address.lon = latLng.longitude.toString()
        }
        if (isCurrent) {
            address.useType = "CURRENT"
            address.isGps = true
            currentAddress = address
        }
        setAddress(address, deliveryType)
    }

    /**
     * A customer address becomes the order's delivery point and reloads the providers around it;
     * a branch only selects pickup there.
     */
    fun setAddress(address: Point, deliveryType: String) {
        selectedAddress = address
        viewState.showAddress(address)
        if (address is Address) {
            if (isOrderInitialized()) storeDeliveryAddress(address)
            if (isOrderInitialized()) orderRepository.setOrderDeliveryType(order.id, deliveryType)
            requestProviderList(null, specializationId, address)
        } else if (address is ProviderAddress && isOrderInitialized()) {
            orderRepository.setOrderProviderAddress(order.id, address.addressId)
            orderRepository.setOrderDeliveryType(order.id, deliveryType)
        }
        if (isOrderInitialized()) order = orderRepository.getOrder(order.id) ?: order
    }

    private fun storeDeliveryAddress(address: Address) {
        address.position = 0
        orderRepository.setAddresses(order.id, listOf(address))
    }

    /**
     * One provider in reach means its catalogue is the screen; several are listed with their
     * nearest branches.
     */
    fun requestProviderList(providerId: String?, specializationId: String?, address: Address) {
        this.specializationId = specializationId
        request<List<Provider>>({
            shopRepository.requestProviderList(profile.cityId, address, providerId, specializationId, it)
        }) { providers ->
            providerList.clear()
            providerList.addAll(providers)
            if (providers.size == 1 && specializationId == null) {
                showSingleProvider(providers[0])
            } else {
                this.providerId = null
                provider = null
                productList.clear()
                sectionList.clear()
                if (spanCount != 2) {
                    spanCount = 2
                    viewState.configContentSpanSize(spanCount)
                }
                viewState.showProviderList(providers.mapNotNull { p -> getNearestAddress(p.providerId, address)?.let { p to it } })
            }
        }
    }

    private fun showSingleProvider(single: Provider) {
        val sameProvider = providerId == single.providerId
        providerId = single.providerId
        provider = single
        if (single.tariffId.isNotEmpty() && single.tariffId != tariffId) setupOrder(single.tariffId)
        if (single.catalogType == "section") {
            spanCount = 3
            viewState.configContentSpanSize(spanCount)
            sectionList = shopRepository.getSectionList(single.providerId).toMutableList()
            request<List<Product>>({ shopRepository.requestProviderItems(single.providerId, it) }) {
                viewState.showSectionList(shopRepository.getSectionList(single.providerId))
            }
        } else if (!sameProvider) {
            spanCount = 2
            viewState.configContentSpanSize(spanCount)
            // The view answers with requestProviderItems once its section strip is ready.
            viewState.showCatalogView()
        }
    }

    fun requestProviderItems() {
        val id = providerId ?: return
        request<List<Product>>({ shopRepository.requestProviderItems(id, it) }) {
            val sections = shopRepository.getSectionList(id)
            selectedCategoryId = sections.firstOrNull { s -> s.sectionId == selectedCategoryId }?.sectionId
                ?: sections.firstOrNull()?.sectionId
            sections.forEach { s -> s.isChecked = s.sectionId == selectedCategoryId }
            sectionList = sections.toMutableList()
            viewState.showProductList(sections, categoryItems(selectedCategoryId))
        }
    }

    /**
     * The catalogue shows one section at a time, headed by its title.
     */
    private fun categoryItems(sectionId: String?): List<IHasId> {
        val section = sectionList.firstOrNull { it.sectionId == sectionId } ?: return emptyList()
        val products = shopRepository.getProductList(providerId ?: return emptyList())
            .filter { it.sectionId == section.sectionId }
        tariffId?.let { t -> products.forEach { it.count = getCartItemCount(it.productId, t) } }
        return listOf(CategoryTitle(section.name)) + products
    }

    /**
     * A section already on screen is not laid out again, so the scroll that shows it cannot
     * select it once more.
     */
    fun onSelectCategory(sectionId: String) {
        val section = sectionList.firstOrNull { it.sectionId == sectionId } ?: return
        if (sectionId == selectedCategoryId && productList.firstOrNull() == CategoryTitle(section.name)) return
        selectedCategoryId = sectionId
        viewState.showProductList(sectionList.toList(), categoryItems(sectionId))
    }

    fun getSectionByName(name: String): Section? = sectionList.firstOrNull { it.name == name }

    fun updateSectionCheck(section: Section) {
        sectionList.filter { it.sectionId == section.sectionId }.forEach { it.isChecked = section.isChecked }
    }

    fun checkProfileUpdates() {
        profile = profileRepository.getProfile()
        if (!profile.authorized) {
            viewState.showProfile(profile)
            return
        }
        request<Profile>({ profileRepository.requestProfile(profile, it) }, { viewState.showProfile(profile) }) {
            profile = it
            viewState.showProfile(it)
        }
    }

    /**
     * An order still running opens its tracking; the delivery point may have been changed in the
     * shop screens meanwhile.
     */
    fun checkOrderAndAddress(checkStatus: Boolean) {
        if (checkStatus) {
            request<List<Order>>({ orderRepository.requestActiveOrderList(profile, it) }) { orders ->
                orders.firstOrNull()?.let {
                    viewState.startTracking(it.orderId, it.orderNumber ?: "", it.orderType ?: "", it.status ?: "", null)
                }
            }
        }
        if (!isOrderInitialized()) return
        // A placed order is no longer the temp one, and the checkout cleared the shops it knew: the
        // shops go on with a fresh order to the point shown, and load again around it.
        if (orderRepository.getTempOrder()?.id != order.id) {
            setupOrder(order.tariffId)
            ((selectedAddress as? Address) ?: currentAddress)?.let { setAddress(it, "delivery") }
        }
        order = orderRepository.getOrder(order.id) ?: return
        val stored = orderRepository.getAddresses(order.id)?.firstOrNull() ?: return
        val shown = selectedAddress
        if (order.deliveryType != "pickup" && (shown !is Address || shown.location != stored.location)) {
            selectedAddress = stored
            viewState.showAddress(stored)
        }
    }

    fun getCart(tariffId: String): List<CartItem> = shopRepository.getCartList(tariffId)

    fun getCartList(tariffId: String): List<CartItem> = shopRepository.getCartList(tariffId)

    fun setCartList(list: MutableList<CartItem>) {
        list.map { it.tariffId }.distinct().forEach { shopRepository.deleteCartList(it) }
        list.forEach { shopRepository.insertCartItem(it) }
    }

    /**
     * The cutlery line that the cart adds on its own, found by its name.
     */
    fun findCutlery(tariffId: String): CartItem? =
        getCartList(tariffId).firstOrNull { it.productName == context.getString(R.string.cutlery) }

    fun clearCart(tariffId: String) = shopRepository.deleteCartList(tariffId)

    fun getSummaryCost(tariffId: String): Double? = shopRepository.getCartSummaryCost(tariffId)

    /**
     * Only products on screen are found, with the cart's count for them.
     */
    fun getProduct(cartItem: CartItem): Product? =
        productList.filterIsInstance<Product>().firstOrNull { it.productId == cartItem.productId }
            ?.also { it.count = getCartItemCount(it.productId, cartItem.tariffId) }

    fun getNearestAddress(providerId: String, address: Address): ProviderAddress? =
        shopRepository.getProviderAddressList(providerId).minByOrNull {
            DistanceGPS.getDistance(it.location.latitude, it.location.longitude, address.location.latitude, address.location.longitude)
        }

    fun getCartItemCount(productId: String, tariffId: String): Int =
        getCartList(tariffId).filter { it.productId == productId }.sumOf { it.quantity }

    fun findProductPhotos(product: Product): List<ProductPhoto> =
        product.photos.ifEmpty { product.image?.let { listOf(ProductPhoto(it)) } ?: emptyList() }

    /**
     * A tapped section opens the shop at its products; without sections, at the section list.
     */
    fun getShopStartDestinationViewType(): Int = if (sectionList.isNotEmpty()) R.id.nav_catalog else R.id.nav_sections

    /**
     * Runs one back-end request; a failure is told to the user unless the caller handles it.
     */
    private fun <T> request(
        start: (RequestCallbackListener<T>) -> Unit,
        onFailure: ((Throwable) -> Unit)? = null,
        onResult: (T) -> Unit
    ) {
        start(object : RequestCallbackListener<T> {
            private var disposable: Disposable? = null

            override fun onPreExecute(disposable: Disposable) {
                this.disposable = disposable
                disposables.add(disposable)
            }

            override fun onSuccess(result: T) = onResult(result)

            override fun onError(throwable: Throwable) {
                if (onFailure != null) onFailure(throwable)
                else viewState.showSnackbar(context.getString(ErrorUtils.getErrorDescription(throwable)))
            }

            // A finished request no longer needs disposing with the presenter.
            override fun onPostExecute() {
                disposable?.let { disposables.delete(it) }
            }
        })
    }
}
