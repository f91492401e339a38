/*
 * Shows a message with two buttons and passes each tap to a DialogActionListener, which decides
 * what the button means and when the dialog closes.
 */
package com.cytetec.pro.ui.dialog.connectivity_dialog

import com.cytetec.pro.R
import com.cytetec.pro.ui.dialog.TaxiDialog

class HasNoConnectionDialog() : TaxiDialog() {
    private var message = ""
    private var leftText = ""
    private var rightText = ""
    var listener: DialogActionListener? = null

    /**
     * Fills the fields that setup reads later. Without this constructor the texts stay empty and
     * the listener is null, so the buttons do nothing.
     */
    constructor(message: String, leftText: String, rightText: String, listener: DialogActionListener) : this() {
        this.message = message
        this.leftText = leftText
        this.rightText = rightText
        this.listener = listener
    }

    // The listener closes the dialog itself, so a retry can keep it open.
    override fun setup() {
        title(message)
        button(R.id.btn_left, leftText) { listener?.onLeftClick() }
        button(R.id.btn_right, rightText) { listener?.onRightClick() }
    }

    interface DialogActionListener {
        fun onLeftClick()
        fun onRightClick()
    }
}
