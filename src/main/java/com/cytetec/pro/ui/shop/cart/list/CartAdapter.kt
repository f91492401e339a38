/*
 * Shows each cart line as its quantity, its name, the variant and additive details, and the line
 * total in the given currency. The name and details come through the listener, so binding each
 * visible row calls back into whatever implements OnCartItemClick. The backing list is the one
 * passed to the constructor: setting items replaces its contents in place and then redraws every
 * row.
 */
package com.cytetec.pro.ui.shop.cart.list

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cytetec.pro.R
import com.cytetec.pro.data.model.shop.CartItem
import com.cytetec.pro.data.model.shop.Product
import com.cytetec.pro.data.model.shop.ProductType
import com.cytetec.pro.util.RoundUtils
import com.cytetec.pro.util.ui.setVisibility

/**
 * The cart's lines. The list given at construction is the one shown: setting items refills it,
 * so the fragment's list stays the shown one.
 */
class CartAdapter(
    private val context: Context,
    var currency: String,
    private val listener: OnCartItemClick,
    private val list: MutableList<CartItem>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var items: List<CartItem>
        get() = list
        set(value) {
            // Assigning the adapter's own list would empty it before copying, so that case is
            // skipped. The copy is made first because clearing list would also empty any value
            // that is backed by it, such as a subList.
            if (value !== list) {
                val copy = value.toList()
                list.clear()
                list.addAll(copy)
            }
            notifyDataSetChanged()
        }

    override fun getItemCount() = list.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_shop_cart, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = list[position]
        val view = holder.itemView
        // Shown as a prefix before the name, for example "2 ×".
        view.findViewById<TextView>(R.id.tv_quantity).text = "${item.quantity} ×"
        // The stored line name is used first. If it is null, the name of the looked-up product is
        // used, and failing that the row shows a blank name.
        view.findViewById<TextView>(R.id.tv_name).text =
            item.productName ?: listener.getProduct(item.productId, item.sectionId)?.name ?: ""
        // The variant's name, then the chosen additives.
        val details = listOfNotNull(
            listener.getProductType(item.productId, item.typeId)?.name?.takeIf { it.isNotEmpty() },
            listener.getCheckedAdditiveNames(item.productId, item.tariffId, item.sectionId)?.takeIf { it.isNotEmpty() }
        ).distinct().joinToString(", ")
        view.findViewById<TextView>(R.id.tv_additives).apply {
            text = details
            setVisibility(details.isNotEmpty())
        }
        // The discounted price is used when it parses, then the plain price, and 0.0 when neither
        // parses. For example, priceWithDiscount "90" with quantity 3 gives 270.0 before
        // getCostInteger formats it.
        val price = item.priceWithDiscount?.toDoubleOrNull() ?: item.price.toDoubleOrNull() ?: 0.0
        view.findViewById<TextView>(R.id.tv_price).text = "${RoundUtils.getCostInteger(price * item.quantity)} $currency"
        // The position is read when the click happens, not when the row binds, so it follows later
        // moves of the row. It is -1 (NO_POSITION) while the holder is not bound to the adapter.
        view.setOnClickListener { listener.onItemClick(item, holder.bindingAdapterPosition) }
    }

    interface OnCartItemClick {
        fun onItemClick(cartItem: CartItem, index: Int)
        fun getProduct(productId: String, sectionId: String): Product?
        fun getProductType(productId: String, typeId: String): ProductType?
        fun getCheckedAdditiveNames(productId: String, tariffId: String, sectionId: String): String?
    }
}
