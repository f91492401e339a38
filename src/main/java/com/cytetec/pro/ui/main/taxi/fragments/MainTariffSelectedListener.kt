/*
 * Reacts to taps in the tariff list. Tapping the tariff the presenter already holds either expands
 * the bottom sheet or presses the action button. Tapping a different tariff builds a new list in
 * which only a deep copy of the chosen tariff is marked selected. It then tells the presenter,
 * refreshes the adapter and scrolls to that position.
 */
package com.cytetec.pro.ui.main.taxi.fragments

import androidx.cardview.widget.CardView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.cytetec.pro.R
import com.cytetec.pro.data.model.tariff.Tariff
import com.cytetec.pro.ui.main.taxi.list.TariffAdapter

internal class MainTariffSelectedListener(
    val mainFragment: MainFragment
): TariffAdapter.TariffSelectedListener {

    override fun onTariffSelected(selectedTariff: Tariff, position: Int) {
        // When the presenter has no current tariff, the tap is ignored.
        mainFragment.presenter.tariff?.let { tariff ->
            if (selectedTariff == tariff) {
                // Shop tariffs, and tariffs whose tariffLink equals "1", act like a press of the
                // action button instead of expanding the sheet.
                if (!selectedTariff.forShop && selectedTariff.tariffLink != "1") {
                    // The current tariff was tapped again: expand the bottom sheet
                    mainFragment.behaviorContent?.state = BottomSheetBehavior.STATE_EXPANDED
                } else {
                    mainFragment.requireView().findViewById<CardView>(R.id.action_button).performClick()
                }
            } else {
                // Selecting another tariff (changing current tariff)
                val tariffList: MutableList<Tariff> = mutableListOf()
                mainFragment.tariffAdapter?.tariffList?.forEach { oldTariff ->
                    if (selectedTariff == oldTariff) {
                        // The chosen entry becomes a new selected object. Every other entry stays
                        // the same instance, with isSelected cleared in place.
                        val newTariff = oldTariff.deepCopy()
                        newTariff.isSelected = true
                        tariffList.add(newTariff)
                        mainFragment.presenter.onTariffSelected(newTariff)

                        // Selecting a shop tariff also starts its flow right away through the
                        // action button.
                        if (oldTariff.forShop) {
                            mainFragment.requireView().findViewById<CardView>(R.id.action_button).performClick()
                        }
                    } else {
                        oldTariff.isSelected = false
                        tariffList.add(oldTariff)
                    }
                }

                mainFragment.tariffAdapter?.updateItems(tariffList)
                mainFragment.scrollToPosition(position)
            }
        }
    }

    /**
     * Lets the adapter read how many addresses the fragment currently holds.
     */
    override fun getAddressSize(): Int {
        return mainFragment.addressList.size
    }

}
