package com.cytetec.pro.ui.main.taxi.fragments

import com.cytetec.pro.data.model.Car
import com.cytetec.pro.data.model.RouteLinePoint
import com.cytetec.pro.ui.other.maps.MapContoller
import com.google.android.gms.maps.model.LatLng

// These run on the UI thread after the presenter's answer arrives; by then the fragment may be
// gone, and a detached map must not be drawn on.

internal class RouteLineRunnable(
    private val mapContoller: MapContoller,
    private val fragment: MainFragment,
    private val route: Pair<List<RouteLinePoint>, List<LatLng>>
) : Runnable {
    override fun run() {
        if (fragment.isAdded) mapContoller.showRoute(route.second)
    }
}

internal class CarListRunnable(
    private val mapContoller: MapContoller,
    private val fragment: MainFragment,
    private val carList: List<Car>
) : Runnable {
    override fun run() {
        if (fragment.isAdded) mapContoller.showFreeCars(carList)
    }
}

internal class CarsDurationRunnable(
    private val mapContoller: MapContoller,
    private val fragment: MainFragment,
    private val durationList: List<Int>
) : Runnable {
    override fun run() {
        if (fragment.isAdded) mapContoller.showCarsDuration(durationList)
    }
}
