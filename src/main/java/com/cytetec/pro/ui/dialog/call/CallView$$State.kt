/*
 * Moxy view state for CallView: it forwards showProfile to the attached views and keeps the
 * command so that views attaching later receive it.
 */
package com.cytetec.pro.ui.dialog.call

import com.cytetec.pro.data.model.Profile
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy

class `CallView$$State` : MvpViewState<CallView>(), CallView {
    inner class ShowProfileCommand internal constructor(val profile: Profile) :
        ViewCommand<CallView>("showProfile", AddToEndSingleStrategy::class.java) {
        override fun apply(view: CallView) {
            view.showProfile(profile)
        }
    }

    override fun showProfile(profile: Profile) {
        val command =
            ShowProfileCommand(profile)
        // Under AddToEndSingle, queuing a command drops any earlier showProfile command, so only
        // the latest profile is replayed.
        viewCommands.beforeApply(command)
        // The command is already queued, so replay still reaches views that attach later.
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.showProfile(profile)
        }
        viewCommands.afterApply(command)
    }
}
