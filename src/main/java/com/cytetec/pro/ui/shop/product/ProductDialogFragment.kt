/*
 * Edits one product's quantity in a tariff's cart. On create it reads the arguments and shows the
 * photo and description. It builds one radio button per product type, taken from the product or,
 * when that list is empty, from ShopRepository, and selects the first. Picking a type loads that
 * type's cart quantity, and the minus and plus buttons change the count and the shown price. OK
 * writes a CartItem from the current type and count, then reports the product's total over all its
 * cart lines to the listener.
 */
package com.cytetec.pro.ui.shop.product

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.bumptech.glide.Glide
import com.cytetec.pro.R
import com.cytetec.pro.data.model.shop.CartItem
import com.cytetec.pro.data.model.shop.Product
import com.cytetec.pro.data.model.shop.ProductType
import com.cytetec.pro.data.repository.profile.ProfileRepository
import com.cytetec.pro.data.repository.shop.ShopRepository
import com.cytetec.pro.util.business.BusinessUtils
import com.cytetec.pro.util.ui.setVisibility
import org.koin.android.ext.android.inject

/**
 * Puts a product into the cart of a tariff: the user picks a type (when the product has several)
 * and a quantity; OK writes that cart line, 0 removes it. Arguments: "product", "tariff_id",
 * "section_id", "index" (handed back in onUpdatedProduct).
 */
class ProductDialogFragment : DialogFragment() {

    private val shopRepository: ShopRepository by inject()
    private val profileRepository: ProfileRepository by inject()

    /**
     * Set by createInstance. Every callback is skipped while it is null.
     */
    private var listener: OnProductUpdatedListener? = null
    private lateinit var product: Product
    private lateinit var tariffId: String
    /**
     * Null when the product has no types. Then typeId "0" and the product's own price are used.
     */
    private var type: ProductType? = null
    private var count = 0
    private lateinit var root: View

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        @Suppress("DEPRECATION")
        product = args.getSerializable("product") as Product
        tariffId = args.getString("tariff_id") ?: ""
        root = layoutInflater.inflate(R.layout.dialog_product, null)

        val img = root.findViewById<ImageView>(R.id.img)
        // The first photo's url wins over the image field. With neither, the image view is hidden.
        val photo = product.photos.firstOrNull()?.url ?: product.image
        img.setVisibility(!photo.isNullOrEmpty())
        Glide.with(this).load(photo).centerCrop().into(img)
        root.findViewById<TextView>(R.id.tv_description).text = product.description

        // Types that come with the product are used. Only an empty list makes a repository read.
        val types = product.types.ifEmpty { shopRepository.getProductTypeList(product.productId) }
        val group = root.findViewById<RadioGroup>(R.id.rg_types)
        types.forEachIndexed { i, t ->
            group.addView(RadioButton(requireContext()).apply {
                id = View.generateViewId()
                // A variant comes with its additives (the cart lists them by the chosen variant).
                text = "${t.name}  ${t.price}" + t.additives.joinToString("") { "\n+ ${it.name}  ${it.price}" }
                setOnClickListener { selectType(t) }
                // The first button starts checked, matching the selectType call below.
                isChecked = i == 0
            })
        }
        // With no types, selectType(null) still runs, so the count and price are set for the
        // untyped line.
        selectType(types.firstOrNull())

        // The count never goes below 0, and 0 means OK removes the line.
        root.findViewById<Button>(R.id.btn_minus).setOnClickListener { if (count > 0) updateCount(count - 1) }
        root.findViewById<Button>(R.id.btn_plus).setOnClickListener { updateCount(count + 1) }

        return AlertDialog.Builder(requireContext())
            .setTitle(product.name)
            .setView(root)
            .setPositiveButton(R.string.button_ok) { _, _ -> saveToCart(args.getString("section_id"), args.getInt("index")) }
            .setNegativeButton(R.string.button_reject, null)
            .create()
    }

    // Each type is its own cart line, so switching the type shows that line's quantity.
    private fun selectType(selected: ProductType?) {
        type = selected
        // Untyped lines match on "0", the same typeId that saveToCart writes. When the cart has no
        // line for the chosen type, the count starts at 1.
        val line = cartLines().firstOrNull { it.typeId == (selected?.typeId ?: "0") }
        updateCount(line?.quantity ?: 1)
    }

    private fun updateCount(value: Int) {
        count = value
        root.findViewById<TextView>(R.id.tv_count).text = count.toString()
        // A price that does not parse counts as 0.0. Example: type price "150" with count 3 shows
        // "450.0" and the currency symbol.
        val price = (type?.price ?: product.price).toDoubleOrNull() ?: 0.0
        val currency = BusinessUtils.getCurrencySymbol(requireContext(), profileRepository.getProfile().balanceCurrency)
        root.findViewById<TextView>(R.id.tv_price).text = "${price * count} $currency"
    }

    private fun cartLines(): List<CartItem> =
        shopRepository.getCartList(tariffId).filter { it.productId == product.productId }

    private fun saveToCart(sectionId: String?, index: Int) {
        val line = CartItem().apply {
            productId = product.productId
            providerId = product.providerId
            // The section from the arguments wins over the product's own section.
            this.sectionId = sectionId ?: product.sectionId ?: ""
            tariffId = this@ProductDialogFragment.tariffId
            productName = product.name
            typeId = type?.typeId ?: "0"
            typeName = type?.name
            price = type?.price ?: product.price
            quantity = count
            sort = product.sort
            setSectionInitialized(true)
        }
        // A positive count inserts the line through insertCartItem, and 0 passes it to
        // deleteCartItem.
        if (count > 0) shopRepository.insertCartItem(line) else shopRepository.deleteCartItem(line)
        // The total is summed after the write over all of this product's type lines. Example: 2 of
        // type A kept and type B set to 0 report deleted=false and a count of 2.
        val total = cartLines().sumOf { it.quantity }
        listener?.onUpdatedProduct(total == 0, index, total)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // The listener hears of every close, including OK and cancel. After OK, onUpdatedProduct
        // has already run.
        listener?.onDialogDismiss()
    }

    interface OnProductUpdatedListener {
        fun onUpdatedProduct(deleted: Boolean, index: Int, count: Int)
        fun onDialogDismiss()
    }

    companion object {
        fun createInstance(args: Bundle, listener: OnProductUpdatedListener): ProductDialogFragment =
            ProductDialogFragment().apply {
                arguments = args
                // The listener is kept in a field, not in the arguments.
                this.listener = listener
            }
    }
}
