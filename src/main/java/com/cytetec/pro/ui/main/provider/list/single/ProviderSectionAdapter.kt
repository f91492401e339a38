/*
 * Shows Section items as a strip in a RecyclerView. One viewType, fixed at construction, picks the
 * row layout; each row's background marks whether its section is checked, and taps go to a
 * ProviderSectionListener. setItems replaces the list and profile and redraws every row.
 */
package com.cytetec.pro.ui.main.provider.list.single

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cytetec.pro.R
import com.cytetec.pro.data.model.Profile
import com.cytetec.pro.data.model.shop.Section
import com.cytetec.pro.ui.base.recyclerview.ViewHolderFactory

/**
 * The section strip. viewType picks the row form: ViewHolderFactory.VHOLDER_SECTION gives chips,
 * anything else full cards.
 */
class ProviderSectionAdapter(
    private val context: Context,
    sections: MutableList<Section>,
    private val viewType: Int,
    private var profile: Profile,
    private val listener: ProviderSectionListener
) : RecyclerView.Adapter<ProviderSectionAdapter.SectionHolder>() {

    private var items: List<Section> = sections

    /**
     * Swaps the list and profile, then rebinds every row, which also refreshes the checked
     * colours.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setItems(items: List<Section>, profile: Profile) {
        this.items = items
        this.profile = profile
        notifyDataSetChanged()
    }

    /**
     * Every position reports the constructor's viewType, so all rows share one layout and
     * onCreateViewHolder always receives that same value.
     */
    override fun getItemViewType(position: Int): Int = viewType

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SectionHolder {
        // Both layouts must contain R.id.tv_title, because SectionHolder looks it up in whichever
        // one is inflated.
        val layout = if (viewType == ViewHolderFactory.VHOLDER_SECTION) R.layout.item_provider_text else R.layout.item_provider_card
        return SectionHolder(LayoutInflater.from(context).inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: SectionHolder, position: Int) {
        val section = items[position]
        holder.tvTitle.text = section.name
        // The checked chip takes the accent colour, the rest a neutral one.
        holder.tvTitle.setBackgroundResource(if (section.isChecked) R.color.colorAccent else R.color.colorStroke3)
        // Each bind replaces the handler, so a recycled row reports the section now at its
        // position. The colour follows isChecked only on a rebind, so a change to isChecked shows
        // only after setItems or another notify.
        holder.itemView.setOnClickListener { listener.onItemClick(section) }
    }

    override fun getItemCount(): Int = items.size

    /**
     * Looks up tv_title in whichever of the two layouts was inflated.
     */
    class SectionHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.findViewById(R.id.tv_title)
    }

    interface ProviderSectionListener {
        fun onItemClick(item: Section)
    }
}
