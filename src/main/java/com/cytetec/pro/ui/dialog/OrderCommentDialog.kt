/*
 * Edits the order comment: the field starts with the current text, and OK passes the edited text
 * to the listener. The no-argument constructor is the one used when the system recreates the
 * dialog.
 */
package com.cytetec.pro.ui.dialog

import android.text.InputType
import com.cytetec.pro.R

class OrderCommentDialog() : TaxiDialog() {
    private var comment = ""
    private var listener: OnCommentUpdatedListener? = null

    constructor(comment: String, listener: OnCommentUpdatedListener) : this() {
        this.comment = comment
        this.listener = listener
    }

    override fun setup() {
        title(getString(R.string.comment_to_order))
        // A multi-line text field with the cursor placed after the existing comment.
        val field = input(comment, getString(R.string.comment_to_order), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
        button(R.id.btn_left, getString(R.string.button_reject)) { dismiss() }
        button(R.id.btn_right, getString(R.string.button_ok)) {
            listener?.onCommentUpdated(field.text.toString())
            dismiss()
        }
    }

    interface OnCommentUpdatedListener {
        fun onCommentUpdated(comment: String)
    }
}
