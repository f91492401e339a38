package com.cytetec.pro.di

import com.cytetec.pro.ui.dialog.call.CallPresenter
import com.cytetec.pro.ui.other.referral.ReferralPresenter
import com.cytetec.pro.ui.profile.ProfilePresenter
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

// Presenters are factories: Moxy keeps each one for the life of its screen.
val baseModule = module {
    factory { CallPresenter(androidContext(), get(), get(), get()) }
    factory { ReferralPresenter(androidContext(), get(), get()) }
    factory { ProfilePresenter(androidContext(), get()) }
}
