package com.cytetec.pro.ui.dialog.call

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

// Moxy locates this provider by the presenter's class name plus "$$ViewStateProvider"
class `CallPresenter$$ViewStateProvider` : ViewStateProvider() {
    /**
     * Every presenter gets a new state instance.
     */
    override fun getViewState(): MvpViewState<out MvpView> {
        return `CallView$$State`()
    }
}
