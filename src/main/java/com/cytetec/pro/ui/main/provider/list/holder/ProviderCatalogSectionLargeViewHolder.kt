package com.cytetec.pro.ui.main.provider.list.holder

import android.view.View
import com.cytetec.pro.data.model.base.IHasId
import com.cytetec.pro.data.model.shop.Provider
import com.cytetec.pro.data.model.shop.Section
import com.cytetec.pro.ui.base.recyclerview.OnItemClickListener
import com.cytetec.pro.ui.base.recyclerview.ViewHolderFactory

/**
 * A tile of the provider's menu; sections carry no picture of their own, so the provider's logo
 * stands in.
 */
class ProviderCatalogSectionLargeViewHolder(view: View, private val sectionListener: ProductCatalogSectionListener?) :
    ViewHolderFactory.ItemHolder(view) {

    override fun bind(item: IHasId, listener: OnItemClickListener) {
        super.bind(item, listener)
        val section = item as Section
        loadImage(sectionListener?.getProvider()?.logo)
        tvTitle.text = section.name
    }

    interface ProductCatalogSectionListener {
        fun getProvider(): Provider
    }
}
