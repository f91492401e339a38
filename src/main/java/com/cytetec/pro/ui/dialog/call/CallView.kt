/*
 * Contract through which the presenter hands the profile to the dialog.
 */
package com.cytetec.pro.ui.dialog.call

import com.cytetec.pro.data.model.Profile
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle

interface CallView : MvpView {
    @AddToEndSingle
    fun showProfile(profile: Profile)
}
