/*
 * Registers the data layer in Koin as singletons: preferences, the local store, the API client,
 * the DAOs, the repositories and two mappers. Each get() is resolved by type from the loaded
 * modules, so every class that injects one of these types shares the single instance.
 */
package com.cytetec.pro.di

import com.cytetec.pro.data.PreferencesHelper
import com.cytetec.pro.data.network.ApiClient
import com.cytetec.pro.data.repository.order.OrderRepository
import com.cytetec.pro.data.repository.profile.ProfileRepository
import com.cytetec.pro.data.repository.shop.ShopRepository
import com.cytetec.pro.data.repository.tenant.TenantRepository
import com.cytetec.pro.data.storage.LocalStore
import com.cytetec.pro.data.storage.dao.ProfileDao
import com.cytetec.pro.data.storage.dao.TenantDao
import com.cytetec.pro.data.storage.mappers.order.TimeIntervalToOrderTimeIntervalMapper
import com.cytetec.pro.data.storage.mappers.shop.ProviderAddressToAddressMapper
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

/**
 * Declaration order does not matter here, because Koin resolves each get() only when that
 * definition is first created.
 */
val dataModule = module {
    single { PreferencesHelper(androidContext()) }
    single { LocalStore(androidContext()) }
    single { ApiClient.create(androidContext(), get()) }
    single { TenantDao(get()) }
    single { ProfileDao(get()) }
    single { OrderRepository(get(), get()) }
    single { ProfileRepository(get(), get(), get()) }
    single { ShopRepository(get(), get()) }
    single { TenantRepository(get(), get()) }
    single { ProviderAddressToAddressMapper() }
    single { TimeIntervalToOrderTimeIntervalMapper() }
}
