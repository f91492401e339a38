/*
 * Registers the shop screens' presenters as Koin factories, so each request builds a new presenter
 * from androidContext and arguments resolved by type.
 */
package com.cytetec.pro.di

import com.cytetec.pro.ui.shop.ShopRootPresenter
import com.cytetec.pro.ui.shop.cart.CartPresenter
import com.cytetec.pro.ui.shop.catalog.CatalogPresenter
import com.cytetec.pro.ui.shop.checkout.ShopCheckoutPresenter
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

// The shop's presenters; TrackingTripPresenter's dependencies all come from dataModule.
val shopModule = module {
    factory { ShopRootPresenter(androidContext(), get(), get(), get(), get(), get()) }
    factory { CatalogPresenter(androidContext(), get(), get(), get(), get()) }
    factory { CartPresenter(androidContext(), get(), get(), get(), get()) }
    // The checkout presenter takes seven resolved dependencies besides the context.
    factory { ShopCheckoutPresenter(androidContext(), get(), get(), get(), get(), get(), get(), get()) }
}
