/*
 * Mirrors the cart and the provider catalogue in LocalStore as a tree of kinds: branches, sections
 * and products are grouped under the provider id, product types under the product id and additives
 * under the type id. The request methods zip two back-end calls and save both answers inside the
 * zip function before passing one list on through deliver, so the stored catalogue is updated
 * before the listener receives it. Saving a child list first clears the rows under that parent, so
 * each save replaces that group.
 */
package com.cytetec.pro.data.repository.shop

import io.reactivex.functions.BiFunction
import io.reactivex.Single
import com.cytetec.pro.data.network.deliver
import com.cytetec.pro.data.network.RequestCallbackListener
import com.cytetec.pro.data.model.Address
import com.cytetec.pro.data.model.shop.CartItem
import com.cytetec.pro.data.model.shop.Product
import com.cytetec.pro.data.model.shop.ProductAdditive
import com.cytetec.pro.data.model.shop.ProductType
import com.cytetec.pro.data.model.shop.Provider
import com.cytetec.pro.data.model.shop.ProviderAddress
import com.cytetec.pro.data.model.shop.Section
import com.cytetec.pro.data.model.shop.Specialization
import com.cytetec.pro.data.network.ApiService
import com.cytetec.pro.data.storage.LocalStore

/**
 * The shop side: the cart, and the providers' catalogue as last received from the back end.
 */
class ShopRepository(private val store: LocalStore, private val apiService: ApiService) {

    /**
     * Cart lines are grouped by tariff id; the overload without one reads the lines of every
     * tariff.
     */
    fun getCartList(tariffId: String): List<CartItem> = store.list(CART, tariffId)

    fun getCartList(): List<CartItem> = store.list(CART)

    /**
     * The undiscounted sum of the cart lines; the back end applies discounts.
     */
    fun getCartSummaryCost(tariffId: String): Double =
        getCartList(tariffId).sumOf { (it.price.toDoubleOrNull() ?: 0.0) * it.quantity }

    /**
     * Insert and update are the same put: a known id is overwritten in place and keeps its
     * position, and a new id goes to the end.
     */
    fun insertCartItem(item: CartItem) = store.put(CART, item.id, item, item.tariffId)

    fun updateCartItem(item: CartItem) = store.put(CART, item.id, item, item.tariffId)

    fun deleteCartItem(item: CartItem) = store.delete(CART, item.id)

    fun deleteCartList(tariffId: String) = store.deleteAll(CART, tariffId)

    fun deleteCartList() = store.deleteAll(CART)

    /**
     * Lines the user did not choose came with a promo code; they go before each recalculation.
     */
    fun deletePromoFreeCartItems() =
        getCartList().filter { !it.selectedByUser }.forEach { deleteCartItem(it) }

    fun getProvider(providerId: String): Provider? = store.get(PROVIDER, providerId)

    /**
     * Providers are added or overwritten by providerId without clearing, so ones missing from a
     * newer answer stay until deleteProviderList.
     */
    fun saveProviderList(list: List<Provider>) = list.forEach { store.put(PROVIDER, it.providerId, it) }

    fun deleteProviderList() = store.deleteAll(PROVIDER)

    fun getProviderAddress(addressId: String): ProviderAddress? = store.get(PROVIDER_ADDRESS, addressId)

    /**
     * Finds the branch by id alone and returns null when it belongs to another provider.
     */
    fun getProviderAddress(providerId: String, addressId: String): ProviderAddress? =
        getProviderAddress(addressId)?.takeIf { it.providerId == providerId }

    fun getProviderAddressList(providerId: String): List<ProviderAddress> = store.list(PROVIDER_ADDRESS, providerId)

    fun saveProviderAddressList(providerId: String, list: List<ProviderAddress>) {
        store.deleteAll(PROVIDER_ADDRESS, providerId)
        list.forEach {
            // providerId is set on every branch, so the two-argument getProviderAddress can match
            // it against the requested provider.
            it.providerId = providerId
            store.put(PROVIDER_ADDRESS, it.addressId, it, providerId)
        }
    }

    fun deleteProviderAddressList() = store.deleteAll(PROVIDER_ADDRESS)

    /**
     * (opens, closes) as "HH:mm".
     */
    fun getWorkingHours(address: ProviderAddress): Pair<String, String> = Pair(address.timeOpen, address.timeClose)

    /**
     * Sections come back ordered by their sort field, not by write order.
     */
    fun getSectionList(providerId: String): List<Section> = store.list<Section>(SECTION, providerId).sortedBy { it.sort }

    fun saveSectionList(providerId: String, list: List<Section>) {
        store.deleteAll(SECTION, providerId)
        list.forEach { store.put(SECTION, it.sectionId, it, providerId) }
    }

    fun deleteSectionList() = store.deleteAll(SECTION)

    fun getProductList(providerId: String): List<Product> = store.list<Product>(PRODUCT, providerId).sortedBy { it.sort }

    fun getProduct(productId: String): Product? = store.get(PRODUCT, productId)

    /**
     * One call fills three levels: each product's types and each type's additives are replaced
     * under their own parent ids.
     */
    fun saveProductList(providerId: String, list: List<Product>) {
        store.deleteAll(PRODUCT, providerId)
        list.forEach {
            store.put(PRODUCT, it.productId, it, providerId)
            saveProductTypeList(it.productId, it.types)
        }
    }

    /**
     * Clears products only; types and additives are separate kinds with their own delete methods.
     */
    fun deleteProductList() = store.deleteAll(PRODUCT)

    fun getProductTypeList(productId: String): List<ProductType> = store.list(PRODUCT_TYPE, productId)

    fun saveProductTypeList(productId: String, list: List<ProductType>) {
        store.deleteAll(PRODUCT_TYPE, productId)
        list.forEach {
            store.put(PRODUCT_TYPE, it.typeId, it, productId)
            saveProductAdditiveList(it.typeId, it.additives)
        }
    }

    fun deleteProductTypeList() = store.deleteAll(PRODUCT_TYPE)

    fun getProductAdditiveList(typeId: String): List<ProductAdditive> = store.list(PRODUCT_ADDITIVE, typeId)

    fun saveProductAdditiveList(typeId: String, list: List<ProductAdditive>) {
        store.deleteAll(PRODUCT_ADDITIVE, typeId)
        list.forEach { store.put(PRODUCT_ADDITIVE, it.additiveId, it, typeId) }
    }

    fun deleteProductAdditiveList() = store.deleteAll(PRODUCT_ADDITIVE)

    /**
     * Specializations have no parent, so the whole kind is cleared before the new list is written.
     */
    fun saveSpecializationList(list: List<Specialization>) {
        store.deleteAll(SPECIALIZATION)
        list.forEach { store.put(SPECIALIZATION, it.specializationId, it) }
    }

    fun deleteSpecializationList() = store.deleteAll(SPECIALIZATION)

    /**
     * Providers near the address; every branch in the city is stored too, for nearest-branch look-ups.
     */
    fun requestProviderList(
        cityId: String, address: Address, providerId: String?, specializationId: String?,
        listener: RequestCallbackListener<List<Provider>>
    ) {
        // zip emits only once both calls succeed; if either fails, the function does not run and
        // nothing is saved.
        Single.zip(
            apiService.getProviderList(cityId, address.lat, address.lon, providerId, specializationId),
            apiService.getProviderAddressList(cityId),
            BiFunction { providers: List<Provider>, addresses: List<ProviderAddress> ->
                saveProviderList(providers)
                // Branches are grouped by their own providerId, e.g. branches of p1, p1 and p2
                // give two saves that replace p1's and p2's groups; providers with no branch in
                // the answer keep their stored ones.
                addresses.groupBy { it.providerId }.forEach { (id, list) -> saveProviderAddressList(id, list) }
                providers
            }
        ).deliver(listener)
    }

    fun requestSpecializationList(cityId: String, listener: RequestCallbackListener<List<Specialization>>) {
        // also hands on the same list after saving it, so the listener gets exactly what was
        // stored.
        apiService.getSpecializationList(cityId).map { it.also(::saveSpecializationList) }.deliver(listener)
    }

    /**
     * Stores the provider's sections and products; the products come back, the sections are then
     * read with getSectionList.
     */
    fun requestProviderItems(providerId: String, listener: RequestCallbackListener<List<Product>>) {
        Single.zip(
            apiService.getSectionList(providerId),
            apiService.getProductList(providerId),
            BiFunction { sections: List<Section>, products: List<Product> ->
                saveSectionList(providerId, sections)
                // Products go in after sections; the list passed on is the back end's, with types
                // and additives still nested in it.
                saveProductList(providerId, products)
                products
            }
        ).deliver(listener)
    }

    companion object {
        const val CART = "cart"
        const val PROVIDER = "provider"
        const val PROVIDER_ADDRESS = "provider_address"
        const val SECTION = "section"
        const val PRODUCT = "product"
        const val PRODUCT_TYPE = "product_type"
        const val PRODUCT_ADDITIVE = "product_additive"
        const val SPECIALIZATION = "specialization"
    }
}
