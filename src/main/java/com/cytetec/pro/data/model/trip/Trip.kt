/*
 * Holds a shared ride, its car details and its list of points; type defaults to TYPE_PASSENGER,
 * and the counts and times default to 0.
 */
package com.cytetec.pro.data.model.trip

/**
 * A shared ride; times are in seconds.
 */
class Trip(
    var statusId: String = "",
    var type: String = "TYPE_PASSENGER",
    var departureTime: Long = 0L,
    var seatsCount: Int = 0,
    var currency: String? = null,
    var comment: String = "",
    var carId: String? = null,
    var carName: String? = null,
    var gosNumber: String? = null,
    var color: String? = null,
    var carPhoto: String? = null,
    var points: List<TripPoint> = emptyList()
)

/**
 * Coordinates stay text, as in Address, and each point has its own departure and arrival times.
 */
class TripPoint(
    var pointId: String = "",
    var city: String? = null,
    var street: String? = null,
    var house: String? = null,
    var label: String? = null,
    var lat: String? = null,
    var lon: String? = null,
    var departureTime: Long = 0L,
    var arrivalTime: Long = 0L
)
