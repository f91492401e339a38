/*
 * Binds SideNavItem rows from a list that the caller replaces as a whole, and every replacement
 * redraws all rows.
 */
package com.cytetec.pro.ui.main.taxi.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cytetec.pro.R
import com.cytetec.pro.ui.view.SideNavItem

/**
 * The drawer's rows: a title with an optional subtitle under it.
 */
class NavigationAdapter(private val listener: OnClickListener) : RecyclerView.Adapter<NavigationAdapter.NavHolder>() {

    private var items: MutableList<SideNavItem> = mutableListOf()

    fun setNavItemsData(items: MutableList<SideNavItem>) {
        // The caller's list is kept by reference. Changing it later without calling this again
        // leaves the rows stale.
        this.items = items
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        NavHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_side_nav, parent, false))

    override fun onBindViewHolder(holder: NavHolder, position: Int) {
        val item = items[position]
        holder.title.text = item.title
        holder.subtitle.text = item.subtitle
        // An empty subtitle is set to GONE, so a row with only a title takes less height instead
        // of keeping a blank line.
        holder.subtitle.visibility = if (item.subtitle.isEmpty()) View.GONE else View.VISIBLE
        // The click passes the item bound at this moment. Because setNavItemsData rebinds every
        // row, the captured item stays current.
        holder.itemView.setOnClickListener { listener.onClick(item) }
    }

    class NavHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.tv_nav_title)
        val subtitle: TextView = view.findViewById(R.id.tv_nav_subtitle)
    }

    interface OnClickListener {
        fun onClick(item: SideNavItem)
    }
}
