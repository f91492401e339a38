/*
 * Declares what a profile presenter can ask of its screen; every call is marked @OneExecution, so
 * Moxy delivers each one once and holds it only while no screen is attached.
 */
package com.cytetec.pro.ui.profile

import com.cytetec.pro.data.model.Profile
import com.cytetec.pro.data.network.RequestStatusListener
import com.cytetec.pro.data.state.ScreenState

import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

interface ProfileView : MvpView {
    @OneExecution
    fun showProfile(profile: Profile?)

    @OneExecution
    fun showNetworkErrorDialog(listener: RequestStatusListener?)

    @OneExecution
    fun showScreenState(screenState: ScreenState?)

    @OneExecution
    fun logoutDoneEvent()
}
