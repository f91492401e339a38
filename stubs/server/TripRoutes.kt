// Part of the back-end stand-in (see BackendServer.kt).
package backend

import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import kotlin.math.atan2
import kotlin.math.cos

// The trips of the orders the back end created. An order gets the nearest free car that serves its tariff
// (data/tenant.json) with that car's worker (data/trip.json); the worker takes the data's acceptSeconds to set
// off, the car drives at its speed in straight lines to the pickup (status 1), on through the order's points
// (36), and stays at the last one (37).
// A trip cancelled in status 1 is 120.
fun BackendServer.tripRoutes() {
    route("GET", "trip/info") { call -> tripInfo(clientOrder(call)) }
    route("POST", "order/reject") { call ->
        val order = clientOrder(call)
        if (tripStatus(order) != "1") throw HttpError(409, "the order can no longer be cancelled")
        trip(order).addProperty("rejectedAt", System.currentTimeMillis())
        order.addProperty("status", "rejected")
        order.addProperty("statusGroup", "rejected")
        mapOf("orderId" to order["orderId"].str(), "orderNumber" to order["orderNumber"].str(),
            "status" to "rejected", "statusGroup" to "rejected")
    }
}

/** The trip's status now: "1", "36", "37" or "120". */
fun BackendServer.tripStatus(order: JsonObject): String = track(order).status

/** The same by the names the app's order lists use: "new", "car_assigned", "executing", "completed", "rejected". */
fun BackendServer.orderStatus(order: JsonObject): String = track(order).let {
    when (it.status) {
        "1" -> if (it.worker == null) "new" else "car_assigned"
        "36" -> "executing"
        "37" -> "completed"
        else -> "rejected"
    }
}

private class Track(val status: String, val worker: JsonObject?, val geo: List<Double>?, val times: List<Long>)

private fun BackendServer.clientOrder(call: Call): JsonObject {
    val id = call.q("order_id") ?: throw HttpError(400, "order_id is required")
    return orders.firstOrNull { it["orderId"].str() == id && call.q("client_id").let { c -> c == null || c == it["clientId"].str() } }
        ?: throw HttpError(404, "no such order")
}

private fun points(order: JsonObject) =
    order.getAsJsonArray("addresses").map { it.asJsonObject }.filter { it["lat"].str() != null && it["lon"].str() != null }

/** The order's trip, with a car once one is free. */
private fun BackendServer.trip(order: JsonObject): JsonObject {
    val trip = order.getAsJsonObject("trip") ?: JsonObject().also { order.add("trip", it) }
    if (trip.has("carId") || refused(order) || (orderTime(order) ?: 0) > System.currentTimeMillis()) return trip
    val pickup = points(order).first()
    val models = list("tenant", "carModels")
        .filter { m -> m.getAsJsonArray("tariffIds").any { it.asString == order["tariffId"].str() } }.map { it["modelId"].str() }
    val busy = orders.filter { it !== order && it.getAsJsonObject("trip")?.has("carId") == true && tripStatus(it) in setOf("1", "36") }
        .map { it.getAsJsonObject("trip")["carId"].str() }
    val workers = list("trip", "workers").map { it["carId"].str() }
    list("tenant", "cars").filter { it["modelId"].str() in models && it["carId"].str() !in busy && it["carId"].str() in workers }
        .minByOrNull { BackendServer.distanceKm(it["lat"].asDouble, it["lon"].asDouble, pickup["lat"].asDouble, pickup["lon"].asDouble) }
        ?.let { car ->
            trip.addProperty("carId", car["carId"].str())
            trip.addProperty("start", System.currentTimeMillis())
            trip.addProperty("fromLat", car["lat"].asDouble)
            trip.addProperty("fromLon", car["lon"].asDouble)
        }
    return trip
}

private fun refused(order: JsonObject) = order["statusGroup"].str() == "rejected"

/** A preorder's time (the app's "dd.MM.yyyy HH:mm:ss"): its car comes then. */
private fun orderTime(order: JsonObject) =
    order["orderTime"].str()?.let { runCatching { SimpleDateFormat("dd.MM.yyyy HH:mm:ss").parse(it).time }.getOrNull() }

/** Where the trip stands: the car's way is its start, then each point; [times] are when it reaches each point. */
private fun BackendServer.track(order: JsonObject): Track {
    val trip = trip(order)
    val carId = trip["carId"].str() ?: return Track(if (refused(order)) "120" else "1", null, null, emptyList())
    val line = listOf(listOf(trip["fromLat"].asDouble, trip["fromLon"].asDouble)) +
        points(order).map { listOf(it["lat"].asDouble, it["lon"].asDouble) }
    val legs = line.zipWithNext { a, b -> BackendServer.distanceKm(a[0], a[1], b[0], b[1]) }
    val reached = legs.runningReduce(Double::plus)
    val kmPerSecond = data.getValue("trip")["speedKmh"].asDouble / 3600
    val start = trip["start"].asLong / 1000 + data.getValue("trip")["acceptSeconds"].asLong
    val driven = (((trip["rejectedAt"]?.asLong ?: System.currentTimeMillis()) / 1000.0 - start) * kmPerSecond).coerceAtLeast(0.0)
    val status = when {
        refused(order) -> "120"
        driven == 0.0 || driven < reached.first() -> "1"
        driven < reached.last() -> "36"
        else -> "37"
    }
    val leg = reached.indexOfFirst { driven < it }.takeIf { it >= 0 } ?: (legs.size - 1)
    val (a, b) = line[leg] to line[leg + 1]
    val part = if (legs[leg] == 0.0) 1.0 else ((driven - (reached[leg] - legs[leg])) / legs[leg]).coerceIn(0.0, 1.0)
    val heading = (Math.toDegrees(atan2((b[1] - a[1]) * cos(Math.toRadians(a[0])), b[0] - a[0])) + 360) % 360
    return Track(status, list("trip", "workers").first { it["carId"].str() == carId },
        listOf(a[0] + (b[0] - a[0]) * part, a[1] + (b[1] - a[1]) * part, heading),
        reached.map { start + (it / kmPerSecond).toLong() })
}

private fun BackendServer.tripInfo(order: JsonObject): Any {
    val track = track(order)
    val worker = track.worker
    val tariff = list("tenant", "tariffs").firstOrNull { it["tariffId"].str() == order["tariffId"].str() }
    val carModel = list("tenant", "cars").firstOrNull { it["carId"].str() == worker?.get("carId").str() }
        ?.let { car -> list("tenant", "carModels").first { it["modelId"].str() == car["modelId"].str() } }
    val points = points(order)
    val trip = mapOf(
        "statusId" to track.status,
        "type" to if (tariff?.get("tariffType").str() in setOf("QUANTITATIVE", "SHOP")) "TYPE_CARGO" else "TYPE_PASSENGER",
        "departureTime" to (track.times.firstOrNull() ?: ((orderTime(order) ?: System.currentTimeMillis()) / 1000)),
        "seatsCount" to (worker?.get("seats")?.asInt ?: 0),
        "currency" to list("tenant", "cities").firstOrNull { it["cityId"].str() == order["cityId"].str() }?.get("currency").str(),
        "carId" to worker?.get("carId").str(),
        "carName" to carModel?.get("name").str(),
        "gosNumber" to worker?.get("gosNumber").str(),
        "color" to worker?.get("color").str(),
        "carPhoto" to worker?.get("carPhoto").str(),
        "points" to points.mapIndexed { i, it ->
            // A shop order starts at the provider's branch, sent under the branch's id.
            val branch = order["providerAddressId"].str()?.takeIf { i == 0 && order["orderType"].str() == "SHOP" }
            val time = track.times.getOrNull(i) ?: 0L
            mapOf(
                "pointId" to (branch ?: it["id"].str()?.takeIf(String::isNotEmpty) ?: "${order["orderId"].str()}-$i"),
                "city" to it["city"].str(), "street" to it["street"].str(), "house" to it["house"].str(),
                "label" to it["label"].str(), "lat" to it["lat"].str(), "lon" to it["lon"].str(),
                "departureTime" to if (i < points.size - 1) time else 0L,
                "arrivalTime" to if (i == points.size - 1) time else 0L
            )
        }
    )
    return mapOf(
        "trip" to trip,
        "clientInfo" to mapOf(
            "seats" to 1,
            "segment" to mapOf("summaryCost" to order["summaryCost"].str()),
            "payment" to (order["paymentType"].str() ?: "CASH"),
            "comment" to order["comment"].str()
        ),
        "tariffName" to tariff?.get("name").str(),
        "options" to (order["options"] ?: emptyList<Any>()),
        "worker" to worker?.let {
            mapOf("name" to it["name"].str(), "averageRating" to it["averageRating"].str(), "phone" to it["phone"].str(),
                "geo" to track.geo?.let { (lat, lon, degree) -> mapOf("lat" to "$lat", "lon" to "$lon", "degree" to "$degree") })
        }
    )
}
