/*
 * Shows tariff cards from a list set through updateItems, each with a name, a logo, a predicted
 * price and a background taken from its isSelected flag. The listener decides the selection and
 * supplies the address count. This adapter only reports the tapped tariff with its index and
 * redraws when it is given a new list.
 */
package com.cytetec.pro.ui.main.taxi.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.cytetec.pro.R
import com.cytetec.pro.data.model.tariff.Tariff
import com.cytetec.pro.util.ui.UiUtils

/**
 * The tariffs as cards; the selected one is framed in the accent colour. The predicted price
 * means something only for a route, so it shows once there are two points.
 */
class TariffAdapter(private val listener: TariffSelectedListener) : RecyclerView.Adapter<TariffAdapter.TariffHolder>() {

    /**
     * Null until the first updateItems. getItemCount treats null as zero rows, so the forced
     * unwraps below run only once a list exists.
     */
    var tariffList: List<Tariff>? = null
        private set

    fun updateItems(items: MutableList<Tariff>) {
        tariffList = items
        notifyDataSetChanged()
    }

    override fun getItemCount() = tariffList?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        TariffHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_tariff, parent, false))

    override fun onBindViewHolder(holder: TariffHolder, position: Int) {
        val tariff = tariffList!![position]
        val context = holder.itemView.context
        holder.name.text = tariff.name
        holder.cost.text = tariff.predvPrice.orEmpty()
        // INVISIBLE keeps the price's space, so a card keeps its height whether or not a price
        // shows. With one address, or with two addresses and an empty price, the price is hidden.
        holder.cost.visibility = if (listener.getAddressSize() > 1 && !tariff.predvPrice.isNullOrEmpty()) View.VISIBLE else View.INVISIBLE
        Glide.with(holder.image).load(tariff.logo).into(holder.image)
        holder.itemView.setBackgroundColor(
            UiUtils.getColorFromAttr(context, if (tariff.isSelected) R.attr.accent_bg else R.attr.content_bg)
        )
        holder.itemView.setOnClickListener {
            // The position is read at click time rather than captured at bind, so after the list
            // shifts a tap reports the tariff now in that slot. NO_POSITION means the holder has
            // no valid position, and the tap is ignored.
            val index = holder.bindingAdapterPosition
            if (index != RecyclerView.NO_POSITION) listener.onTariffSelected(tariffList!![index], index)
        }
    }

    class TariffHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_tariff_name)
        val cost: TextView = view.findViewById(R.id.tv_tariff_cost)
        val image: ImageView = view.findViewById(R.id.iv_tariff_img)
    }

    interface TariffSelectedListener {
        fun onTariffSelected(selectedTariff: Tariff, position: Int)
        fun getAddressSize(): Int
    }
}
