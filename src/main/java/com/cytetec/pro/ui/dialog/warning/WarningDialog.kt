package com.cytetec.pro.ui.dialog.warning

import com.cytetec.pro.R
import com.cytetec.pro.ui.dialog.TaxiDialog

/**
 * Told to the user when the back end turned the new order down.
 */
class WarningDialog : TaxiDialog() {
    override fun setup() {
        title(getString(R.string.order_creation_warning_title))
        message(getString(R.string.order_creation_warning))
        button(R.id.btn_right, getString(R.string.button_ok)) { dismiss() }
    }
}
