package com.cytetec.pro

import android.app.Application
import android.content.Intent
import androidx.core.content.ContextCompat
import com.cytetec.pro.di.baseModule
import com.cytetec.pro.di.dataModule
import com.cytetec.pro.di.providerModule
import com.cytetec.pro.di.shopModule
import com.cytetec.pro.di.taxiModule
import com.cytetec.pro.services.RegistrationIntentService
import com.yandex.mapkit.MapKitFactory
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import timber.log.Timber

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        startKoin {
            androidContext(this@App)
            modules(dataModule, baseModule, taxiModule, providerModule, shopModule)
        }
        // The map screens take MapKitFactory.getInstance(), which needs the kit set up first.
        MapKitFactory.setApiKey(getString(R.string.mapkit_api_key))
        MapKitFactory.initialize(this)
        Timber.plant(Timber.DebugTree())
        // Fetches the push token; on API 26+ the service runs in the foreground.
        ContextCompat.startForegroundService(this, Intent(this, RegistrationIntentService::class.java))
    }
}
