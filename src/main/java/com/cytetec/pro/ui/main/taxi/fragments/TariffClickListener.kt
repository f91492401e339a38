/*
 * Handles the action button for the presenter's current tariff and picks a path by tariffType.
 * Shop tariffs open the shop activity under a brief loading state. Link tariffs show a link
 * dialog. Quantitative tariffs ask for a quantity and then create an order. All other types pass
 * authorization, address-count and prepayment checks before presenter.createOrder runs, sometimes
 * after a price offer dialog. The link and quantity dialogs are stored on mainFragment, so a
 * repeat tap while one is showing does nothing.
 */
package com.cytetec.pro.ui.main.taxi.fragments

import android.content.Intent
import android.os.Handler
import android.view.View
import android.widget.Toast
import com.cytetec.pro.R
import com.cytetec.pro.data.const_.BusinessConstants
import com.cytetec.pro.data.model.tariff.Tariff
import com.cytetec.pro.data.state.ScreenState
import com.cytetec.pro.ui.dialog.OpenTariffLinkDialog
import com.cytetec.pro.ui.dialog.price_offer.PriceOfferDialog
import com.cytetec.pro.ui.dialog.quantity_selection.QuantitySelectionDialog
import com.cytetec.pro.ui.login.LoginActivity
import com.cytetec.pro.ui.shop.ShopRootActivity
import com.cytetec.pro.util.isNotShowing
import com.cytetec.pro.util.show

internal class TariffClickListener(
    val mainFragment: MainFragment
): View.OnClickListener {

    override fun onClick(view: View?) {
        // When the presenter has no current tariff, the button does nothing.
        mainFragment.presenter.tariff?.let { tariff ->
            // Start shop activity
            if (tariff.tariffType == Tariff.TARIFF_TYPE_SHOP) {
                // Loading is shown while the shop activity starts. A posted runnable restores
                // Success 300 ms later, so the screen does not stay in Loading when the user
                // returns.
                mainFragment.showScreenState(ScreenState.Loading)
                mainFragment.startActivity(
                    Intent(mainFragment.requireActivity(), ShopRootActivity::class.java)
                        .putExtra("provider_id", tariff.providerId)
                )
                // Passing zero for both animations removes the activity transition animation.
                mainFragment.requireActivity().overridePendingTransition(0, 0)

                // Return the screen to the Success state after a short delay
                Handler().postDelayed(ShowSuccessStateRunnable(this), 300)
            } else if (tariff.tariffType == Tariff.TARIFF_TYPE_LINK) {
                // A new dialog is built on each open and gets the tariff's tariffLinkUrl before it
                // is shown.
                if (mainFragment.tariffLinkDialog.isNotShowing()) {
                    mainFragment.tariffLinkDialog = OpenTariffLinkDialog()
                    mainFragment.tariffLinkDialog?.setLink(tariff.tariffLinkUrl)
                    mainFragment.tariffLinkDialog?.show(mainFragment.requireActivity().supportFragmentManager)
                }
            } else if (tariff.tariffType == Tariff.TARIFF_TYPE_QUANTITATIVE) {
                if (mainFragment.quantitySelectionDialog.isNotShowing()) {
                    // The listener captures this tariff, so prepaymentRequired comes from the
                    // tariff that was current at click time.
                    mainFragment.quantitySelectionDialog = QuantitySelectionDialog(
                        tariff,
                        object : QuantitySelectionDialog.QuantitySelectionListener {
                            override fun onConfirm(quantity: String) {
                                // No price is sent, and the quantity is passed as a string through
                                // the named qty argument.
                                mainFragment.presenter.createOrder(
                                    null,
                                    qty = quantity,
                                    prepaymentRequired = tariff.prepaymentRequired
                                )
                            }

                        }
                    )
                    mainFragment.quantitySelectionDialog?.show(mainFragment.requireActivity().supportFragmentManager)
                }
            } else {

                // Send order
                mainFragment.profile?.let { profile ->

                    // First check authorization (should be authorized to send order)
                    if (profile.authorized) {

                        // This is reached only with a non-null, authorized profile. Tariffs that
                        // allow an offered price need at least two addresses before the dialog
                        // opens.
                        if (tariff.allowOfferPrice) {
                            // Show price offer dialog
                            if (mainFragment.addressList.size > 1) {
                                // The dialog starts from the tariff's predvPrice, or from "0" when
                                // that is null.
                                PriceOfferDialog(tariff.predvPrice ?: "0", object: PriceOfferDialog.OnPriceOfferedListener {
                                    override fun onPriceOffered(price: String) {
                                        // The order goes ahead when prepayment is not required, or
                                        // when the profile's paymentType is in
                                        // PAYMENT_CASHLESS_ARRAY. For example, prepaymentRequired
                                        // true with a payment type outside that array shows the
                                        // cashless error toast and creates no order.
                                        if (
                                            (tariff.prepaymentRequired  && BusinessConstants.PAYMENT_CASHLESS_ARRAY.contains(profile.paymentType))
                                            || !tariff.prepaymentRequired)
                                        {
                                            // Create order
                                            mainFragment.presenter.createOrder(price, null, tariff.prepaymentRequired)
                                        } else {
                                            // Prepayment is required: a cashless payment type must be selected to confirm the order
                                            Toast.makeText(mainFragment.requireActivity(), mainFragment.getString(
                                                R.string.error_required_cashless_payment_type
                                            ), Toast.LENGTH_SHORT).show()
                                        }
                                    }
                                }).show(mainFragment.requireActivity().supportFragmentManager)
                            } else {
                                // An offered price needs at least two points, so a single address
                                // shows this error and no dialog opens.
                                Toast.makeText(mainFragment.requireActivity(), mainFragment.getString(
                                    R.string.error_required_at_least_two_points
                                ), Toast.LENGTH_SHORT).show()
                            }
                        } else {
                            // Without price offers, the two-point rule applies only when
                            // addressCount is "two_points"; for other values a single address is
                            // enough.
                            if (mainFragment.presenter.tariff?.addressCount == "two_points"
                                && mainFragment.addressList.size <= 1
                            ) {
                                Toast.makeText(mainFragment.requireActivity(), mainFragment.getString(
                                    R.string.error_required_at_least_two_points
                                ), Toast.LENGTH_SHORT).show()
                            } else if (
                                (tariff.prepaymentRequired  && BusinessConstants.PAYMENT_CASHLESS_ARRAY.contains(profile.paymentType))
                                || !tariff.prepaymentRequired)
                            {
                                // Create order without price offer dialog
                                mainFragment.presenter.createOrder(null, null, tariff.prepaymentRequired)
                            } else {
                                // Prepayment is required: a cashless payment type must be selected to confirm the order
                                Toast.makeText(mainFragment.requireActivity(), mainFragment.getString(
                                    R.string.error_required_cashless_payment_type
                                ), Toast.LENGTH_SHORT).show()
                            }
                        }

                    } else {
                        // An unauthorized user sees a long toast and is sent to LoginActivity with
                        // arg_allow_back_action set to true; no order is created.
                        Toast.makeText(mainFragment.requireActivity(), mainFragment.getString(
                            R.string.auth_required
                        ), Toast.LENGTH_LONG).show()

                        mainFragment.startActivity(
                            Intent(mainFragment.requireActivity(), LoginActivity::class.java)
                                .putExtra(
                                    "arg_allow_back_action",
                                    true
                                ))
                    }
                }
            }
        }
    }

}
