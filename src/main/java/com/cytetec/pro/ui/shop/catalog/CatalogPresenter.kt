/*
 * Drives the catalogue screen for the temp order. onFirstViewAttach must run first, because it
 * sets the order and its first address, which the request callbacks and findBranch read.
 * getProvidersList and getProvidersItems each start a back-end request. When the answer arrives,
 * they read ShopRepository and push the provider, with its branch and working hours, to the view.
 * getProvidersItems then also pushes the section chips and the list of titles and products.
 * sectionList is the state the calls share: showCatalog fills it, and the section lookups and
 * getProductList read it.
 */
package com.cytetec.pro.ui.shop.catalog

import android.content.Context
import com.cytetec.pro.R
import com.cytetec.pro.data.model.Address
import com.cytetec.pro.data.model.Order
import com.cytetec.pro.data.model.Profile
import com.cytetec.pro.data.model.base.IHasId
import com.cytetec.pro.data.model.shop.CartItem
import com.cytetec.pro.data.model.shop.CategoryTitle
import com.cytetec.pro.data.model.shop.Product
import com.cytetec.pro.data.model.shop.ProductPhoto
import com.cytetec.pro.data.model.shop.Provider
import com.cytetec.pro.data.model.shop.ProviderAddress
import com.cytetec.pro.data.model.shop.Section
import com.cytetec.pro.data.network.RequestCallbackListener
import com.cytetec.pro.data.repository.order.OrderRepository
import com.cytetec.pro.data.repository.profile.ProfileRepository
import com.cytetec.pro.data.repository.shop.ShopRepository
import com.cytetec.pro.data.repository.tenant.TenantRepository
import com.cytetec.pro.data.state.ScreenState
import com.cytetec.pro.util.DistanceGPS
import com.cytetec.pro.util.ErrorUtils
import io.reactivex.disposables.Disposable
import moxy.MvpPresenter

/**
 * A provider's catalogue: its sections as chips and, below, each section's title followed by its
 * products. The catalogue comes from the back end and is kept in ShopRepository.
 */
class CatalogPresenter(
    private val context: Context,
    private val shopRepository: ShopRepository,
    private val orderRepository: OrderRepository,
    private val profileRepository: ProfileRepository,
    private val tenantRepository: TenantRepository
) : MvpPresenter<CatalogView>() {

    /**
     * The profile is read once, on first use, and kept. Later changes to the stored profile
     * therefore don't reach this presenter.
     */
    val profile: Profile by lazy { profileRepository.getProfile() }
    /**
     * Set by either request's callback and kept across later loads. showProvider draws nothing
     * while it is null.
     */
    var shopProvider: Provider? = null
    var selectedCategoryId: String? = null

    private lateinit var order: Order
    /**
     * The first address of the order, set on first attach. findBranch measures branch distances
     * from its location.
     */
    private var currentAddress: Address? = null
    private var sectionList: List<Section> = emptyList()
    // A screen opened on one section shows that section alone.
    private var onlySectionId: String? = null

    override fun onFirstViewAttach() {
        // A temp order must already exist when the screen first attaches, or the !! throws.
        order = orderRepository.getTempOrder()!!
        val address = orderRepository.getFirstAddress(order.id)
        currentAddress = address
        viewState.initVars(profile, order, address, tenantRepository.getTariff(order.tariffId))
    }

    fun getSectionByName(name: String): Section? = sectionList.firstOrNull { it.name == name }

    /**
     * Copies only the checked flag onto the stored section that has the same id. A section that is
     * not in the current list is ignored.
     */
    fun updateSectionCheck(section: Section) {
        sectionList.firstOrNull { it.sectionId == section.sectionId }?.isChecked = section.isChecked
    }

    fun onSelectCategory(sectionId: String) {
        selectedCategoryId = sectionId
    }

    fun getCartList(tariffId: String): List<CartItem> = shopRepository.getCartList(tariffId)

    /**
     * Adds up quantities over every cart line of the product. For example, two lines with
     * different variants and quantities 1 and 2 give 3.
     */
    fun getCartItemCount(productId: String, tariffId: String): Int =
        getCartList(tariffId).filter { it.productId == productId }.sumOf { it.quantity }

    fun findProductPhotos(product: Product): List<ProductPhoto> = product.photos

    // The cutlery line is the one the cart adds by itself, under the cutlery name.
    fun findCutlery(tariffId: String): CartItem? =
        getCartList(tariffId).firstOrNull { it.productName == context.getString(R.string.cutlery) }

    fun clearCart(tariffId: String) = shopRepository.deleteCartList(tariffId)

    fun getProvider(providerId: String): Provider? = shopRepository.getProvider(providerId)

    /**
     * For a provider's own tariff: the provider is asked for near the delivery address, and
     * stored with its branches.
     */
    fun getProvidersList(providerId: String, address: Address) {
        shopRepository.requestProviderList(profile.cityId, address, providerId, null,
            object : RequestCallbackListener<List<Provider>> {
                override fun onPreExecute(disposable: Disposable) {
                    viewState.showScreenState(ScreenState.Loading)
                }

                override fun onSuccess(result: List<Provider>) {
                    // If the answer lacks the wanted provider, the copy stored in ShopRepository
                    // is used. If that is missing too, no provider is drawn, yet the screen still
                    // switches to success.
                    shopProvider = result.firstOrNull { it.providerId == providerId } ?: getProvider(providerId)
                    showProvider(providerId)
                    viewState.showScreenState(ScreenState.Success())
                }

                // On failure only the warning shows; the provider is not drawn.
                override fun onError(throwable: Throwable) = showError(throwable)

                override fun onPostExecute() {}
            })
    }

    /**
     * Loads the sections and products; without an answer the stored catalogue is shown, and an
     * empty one ends in the empty-list warning.
     */
    fun getProvidersItems(providerId: String, sectionId: String?) {
        // Stored before the request because showCatalog, which runs in the callback, reads it to
        // filter the sections.
        onlySectionId = sectionId
        shopRepository.requestProviderItems(providerId, object : RequestCallbackListener<List<Product>> {
            override fun onPreExecute(disposable: Disposable) {
                viewState.showScreenState(ScreenState.Loading)
            }

            override fun onSuccess(result: List<Product>) {
                // The result is not read here; showCatalog takes the sections and products back
                // from ShopRepository.
                showCatalog(providerId)
                viewState.showScreenState(ScreenState.Success())
            }

            override fun onError(throwable: Throwable) {
                showError(throwable)
                // After the warning, whatever catalogue ShopRepository already holds is still
                // drawn.
                showCatalog(providerId)
            }

            override fun onPostExecute() {}
        })
    }

    /**
     * Each section's title, then its products, each with its count in the cart.
     */
    fun getProductList(providerId: String): List<IHasId> {
        val products = shopRepository.getProductList(providerId)
        val items = mutableListOf<IHasId>()
        // Rows follow sectionList's order. A section with no products gets no title, and a product
        // whose sectionId matches no listed section is left out. For example, sections A with 2
        // products, B with none and C with 1 give the rows title A, a1, a2, title C, c1.
        for (section in sectionList) {
            val sectionProducts = products.filter { it.sectionId == section.sectionId }
            if (sectionProducts.isEmpty()) continue
            items.add(CategoryTitle(section.name))
            sectionProducts.forEach {
                // The cart count is written onto the product object itself, re-reading the cart
                // for each product. CatalogAdapter falls back to this count when no provider
                // tariff is known.
                it.count = getCartItemCount(it.productId, order.tariffId)
                items.add(it)
            }
        }
        return items
    }

    private fun showCatalog(providerId: String) {
        sectionList = shopRepository.getSectionList(providerId)
            .filter { onlySectionId == null || it.sectionId == onlySectionId }
        // A provider already set by getProvidersList is kept; otherwise the stored one is used.
        if (shopProvider == null) shopProvider = getProvider(providerId)
        showProvider(providerId)
        viewState.showSectionList(sectionList, getProductList(providerId))
    }

    private fun showProvider(providerId: String) {
        val provider = shopProvider ?: return
        val address = findBranch(providerId)
        viewState.showProvider(Pair(provider, address))
        // The working hours are null whenever no branch is found.
        viewState.showProviderAddress(address, address?.let { shopRepository.getWorkingHours(it) })
    }

    /**
     * The order's chosen branch, else the one nearest to the delivery address.
     */
    private fun findBranch(providerId: String): ProviderAddress? {
        // A branch chosen on the order wins even when a nearer one exists. The return inside the
        // lambda exits findBranch with it.
        order.providerAddressId?.let { id -> shopRepository.getProviderAddress(providerId, id)?.let { return it } }
        // Without an address location there is nothing to measure from, so no branch is picked.
        val target = currentAddress?.location ?: return null
        // Picks the branch with the smallest distance; an empty branch list yields null.
        return shopRepository.getProviderAddressList(providerId).minByOrNull {
            DistanceGPS.getDistance(it.location.latitude, it.location.longitude, target.latitude, target.longitude)
        }
    }

    private fun showError(throwable: Throwable) {
        viewState.showScreenState(ScreenState.Warning(context.getString(ErrorUtils.getErrorDescription(throwable))))
    }
}
