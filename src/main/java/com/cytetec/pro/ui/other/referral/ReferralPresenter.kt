package com.cytetec.pro.ui.other.referral

import android.content.Context
import com.cytetec.pro.data.model.Profile
import com.cytetec.pro.data.model.tenant.Referral
import com.cytetec.pro.data.network.RequestCallbackListener
import com.cytetec.pro.data.repository.profile.ProfileRepository
import com.cytetec.pro.data.repository.tenant.TenantRepository
import com.cytetec.pro.data.state.ScreenState
import com.cytetec.pro.util.ErrorUtils
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import moxy.MvpPresenter

/**
 * Loads the tenant's referral program for the client, and activates it when the client has no
 * code yet.
 */
class ReferralPresenter(
    val context: Context,
    private val profileRepository: ProfileRepository,
    private val tenantRepository: TenantRepository
) : MvpPresenter<ReferralView>() {

    private val requests = CompositeDisposable()
    lateinit var profile: Profile

    override fun onFirstViewAttach() {
        profile = profileRepository.getProfile()
        tenantRepository.getReferralList(profile, Callback { list ->
            // The first program is the one offered; none means a plain invite.
            val referral = list.firstOrNull()
            viewState.initVars(profile, referral)
            viewState.initReferral(referral)
        })
    }

    fun getDownloadLinks(): String = "https://play.google.com/store/apps/details?id=${context.packageName}"

    fun activateReferralSystemRequest(referralId: String) {
        tenantRepository.activateReferral(profile, referralId, Callback { referral ->
            viewState.initVars(profile, referral)
            viewState.showPromo(referral.code)
        })
    }

    override fun onDestroy() {
        requests.dispose()
    }

    /**
     * The overlay shows while a request runs. An error is shown first and the overlay is then
     * removed, so a reattached view gets only the latter.
     */
    private inner class Callback<T>(private val onResult: (T) -> Unit) : RequestCallbackListener<T> {
        override fun onPreExecute(disposable: Disposable) {
            requests.add(disposable)
            viewState.showScreenState(ScreenState.Loading)
        }

        override fun onSuccess(result: T) = onResult(result)

        override fun onError(throwable: Throwable) {
            viewState.showScreenState(ScreenState.Error(context.getString(ErrorUtils.getErrorDescription(throwable))))
        }

        override fun onPostExecute() {
            viewState.showScreenState(ScreenState.Success())
        }
    }
}
