/*
 * Shows sections as chips whose background comes from theme attributes: accent when checked and
 * stroke colour otherwise. The adapter keeps its own copy of the sections, so edits to the list
 * passed in don't reach it. setItems refills that copy without notifying RecyclerView. Clicks hand
 * the section to the listener, which decides what checking it means.
 */
package com.cytetec.pro.ui.shop.catalog.list

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cytetec.pro.R
import com.cytetec.pro.data.model.Profile
import com.cytetec.pro.data.model.shop.Section
import com.cytetec.pro.util.ui.UiUtils

/**
 * The strip of section chips; the checked section's chip is filled with the accent.
 */
class SectionAdapter(
    private val context: Context,
    sections: MutableList<Section>,
    @Suppress("UNUSED_PARAMETER") profile: Profile?,
    private val listener: SectionListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val sections: MutableList<Section> = sections.toMutableList()

    fun setItems(items: List<Section>, @Suppress("UNUSED_PARAMETER") profile: Profile) {
        sections.clear()
        sections.addAll(items)
    }

    override fun getItemCount() = sections.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_shop_section, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val section = sections[position]
        (holder.itemView as TextView).apply {
            text = section.name
            // isChecked is read only at bind time, so a changed flag shows only after the chip is
            // rebound.
            setBackgroundColor(UiUtils.getColorFromAttr(context, if (section.isChecked) R.attr.accent_bg else R.attr.content_stroke3))
            setOnClickListener { listener.onItemClick(section) }
        }
    }

    interface SectionListener {
        fun onItemClick(section: Section)
    }
}
