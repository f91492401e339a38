/*
 * Maps list items to view types and builds the matching row holders for BaseItemsAdapter.
 * getViewType picks a constant from the item's class. create inflates a card or text layout for
 * that constant and casts the adapter's listener to the holder's optional callback interface. Each
 * holder's bind then fills the views and sets the tap handler. An item of any class not listed
 * gets VHOLDER_TITLE and is drawn as a plain header row.
 */
package com.cytetec.pro.ui.base.recyclerview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.cytetec.pro.R
import com.cytetec.pro.data.model.base.IHasId
import com.cytetec.pro.data.model.shop.CategoryTitle
import com.cytetec.pro.data.model.shop.News
import com.cytetec.pro.data.model.shop.Product
import com.cytetec.pro.data.model.shop.Provider
import com.cytetec.pro.data.model.shop.Section
import com.cytetec.pro.data.model.shop.Specialization
import com.cytetec.pro.ui.main.provider.list.holder.ProviderCatalogProductViewHolder
import com.cytetec.pro.ui.main.provider.list.holder.ProviderCatalogSectionLargeViewHolder
import com.cytetec.pro.ui.main.provider.list.holder.ProviderItemViewHolder
import com.cytetec.pro.util.ui.setVisibility

object ViewHolderFactory {
    const val VHOLDER_SECTION_LARGE = 1001
    const val VHOLDER_PRODUCT = 1002
    const val VHOLDER_PRODUCT_SECTION_TITLE = 1003
    const val VHOLDER_SPECIALIZATION = 1004
    const val VHOLDER_NEWS = 1005
    const val VHOLDER_PROVIDER = 1006
    const val VHOLDER_TITLE = 1007
    // A chip of the section strip: the view type MainProviderActivity hands ProviderSectionAdapter.
    const val VHOLDER_SECTION = 1010

    /**
     * A header row ("menu", "news") that spans the whole content grid.
     */
    class FullSpanTitle(val title: String) : IHasId

    /**
     * The checks run in order, so an item that implements several of these types takes the first
     * match. A FullSpanTitle matches none of them and gets VHOLDER_TITLE.
     */
    fun getViewType(item: IHasId): Int = when (item) {
        is Section -> VHOLDER_SECTION_LARGE
        is Product -> VHOLDER_PRODUCT
        is CategoryTitle -> VHOLDER_PRODUCT_SECTION_TITLE
        is Specialization -> VHOLDER_SPECIALIZATION
        is News -> VHOLDER_NEWS
        is Provider -> VHOLDER_PROVIDER
        else -> VHOLDER_TITLE
    }

    /**
     * When the listener does not implement a holder's interface, the safe cast gives null and that
     * holder simply has no extra callbacks.
     */
    fun create(parent: ViewGroup, viewType: Int, listener: OnItemClickListener): ItemHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Both layouts are lazy, so only the one the chosen branch uses is inflated, and only
        // once.
        val card by lazy { inflater.inflate(R.layout.item_provider_card, parent, false) }
        val text by lazy { inflater.inflate(R.layout.item_provider_text, parent, false) }
        // VHOLDER_PRODUCT_SECTION_TITLE, VHOLDER_TITLE and any other value, including
        // VHOLDER_SECTION, fall through to a TitleViewHolder built on the text layout.
        return when (viewType) {
            VHOLDER_SECTION_LARGE -> ProviderCatalogSectionLargeViewHolder(
                card, listener as? ProviderCatalogSectionLargeViewHolder.ProductCatalogSectionListener
            )
            VHOLDER_PRODUCT -> ProviderCatalogProductViewHolder(
                card, listener as? ProviderCatalogProductViewHolder.ProductCatalogListener
            )
            VHOLDER_PROVIDER -> ProviderItemViewHolder(card, listener as? ProviderItemViewHolder.ProviderItemListener)
            VHOLDER_NEWS -> NewsViewHolder(card)
            VHOLDER_SPECIALIZATION -> ChipViewHolder(text)
            else -> TitleViewHolder(text, listener as? ProviderCatalogProductViewHolder.ProductCatalogListener)
        }
    }

    /**
     * A tap reports the bound item to the adapter's listener unless a holder routes it elsewhere.
     */
    abstract class ItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The optional views are nullable because the card and text layouts differ. tvTitle is
         * non-null, so building a holder on a layout without tv_title fails at once.
         */
        val img: ImageView? = view.findViewById(R.id.img)
        val tvTitle: TextView = view.findViewById(R.id.tv_title)
        val tvSubtitle: TextView? = view.findViewById(R.id.tv_subtitle)
        val tvCount: TextView? = view.findViewById(R.id.tv_count)

        /**
         * Subclasses call super first, so this generic tap is in place before a subclass replaces
         * it.
         */
        open fun bind(item: IHasId, listener: OnItemClickListener) {
            itemView.setOnClickListener { listener.onItemClick(item) }
        }

        /**
         * Does nothing when the layout has no img view; otherwise Glide center-crops the image
         * into it.
         */
        fun loadImage(url: String?) {
            img?.let { Glide.with(itemView).load(url).centerCrop().into(it) }
        }
    }

    class NewsViewHolder(view: View) : ItemHolder(view) {
        override fun bind(item: IHasId, listener: OnItemClickListener) {
            super.bind(item, listener)
            // This cast holds only while getViewType and create keep News paired with
            // VHOLDER_NEWS.
            val news = item as News
            loadImage(news.image)
            // The image view is hidden when the news item has no image, after the load has been
            // queued.
            img?.setVisibility(!news.image.isNullOrEmpty())
            tvTitle.text = news.title
            tvSubtitle?.text = news.content
        }
    }

    /**
     * A specialization filter chip; the accent background marks the checked one.
     */
    class ChipViewHolder(view: View) : ItemHolder(view) {
        override fun bind(item: IHasId, listener: OnItemClickListener) {
            super.bind(item, listener)
            // This cast relies on the same pairing as NewsViewHolder, here between Specialization
            // and VHOLDER_SPECIALIZATION.
            val specialization = item as Specialization
            tvTitle.text = specialization.name
            // The background is set again on every bind, so a recycled chip shows its own item's
            // checked state and not the previous item's.
            tvTitle.setBackgroundResource(if (specialization.isChecked) R.color.colorAccent else R.color.colorStroke3)
            (itemView.layoutParams as? ViewGroup.MarginLayoutParams)?.marginEnd =
                itemView.resources.getDimensionPixelSize(R.dimen.space_small_m)
        }
    }

    /**
     * Header rows: the screen's own titles and the catalogue's section titles between products.
     */
    class TitleViewHolder(
        view: View,
        private val catalogListener: ProviderCatalogProductViewHolder.ProductCatalogListener?
    ) : ItemHolder(view) {
        override fun bind(item: IHasId, listener: OnItemClickListener) {
            super.bind(item, listener)
            // For a category title, the tap goes to the catalogue listener when one exists and
            // replaces the generic tap. Without one, the tap still reaches onItemClick.
            if (item is CategoryTitle) {
                tvTitle.text = item.text
                catalogListener?.let { l -> itemView.setOnClickListener { l.onClickCategory(item) } }
            } else if (item is FullSpanTitle) {
                // A FullSpanTitle only sets its text; its tap still reaches onItemClick through
                // super.
                tvTitle.text = item.title
            }
        }
    }
}
