package com.cytetec.pro.ui.base.recyclerview

import android.annotation.SuppressLint
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cytetec.pro.data.model.base.IHasId

/**
 * One adapter for every mixed list of the provider screen; the view type follows the item's class
 * and the holders take their extra callbacks from the listener when it implements them.
 */
class BaseItemsAdapter(
    private var items: MutableList<IHasId>,
    private val listener: OnItemClickListener
) : RecyclerView.Adapter<ViewHolderFactory.ItemHolder>() {

    @SuppressLint("NotifyDataSetChanged")
    fun setItem(items: MutableList<IHasId>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int = ViewHolderFactory.getViewType(items[position])

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderFactory.ItemHolder =
        ViewHolderFactory.create(parent, viewType, listener)

    override fun onBindViewHolder(holder: ViewHolderFactory.ItemHolder, position: Int) {
        holder.bind(items[position], listener)
    }

    override fun getItemCount(): Int = items.size
}
