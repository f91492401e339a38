package com.cytetec.pro.util

import com.cytetec.pro.data.model.City

/**
 * Finds the tenant city whose border contains a point. A polygon is a list of [lat, lon] pairs.
 */
class DetectCity(private val cities: List<City>) {

    fun getCity(lat: Double, lon: Double): City? = cities.firstOrNull { contains(it.polygon, lat, lon) }

    // Ray casting: a point is inside when a ray from it crosses the border an odd number of times.
    private fun contains(polygon: List<List<Double>>, lat: Double, lon: Double): Boolean {
        var inside = false
        var j = polygon.size - 1
        for (i in polygon.indices) {
            val (latI, lonI) = polygon[i]
            val (latJ, lonJ) = polygon[j]
            if ((lonI > lon) != (lonJ > lon) && lat < (latJ - latI) * (lon - lonI) / (lonJ - lonI) + latI) {
                inside = !inside
            }
            j = i
        }
        return inside
    }
}
