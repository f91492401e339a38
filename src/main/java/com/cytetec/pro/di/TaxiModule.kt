/*
 * Registers the taxi main screen's presenter as a Koin factory, new on each request.
 */
package com.cytetec.pro.di

import com.cytetec.pro.ui.main.taxi.fragments.MainPresenter
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val taxiModule = module {
    factory { MainPresenter(androidContext(), get(), get(), get(), get()) }
}
