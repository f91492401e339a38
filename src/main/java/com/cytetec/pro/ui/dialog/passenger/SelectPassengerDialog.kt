/*
 * Collects a passenger's first name, last name, and phone, prefilled from the given Passenger, and
 * reports the result to the listener when OK is tapped. The first name goes in the dialog's own
 * input row. The other two are plain EditTexts added by field.
 */
package com.cytetec.pro.ui.dialog.passenger

import android.text.InputType
import android.widget.EditText
import com.cytetec.pro.R
import com.cytetec.pro.data.model.Passenger
import com.cytetec.pro.ui.dialog.TaxiDialog

/**
 * The person the car is for. An empty first name means the order is for the user again.
 */
class SelectPassengerDialog() : TaxiDialog() {
    private var passenger: Passenger? = null
    private var listener: OnPassengerSelectedListener? = null

    constructor(passenger: Passenger?, listener: OnPassengerSelectedListener) : this() {
        this.passenger = passenger
        this.listener = listener
    }

    override fun setup() {
        title(getString(R.string.order_for_other_client))
        // Each prefill uses orEmpty, so a null passenger or a null part starts as an empty field.
        val name = input(passenger?.name.orEmpty(), getString(R.string.passenger_name), InputType.TYPE_TEXT_VARIATION_PERSON_NAME or InputType.TYPE_CLASS_TEXT)
        val lastName = field(passenger?.lastName.orEmpty(), R.string.passenger_last_name, InputType.TYPE_TEXT_VARIATION_PERSON_NAME or InputType.TYPE_CLASS_TEXT)
        val phone = field(passenger?.phone.orEmpty(), R.string.passenger_phone, InputType.TYPE_CLASS_PHONE)
        button(R.id.btn_left, getString(R.string.button_reject)) { dismiss() }
        button(R.id.btn_right, getString(R.string.button_ok)) {
            // A blank first name reports null, and the last name and phone are then dropped.
            // Otherwise every value is trimmed, so " Ann " is stored as "Ann".
            val selected = if (name.text.isBlank()) null else Passenger(name.text.toString().trim(), lastName.text.toString().trim())
                .apply { this.phone = phone.text.toString().trim() }
            listener?.onSelected(selected)
            dismiss()
        }
    }

    /**
     * Adds each EditText to rows in call order, so the last name sits above the phone. It needs a
     * context, so it may only run once setup is running.
     */
    private fun field(text: String, hint: Int, type: Int) = EditText(requireContext()).apply {
        setText(text)
        this.hint = getString(hint)
        inputType = type
        this@SelectPassengerDialog.rows.addView(this)
    }

    interface OnPassengerSelectedListener {
        fun onSelected(passenger: Passenger?)
    }
}
