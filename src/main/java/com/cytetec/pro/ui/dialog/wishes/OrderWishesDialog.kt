/*
 * Shows one check box per trip option, ticked when its id is in checkedIds. On OK it reports the
 * ids of the boxes still ticked.
 */
package com.cytetec.pro.ui.dialog.wishes

import android.widget.CheckBox
import com.cytetec.pro.R
import com.cytetec.pro.data.network.response.trip.TripOptionsItem
import com.cytetec.pro.ui.dialog.TaxiDialog

/**
 * The tariff's options (child seat, pets, ...) as check boxes; reports the ids left checked.
 */
class OrderWishesDialog() : TaxiDialog() {
    private var options: List<TripOptionsItem> = emptyList()
    private var checkedIds: List<String> = emptyList()
    private var listener: OnWishesUpdatedListener? = null

    constructor(options: List<TripOptionsItem>, checkedIds: List<String>, listener: OnWishesUpdatedListener) : this() {
        this.options = options
        this.checkedIds = checkedIds
        this.listener = listener
    }

    override fun setup() {
        title(getString(R.string.wishes))
        // The boxes are built in the same order as options, so index i of boxes is the box for
        // options[i]. The cast assumes addRow returns a CheckBox.
        val boxes = options.map { addRow(it.name.orEmpty(), checkedIds.contains(it.optionId)) as CheckBox }
        button(R.id.btn_left, getString(R.string.button_reject)) { dismiss() }
        button(R.id.btn_right, getString(R.string.button_ok)) {
            // Options with a null optionId are dropped even when ticked. For example, with options
            // A, B, C and only B ticked, the result is [B's id].
            listener?.onWishesUpdated(options.filterIndexed { i, _ -> boxes[i].isChecked }.mapNotNull { it.optionId })
            dismiss()
        }
    }

    interface OnWishesUpdatedListener {
        fun onWishesUpdated(checkedIds: List<String>)
    }
}
