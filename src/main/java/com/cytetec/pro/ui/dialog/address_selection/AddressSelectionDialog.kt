/*
 * Edits its own copy of the stops in place and redraws all rows after each change. Only OK hands
 * that copy to the listener, so closing the dialog any other way leaves the caller's list
 * untouched.
 */
package com.cytetec.pro.ui.dialog.address_selection

import android.os.Bundle
import com.cytetec.pro.R
import com.cytetec.pro.data.model.Address
import com.cytetec.pro.ui.dialog.TaxiDialog
import com.cytetec.pro.ui.dialog.autocomplete.AutocompleteDialog
import com.cytetec.pro.util.show
import com.google.android.gms.maps.model.LatLng

/**
 * The order's stops after the pickup: a tap on a stop removes it, "add" (when allowed) searches
 * for another one near location. The edited list is reported on OK.
 */
class AddressSelectionDialog() : TaxiDialog() {
    private var points: MutableList<Address> = mutableListOf()
    /**
     * The point the address search is biased toward; it is 0,0 when the system builds the dialog.
     */
    private var location = LatLng(0.0, 0.0)
    private var allowAdd = false
    private var listener: OnAddressUpdatedListener? = null

    constructor(points: MutableList<Address>, location: LatLng, allowAdd: Boolean, listener: OnAddressUpdatedListener) : this() {
        // A copy, since the caller hands in a view of its own list.
        this.points = points.toMutableList()
        this.location = location
        this.allowAdd = allowAdd
        this.listener = listener
    }

    override fun setup() {
        title(getString(R.string.specify_destination_address))
        showRows()
        // When allowAdd is false, no add action is wired, so stops can only be removed.
        if (allowAdd) button(R.id.btn_left, getString(R.string.add_stop)) { openAutocomplete() }
        button(R.id.btn_right, getString(R.string.button_ok)) {
            listener?.onAddressesUpdated(points)
            dismiss()
        }
    }

    /**
     * Clears and rebuilds every row, so each row's click closure always refers to a stop that is
     * still in points.
     */
    private fun showRows() {
        rows.removeAllViews()
        points.forEach { address ->
            addRow("✕  " + address.label) {
                points.remove(address)
                showRows()
            }
        }
    }

    private fun openAutocomplete() {
        val args = Bundle().apply {
            // The new stop is numbered after the existing ones, so with two stops listed the
            // search is for point 3.
            putInt("point_num_key", points.size + 1)
            // The search field starts blank, and the current-location and map rows are hidden, so
            // only typed search and history remain.
            putString("point_label_key", "")
            putBoolean("show_current_location", false)
            putBoolean("show_map_selection", false)
            // The coordinates travel as strings, and AutocompleteDialog parses them back.
            putStringArrayList("user_coords_key", arrayListOf(location.latitude.toString(), location.longitude.toString()))
        }
        val dialog = AutocompleteDialog.newInstance(args)
        dialog.setListener(object : AutocompleteDialog.OnAddressSelectedListener {
            override fun onAddressSelected(address: Address?) {
                address?.let {
                    points.add(it)
                    // The stop is always added; the redraw is skipped only if this dialog is no
                    // longer attached.
                    if (isAdded) showRows()
                }
            }
        })
        // The child fragment manager ties the search dialog to this dialog.
        dialog.show(childFragmentManager)
    }

    interface OnAddressUpdatedListener {
        fun onAddressesUpdated(addresses: MutableList<Address>)
    }
}
