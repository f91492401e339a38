/*
 * Moxy view-state provider for MainProviderPresenter; each getViewState call returns a new
 * MainProviderView$$State.
 */
package com.cytetec.pro.ui.main.provider

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `MainProviderPresenter$$ViewStateProvider` : ViewStateProvider() {

    override fun getViewState(): MvpViewState<out MvpView> {
        return `MainProviderView$$State`()
    }
}
