package com.cytetec.pro.di

import com.cytetec.pro.ui.main.provider.MainProviderPresenter
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

// A factory: Moxy keeps the presenter for the life of the screen.
val providerModule = module {
    factory { MainProviderPresenter(androidContext(), get(), get(), get(), get()) }
}
