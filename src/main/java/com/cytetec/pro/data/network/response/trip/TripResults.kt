/*
 * Plain response holders for the trip poll: TripInfoResult nests the client's booking details, the
 * chosen options and the worker, and every field is nullable or has a default.
 */
package com.cytetec.pro.data.network.response.trip

import com.cytetec.pro.data.model.trip.Trip

class ClientInfo(
    val seats: Int? = null,
    val segment: Segment? = null,
    val payment: String? = null,
    val comment: String? = null
) {
    class Segment(val summaryCost: String? = null)
}

class TripOptionsItem(val optionId: String? = null, val name: String? = null)

class Worker(
    val name: String? = null,
    val averageRating: String? = null,
    val geo: Geo? = null,
    val phone: String? = null
) {
    /**
     * Coordinates and degree are kept as strings, so any numeric use needs a parse.
     */
    class Geo(val lat: String? = null, val lon: String? = null, val degree: String? = null)
}

/**
 * The answer of a trip poll.
 */
class TripInfoResult(
    val trip: Trip? = null,
    val clientInfo: ClientInfo? = null,
    val tariffName: String? = null,
    val options: List<TripOptionsItem> = emptyList(),
    val worker: Worker? = null
)
