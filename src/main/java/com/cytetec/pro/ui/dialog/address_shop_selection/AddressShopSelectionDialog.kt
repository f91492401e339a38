/*
 * Builds the rows as (point, delivery type, label) triples and shows them as a single-choice list.
 * A tap passes the chosen point and its type to the listener and closes the dialog. The provider's
 * branches are read from ShopRepository while the dialog is being built.
 */
package com.cytetec.pro.ui.dialog.address_shop_selection

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.cytetec.pro.R
import com.cytetec.pro.data.model.Address
import com.cytetec.pro.data.model.base.Point
import com.cytetec.pro.data.model.shop.Provider
import com.cytetec.pro.data.model.shop.ProviderAddress
import com.cytetec.pro.data.repository.shop.ShopRepository
import org.koin.android.ext.android.inject

/**
 * Where the order goes: the chosen address, the user's own location, another address typed in
 * (a FAKE entry labelled with the point to fill), or pickup at one of the provider's branches.
 * A dialog recreated by the system has no arguments and offers only "another address".
 */
class AddressShopSelectionDialog(
    private val provider: Provider? = null,
    private val selectedAddress: Point? = null,
    private val currentAddress: Address? = null,
    private val onAddressUpdatedListener: OnAddressUpdatedListener? = null
) : DialogFragment() {

    private val shopRepository: ShopRepository by inject()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val rows = mutableListOf<Triple<Point, String, String>>()
        (selectedAddress as? Address)?.let { rows.add(Triple(it, "delivery", getString(R.string.address_delivery_to, text(it)))) }
        // The current location is offered only when it differs from the chosen address. With no
        // chosen address, the comparison is against null, so a current location that has one is
        // kept.
        currentAddress?.takeIf { it.location != (selectedAddress as? Address)?.location }?.let {
            rows.add(Triple(it, "delivery", getString(R.string.address_delivery_to, text(it))))
        }
        // A new placeholder is made on every build, so it never matches selectedAddress by
        // identity.
        rows.add(Triple(Address(false, "FAKE", "delivery"), "delivery", getString(R.string.address_other)))
        provider?.let { p ->
            shopRepository.getProviderAddressList(p.providerId).forEach {
                rows.add(Triple(it, "pickup", getString(R.string.address_pickup_from, text(it))))
            }
        }
        // Addresses are matched by identity and branches by addressId. With no match the result is
        // -1, which leaves every row unchecked.
        val checked = rows.indexOfFirst {
            val point = it.first
            point === selectedAddress || (point is ProviderAddress && point.addressId == (selectedAddress as? ProviderAddress)?.addressId)
        }
        return AlertDialog.Builder(requireContext())
            .setTitle(provider?.name ?: getString(R.string.address_select))
            .setSingleChoiceItems(rows.map { it.third }.toTypedArray(), checked) { dialog, which ->
                onAddressUpdatedListener?.onAddressSelected(rows[which].first, rows[which].second)
                // The dialog closes on any tap, including a tap on the row that is already
                // checked.
                dialog.dismiss()
            }
            .create()
    }

    /**
     * Uses the label when it is not empty; otherwise joins street and house and drops nulls, for
     * example "Main St, 5".
     */
    private fun text(point: Point): String =
        point.label.ifEmpty { listOfNotNull(point.street, point.house).joinToString(", ") }

    interface OnAddressUpdatedListener {
        fun onAddressSelected(address: Point, deliveryType: String)
    }
}
