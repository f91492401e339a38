// Part of the back-end stand-in (see BackendServer.kt).
package backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlin.math.max
import kotlin.math.roundToInt

// An entry of `orders`: the create request as the app sent it (OrderRequest's fields: tariffId, cityId, clientId, phone, paymentType, orderType, orderTime, comment, passenger, addresses with lat/lon as text, optionIds, excludedCarModelIds, quantity, ...) plus orderId, orderNumber, summaryCost (the offered price on offer tariffs), summaryTime (min), summaryDistance (km), options [{optionId, name}], status ("new"; order/info answers it as the trip stands) and statusGroup ("new", or "rejected" once refused or cancelled, with status "rejected").
fun BackendServer.orderRoutes() {
    shopOrderRoutes()
    route("POST", "order/cost") { call ->
        if (call.body?.get("orderType").str() == "SHOP") shopCost(call) else orderCost(call.body ?: throw HttpError(400, "no order"))
    }
    route("POST", "order/create") { call ->
        if (call.body?.get("orderType").str() == "SHOP") shopCreate(call) else createOrder(call.body ?: throw HttpError(400, "no order"))
    }
    route("GET", "order/info") { call ->
        val id = call.q("order_id")
        orders.firstOrNull { it["orderId"].str() == id && call.q("client_id").let { c -> c == null || c == it["clientId"].str() } }
            ?.let { orderInfo(it) } ?: throw HttpError(404, "no such order")
    }
    route("GET", "client/orders/active") { call ->
        orders.filter {
            (call.q("client_id")?.equals(it["clientId"].str()) ?: (call.q("phone") == it["phone"].str())) &&
                it["statusGroup"].str() != "rejected" && tripStatus(it) !in setOf("37", "120")
        }.map { orderInfo(it) }
    }
}

private fun BackendServer.orderInfo(order: JsonObject) = order.deepCopy().also {
    if (it["statusGroup"].str() != "rejected") it.addProperty("status", orderStatus(order))
}

private fun BackendServer.tariff(request: JsonObject) =
    list("tenant", "tariffs").firstOrNull { it["tariffId"].str() == request["tariffId"].str() } ?: throw HttpError(404, "no such tariff")

private fun points(request: JsonObject) = (request["addresses"] as? JsonArray ?: JsonArray()).map { it.asJsonObject }
    .filter { it["lat"].str() != null && it["lon"].str() != null }.map { it["lat"].asDouble to it["lon"].asDouble }

/**
 * The route is the straight legs between the points, driven at the trips' speed; the price is the tariff's
 * rates for it (at least its minimum), plus the chosen options, times the quantity. The durations are those of
 * the free cars of the tariff's models the client has not excluded, to the pickup.
 */
private fun BackendServer.orderCost(request: JsonObject): JsonObject {
    val tariff = tariff(request)
    val points = points(request).ifEmpty { throw HttpError(400, "no address") }
    val km = points.zipWithNext { a, b -> BackendServer.distanceKm(a.first, a.second, b.first, b.second) }.sum()
    val speed = data.getValue("trip")["speedKmh"].asDouble
    val minutes = km / speed * 60
    val rates = tariff.getAsJsonObject("rates")
    val optionIds = request.getAsJsonArray("optionIds")?.map { it.asString }.orEmpty()
    val options = tariff.getAsJsonArray("options").map { it.asJsonObject }.filter { it["optionId"].str() in optionIds }
    val ride = rates["planting"].asDouble + rates["perKm"].asDouble * km + rates["perMin"].asDouble * minutes
    val cost = (max(ride, rates["minCost"].asDouble) + options.sumOf { it["price"].asDouble }) *
        (request["quantity"].str()?.toInt() ?: 1)
    val excluded = request.getAsJsonArray("excludedCarModelIds")?.map { it.asString }.orEmpty()
    val models = list("tenant", "carModels").filter { m -> m.getAsJsonArray("tariffIds").any { it.asString == tariff["tariffId"].str() } }
        .mapNotNull { it["modelId"].str() }.filter { it !in excluded }
    val busy = orders.filter { it["statusGroup"].str() != "rejected" && tripStatus(it) in setOf("1", "36") }
        .mapNotNull { it.getAsJsonObject("trip")?.get("carId").str() }
    // A preorder waits for no car now.
    val free = if (request["orderTime"].str().isNullOrEmpty()) list("tenant", "cars") else emptyList()
    val durations = free.filter { it["modelId"].str() in models && it["carId"].str() !in busy }.map {
        (BackendServer.distanceKm(it["lat"].asDouble, it["lon"].asDouble, points[0].first, points[0].second) / speed * 3600).roundToInt()
    }
    return gson.toJsonTree(mapOf(
        "summaryCost" to cost.roundToInt().toString(), "summaryTime" to minutes.roundToInt(), "summaryDistance" to (km * 10).roundToInt() / 10.0,
        "routeLine" to points.map { mapOf("lat" to it.first, "lon" to it.second, "color" to "") },
        "carsDuration" to durations.sorted(), "options" to options.map { mapOf("optionId" to it["optionId"].str(), "name" to it["name"].str()) }
    )).asJsonObject
}

/**
 * Only a known client orders; a tariff for two points needs them. An order with a point outside its city is
 * stored refused, which the app learns from order/info.
 */
private fun BackendServer.createOrder(request: JsonObject): JsonObject {
    findClient(request["clientId"].str(), request["phone"].str()) ?: throw HttpError(401, "sign in first")
    val tariff = tariff(request)
    if (tariff["addressCount"].str() == "two_points" && points(request).size < 2) throw HttpError(400, "at least two points")
    val cost = orderCost(request)
    val polygon = list("tenant", "cities").firstOrNull { it["cityId"].str() == request["cityId"].str() }?.getAsJsonArray("polygon")
    val served = polygon != null && points(request).all { BackendServer.inPolygon(it.first, it.second, polygon) }
    val order = request.deepCopy().apply {
        addProperty("orderId", (orders.size + 1).toString())
        addProperty("orderNumber", (1000 + orders.size + 1).toString())
        if (tariff["allowOfferPrice"]?.asBoolean != true) add("summaryCost", cost["summaryCost"])
        listOf("summaryTime", "summaryDistance", "options").forEach { add(it, cost[it]) }
        addProperty("status", if (served) "new" else "rejected")
        addProperty("statusGroup", if (served) "new" else "rejected")
    }
    orders.add(order)
    return JsonObject().apply { listOf("orderId", "orderNumber").forEach { add(it, order[it]) } }
}
