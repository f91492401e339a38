/*
 * Shows news items as cards in a RecyclerView, loading each picture through Glide and reporting
 * taps to a ProviderBannerListener. The list and profile come from the constructor and are
 * replaced as a whole by setItems.
 */
package com.cytetec.pro.ui.main.provider.list.single

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.cytetec.pro.R
import com.cytetec.pro.data.model.Profile
import com.cytetec.pro.data.model.shop.News
import com.cytetec.pro.util.ui.setVisibility

/**
 * The banner strip above the content: one card per news item with a picture.
 */
class ProviderBannerAdapter(
    private val context: Context,
    banners: List<News>,
    private var profile: Profile,
    private val listener: ProviderBannerListener
) : RecyclerView.Adapter<ProviderBannerAdapter.BannerHolder>() {

    private var items: List<News> = banners

    /**
     * Swaps the list and profile, then rebinds every row with no per-item diff.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setItems(items: List<News>, profile: Profile) {
        this.items = items
        this.profile = profile
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BannerHolder {
        // Inflating with the parent but without attaching gives the view layoutParams, which the
        // width change below needs.
        val view = LayoutInflater.from(context).inflate(R.layout.item_provider_card, parent, false)
        // A fixed width lets the next banner peek in from the right edge.
        view.layoutParams.width = context.resources.displayMetrics.widthPixels * 3 / 4
        // For a 1080 px wide screen, each card is 1080 * 3 / 4 = 810 px. The multiplication runs
        // first, so 3 / 4 is not truncated to 0.
        return BannerHolder(view)
    }

    override fun onBindViewHolder(holder: BannerHolder, position: Int) {
        val banner = items[position]
        // The load is tied to context; centerCrop fills the ImageView and crops the overflow.
        Glide.with(context).load(banner.image).centerCrop().into(holder.img)
        holder.tvTitle.text = banner.title
        holder.tvSubtitle.text = banner.date
        // The date line is hidden when the date is empty.
        holder.tvSubtitle.setVisibility(banner.date.isNotEmpty())
        // Each bind sets a fresh handler that captures this position's banner, so a recycled
        // holder reports its current item.
        holder.itemView.setOnClickListener { listener.onItemClick(banner) }
    }

    override fun getItemCount(): Int = items.size

    class BannerHolder(view: View) : RecyclerView.ViewHolder(view) {
        val img: ImageView = view.findViewById(R.id.img)
        val tvTitle: TextView = view.findViewById(R.id.tv_title)
        val tvSubtitle: TextView = view.findViewById(R.id.tv_subtitle)
    }

    interface ProviderBannerListener {
        fun onItemClick(banner: News)
    }
}
