/*
 * Moxy's view state for ReferralView sits between the presenter and attached views. Each call
 * becomes a command object, and the strategy records it through beforeApply. The call is then
 * forwarded to every attached view, and afterApply runs once delivery is done. With no view
 * attached, the command is still recorded, so a later-attaching activity receives the latest
 * initVars, initReferral, showPromo and showScreenState.
 */
package com.cytetec.pro.ui.other.referral

import com.cytetec.pro.data.model.Profile
import com.cytetec.pro.data.model.tenant.Referral
import com.cytetec.pro.data.state.ScreenState
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy

class `ReferralView$$State` : MvpViewState<ReferralView>(), ReferralView {

    override fun initVars(profile: Profile, referral: Referral?) {
        val command = InitVarsCommand(profile, referral)
        // The record happens before the hasNotView check, so an Error state sent while the screen
        // is detached still reaches it later and can finish it.
        viewCommands.beforeApply(command)
        if (hasNotView()) return

        views.forEach { it.initVars(profile, referral) }

        viewCommands.afterApply(command)
    }

    override fun initReferral(referral: Referral?) {
        val command = InitReferralCommand(referral)
        viewCommands.beforeApply(command)
        if (hasNotView()) return

        views.forEach { it.initReferral(referral) }

        viewCommands.afterApply(command)
    }

    override fun showPromo(promo: String) {
        val command = ShowPromoCommand(promo)
        viewCommands.beforeApply(command)
        if (hasNotView()) return

        views.forEach { it.showPromo(promo) }

        viewCommands.afterApply(command)
    }

    override fun showScreenState(screenState: ScreenState) {
        val command = ShowScreenStateCommand(screenState)
        viewCommands.beforeApply(command)
        if (hasNotView()) return

        views.forEach { it.showScreenState(screenState) }

        viewCommands.afterApply(command)
    }

    /**
     * The string tag passed to ViewCommand identifies the command, so AddToEndSingleStrategy can
     * replace an older initVars with a newer one.
     */
    inner class InitVarsCommand(val profile: Profile, val referral: Referral?)
        : ViewCommand<ReferralView>("initVars", AddToEndSingleStrategy::class.java) {

        override fun apply(view: ReferralView) {
            view.initVars(profile, referral)
        }
    }
    inner class InitReferralCommand(val referral: Referral?)
        : ViewCommand<ReferralView>("initReferral", AddToEndSingleStrategy::class.java) {

        override fun apply(view: ReferralView) {
            view.initReferral(referral)
        }
    }
    inner class ShowPromoCommand(val promo: String)
        : ViewCommand<ReferralView>("showPromo", AddToEndSingleStrategy::class.java) {

        override fun apply(view: ReferralView) {
            view.showPromo(promo)
        }
    }

    inner class ShowScreenStateCommand(val screenState: ScreenState)
        : ViewCommand<ReferralView>("showScreenState", AddToEndSingleStrategy::class.java) {

        /**
         * Replays the stored screen state, which also re-shows an error toast on every reattach
         * while this is the latest state.
         */
        override fun apply(view: ReferralView) {
            view.showScreenState(screenState)
        }
    }
}
