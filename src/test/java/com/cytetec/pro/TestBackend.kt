package com.cytetec.pro

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import backend.BackendServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Starts the back end stand-in on a free port and points the app's base URL setting at it. */
fun startBackend(): BackendServer {
    val server = BackendServer()
    val port = server.start()
    val app = RuntimeEnvironment.getApplication()
    app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
        .putString("base_url", "http://127.0.0.1:$port/").commit()
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    return server
}

/** Lets the main looper run until [done] holds, while the back end answers on its own threads. */
fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
}

/** The device reports this fix, through Android's LocationManager that the location stand-in reads. */
fun simulateFix(lat: Double, lon: Double) {
    val manager = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager
    for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
        shadowOf(manager).setProviderEnabled(provider, true)
        shadowOf(manager).simulateLocation(Location(provider).apply {
            latitude = lat; longitude = lon; accuracy = 5f; time = System.currentTimeMillis()
        })
    }
}
