/*
 * Asks how many units of the given tariff to order, starting at 1. It reports only a positive
 * whole number, as a string, then closes.
 */
package com.cytetec.pro.ui.dialog.quantity_selection

import android.text.InputType
import com.cytetec.pro.R
import com.cytetec.pro.data.model.tariff.Tariff
import com.cytetec.pro.ui.dialog.TaxiDialog

/**
 * How many units (hours, movers, ...) of a quantitative tariff to order.
 */
class QuantitySelectionDialog() : TaxiDialog() {
    private var tariff: Tariff? = null
    private var listener: QuantitySelectionListener? = null

    constructor(tariff: Tariff, listener: QuantitySelectionListener) : this() {
        this.tariff = tariff
        this.listener = listener
    }

    override fun setup() {
        // A null tariff leaves the title empty.
        title(tariff?.name.orEmpty())
        message(getString(R.string.quantity))
        val field = input("1", getString(R.string.quantity), InputType.TYPE_CLASS_NUMBER)
        button(R.id.btn_left, getString(R.string.button_reject)) { dismiss() }
        button(R.id.btn_right, getString(R.string.button_select)) {
            // Text that is not a number, or is too big for an Int, becomes 0 and is refused. "03"
            // is parsed to 3 and reported as "3".
            val quantity = field.text.toString().trim().toIntOrNull() ?: 0
            if (quantity > 0) {
                listener?.onConfirm(quantity.toString())
                dismiss()
            }
        }
    }

    interface QuantitySelectionListener {
        fun onConfirm(quantity: String)
    }
}
