/*
 * Handles a tap on the address area of the main taxi screen. With more than one address it opens a
 * dialog for editing every address after the first; otherwise it opens the autocomplete dialog.
 * Edited addresses come back through a listener, get the first address put back at the front, and
 * then go to the presenter.
 */
package com.cytetec.pro.ui.main.taxi.fragments

import android.view.View
import com.google.android.gms.maps.model.LatLng
import com.cytetec.pro.data.model.Address
import com.cytetec.pro.ui.dialog.address_selection.AddressSelectionDialog
import com.cytetec.pro.util.isNotShowing
import com.cytetec.pro.util.show

internal class AddressesClickListener(
    val mainFragment: MainFragment
): View.OnClickListener {

    override fun onClick(view: View?) {
        // A single address, or none, goes to the else branch, which asks for a new address at
        // index 1.
        if (mainFragment.addressList.size > 1) {
            // A tap while the dialog is visible does nothing, so dialogs never stack.
            if (mainFragment.addressSelectionDialog.isNotShowing()) {
                // The dialog gets only the addresses from index 1 onward, so 3 addresses give it
                // items 1 and 2; markerLocation must be non-null here.
                mainFragment.addressSelectionDialog = AddressSelectionDialog(
                    mainFragment.addressList.subList(1, mainFragment.addressList.size),
                    LatLng(mainFragment.markerLocation!!.latitude, mainFragment.markerLocation!!.longitude),
                    true,
                    object : AddressSelectionDialog.OnAddressUpdatedListener {
                        override fun onAddressesUpdated(addresses: MutableList<Address>) {
                            // Puts back the first address, which the dialog never saw, so the
                            // presenter receives the full route.
                            addresses.add(0, mainFragment.addressList[0])
                            // When only the first address remains, point markers are cleared
                            // before the update and the map then moves to that address.
                            if (addresses.size == 1) {
                                mainFragment.mapContoller.clearPointsMarkers()
                            }
                            mainFragment.presenter.updateAddresses(addresses, true)
                            if (addresses.size == 1) {
                                mainFragment.mapContoller.moveToAddress(addresses[0], true, true, false)
                            }
                        }
                    }
                )
                mainFragment.addressSelectionDialog?.show(mainFragment.requireActivity().supportFragmentManager)
            }
        } else {
            mainFragment.openAutocompleteDialog("", 1)
        }
    }

}
