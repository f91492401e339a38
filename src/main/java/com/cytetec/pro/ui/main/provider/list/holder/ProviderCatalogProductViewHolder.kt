/*
 * Binds a Product into a catalogue card. Photo, currency, cart count and click handling come from
 * an optional ProductCatalogListener, and the product's own fields are used when no listener is
 * given.
 */
package com.cytetec.pro.ui.main.provider.list.holder

import android.view.View
import com.cytetec.pro.data.model.base.IHasId
import com.cytetec.pro.data.model.shop.CategoryTitle
import com.cytetec.pro.data.model.shop.Product
import com.cytetec.pro.data.model.shop.ProductPhoto
import com.cytetec.pro.data.model.shop.Provider
import com.cytetec.pro.ui.base.recyclerview.OnItemClickListener
import com.cytetec.pro.ui.base.recyclerview.ViewHolderFactory
import com.cytetec.pro.util.ui.setVisibility

/**
 * A product card: photo, name, price and how many of it the cart holds for the provider's tariff.
 */
class ProviderCatalogProductViewHolder(view: View, private val catalogListener: ProductCatalogListener?) :
    ViewHolderFactory.ItemHolder(view) {

    override fun bind(item: IHasId, listener: OnItemClickListener) {
        super.bind(item, listener)
        val product = item as Product
        // Prefers the first photo from the listener's list. An empty list, a null url or no
        // listener all fall back to product.image.
        val photo = catalogListener?.checkProductPhotos(product)?.firstOrNull()?.url ?: product.image
        loadImage(photo)
        tvTitle.text = product.name
        // trim drops the trailing space when there is no currency; for example, price 120 with no
        // listener gives "120".
        tvSubtitle?.text = "${product.price} ${catalogListener?.getCurrency() ?: ""}".trim()
        // With a listener, the count is what the cart holds for this product under the provider's
        // tariffId. Without a listener, it is the product's own count.
        val count = catalogListener?.let { it.checkCartCount(product.productId, it.getProvider().tariffId) }
            ?: product.count
        tvCount?.text = "× $count"
        // The text is set even for 0 ("× 0"), but visibility follows count > 0.
        tvCount?.setVisibility(count > 0)
        // setOnClickListener replaces any handler already on itemView. bindingAdapterPosition is
        // read when the click happens, so it gives the item's position at that moment.
        catalogListener?.let { l ->
            itemView.setOnClickListener { l.onClickProduct(product, bindingAdapterPosition) }
        }
    }

    /**
     * These are the callbacks the card needs from its host. getProvider supplies the tariffId used
     * for the cart count.
     */
    interface ProductCatalogListener {
        fun onClickProduct(product: Product, index: Int)
        fun onClickCategory(categoryTitle: CategoryTitle)
        fun getCurrency(): String
        fun checkCartCount(productId: String, tariffId: String): Int
        fun checkProductPhotos(product: Product): List<ProductPhoto>
        fun getProvider(): Provider
    }
}
