/*
 * Routes clicks and data requests from the provider screen's list rows to the activity and its
 * presenter. A product click opens one ProductDialogFragment. Its callbacks resync the cart,
 * refresh the matching rows and update the checkout bar. News, section, specialization and
 * provider clicks open a news dialog, start ShopRootActivity or reload the provider list. The row
 * holders' lookups for currency, cart counts, photos, profile, provider and nearest address read
 * straight from the activity's profile and presenter; getProvider throws if no provider is loaded
 * yet.
 */
package com.cytetec.pro.ui.main.provider

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.cytetec.pro.R
import com.cytetec.pro.data.model.Address
import com.cytetec.pro.data.model.Profile
import com.cytetec.pro.data.model.base.IHasId
import com.cytetec.pro.data.model.shop.CategoryTitle
import com.cytetec.pro.data.model.shop.News
import com.cytetec.pro.data.model.shop.Product
import com.cytetec.pro.data.model.shop.ProductPhoto
import com.cytetec.pro.data.model.shop.Provider
import com.cytetec.pro.data.model.shop.ProviderAddress
import com.cytetec.pro.data.model.shop.Section
import com.cytetec.pro.data.model.shop.Specialization
import com.cytetec.pro.ui.base.recyclerview.OnItemClickListener
import com.cytetec.pro.ui.dialog.news_read.NewsReaderDialog
import com.cytetec.pro.ui.main.provider.list.holder.ProviderCatalogProductViewHolder
import com.cytetec.pro.ui.main.provider.list.holder.ProviderCatalogSectionLargeViewHolder
import com.cytetec.pro.ui.main.provider.list.holder.ProviderItemViewHolder
import com.cytetec.pro.ui.shop.ShopRootActivity
import com.cytetec.pro.ui.shop.product.ProductDialogFragment
import com.cytetec.pro.util.RoundUtils
import com.cytetec.pro.util.business.BusinessUtils
import com.cytetec.pro.util.isNotShowing
import com.cytetec.pro.util.show
import com.cytetec.pro.util.ui.setVisibility
import timber.log.Timber

class MainProviderActivityContentListener(private val activity: MainProviderActivity) :
        ProviderCatalogProductViewHolder.ProductCatalogListener,
        ProviderItemViewHolder.ProviderItemListener,
        ProviderCatalogSectionLargeViewHolder.ProductCatalogSectionListener,
        OnItemClickListener {

    override fun onClickProduct(product: Product, index: Int) {
        val bundle = Bundle()
        bundle.putSerializable("product", product)
        // The !! throws if the presenter has no tariff yet. The same tariff id is read again for
        // every cart call in the callbacks below.
        bundle.putString("tariff_id", activity.presenter.tariffId!!)
        bundle.putString("section_id", product.sectionId)
        bundle.putInt("index", index)
        // Clicks are skipped while a product dialog is still showing, so rapid taps don't stack
        // dialogs.
        if (isNotShowing(activity.dialogProduct)) {
            activity.dialogProduct = ProductDialogFragment.createInstance(bundle, object : ProductDialogFragment.OnProductUpdatedListener {
                override fun onUpdatedProduct(deleted: Boolean, index: Int, count: Int) {
                    val list = activity.presenter.getCartList(activity.presenter.tariffId!!)
                    // If the cart has exactly one entry and a cutlery entry is found for the
                    // tariff, the whole cart is cleared. In every other case the fetched list is
                    // written back as a mutable copy.
                    if (list.size == 1) {
                        if (activity.presenter.findCutlery(activity.presenter.tariffId!!) != null) {
                            activity.presenter.clearCart(activity.presenter.tariffId!!)
                        } else {
                            activity.presenter.setCartList(list.toMutableList())
                        }
                    } else {
                        activity.presenter.setCartList(list.toMutableList())
                    }
                    // Every Product in productList with the clicked productId gets the dialog's
                    // count. Its index is passed to notifyItemChanged, so this relies on the
                    // adapter rows following productList order.
                    for ((i, id) in activity.presenter.productList.withIndex()) {
                        if ((id is Product) && (id.productId == product.productId)) {
                            (activity.presenter.productList[i] as Product).count = count
                            activity.contentAdapter?.notifyItemChanged(i)
                        }
                    }
                }

                override fun onDialogDismiss() {
                    // This runs only when a tariff is set. For example, a summary cost of 1250 and
                    // currency symbol S give the label "1250 S  |  " followed by the checkout
                    // string.
                    activity.presenter.tariffId?.also {
                        val summaryCost = RoundUtils.getCostInteger(activity.presenter.getSummaryCost(it))
                        val currency = BusinessUtils.getCurrencySymbol(activity, activity.profile.balanceCurrency)
                        activity.findViewById<AppCompatTextView>(R.id.tv_button_text).text = "$summaryCost $currency  |  ${activity.getString(R.string.checkout)}"
                        // The checkout bar shows only while the cart for that tariff has items.
                        activity.findViewById<View>(R.id.bottom_container).setVisibility(!activity.presenter.getCart(it).isEmpty())
                    }
                }
            })
            activity.dialogProduct?.show(activity.supportFragmentManager)
        }
    }

    override fun onClickCategory(categoryTitle: CategoryTitle) {
        Timber.d("CategoryTitle is clicked")
    }

    /**
     * Returns null when the activity has no current location; otherwise the presenter picks the
     * provider address nearest to it.
     */
    override fun getNearestAddress(provider: Provider): ProviderAddress? = activity.currentLocation?.let { activity.presenter.getNearestAddress(provider.providerId, Address(it)) }

    override fun getCurrency(): String {
        return BusinessUtils.getCurrencySymbol(activity, activity.profile.balanceCurrency)
    }

    override fun checkCartCount(productId: String, tariffId: String): Int {
        return activity.presenter.getCartItemCount(productId, tariffId)
    }

    override fun checkProductPhotos(product: Product): List<ProductPhoto> {
        return activity.presenter.findProductPhotos(product)
    }

    override fun getProfile(): Profile {
        return activity.profile
    }

    override fun getProvider(): Provider {
        // Throws if the presenter's provider has not been loaded.
        return activity.presenter.provider!!
    }

    override fun onItemClick(item: IHasId) {
        if (item is News) {
            // The isAdded check on the stored dialog blocks a second news dialog. The new dialog
            // is stored at the end so the next click sees it.
            if (activity.newsReaderDialog?.isAdded == true) {
                return
            }
            val dialog = NewsReaderDialog()
            val bundle = Bundle()
            bundle.putString("news_id", item.newsId)
            dialog.arguments = bundle
            dialog.show(activity.supportFragmentManager)
            activity.newsReaderDialog = dialog
        } else if (item is Section) {
            // Section clicks do nothing until the order exists and has a tariff.
            // isOrderInitialized is checked first so order is never read before it is set.
            if (activity.presenter.isOrderInitialized() && activity.presenter.order.tariffId.isNotEmpty()) {

                activity.startActivity(Intent(activity, ShopRootActivity::class.java)
                        .putExtra("shop_screen_type", activity.presenter.getShopStartDestinationViewType())
                        .putExtra("shop_screen_caller", "shop_screen_caller_provider")
                        .putExtra("shop_screen_title", item.name)
                        .putExtra("provider_id", activity.presenter.providerId).putExtra("section_id", item.sectionId))
                // Passing 0 for both animations switches to the shop screen without a transition.
                activity.overridePendingTransition(0, 0)
            }
        } else if (item is Specialization) {
            // With no known location the click is ignored; otherwise providers are requested for
            // this specialization at that location.
            activity.currentLocation?.also {
                activity.presenter.requestProviderList(null, item.specializationId, Address(it))
            }
        } else if (item is Provider) {
            // Only a catalogType of exactly "items" opens the catalog screen; any other value
            // opens the sections screen.
            val destination = if (item.catalogType == "items") R.id.nav_catalog else R.id.nav_sections
            activity.startActivity(Intent(activity, ShopRootActivity::class.java)
                    .putExtra("shop_screen_type", destination)
                    .putExtra("shop_screen_caller", "shop_screen_caller_provider")
                    .putExtra("provider_id", item.providerId))
            activity.overridePendingTransition(0, 0)
        }
    }
}
