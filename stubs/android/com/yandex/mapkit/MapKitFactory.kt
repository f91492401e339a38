// Stand-in for Yandex MapKit (native renderer, not served): the entry point that owns the
// location service behind the user location layers.
package com.yandex.mapkit

import android.content.Context
import com.yandex.mapkit.map.MapWindow
import com.yandex.mapkit.user_location.UserLocationLayer

object MapKitFactory {
    private var apiKey: String? = null
    internal var appContext: Context? = null
    private val mapKit = MapKit()

    @JvmStatic
    fun setApiKey(key: String) {
        apiKey = key
    }

    // As with the real kit, the key has to be set before initialising.
    @JvmStatic
    fun initialize(context: Context) {
        checkNotNull(apiKey) { "MapKitFactory.setApiKey must be called before initialize" }
        appContext = context.applicationContext
    }

    @JvmStatic
    fun getInstance(): MapKit = mapKit
}

/** Location is only followed between onStart and onStop, as the real kit does. */
class MapKit internal constructor() {
    private val layers = mutableListOf<UserLocationLayer>()
    internal var started = false
        private set

    fun createUserLocationLayer(mapWindow: MapWindow): UserLocationLayer {
        val layer = UserLocationLayer(mapWindow)
        layers.add(layer)
        if (started) layer.startUpdates()
        return layer
    }

    // A layer whose map view has gone stops listening and is forgotten.
    internal fun release(layer: UserLocationLayer) {
        layer.stopUpdates()
        layers.remove(layer)
    }

    fun onStart() {
        started = true
        layers.forEach { it.startUpdates() }
    }

    fun onStop() {
        started = false
        layers.forEach { it.stopUpdates() }
    }
}
