// Part of the back-end stand-in (see BackendServer.kt).
package backend

import com.google.gson.JsonObject
import java.time.LocalTime
import java.time.ZoneId

// The shops: providers of a city that deliver to a point, their branches with working hours,
// specializations, sections and products. The city's news (tenant/news, the tenant area's) are in data/shop.json too.
fun BackendServer.shopRoutes() {
    fun shop(name: String) = list("shop", name)
    fun ofCity(call: Call) = shop("providers").filter { it["cityId"].str() == call.q("city_id") }
    fun ofProvider(name: String, call: Call): List<JsonObject> {
        val id = call.q("provider_id") ?: throw HttpError(400, "provider_id is required")
        if (shop("providers").none { it["providerId"].str() == id }) throw HttpError(404, "no such provider")
        return shop(name).filter { it["providerId"].str() == id }.sortedBy { it["sort"]?.asInt ?: 0 }
    }
    // Shop orders go under the city's shop tariff (data/tenant.json).
    fun shopTariff(cityId: String?) = list("tenant", "tariffs")
        .firstOrNull { it["cityId"].str() == cityId && it["tariffType"].str() == "SHOP" }?.get("tariffId").str() ?: ""
    fun branches(providerId: String) = shop("addresses").filter { it["providerId"].str() == providerId }

    // Providers that deliver to the point (a branch within their radius), nearest first.
    route("GET", "shop/providers") { call ->
        val lat = call.q("lat")?.toDouble()
        val lon = call.q("lon")?.toDouble()
        ofCity(call)
            .filter { p -> call.q("provider_id").let { it == null || it == p["providerId"].str() } }
            .filter { p -> call.q("specialization_id").let { it == null || it == p["specializationId"].str() } }
            .map { p ->
                p to if (lat == null || lon == null) 0.0
                else branches(p["providerId"].str()!!).minOf { BackendServer.distanceKm(lat, lon, it["lat"].asDouble, it["lon"].asDouble) }
            }
            .filter { (p, km) -> km <= p["deliveryRadiusKm"].asDouble }
            .sortedBy { it.second }.map { (p, _) -> p.deepCopy().apply { addProperty("tariffId", shopTariff(p["cityId"].str())) } }
    }

    route("GET", "shop/provider_addresses") { call ->
        val now = LocalTime.now(ZoneId.of("Europe/Moscow"))
        ofCity(call).flatMap { branches(it["providerId"].str()!!) }.map { a ->
            val open = LocalTime.parse(a["timeOpen"].str())
            val close = LocalTime.parse(a["timeClose"].str())
            // Hours that pass midnight close on the next day.
            val working = if (open <= close) now in open..close else now >= open || now <= close
            a.deepCopy().apply { addProperty("isWorkingNow", working) }
        }
    }

    route("GET", "shop/specializations") { call ->
        val used = ofCity(call).map { it["specializationId"].str() }.toSet()
        shop("specializations").filter { it["specializationId"].str() in used }
    }

    route("GET", "shop/sections") { call -> ofProvider("sections", call) }

    route("GET", "shop/products") { call -> ofProvider("products", call) }
}
