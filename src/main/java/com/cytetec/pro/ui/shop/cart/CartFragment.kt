/*
 * Runs a cart screen as the Moxy view of CartPresenter: it lists cart items, offers delivery types
 * and shows a price summary. onViewCreated builds the cart adapter over the shared cartList and
 * starts shimmer placeholders. Later initVars stores the profile, tariff and provider, builds the
 * delivery-type list, prices the cart and asks the host activity to check the cart.
 * showReceivedCartItems then fills in the summary and stops the shimmer. Most methods read the
 * lateinit profile, tariff and provider, so they need initVars to have run first, and every cast
 * of activity requires a ShopRootActivity host.
 */
package com.cytetec.pro.ui.shop.cart

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Canvas
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager
import com.facebook.shimmer.ShimmerFrameLayout
import com.cytetec.pro.AppParams
import com.cytetec.pro.R
import com.cytetec.pro.data.model.Order
import com.cytetec.pro.data.model.Profile
import com.cytetec.pro.data.model.shop.CartItem
import com.cytetec.pro.data.model.shop.Product
import com.cytetec.pro.data.model.shop.ProductType
import com.cytetec.pro.data.model.shop.Provider
import com.cytetec.pro.data.model.shop.other.DeliveryType
import com.cytetec.pro.data.model.tariff.Tariff
import com.cytetec.pro.ui.base.MvpLocalizedCompatActivity
import com.cytetec.pro.ui.dialog.promocode.PromoCodeDialog
import com.cytetec.pro.ui.shop.ShopRootActivity
import com.cytetec.pro.ui.shop.cart.list.CartAdapter
import com.cytetec.pro.ui.shop.cart.list.DeliveryTypeAdapter
import com.cytetec.pro.ui.shop.product.ProductDialogFragment
import com.cytetec.pro.ui.view.recyclerview.DividerItemDecorator
import com.cytetec.pro.util.CollectionHelper
import com.cytetec.pro.util.RoundUtils
import com.cytetec.pro.util.business.BusinessUtils
import com.cytetec.pro.util.isNotShowing
import com.cytetec.pro.util.show
import com.cytetec.pro.util.ui.UiUtils
import com.cytetec.pro.util.ui.hide
import com.cytetec.pro.util.ui.setVisibility
import com.cytetec.pro.util.ui.show as showView
import moxy.MvpAppCompatFragment
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.get

class CartFragment : MvpAppCompatFragment(), CartView {

    /**
     * Created lazily by moxyPresenter, which resolves the instance through Koin's get.
     */
    val presenter by moxyPresenter { get<CartPresenter>() }

    private var cartAdapter: CartAdapter? = null
    private var deliveryTypeAdapter: DeliveryTypeAdapter? = null

    /**
     * Stays empty until initVars, so the cart adapter built in onViewCreated starts with an empty
     * currency and gets the real symbol later.
     */
    private var currency = ""
    /**
     * Defaults to true until initVars asks the presenter; when false, calculatePrice blocks a
     * delivery order.
     */
    private var addressIsInCity = true

    /**
     * Passed by reference to CartAdapter, so changing it in place and then notifying the adapter
     * changes what the list shows.
     */
    val cartList = mutableListOf<CartItem>()

    private var order: Order? = null

    @SuppressLint("SetTextI18n")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.fragment_shop_cart,
            container,
            false
        )
    }


    /**
     * Kept so that a second tap does not open another dialog while this one is showing.
     */
    var dialogPromo: PromoCodeDialog? = null

    @SuppressLint("SetTextI18n", "NotifyDataSetChanged")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // deliveryTypeAdapter is still null here, so only the summary shimmer takes effect.
        showLoading(true)

        // The fragment instance, and with it this list, can outlive a destroyed view, so leftover
        // items are dropped before the adapter is rebuilt.
        cartList.clear()

        requireView().findViewById<ShimmerFrameLayout>(R.id.shimmer_product).startShimmerAnimation()
        requireView().findViewById<ShimmerFrameLayout>(R.id.shimmer_price).startShimmerAnimation()


        requireView().findViewById<AppCompatButton>(R.id.btn_use_promo).setVisibility(AppParams.WITH_SHOW_PROMO_ON_CHECKOUT)
        requireView().findViewById<AppCompatButton>(R.id.btn_use_promo).setOnClickListener {
            // A dialog is created only when none is showing, and the reference is replaced each
            // time.
            if (dialogPromo.isNotShowing()) {
                dialogPromo =
                    PromoCodeDialog("PROMO_TYPE_ORDER_PROMO", object : PromoCodeDialog.OnPromoCodeUpdatedListener {
                        override fun onPromoCodeUpdated(promoCode: String) {
                            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmer_product).startShimmerAnimation()
                            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmer_price).startShimmerAnimation()
                            // The trimmed code goes to both the presenter and the host; checkCart
                            // reloads the cart, and the shimmer runs until showReceivedCartItems
                            // stops it.
                            presenter.setOrderPromo(promoCode.trim())
                            handleSummaryLoading(true)

                            (activity as ShopRootActivity).setOrderPromo(promoCode.trim())
                            (activity as ShopRootActivity).checkCart("")
                        }
                    })
                dialogPromo?.show(requireActivity().supportFragmentManager)
            }
        }

        val context = requireActivity()

        val clickListener = object : CartAdapter.OnCartItemClick {
            override fun onItemClick(cartItem: CartItem, index: Int) {
                // Items whose section is not initialized, or whose product the presenter cannot
                // find, open nothing.
                if (cartItem.isSectionInitialized == true) {
                    presenter.getProduct(cartItem.productId, cartItem.sectionId)?.let { product ->

                        val bundle = Bundle()
                        bundle.putSerializable("product", product)
                        // tariff is lateinit, so a tap before initVars throws
                        // UninitializedPropertyAccessException.
                        bundle.putString("tariff_id", tariff.tariffId)
                        bundle.putString("section_id", cartItem.sectionId)
                        bundle.putInt("index", index)
                        val productDialog = ProductDialogFragment.createInstance(
                            bundle,
                            object : ProductDialogFragment.OnProductUpdatedListener {
                                override fun onUpdatedProduct(removeItem: Boolean, position: Int, newCount: Int) {
                                    // Removal changes only the local list; the presenter's cart is
                                    // read again below.
                                    if (removeItem) cartList.remove(cartItem)

                                    product.count = newCount

                                    val items = presenter.getCartList(tariff.tariffId)
                                    // A cart holding nothing, or only the cutlery entry, is
                                    // cleared as a whole. Example: one dish plus cutlery, remove
                                    // the dish, and one item remains that findCutlery matches, so
                                    // clearCartList runs.
                                    if (items.isEmpty() || (items.size == 1 && presenter.findCutlery(tariff.tariffId) != null)) presenter.clearCartList()

                                    updateProductList()


                                    requireView().findViewById<ShimmerFrameLayout>(R.id.shimmer_product).startShimmerAnimation()
                                    requireView().findViewById<ShimmerFrameLayout>(R.id.shimmer_price).startShimmerAnimation()
                                    handleSummaryLoading(true)

                                    cartAdapter?.notifyDataSetChanged()
                                }

                                // Closing the dialog makes the host check the cart again, whether
                                // or not anything changed.
                                override fun onDialogDismiss() {
                                    (activity as ShopRootActivity).checkCart("")
                                }
                            })
                        productDialog.show(childFragmentManager)
                    }
                }
            }

            // Lookups the adapter needs for drawing rows, passed straight through to the
            // presenter.
            override fun getProduct(productId: String, sectionId: String): Product? {
                return presenter.getProduct(productId, sectionId)
            }

            override fun getProductType(productId: String, typeId: String): ProductType? {
                return presenter.getProductType(productId, typeId)
            }

            override fun getCheckedAdditiveNames(productId: String, tariffId: String, sectionId: String): String? {
                // Joins the presenter's list of additive names into one string for the row.
                return CollectionHelper.convertListToString(
                    presenter.getCheckedAdditiveNames(
                        productId,
                        tariffId,
                        sectionId
                    ), true
                )
            }
        }

        // currency is still empty here; initVars sets the adapter's currency later.
        cartAdapter = CartAdapter(context, currency, clickListener, cartList)

        requireView().findViewById<RecyclerView>(R.id.rv_list).apply {
            adapter = cartAdapter

            addItemDecoration(
                DividerItemDecorator(
                    context = context,
                    horizontal = true,
                    marginLeft = false,
                    marginRight = null,
                    drawable = null,
                    drawLastBottomLine = false
                )
            )
        }
    }

    /**
     * Sets the host's state to BLOCKED or IDLE, gives the delivery adapter the minimum and current
     * cart sums, and writes the basic total. Any exception is caught and printed.
     */
    private fun calculatePrice() {
        try {
            val withDelivery = presenter.getSelectedDeliveryType() == DeliveryType.DELIVERY
            // A provider without a minOrderSum has no minimum. Reading provider or tariff before
            // initVars throws, and the catch below then skips the rest of this method, leaving the
            // state and the price untouched. The sum check is inclusive: with a minimum of 500, a
            // cart of 500 passes and a cart of 450 does not.
            val isEnoughSum = (provider.minOrderSum?.toDoubleOrNull() ?: 0.0) <= presenter.getCartSummaryCost(tariff.tariffId)

            // Blocked only when delivery is selected. Example: minimum 500, cart 450, delivery
            // gives BLOCKED; the same cart with another type gives IDLE.
            if (withDelivery && (!isEnoughSum || !addressIsInCity)) {
                (activity as ShopRootActivity).showState("BLOCKED")
                deliveryTypeAdapter?.exceedsMinimumPrice = isEnoughSum
                deliveryTypeAdapter?.addressIsInCity = addressIsInCity
                deliveryTypeAdapter?.notifyDataSetChanged()
            } else {
                (activity as ShopRootActivity).showState("IDLE")
            }

            // Set on both paths, so the adapter always holds the current minimum and cart sum.
            deliveryTypeAdapter?.exceedsMinimumPrice = isEnoughSum
            deliveryTypeAdapter?.minCost = provider.minOrderSum?.toDoubleOrNull() ?: 0.0
            deliveryTypeAdapter?.currentCost = presenter.getCartSummaryCost(tariff.tariffId)
            deliveryTypeAdapter?.notifyDataSetChanged()

            // Uses the basic summary cost, rounded to an integer by RoundUtils, followed by the
            // cached currency symbol.
            requireView().findViewById<TextView>(R.id.tv_total_price).text =
                "${RoundUtils.getCostInteger(presenter.getCartSummaryCostBasic(tariff.tariffId))} $currency"
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Stores the delivery cost in the adapter first, so the repricing and the end of loading show
     * it.
     */
    override fun showDeliveryCost(cost: Double) {
        deliveryTypeAdapter?.deliveryCost = cost
        calculatePrice()
        showLoading(false)
    }

    /**
     * While loading, the delivery cost is cleared to null so the adapter does not show an old
     * figure.
     */
    private fun showLoading(loading: Boolean) {
        handleSummaryLoading(loading)

        if (loading) {
            deliveryTypeAdapter?.deliveryCost = null
            deliveryTypeAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Enabling makes six summary labels transparent and gives them a shimmer background, so the
     * layout keeps its size under the placeholder. Disabling restores the host
     * MvpLocalizedCompatActivity's primaryColor and removes the background. Both branches must
     * cover the same six views.
     */
    internal fun handleSummaryLoading(enable: Boolean) {
        if (enable) {
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmer_summary).apply {
                startShimmerAnimation()

                requireView().findViewById<TextView>(R.id.tv_total).setTextColor(ContextCompat.getColor(requireContext(), android.R.color.transparent))
                requireView().findViewById<TextView>(R.id.tv_total)
                    .setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.bg_shimmer))

                requireView().findViewById<TextView>(R.id.tv_discount).setTextColor(ContextCompat.getColor(requireContext(), android.R.color.transparent))
                requireView().findViewById<TextView>(R.id.tv_discount)
                    .setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.bg_shimmer))

                requireView().findViewById<TextView>(R.id.tv_total_cost).setTextColor(ContextCompat.getColor(requireContext(), android.R.color.transparent))
                requireView().findViewById<TextView>(R.id.tv_total_cost)
                    .setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.bg_shimmer))

                requireView().findViewById<TextView>(R.id.tv_total_value).setTextColor(ContextCompat.getColor(requireContext(), android.R.color.transparent))
                requireView().findViewById<TextView>(R.id.tv_total_value)
                    .setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.bg_shimmer))

                requireView().findViewById<TextView>(R.id.tv_discount_value).setTextColor(ContextCompat.getColor(requireContext(), android.R.color.transparent))
                requireView().findViewById<TextView>(R.id.tv_discount_value)
                    .setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.bg_shimmer))

                requireView().findViewById<TextView>(R.id.tv_total_cost_value).setTextColor(ContextCompat.getColor(requireContext(), android.R.color.transparent))
                requireView().findViewById<TextView>(R.id.tv_total_cost_value)
                    .setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.bg_shimmer))
            }
        } else {
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmer_summary).apply {
                stopShimmerAnimation()

                requireView().findViewById<TextView>(R.id.tv_total)
                    .setTextColor((requireActivity() as MvpLocalizedCompatActivity).primaryColor)
                requireView().findViewById<TextView>(R.id.tv_total)
                    .setBackground(null)

                requireView().findViewById<TextView>(R.id.tv_discount)
                    .setTextColor((requireActivity() as MvpLocalizedCompatActivity).primaryColor)
                requireView().findViewById<TextView>(R.id.tv_discount)
                    .setBackground(null)

                requireView().findViewById<TextView>(R.id.tv_total_cost)
                    .setTextColor((requireActivity() as MvpLocalizedCompatActivity).primaryColor)
                requireView().findViewById<TextView>(R.id.tv_total_cost)
                    .setBackground(null)

                requireView().findViewById<TextView>(R.id.tv_total_value)
                    .setTextColor((requireActivity() as MvpLocalizedCompatActivity).primaryColor)
                requireView().findViewById<TextView>(R.id.tv_total_value)
                    .setBackground(null)

                requireView().findViewById<TextView>(R.id.tv_discount_value)
                    .setTextColor((requireActivity() as MvpLocalizedCompatActivity).primaryColor)
                requireView().findViewById<TextView>(R.id.tv_discount_value)
                    .setBackground(null)

                requireView().findViewById<TextView>(R.id.tv_total_cost_value)
                    .setTextColor((requireActivity() as MvpLocalizedCompatActivity).primaryColor)
                requireView().findViewById<TextView>(R.id.tv_total_cost_value)
                    .setBackground(null)
            }
        }
    }

    /**
     * Fills the screen with the result of a cart check, including the cost figures, the optional
     * discount and an optional comment.
     */
    @SuppressLint("SetTextI18n")
    fun showReceivedCartItems(
        list: List<CartItem>,
        summaryCost: Double,
        summaryCostNoDiscount: Double?,
        deliveryCost: Double,
        discount: String?,
        comment: String?
    ) {
        // A null comment leaves the card as it was. An empty comment hides it, and a non-empty one
        // shows it with an animated transition.
        if (comment != null) {
            if (comment.isNotEmpty()) {
                TransitionManager.beginDelayedTransition(
                    requireView().findViewById<CardView>(R.id.cv_additional_text),
                    AutoTransition()
                )

                requireView().findViewById<CardView>(R.id.cv_additional_text).showView()
                requireView().findViewById<TextView>(R.id.tv_text).text = comment
            } else {
                requireView().findViewById<CardView>(R.id.cv_additional_text).hide()
            }
        }

        calculatePrice()
        // The received delivery cost is handed to the presenter after the price is recalculated.
        presenter.updateDeliveryCost(deliveryCost)

        handleSummaryLoading(false)

        requireView().findViewById<TextView>(R.id.tv_total_price).text =
            "${RoundUtils.getCostInteger(presenter.getCartSummaryCostBasic(tariff.tariffId))} $currency"

        // Stops the item and price placeholders started in onViewCreated, after a promo change or
        // after a product edit.
        requireView().findViewById<ShimmerFrameLayout>(R.id.shimmer_product).stopShimmerAnimation()
        requireView().findViewById<ShimmerFrameLayout>(R.id.shimmer_price).stopShimmerAnimation()

        // Rows are ordered by ascending sort value.
        cartAdapter?.items = list.sortedBy { it.sort }

        // The undiscounted total; getCostInteger takes the nullable value as given.
        requireView().findViewById<TextView>(R.id.tv_total_value).text =
            "${RoundUtils.getCostInteger(summaryCostNoDiscount)} ${BusinessUtils.getCurrencySymbol(
                requireContext(),
                profile.balanceCurrency
            )}"
        requireView().findViewById<TextView>(R.id.tv_total_cost_value).text =
            "${RoundUtils.getCostInteger(summaryCost)} ${BusinessUtils.getCurrencySymbol(
                requireContext(),
                profile.balanceCurrency
            )}"

        // The undiscounted total row and the discount row are shown only when a discount exists.
        requireView().findViewById<LinearLayout>(R.id.ll_total).setVisibility(discount != null)
        if (discount != null) {
            requireView().findViewById<LinearLayout>(R.id.ll_discount).showView()

            // The discount string gets a percent sign appended, so "10" becomes "10%".
            requireView().findViewById<TextView>(R.id.tv_discount_value).text = "$discount%"
        } else requireView().findViewById<LinearLayout>(R.id.ll_discount).hide()
    }

    /**
     * Reloads cartList from the presenter for the current tariff; an empty result switches to the
     * empty-cart view.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun updateProductList() {
        cartList.clear()
        cartList.addAll(presenter.getCartList(tariff.tariffId))

        cartAdapter?.notifyDataSetChanged()

        if (cartList.isEmpty()) {
            showState(true)
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onResume() {
        super.onResume()

        // The presenter refreshes first, so the list read next reflects its current state.
        presenter.refreshState()
        val list = presenter.getTypeList()

        // The first pair flagged true is taken as the selected type, and the loop stops there. If
        // none is flagged, the activity is not updated, but the adapter still receives the list
        // below.
        for (entry in list) {
            if (entry.first) {
                (activity as ShopRootActivity).setDeliveryType(BusinessUtils.getDeliveryTypeString(entry.second)!!)
                (activity as ShopRootActivity).setCost()

                calculatePrice()

                break
            }
        }

        // The adapter is null before initVars, and then this assignment does nothing.
        deliveryTypeAdapter?.items = list
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (resultCode) {
            Activity.RESULT_OK -> {
                presenter.refreshProfile()
            }
        }
    }

    /**
     * Set only in initVars; reading them earlier throws.
     */
    private lateinit var profile: Profile
    private lateinit var tariff: Tariff
    private lateinit var provider: Provider

    /**
     * The order matters. The fields and the city flag come first, then the currency, and the
     * cutlery entry is created before updateProductList reads the cart. The delivery adapter is
     * built before calculatePrice can update it, and the LOADING state and cart check come last.
     */
    @SuppressLint("NotifyDataSetChanged")
    override fun initVars(
        profile: Profile,
        tariff: Tariff,
        order: Order,
        provider: Provider,
        typeList: List<Pair<Boolean, DeliveryType>>
    ) {
        this.profile = profile
        this.tariff = tariff
        this.order = order
        this.provider = provider

        // Checks the presenter's current address location once; the result is cached for
        // calculatePrice and the delivery adapter.
        this.addressIsInCity = presenter.checkIfAddressIsInCity(presenter.getCurrentAddress().location)

        this.currency =
            BusinessUtils.getCurrencySymbol(requireActivity(), profile.balanceCurrency)

        cartAdapter?.currency = currency

        // The entry name comes from a string resource, so it follows the app's locale.
        presenter.createCutlery(tariff.tariffId, getString(R.string.cutlery))

        updateProductList()

        val context = requireActivity()

        deliveryTypeAdapter = DeliveryTypeAdapter(context, currency, typeList, object : DeliveryTypeAdapter.DeliveryTypeListener {
            override fun onItemClick(type: DeliveryType) {
                // Rebuilt from the original typeList, marking only the tapped type. Example: types
                // A and B, tapping B gives (false, A), (true, B).
                val list = mutableListOf<Pair<Boolean, DeliveryType>>()
                for (pair in typeList) {
                    list.add(Pair(pair.second == type, pair.second))
                }
                deliveryTypeAdapter?.items = list

                // The presenter learns the new type before calculatePrice asks it which type is
                // selected.
                presenter.updateDeliveryType(type)

                (activity as ShopRootActivity).setDeliveryType(BusinessUtils.getDeliveryTypeString(type)!!)
                (activity as ShopRootActivity).setCost()

                calculatePrice()
            }
        })
        deliveryTypeAdapter?.addressIsInCity = addressIsInCity


        requireView().findViewById<RecyclerView>(R.id.rv_delivery_type)
            .apply {
                adapter = deliveryTypeAdapter

                // Draws a divider below every item except the last one
                addItemDecoration(object : RecyclerView.ItemDecoration() {
                    override fun onDraw(canvas: Canvas, parent: RecyclerView) {
                        // Without the divider drawable nothing is drawn.
                        val divider = ContextCompat.getDrawable(parent.context, R.drawable.divider) ?: return
                        val dividerLeft = parent.paddingLeft
                        val dividerRight = parent.width - parent.paddingRight

                        val childCount = parent.childCount
                        var i = 0
                        while (i < childCount - 1) {
                            val child: View = parent.getChildAt(i)
                            // Each divider starts at the child's bottom edge. Example: a child
                            // bottom of 120 and an intrinsic height of 2 give bounds from 120 to
                            // 122, spanning the padded width.
                            val dividerTop = child.bottom
                            val dividerBottom: Int = dividerTop + divider.intrinsicHeight
                            divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom)
                            divider.draw(canvas)
                            i++
                        }
                    }
                })
            }

        // calculatePrice sets BLOCKED or IDLE, and the LOADING state set next replaces it until
        // the cart check answers.
        calculatePrice()

        (activity as ShopRootActivity).showState("LOADING")

        (activity as ShopRootActivity).checkCart("")
    }

    /**
     * Refreshes only the cart list, not the delivery types.
     */
    @SuppressLint("NotifyDataSetChanged")
    override fun notifyDataSetChanged() {
        cartAdapter?.notifyDataSetChanged()
    }

    /**
     * Toggles between the empty-cart text and the content, and colours the content's parent from
     * the theme attribute content_stroke3.
     */
    @SuppressLint("SetTextI18n")
    fun showState(empty: Boolean) {
        requireView().findViewById<TextView>(R.id.tv_empty_cart).setVisibility(empty)
        requireView().findViewById<LinearLayout>(R.id.layout_content).setVisibility(!empty)

        (requireView().findViewById<LinearLayout>(R.id.layout_content).parent as View).setBackgroundColor(
            UiUtils.getColorFromAttr(requireActivity(), R.attr.content_stroke3)
        )
    }
}
