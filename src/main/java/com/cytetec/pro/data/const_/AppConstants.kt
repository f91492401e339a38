package com.cytetec.pro.data.const_

import android.Manifest

object AppConstants {
    // Coarse first: callers read element 0 as the coarse permission.
    val LOCATION_PERMISSIONS = arrayOf(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION
    )
}
