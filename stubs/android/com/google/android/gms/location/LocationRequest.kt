// Stand-in for Google Play services location (needs the Play services app, which no host here
// has): how often and how precisely fixes are wanted.
package com.google.android.gms.location

class LocationRequest private constructor() {
    var interval: Long = 60_000L
    var priority: Int = PRIORITY_BALANCED_POWER_ACCURACY

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
        const val PRIORITY_BALANCED_POWER_ACCURACY = 102

        @JvmStatic
        fun create(): LocationRequest = LocationRequest()
    }
}
