// Stand-in for Google Play services location (needs the Play services app, which no host here
// has): receives the fixes of requestLocationUpdates.
package com.google.android.gms.location

import android.location.Location

abstract class LocationCallback {
    abstract fun onLocationResult(locationResult: LocationResult)
}

class LocationResult(val locations: List<Location>) {
    val lastLocation: Location?
        get() = locations.lastOrNull()
}
