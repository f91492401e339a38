/*
 * Moxy view for showing a profile; AddToEndSingle keeps only the latest call.
 */
package com.cytetec.pro.ui.base

import com.cytetec.pro.data.model.Profile

import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle

interface MyMvpView : MvpView {

    @AddToEndSingle
    fun showProfile(profile: Profile)
}
