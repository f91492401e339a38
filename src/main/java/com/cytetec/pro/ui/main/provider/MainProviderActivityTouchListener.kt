/*
 * Builds the address picker shown when the address label is released and applies its result. The
 * AddressShopSelectionDialog gets the presenter's provider plus its selected and current
 * addresses. Its callback checks the chosen point against the city before passing it to the
 * presenter as the new address.
 */
package com.cytetec.pro.ui.main.provider

import android.view.MotionEvent
import android.view.View
import com.cytetec.pro.R
import com.cytetec.pro.data.model.Address
import com.cytetec.pro.data.model.base.Point
import com.cytetec.pro.data.model.shop.ProviderAddress
import com.cytetec.pro.ui.dialog.address_shop_selection.AddressShopSelectionDialog
import com.cytetec.pro.util.isNotShowing
import com.cytetec.pro.util.show
import com.cytetec.pro.util.ui.UiUtils

/**
 * Pressing fades the address label as feedback. Releasing restores it and opens the address
 * picker; a cancelled touch only restores it.
 */
class MainProviderActivityTouchListener(private val activity: MainProviderActivity) : View.OnTouchListener {

    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        // A null event has a null action, so it matches none of the branches and is still consumed
        // below.
        if (event?.action == MotionEvent.ACTION_DOWN) {
            UiUtils.fadeOut(activity.findViewById(R.id.tv_address), 300)
        } else {
            if (event?.action == MotionEvent.ACTION_UP) {
                UiUtils.fadeIn(activity.findViewById(R.id.tv_address), 300)
                // Only one picker opens at a time. A release while it is showing just restores the
                // label.
                if (isNotShowing(activity.shopSelectionDialog)) {
                    activity.shopSelectionDialog = AddressShopSelectionDialog(activity.presenter.provider, activity.presenter.selectedAddress, activity.presenter.currentAddress, onAddressUpdatedListener = object : AddressShopSelectionDialog.OnAddressUpdatedListener {
                        override fun onAddressSelected(address: Point, deliveryType: String) {
                            if (address is Address) {
                                // Fake and map-selection entries skip the city check. For CURRENT,
                                // the presenter's own currentAddress is checked rather than the
                                // entry, and nothing is checked when it is null.
                                if (address.useType != "FAKE" && address.useType != "SELECT_ON_THE_MAP") {
                                    if (address.useType == "CURRENT") {
                                        activity.presenter.currentAddress?.also {
                                            if (!activity.presenter.checkIfAddressIsOnCity(it.location))
                                                activity.displayPopupWindow()
                                        }
                                    } else {
                                        if (!activity.presenter.checkIfAddressIsOnCity(address.location)) {
                                            activity.displayPopupWindow()
                                        }
                                    }
                                }
                                // FAKE entries reopen autocomplete with their label and are never
                                // set as the address. Other entries in a different city go through
                                // locationSetup, and the rest are set with the dialog's delivery
                                // type.
                                when (address.useType) {
                                    "FAKE" -> {
                                        activity.openAutocompleteDialog(address.label)
                                    }
                                    else -> {
                                        if (activity.presenter.checkIfAddressInDifferentCity(address.location)) {
                                            activity.presenter.locationSetup(address.location, false)
                                        } else {
                                            activity.presenter.setAddress(address, deliveryType)
                                        }
                                    }
                                }
                            } else if (address is ProviderAddress) {
                                activity.presenter.setAddress(address, deliveryType)
                            }
                        }
                    })
                    activity.shopSelectionDialog?.show(activity.supportFragmentManager)
                }
            } else if (event?.action == MotionEvent.ACTION_CANCEL) {
                UiUtils.fadeIn(activity.findViewById(R.id.tv_address), 300)
            }
        }
        // Returning true for every event, ACTION_DOWN included, keeps the view receiving the rest
        // of the gesture so the UP or CANCEL branch can run.
        return true
    }
}
