package com.cytetec.pro.ui.dialog.price_offer

import android.text.InputType
import com.cytetec.pro.R
import com.cytetec.pro.ui.dialog.TaxiDialog

/**
 * The user's own price for the trip, starting from the predicted one.
 */
class PriceOfferDialog() : TaxiDialog() {
    private var predictedPrice = ""
    private var listener: OnPriceOfferedListener? = null

    constructor(predictedPrice: String, listener: OnPriceOfferedListener) : this() {
        this.predictedPrice = predictedPrice
        this.listener = listener
    }

    override fun setup() {
        title(getString(R.string.price_offer))
        val field = input(predictedPrice, getString(R.string.price_offer), InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        button(R.id.btn_left, getString(R.string.button_reject)) { dismiss() }
        button(R.id.btn_right, getString(R.string.button_ok)) {
            val price = field.text.toString().trim()
            // An empty or zero offer is no offer; the dialog stays open.
            if ((price.toDoubleOrNull() ?: 0.0) > 0.0) {
                listener?.onPriceOffered(price)
                dismiss()
            }
        }
    }

    interface OnPriceOfferedListener {
        fun onPriceOffered(price: String)
    }
}
