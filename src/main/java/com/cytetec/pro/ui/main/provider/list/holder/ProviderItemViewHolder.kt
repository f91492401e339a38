/*
 * Binds a Provider into a list card. The address line and the profile that supplies the currency
 * come from an optional ProviderItemListener.
 */
package com.cytetec.pro.ui.main.provider.list.holder

import android.view.View
import com.cytetec.pro.R
import com.cytetec.pro.data.model.Profile
import com.cytetec.pro.data.model.base.IHasId
import com.cytetec.pro.data.model.shop.Provider
import com.cytetec.pro.data.model.shop.ProviderAddress
import com.cytetec.pro.ui.base.recyclerview.OnItemClickListener
import com.cytetec.pro.ui.base.recyclerview.ViewHolderFactory
import com.cytetec.pro.util.business.BusinessUtils
import com.cytetec.pro.util.ui.setVisibility

/**
 * A provider card: logo, name, the branch nearest to the user and the minimum order sum.
 */
class ProviderItemViewHolder(view: View, private val providerListener: ProviderItemListener?) :
    ViewHolderFactory.ItemHolder(view) {

    override fun bind(item: IHasId, listener: OnItemClickListener) {
        super.bind(item, listener)
        val provider = item as Provider
        loadImage(provider.logo)
        tvTitle.text = provider.name
        val nearest = providerListener?.getNearestAddress(provider)
        // A found address shows its label, or street and house when the label is empty; missing
        // parts become blanks that trim removes, so street "Main" with no house gives "Main". With
        // no listener or no address, the provider's description is shown instead.
        tvSubtitle?.text = nearest?.let { if (it.label.isNotEmpty()) it.label else "${it.street ?: ""} ${it.house ?: ""}".trim() }
            ?: provider.description
        val minSum = provider.minOrderSum
        val profile = providerListener?.getProfile()
        // The minimum-order line is visible only when there is a profile and the sum is not null,
        // not empty and not "0".
        tvCount?.setVisibility(!minSum.isNullOrEmpty() && minSum != "0" && profile != null)
        // The text is set whenever a profile and a sum exist, including "0" or empty, but the line
        // stays hidden in those cases.
        if (profile != null && minSum != null) {
            tvCount?.text = itemView.context.getString(
                R.string.provider_min_order, minSum,
                BusinessUtils.getCurrencySymbol(itemView.context, profile.balanceCurrency)
            )
        }
    }

    /**
     * getProfile returns a non-null Profile, so profile above is null only when no listener was
     * given.
     */
    interface ProviderItemListener {
        fun getNearestAddress(provider: Provider): ProviderAddress?
        fun getProfile(): Profile
    }
}
