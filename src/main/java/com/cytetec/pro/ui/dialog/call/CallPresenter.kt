/*
 * Loads the profile from profileRepository when the first view attaches, keeps it, and sends it
 * through the view state to CallDialog.
 */
package com.cytetec.pro.ui.dialog.call

import android.content.Context
import com.cytetec.pro.data.model.Profile
import com.cytetec.pro.data.repository.order.OrderRepository
import com.cytetec.pro.data.repository.profile.ProfileRepository
import com.cytetec.pro.data.repository.tenant.TenantRepository
import moxy.MvpPresenter

class CallPresenter(
    val context: Context,
    private val profileRepository: ProfileRepository,
    private val tenantRepository: TenantRepository,
    private val orderRepository: OrderRepository
) : MvpPresenter<CallView>() {
    /**
     * Moxy calls this once per presenter instance, so later views receive the profile by replay
     * from the view state.
     */
    override fun onFirstViewAttach() {
        profile = profileRepository.getProfile()
        viewState.showProfile(profile)
    }

    lateinit var profile: Profile
}
