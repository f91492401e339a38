// Stand-in for Google Play services' availability check (the real one needs the Play services
// app). The stand-in location service is there wherever the device has a LocationManager.
package com.google.android.gms.common

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GoogleApiAvailability private constructor() {

    fun checkApiAvailability(api: FusedLocationProviderClient, vararg apis: FusedLocationProviderClient): Task<Void> =
        if ((listOf(api) + apis).all { it.locationManager != null }) Tasks.forResult(null)
        else Tasks.forException(ApiException(Status(CommonStatusCodes.API_NOT_CONNECTED)))

    companion object {
        private val instance = GoogleApiAvailability()

        @JvmStatic
        fun getInstance(): GoogleApiAvailability = instance
    }
}
