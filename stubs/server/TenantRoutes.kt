// Part of the back-end stand-in (see BackendServer.kt).
package backend

import backend.BackendServer.Companion.distanceKm
import com.google.gson.JsonObject

// The tenant's cities, tariffs and cars, and the geocoder over its streets (data/tenant.json); news: data/shop.json
fun BackendServer.tenantRoutes() {
    route("GET", "tenant/cities") { list("tenant", "cities") }
    route("GET", "tenant/tariff_groups") { call -> list("tenant", "tariffGroups").filter { it["cityId"].str() == call.q("city_id") } }
    route("GET", "tenant/tariffs") { call -> list("tenant", "tariffs").filter { it["cityId"].str() == call.q("city_id") } }
    route("GET", "tenant/tariff_options") { call -> tariff(call.q("tariff_id"))["options"] }
    route("GET", "tenant/car_models") { call ->
        list("tenant", "carModels").filter { m -> m["tariffIds"].asJsonArray.any { it.str() == call.q("tariff_id") } }
    }
    route("GET", "tenant/news") { call ->
        list("shop", "news").filter { it["cityId"].str() == call.q("city_id") }
    }
    // the address history of the taxi screen: the client's saved addresses (data/clients.json) in the city
    route("GET", "client/addresses") { call ->
        val city = list("tenant", "cities").firstOrNull { it["cityId"].str() == call.q("city_id") }?.get("cityName").str()
        val client = findClient(call.q("client_id"), call.q("phone")) ?: throw HttpError(404, "No such client")
        client.getAsJsonArray("addresses").map { it.asJsonObject }.filter { it["city"].str() == city }
    }
    route("GET", "geo/cars") { call ->
        val models = list("tenant", "carModels")
            .filter { m -> m["tariffIds"].asJsonArray.any { it.str() == call.q("tariff_id") } }.map { it["modelId"].str() }
        list("tenant", "cars").filter { it["modelId"].str() in models }
            .map { it to distanceKm(call.d("lat"), call.d("lon"), it["lat"].asDouble, it["lon"].asDouble) }
            .filter { it.second <= CARS_KM }.sortedBy { it.second }.map { it.first }
    }
    route("GET", "geo/reverse") { call ->
        val nearest = houses().minByOrNull { distanceKm(call.d("lat"), call.d("lon"), it["lat"].asDouble, it["lon"].asDouble) }
        if (nearest != null && distanceKm(call.d("lat"), call.d("lon"), nearest["lat"].asDouble, nearest["lon"].asDouble) <= HOUSE_KM) nearest
        // no known house near: the point itself, labelled by its coordinates, which the app shows as an address by GPS
        else mapOf("lat" to call.d("lat").toString(), "lon" to call.d("lon").toString(), "isGps" to true,
            "label" to "${call.d("lat")}, ${call.d("lon")}")
    }
    route("GET", "geo/search") { call ->
        val words = call.q("text").orEmpty().lowercase().split(' ', ',').filter { it.isNotBlank() }
        houses().filter { h -> words.all { "${h["street"].str()} ${h["house"].str()}".lowercase().contains(it) } }
            .sortedBy { distanceKm(call.d("lat"), call.d("lon"), it["lat"].asDouble, it["lon"].asDouble) }.take(10)
    }
}

private const val HOUSE_KM = 1.0
private const val CARS_KM = 5.0

private fun BackendServer.tariff(id: String?): JsonObject =
    list("tenant", "tariffs").firstOrNull { it["tariffId"].str() == id } ?: throw HttpError(404, "no tariff $id")

/** Every known house as the app's Address. */
private fun BackendServer.houses(): List<JsonObject> = list("tenant", "streets").flatMap { street ->
    val city = list("tenant", "cities").first { it["cityId"].str() == street["cityId"].str() }["cityName"].str()
    street.getAsJsonArray("houses").map { it.asJsonObject }.map { h ->
        JsonObject().apply {
            addProperty("id", "${street["streetId"].str()}-${h["house"].str()}")
            addProperty("lat", h["lat"].asString)
            addProperty("lon", h["lon"].asString)
            addProperty("label", "${street["name"].str()}, ${h["house"].str()}")
            addProperty("street", street["name"].str())
            addProperty("house", h["house"].str())
            addProperty("city", city)
        }
    }
}
