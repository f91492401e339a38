// Stand-in for Yandex MapKit (native renderer, not served): the layer that shows the device's
// position, fed by Android's LocationManager while the kit is started.
package com.yandex.mapkit.user_location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.yandex.mapkit.MapKitFactory
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.layers.ObjectEvent
import com.yandex.mapkit.map.MapWindow

interface UserLocationObjectListener {
    fun onObjectAdded(view: UserLocationView)
    fun onObjectRemoved(view: UserLocationView)
    fun onObjectUpdated(view: UserLocationView, event: ObjectEvent)
}

/** The on-map object that stands for the user; the map view draws it at [position]. */
class UserLocationView internal constructor(internal var position: Point)

class UserLocationLayer internal constructor(private val window: MapWindow) : LocationListener {
    private var objectListener: UserLocationObjectListener? = null
    // Hidden until asked for, as in the real kit.
    internal var visible = false
        private set
    internal var userView: UserLocationView? = null
        private set
    private val locationManager: LocationManager?
        get() = (MapKitFactory.appContext ?: window.view.context)
            .getSystemService(Context.LOCATION_SERVICE) as LocationManager?

    init {
        window.view.userLocationLayers.add(this)
    }

    fun setObjectListener(listener: UserLocationObjectListener?) {
        objectListener = listener
    }

    fun setVisible(visible: Boolean) {
        if (this.visible == visible) return
        this.visible = visible
        userView?.let { if (visible) objectListener?.onObjectAdded(it) else objectListener?.onObjectRemoved(it) }
        window.view.requestRender()
    }

    // The layer is only made with location permission granted; a revoked permission just leaves
    // the user unshown.
    @SuppressLint("MissingPermission")
    internal fun startUpdates() {
        val manager = locationManager ?: return
        try {
            manager.getProviders(true).forEach { provider ->
                manager.getLastKnownLocation(provider)?.let { onLocationChanged(it) }
                manager.requestLocationUpdates(provider, 1000L, 0f, this, Looper.getMainLooper())
            }
        } catch (ex: SecurityException) {
            stopUpdates()
        }
    }

    internal fun stopUpdates() {
        locationManager?.removeUpdates(this)
    }

    override fun onLocationChanged(location: Location) {
        val point = Point(location.latitude, location.longitude)
        val view = userView
        if (view == null) {
            val added = UserLocationView(point)
            userView = added
            if (visible) objectListener?.onObjectAdded(added)
        } else {
            view.position = point
            if (visible) objectListener?.onObjectUpdated(view, ObjectEvent())
        }
        window.view.requestRender()
    }
}
