package com.cytetec.pro.ui.profile

import android.content.Context
import com.cytetec.pro.data.model.Profile
import com.cytetec.pro.data.network.RequestCallbackListener
import com.cytetec.pro.data.network.RequestStatusListener
import com.cytetec.pro.data.repository.profile.ProfileRepository
import com.cytetec.pro.data.state.ScreenState
import com.cytetec.pro.util.ErrorUtils
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import moxy.MvpPresenter
import java.io.IOException

/**
 * Shows the stored profile at once and then the back end's copy of it; logout signs the device out.
 */
class ProfilePresenter(
    val context: Context,
    private val profileRepository: ProfileRepository
) : MvpPresenter<ProfileView>() {

    private val requests = CompositeDisposable()

    override fun onFirstViewAttach() = requestProfile()

    // showProfile runs once and is not replayed, so every view that attaches, a recreated one too,
    // is given the stored profile, which the back end's answer has updated.
    override fun attachView(view: ProfileView) {
        super.attachView(view)
        viewState.showProfile(profileRepository.getProfile())
    }

    fun requestProfile() {
        profileRepository.requestProfile(profileRepository.getProfile(), object : RequestCallbackListener<Profile> {
            override fun onPreExecute(disposable: Disposable) {
                requests.add(disposable)
                viewState.showScreenState(ScreenState.Loading)
            }

            override fun onSuccess(result: Profile) = viewState.showProfile(result)

            // An unreachable back end may be tried again; a refusal is only told.
            override fun onError(throwable: Throwable) {
                if (throwable is IOException) {
                    viewState.showNetworkErrorDialog(object : RequestStatusListener {
                        override fun onRepeat() = requestProfile()
                    })
                } else {
                    viewState.showScreenState(ScreenState.Error(ErrorUtils.getMessage(context, throwable)))
                }
            }

            override fun onPostExecute() = viewState.showScreenState(ScreenState.Success())
        })
    }

    fun logout() {
        requests.clear()
        profileRepository.logout()
        viewState.logoutDoneEvent()
    }

    override fun onDestroy() = requests.dispose()
}
