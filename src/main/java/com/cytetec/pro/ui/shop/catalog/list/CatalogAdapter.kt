/*
 * Binds a mixed list, such as the one CatalogPresenter.getProductList builds, of CategoryTitle
 * rows and Product rows. getItemViewType tells them apart so that each kind gets its own layout.
 * Titles span both columns of a staggered grid, while products show a name, a price, the count
 * already in the cart and a photo loaded with Glide. The currency, provider, cart counts and
 * photos all come through the listener, and clicks go back to it.
 */
package com.cytetec.pro.ui.shop.catalog.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.bumptech.glide.Glide
import com.cytetec.pro.R
import com.cytetec.pro.data.model.base.IHasId
import com.cytetec.pro.data.model.shop.CategoryTitle
import com.cytetec.pro.data.model.shop.Product
import com.cytetec.pro.data.model.shop.ProductPhoto
import com.cytetec.pro.data.model.shop.Provider
import com.cytetec.pro.util.RoundUtils
import com.cytetec.pro.util.ui.setVisibility

/**
 * The catalogue grid: section titles across both columns, products in cells.
 */
class CatalogAdapter(
    private val context: Context,
    private var items: MutableList<IHasId>,
    private val listener: ProductListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Takes the given list itself, not a copy, and redraws every row. Later edits to that list
     * show only after another notify.
     */
    fun setItems(items: MutableList<IHasId>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    /**
     * Any item that is not a CategoryTitle gets the product view type.
     */
    override fun getItemViewType(position: Int) = if (items[position] is CategoryTitle) TYPE_TITLE else TYPE_PRODUCT

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = if (viewType == TYPE_TITLE) R.layout.item_shop_title else R.layout.item_shop_product
        return object : RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(layout, parent, false)) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        // An item that is neither a CategoryTitle nor a Product gets the product layout but is
        // left unbound.
        when (val item = items[position]) {
            is CategoryTitle -> {
                (view.layoutParams as? StaggeredGridLayoutManager.LayoutParams)?.isFullSpan = true
                view.findViewById<TextView>(R.id.tv_title).text = item.text
                view.setOnClickListener { listener.onClickCategory(item) }
            }
            is Product -> bindProduct(view, item, holder)
        }
    }

    private fun bindProduct(view: View, product: Product, holder: RecyclerView.ViewHolder) {
        view.findViewById<TextView>(R.id.tv_name).text = product.name
        view.findViewById<TextView>(R.id.tv_price).text =
            "${RoundUtils.getCostInteger(product.price.toDoubleOrNull())} ${listener.getCurrency()}"
        // The cart is asked when the provider's tariff is known; otherwise the count the product carries.
        val tariffId = listener.getProvider()?.tariffId.orEmpty()
        // With a provider tariff such as "t1", the cart is asked for the count. With no provider,
        // or an empty tariff id, the count stored on the product is shown instead.
        val count = if (tariffId.isNotEmpty()) listener.checkCartCount(product.productId, tariffId) else product.count
        view.findViewById<TextView>(R.id.tv_count).apply {
            text = count.toString()
            // A count of zero hides the badge.
            setVisibility(count > 0)
        }
        // The url of the first photo wins, then the product's own image. With neither, the image
        // is cleared so a recycled cell doesn't keep the previous product's picture.
        val photo = listener.checkProductPhotos(product).firstOrNull()?.url ?: product.image
        val image = view.findViewById<ImageView>(R.id.iv_photo)
        if (photo.isNullOrEmpty()) image.setImageDrawable(null) else Glide.with(image).load(photo).into(image)
        // The position is read at click time, so it follows moves of the row; it is -1
        // (NO_POSITION) once the holder is unbound.
        view.setOnClickListener { listener.onClickProduct(product, holder.bindingAdapterPosition) }
    }

    interface ProductListener {
        fun checkCartCount(productId: String, tariffId: String): Int
        fun checkProductPhotos(product: Product): List<ProductPhoto>
        fun getProvider(): Provider?
        fun onClickCategory(categoryTitle: CategoryTitle)
        fun onClickProduct(product: Product, index: Int)
        fun getCurrency(): String
    }

    companion object {
        /**
         * Only used to choose the layout in onCreateViewHolder.
         */
        private const val TYPE_TITLE = 0
        private const val TYPE_PRODUCT = 1
    }
}
