/*
 * The presenter uses these calls to drive the referral screen. AddToEndSingle keeps only the
 * latest call of each kind, and Moxy replays it to a view that reattaches.
 */
package com.cytetec.pro.ui.other.referral

import com.cytetec.pro.data.model.Profile
import com.cytetec.pro.data.model.tenant.Referral
import com.cytetec.pro.data.state.ScreenState
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle

interface ReferralView : MvpView {

    @AddToEndSingle
    fun initVars(profile: Profile, referral: Referral?)

    @AddToEndSingle
    fun initReferral(referral: Referral?)

    @AddToEndSingle
    fun showPromo(promo: String)

    @AddToEndSingle
    fun showScreenState(screenState: ScreenState)
}
