/*
 * Applies a choice from the autocomplete dialog to the provider screen's delivery address. A
 * map-selection entry starts MapActivity with the order id and the chosen index, and it leaves the
 * dialog open. Any other entry goes to the presenter, after which the keyboard is hidden and the
 * dialog dismissed.
 */
package com.cytetec.pro.ui.main.provider

import android.content.Intent
import com.google.android.gms.maps.model.LatLng
import com.cytetec.pro.data.model.Address
import com.cytetec.pro.ui.dialog.autocomplete.AutocompleteDialog
import com.cytetec.pro.ui.map.MapActivity
import com.cytetec.pro.util.ui.UiUtils

class AutocompleteAddressListener(
        private val location: LatLng,
        private val dialog: AutocompleteDialog,
        private val activity: MainProviderActivity,
        private val label: String
) : AutocompleteDialog.OnAddressSelectedListener {

    override fun onAddressSelected(address: Address, index: Int) {
        if (address.useType == "SELECT_ON_THE_MAP") {
            // 2461: request code for picking the address on the map
            activity.startActivityForResult(Intent(activity, MapActivity::class.java)
                    .putExtra("point_order_id", activity.presenter.order.id)
                    .putExtra("point_num_key", index), 2461)
        } else {
            if (address.useType == "CURRENT") {
                // A CURRENT entry ignores its own data. Instead it passes a copy of the listener's
                // location to requestReverse as a delivery address.
                activity.presenter.requestReverse(LatLng(location.latitude, location.longitude), "delivery", true)
            } else {
                // An address in another city goes to locationSetup instead, so this branch never
                // sets it as the delivery address.
                if (activity.presenter.checkIfAddressInDifferentCity(address.location)) {
                    activity.presenter.locationSetup(address.location, false)
                } else {
                    // Fake entries skip the city check and the popup.
                    if (address.useType != "FAKE" && address.useType != "SELECT_ON_THE_MAP") {
                        if (!activity.presenter.checkIfAddressIsOnCity(address.location)) {
                            activity.displayPopupWindow()
                        }
                    }
                    // The position is reset to 0 before the address is set, whatever it held
                    // before.
                    address.position = 0
                    activity.presenter.setAddress(address, "delivery")
                }
            }
            UiUtils.hideKeyboard(activity, null)
            dialog.dismiss()
        }
    }
}
