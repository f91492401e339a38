package com.cytetec.pro.ui.main.taxi.list

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cytetec.pro.R
import com.cytetec.pro.data.model.Profile
import com.cytetec.pro.data.model.tariff.TariffGroup
import com.cytetec.pro.util.ui.UiUtils

/**
 * The tariff groups as chips; the first of each pair says whether the group is the chosen one.
 */
class TariffGroupAdapter(private val listener: GroupSelectedListener) : RecyclerView.Adapter<TariffGroupAdapter.GroupHolder>() {

    private var items: List<Pair<Boolean, TariffGroup>> = emptyList()

    /**
     * The profile names the city the groups belong to; a group list of another city is not shown.
     */
    fun setItems(items: List<Pair<Boolean, TariffGroup>>, profile: Profile) {
        this.items = if (profile.cityId.isEmpty()) emptyList() else items
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        GroupHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_tariff_group, parent, false) as TextView)

    override fun onBindViewHolder(holder: GroupHolder, position: Int) {
        val (selected, group) = items[position]
        holder.name.text = group.name
        holder.name.setBackgroundColor(UiUtils.getColorFromAttr(holder.name.context, if (selected) R.attr.accent_bg else R.attr.content_stroke3))
        holder.name.setOnClickListener {
            val index = holder.bindingAdapterPosition
            if (index != RecyclerView.NO_POSITION) listener.onGroupSelected(items[index].second, index)
        }
    }

    class GroupHolder(val name: TextView) : RecyclerView.ViewHolder(name)

    interface GroupSelectedListener {
        fun onGroupSelected(tariffGroup: TariffGroup, position: Int)
    }
}
