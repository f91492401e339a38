/*
 * Asks for a promo code and passes the trimmed code to the listener. The dialog stays open until
 * the code is non-empty. The type chosen at creation picks the title.
 */
package com.cytetec.pro.ui.dialog.promocode

import android.app.Dialog
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.cytetec.pro.R

/**
 * Asks for a promo code and hands it over once entered. The type says what the code is for;
 * only order promo codes exist.
 */
class PromoCodeDialog() : DialogFragment() {

    private var listener: OnPromoCodeUpdatedListener? = null

    /**
     * The type is kept in arguments, which are kept when the fragment is recreated. The listener
     * is a plain field and is null on a recreated instance.
     */
    constructor(type: String, listener: OnPromoCodeUpdatedListener) : this() {
        arguments = Bundle().apply { putString(ARG_TYPE, type) }
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val root = layoutInflater.inflate(R.layout.dialog_promo_code, null)
        val input = root.findViewById<EditText>(R.id.ed_promo_code)
        root.findViewById<Button>(R.id.btn_apply).setOnClickListener {
            val code = input.text.toString().trim()
            // An empty or all-space entry puts an error on the field and keeps the dialog open.
            if (code.isEmpty()) {
                input.error = getString(R.string.promo_code)
                return@setOnClickListener
            }
            listener?.onPromoCodeUpdated(code)
            dismiss()
        }
        // Only TYPE_ORDER_PROMO gets the use_promo_code title, and any other type gets promo_code.
        // requireArguments throws if the dialog was built without arguments.
        val title = if (requireArguments().getString(ARG_TYPE) == TYPE_ORDER_PROMO) R.string.use_promo_code else R.string.promo_code
        return AlertDialog.Builder(requireContext()).setTitle(title).setView(root).create()
    }

    interface OnPromoCodeUpdatedListener {
        fun onPromoCodeUpdated(promoCode: String)
    }

    companion object {
        private const val ARG_TYPE = "type"
        const val TYPE_ORDER_PROMO = "PROMO_TYPE_ORDER_PROMO"
    }
}
