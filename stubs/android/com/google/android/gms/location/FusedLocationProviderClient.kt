// Stand-in for Google Play services location (needs the Play services app, which no host here
// has). Fixes come from Android's own LocationManager providers, which is what the fused
// provider combines on a device; callers are expected to hold the location permission.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks

@SuppressLint("MissingPermission")
class FusedLocationProviderClient internal constructor(context: Context) {
    internal val locationManager: LocationManager? =
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
    private val listeners = mutableMapOf<LocationCallback, LocationListener>()

    /** The newest fix any enabled provider still holds, or null when none has one. */
    val lastLocation: Task<Location>
        get() = Tasks.forResult<Location>(newestKnown())

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void> {
        removeLocationUpdates(callback)
        val listener = LocationListener { callback.onLocationResult(LocationResult(listOf(it))) }
        listeners[callback] = listener
        providers(request.priority).forEach {
            locationManager?.requestLocationUpdates(it, request.interval, 0f, listener, looper)
        }
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        listeners.remove(callback)?.let { locationManager?.removeUpdates(it) }
        return Tasks.forResult(null)
    }

    /**
     * A held fix is answered at once; otherwise the first new fix, or null when none comes within
     * the wait, as the real client does.
     */
    fun getCurrentLocation(priority: Int, cancellationToken: CancellationToken?): Task<Location?> {
        newestKnown()?.let { return Tasks.forResult(it) }
        val manager = locationManager ?: return Tasks.forResult(null)
        val source = TaskCompletionSource<Location?>()
        val handler = Handler(Looper.getMainLooper())
        lateinit var listener: LocationListener
        val finish = { location: Location? ->
            manager.removeUpdates(listener)
            handler.removeCallbacksAndMessages(null)
            source.trySetResult(location)
        }
        listener = LocationListener { finish(it) }
        providers(priority).forEach { manager.requestLocationUpdates(it, 0L, 0f, listener, Looper.getMainLooper()) }
        handler.postDelayed({ finish(null) }, CURRENT_LOCATION_WAIT_MS)
        cancellationToken?.onCanceledRequested { finish(null) }
        return source.task
    }

    private fun newestKnown(): Location? =
        providers(LocationRequest.PRIORITY_HIGH_ACCURACY).mapNotNull { locationManager?.getLastKnownLocation(it) }
            .maxByOrNull { it.time }

    // High accuracy puts satellite fixes first; otherwise the network answers first.
    private fun providers(priority: Int): List<String> {
        val enabled = locationManager?.getProviders(true) ?: return emptyList()
        val order = if (priority == LocationRequest.PRIORITY_HIGH_ACCURACY)
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER)
        else listOf(LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER, LocationManager.GPS_PROVIDER)
        return order.filter { it in enabled }
    }

    private companion object {
        const val CURRENT_LOCATION_WAIT_MS = 30_000L
    }
}
