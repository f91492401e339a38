/*
 * Supplies Moxy with a new ShopRootView state object whenever one is requested.
 */
package com.cytetec.pro.ui.shop

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `ShopRootPresenter$$ViewStateProvider`: ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `ShopRootView$$State`()
    }
}
