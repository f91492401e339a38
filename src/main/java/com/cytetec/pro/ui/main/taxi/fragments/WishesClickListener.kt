/*
 * Opens the tariff-options dialog on a click unless one is already showing. It builds the dialog
 * fresh from the presenter's option list and the ids that are currently checked. The dialog is
 * stored back on the fragment so the next click can check whether it is open.
 */
package com.cytetec.pro.ui.main.taxi.fragments

import android.view.View
import com.cytetec.pro.ui.dialog.wishes.OrderWishesDialog
import com.cytetec.pro.util.isNotShowing
import com.cytetec.pro.util.show

/**
 * Opens the current tariff's options (wishes) with the ones already chosen checked; the new
 * choice goes to the presenter.
 */
internal class WishesClickListener(
    val mainFragment: MainFragment
) : View.OnClickListener {

    override fun onClick(view: View?) {
        // Prevents a second dialog from opening while the stored one still reports that it is
        // showing.
        if (mainFragment.wishesDialog.isNotShowing()) {
            val presenter = mainFragment.presenter
            mainFragment.wishesDialog = OrderWishesDialog(
                presenter.tariffOptions,
                presenter.getCheckedTariffOptionIds(),
                object : OrderWishesDialog.OnWishesUpdatedListener {
                    // The options are updated first so the cost request that follows uses the new
                    // choice.
                    override fun onWishesUpdated(checkedIds: List<String>) {
                        presenter.updateTariffOptions(checkedIds)
                        mainFragment.startCostRequest()
                    }
                }
            )
            mainFragment.wishesDialog?.show(mainFragment.requireActivity().supportFragmentManager)
        }
    }
}
