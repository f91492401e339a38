package com.cytetec.pro.ui.other.maps

import com.cytetec.pro.data.model.City
import com.cytetec.pro.ui.other.maps.yandex.FragmentYMap
import com.google.android.gms.maps.model.LatLng

object MapFactory {

    /**
     * The profile's map setting would pick the provider, but the Yandex map is the only one the
     * app has, so every setting gets it.
     */
    @Suppress("UNUSED_PARAMETER")
    fun getFragmentMap(map: String, callback: MapFragmentCallback, topPadding: Int, activeState: Boolean): MapContoller =
        FragmentYMap.newInstance(callback, topPadding, activeState)

    /** What a map fragment reports back to the screen that hosts it. */
    interface MapFragmentCallback {
        /** FragmentYMap.STATE_START once the map is set up, STATE_IDLE when a move asks for an address. */
        fun onMapChangedState(state: Int)
        fun onPolygonDetect(city: City?)
        /** 0 when the user starts moving the map, 1 when a move has finished. */
        fun onMotionAction(action: Int)
        fun onReverseRequest(latLng: LatLng)
        fun onReceiveDurations(min: Int)
        fun setMarkerState(pair: Pair<Boolean, Pair<Boolean, String>>)
    }
}
