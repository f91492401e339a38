/*
 * A Runnable that returns the listener's fragment to the Success screen state when run.
 */
package com.cytetec.pro.ui.main.taxi.fragments

import com.cytetec.pro.data.state.ScreenState

internal class ShowSuccessStateRunnable(
    private val clickListener: TariffClickListener
): Runnable {

    override fun run() {
        clickListener.mainFragment.showScreenState(ScreenState.Success())
    }

}
