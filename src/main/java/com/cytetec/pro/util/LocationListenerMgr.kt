/*
 * Reports whether the device's location setting is switched on, asked through the system
 * LocationManager.
 */
package com.cytetec.pro.util

import android.content.Context
import android.location.LocationManager
import androidx.core.location.LocationManagerCompat

object LocationListenerMgr {
    fun isLocationEnabled(context: Context): Boolean =
        LocationManagerCompat.isLocationEnabled(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
}
