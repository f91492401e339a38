/*
 * Relays each ProfileView call from a presenter to every attached view, and lets Moxy keep the
 * call for a view that is not attached yet. Each method wraps its arguments in a command object
 * and passes it to viewCommands.beforeApply, which queues it under the one-execution strategy. It
 * then returns early when no view is attached, or calls each view directly and asks afterApply to
 * drop the command. A queued command's apply later replays the stored call on the view that
 * attaches.
 */
package com.cytetec.pro.ui.profile

import com.cytetec.pro.data.model.Profile
import com.cytetec.pro.data.network.RequestStatusListener
import com.cytetec.pro.data.state.ScreenState

import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

// Moxy finds this class by the "$$State" suffix of the view name.
class `ProfileView$$State` : MvpViewState<ProfileView>(), ProfileView {
    override fun showProfile(profile: Profile?) {
        val command: ShowProfileCommand = ShowProfileCommand(profile)
        // beforeApply must run before the view check, because the command enters the queue here
        // and the early return below relies on it staying there.
        viewCommands.beforeApply(command)
        // With no view attached, afterApply is skipped and the command stays queued, so a profile
        // that arrives before any view attaches is shown when one does.
        if (hasNotView()) {
            return
        }
        for (v in views) {
            v.showProfile(profile)
        }
        // Dropping the command after delivery keeps a later reattach from showing the same profile
        // a second time.
        viewCommands.afterApply(command)
    }

    override fun showNetworkErrorDialog(listener: RequestStatusListener?) {
        val command: ShowNetworkErrorDialogCommand =
            ShowNetworkErrorDialogCommand(listener)
        // The same queue-first order applies here, so an error dialog requested while no view is
        // attached still appears once a view attaches.
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        for (v in views) {
            v.showNetworkErrorDialog(listener)
        }
        viewCommands.afterApply(command)
    }

    override fun showScreenState(screenState: ScreenState?) {
        val command: ShowScreenStateCommand = ShowScreenStateCommand(screenState)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        for (v in views) {
            v.showScreenState(screenState)
        }
        viewCommands.afterApply(command)
    }

    override fun logoutDoneEvent() {
        // The command carries no data because the event has no arguments, but it is still queued
        // so that a detached screen learns of the logout later.
        val command: LogoutDoneEventCommand = LogoutDoneEventCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        for (v in views) {
            v.logoutDoneEvent()
        }
        viewCommands.afterApply(command)
    }

    /**
     * Keeps the profile argument so that apply can repeat the call exactly; the string names this
     * command to Moxy.
     */
    inner class ShowProfileCommand internal constructor(@JvmField val profile: Profile?) :
        ViewCommand<ProfileView>("showProfile", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: ProfileView) {
            mvpView.showProfile(profile)
        }
    }

    inner class ShowNetworkErrorDialogCommand internal constructor(@JvmField val listener: RequestStatusListener?) :
        ViewCommand<ProfileView>(
            "showNetworkErrorDialog",
            OneExecutionStateStrategy::class.java
        ) {
        override fun apply(mvpView: ProfileView) {
            mvpView.showNetworkErrorDialog(listener)
        }
    }

    inner class ShowScreenStateCommand internal constructor(@JvmField val screenState: ScreenState?) :
        ViewCommand<ProfileView>(
            "showScreenState",
            OneExecutionStateStrategy::class.java
        ) {
        override fun apply(mvpView: ProfileView) {
            mvpView.showScreenState(screenState)
        }
    }

    /**
     * Replaying this command only calls logoutDoneEvent, and the strategy removes it after its
     * single delivery.
     */
    inner class LogoutDoneEventCommand internal constructor() : ViewCommand<ProfileView>(
        "logoutDoneEvent",
        OneExecutionStateStrategy::class.java
    ) {
        override fun apply(mvpView: ProfileView) {
            mvpView.logoutDoneEvent()
        }
    }
}
