/*
 * Lists the delivery types as radio rows, checked according to the Boolean in each pair. Only the
 * delivery row shows an info line, chosen in this priority order: address outside the served
 * cities, cart under the minimum, cost still loading, and finally the cost itself. A click only
 * reports the type to the listener. The checked mark moves only when items is set again, and that
 * assignment is also what redraws the rows after the flag and sum fields change.
 */
package com.cytetec.pro.ui.shop.cart.list

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.cytetec.pro.R
import com.cytetec.pro.data.model.shop.other.DeliveryType
import com.cytetec.pro.util.RoundUtils
import com.cytetec.pro.util.ui.UiUtils
import com.cytetec.pro.util.ui.setVisibility

/**
 * The delivery types the provider offers, the chosen one checked. Delivery also tells its cost,
 * or why it can't be had: a cart under the minimum or an address outside the served cities.
 */
class DeliveryTypeAdapter(
    private val context: Context,
    private val currency: String,
    typeList: List<Pair<Boolean, DeliveryType>>,
    private val listener: DeliveryTypeListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These fields are read only when a row binds. Changing one shows nothing until the rows are
     * redrawn, for example by assigning items.
     */
    var exceedsMinimumPrice = true
    var addressIsInCity = true
    var minCost = 0.0
    var currentCost = 0.0
    // null while the cost is being asked for.
    var deliveryCost: Double? = null

    var items: List<Pair<Boolean, DeliveryType>> = typeList
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_delivery_type, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val (checked, type) = items[position]
        holder.itemView.findViewById<RadioButton>(R.id.rb_type).apply {
            // Every type other than DELIVERY is labelled as pickup.
            text = context.getString(if (type == DeliveryType.DELIVERY) R.string.delivery else R.string.pickup)
            isChecked = checked
            setOnClickListener { listener.onItemClick(type) }
        }
        val info = holder.itemView.findViewById<TextView>(R.id.tv_info)
        info.setVisibility(type == DeliveryType.DELIVERY)
        if (type != DeliveryType.DELIVERY) return
        val blocked = !exceedsMinimumPrice || !addressIsInCity
        // When both checks fail, the out-of-city text wins. In the minimum case, minCost and
        // currentCost are each passed through getCostInteger and followed by the currency, for
        // example minimum 500.0 against 320.0 in the cart.
        info.text = when {
            !addressIsInCity -> context.getString(R.string.address_out_of_city)
            !exceedsMinimumPrice -> context.getString(
                R.string.min_order_sum,
                "${RoundUtils.getCostInteger(minCost)} $currency",
                "${RoundUtils.getCostInteger(currentCost)} $currency"
            )
            deliveryCost == null -> context.getString(R.string.loading)
            else -> context.getString(R.string.delivery_cost, "${RoundUtils.getCostInteger(deliveryCost)} $currency")
        }
        // The text is red exactly when one of the first two messages shows. The loading text and
        // the cost text use the content_stroke theme colour.
        info.setTextColor(
            if (blocked) ContextCompat.getColor(context, R.color.textColorRed)
            else UiUtils.getColorFromAttr(context, R.attr.content_stroke)
        )
    }

    interface DeliveryTypeListener {
        fun onItemClick(type: DeliveryType)
    }
}
