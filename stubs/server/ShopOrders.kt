// Part of the back-end stand-in (see BackendServer.kt).
package backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt

// SHOP orders: a cart priced from the catalogue of data/shop.json, less the discount of a promo code of
// data/promo.json, plus delivery by the shop tariff's rates over the distance from the branch; time intervals
// from the branch's working hours.

private val MOSCOW = ZoneId.of("Europe/Moscow")

private class ShopPrice(val answer: JsonObject, val provider: JsonObject, val lines: Double)

private fun BackendServer.priceShopOrder(call: Call): ShopPrice {
    val body = call.body ?: throw HttpError(400, "the order is required")
    val branchId = body["providerAddressId"].str()
    val branch = list("shop", "addresses").firstOrNull { it["addressId"].str() == branchId }
        ?: throw HttpError(404, "no such provider address")
    val provider = list("shop", "providers").first { it["providerId"] == branch["providerId"] }
    val products = list("shop", "products").filter { it["providerId"] == provider["providerId"] }
    val code = body["promo"].str()?.trim().orEmpty()
    val promo = list("promo", "promoCodes").firstOrNull {
        it["code"].str().equals(code, true) && (it["providerId"] == null || it["providerId"] == provider["providerId"])
    }
    val percent = promo?.get("percent")?.asInt ?: 0
    val items = JsonArray()
    var full = 0.0
    var lines = 0.0
    for (element in body.getAsJsonArray("cart") ?: JsonArray()) {
        val item = element.asJsonObject
        val productId = item["productId"].str()
        val quantity = item["quantity"].asInt
        val product = products.firstOrNull { it["productId"].str() == productId }
        // Cutlery is the one line the app adds by itself: free, and not in the catalogue.
        if (product == null && productId != "cutlery") throw HttpError(404, "no such product: $productId")
        val type = product?.getAsJsonArray("types")?.map { it.asJsonObject }?.firstOrNull { it["typeId"] == item["typeId"] }
        val price = (type ?: product)?.get("price")?.asDouble ?: 0.0
        val discounted = price * (100 - percent) / 100
        full += price * quantity
        lines += discounted * quantity
        items.add(JsonObject().apply {
            addProperty("productId", productId)
            addProperty("quantity", quantity)
            addProperty("price", price)
            addProperty("priceWithDiscount", discounted.toString())
            addProperty("name", product?.get("name").str() ?: item["productName"].str())
            addProperty("typeId", item["typeId"].str())
            addProperty("typeName", type?.get("name").str())
        })
    }
    val delivery = if (body["deliveryType"].str() != "delivery") 0.0 else {
        val to = body.getAsJsonArray("addresses").last().asJsonObject
        val rates = list("tenant", "tariffs").first { it["tariffId"] == body["tariffId"] }.getAsJsonObject("rates")
        val km = BackendServer.distanceKm(branch["lat"].asDouble, branch["lon"].asDouble, to["lat"].asDouble, to["lon"].asDouble)
        maxOf(rates["minCost"].asDouble, rates["planting"].asDouble + rates["perKm"].asDouble * km).roundToInt().toDouble()
    }
    val answer = JsonObject().apply {
        addProperty("deliveryCost", delivery.toString())
        addProperty("summaryCost", (lines + delivery).toString())
        addProperty("summaryCostNoDiscount", (full + delivery).toString())
        addProperty("discount", percent.toString())
        addProperty("commentOrder", if (code.isEmpty() || promo != null) "" else "Promo code $code is not valid")
        add("cartItems", items)
        add("timeInterval", timeIntervals(provider, branch, body["deliveryType"].str() == "delivery"))
    }
    return ShopPrice(answer, provider, lines)
}

/**
 * Hour-long slots of today and tomorrow inside the branch's working hours, from the earliest time
 * the order can be ready (cooking, and the way for delivery).
 */
private fun timeIntervals(provider: JsonObject, branch: JsonObject, delivery: Boolean): JsonArray {
    val now = LocalDateTime.now(MOSCOW)
    val minutes = provider["averageCookingTime"].asLong + if (delivery) provider["averageDeliveryTime"].asLong else 0
    val earliest = now.plusMinutes(minutes)
    val open = LocalTime.parse(branch["timeOpen"].str())
    val close = LocalTime.parse(branch["timeClose"].str())
    val slots = JsonArray()
    for (day in 0L..1L) {
        val start = now.toLocalDate().plusDays(day).atTime(open)
        // Hours that pass midnight close on the next day.
        val end = start.toLocalDate().plusDays(if (close > open) 0 else 1).atTime(close)
        var from = start
        while (from < end) {
            val to = minOf(from.plusHours(1), end)
            if (from >= earliest) slots.add(JsonObject().apply {
                addProperty("id", from.format(DateTimeFormatter.ofPattern("yyyyMMddHHmm")))
                addProperty("date", from.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")))
                addProperty("value", "${from.toLocalTime()}-${to.toLocalTime()}")
            })
            from = to
        }
    }
    return slots
}

fun BackendServer.shopCost(call: Call): JsonObject = priceShopOrder(call).answer

fun BackendServer.shopCreate(call: Call): JsonObject {
    val price = priceShopOrder(call)
    val body = call.body!!
    if (price.answer.getAsJsonArray("cartItems").none { it.asJsonObject["productId"].str() != "cutlery" })
        throw HttpError(400, "the cart is empty")
    val delivery = body["deliveryType"].str() == "delivery"
    if (delivery && price.lines < (price.provider["minOrderSum"].str()?.toDouble() ?: 0.0))
        throw HttpError(400, "the cart is under the provider's minimum sum for delivery")
    val interval = body["timeIntervalId"].str()?.let { id ->
        price.answer.getAsJsonArray("timeInterval").map { it.asJsonObject }.firstOrNull { it["id"].str() == id }
            ?: throw HttpError(400, "the time interval is no longer offered")
    }
    val id = (orders.size + 1).toString()
    val prepayment = body["prepaymentRequired"]?.asBoolean == true
    orders.add(body.deepCopy().apply {
        remove("cart")
        addProperty("orderId", id)
        addProperty("orderNumber", id)
        addProperty("orderType", "SHOP")
        addProperty("status", "new")
        addProperty("statusGroup", "new")
        addProperty("providerId", price.provider["providerId"].str())
        addProperty("waitingPrepayment", if (prepayment) 1 else 0)
        // The courier's trip starts with the interval, a time in the app's form on this machine's clock.
        interval?.let {
            val start = LocalDateTime.parse(it["id"].str(), DateTimeFormatter.ofPattern("yyyyMMddHHmm")).atZone(MOSCOW)
            addProperty("orderTime", start.withZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss")))
        }
        price.answer.entrySet().forEach { (key, value) -> if (key != "timeInterval") add(key, value) }
    })
    return JsonObject().apply {
        addProperty("orderId", id)
        addProperty("orderNumber", id)
        addProperty("type", "new")
        addProperty("waitingForPrepayment", if (prepayment) 1 else 0)
    }
}

/** The client's balance, bonus and saved cards; a client new to the back end has none. */
fun BackendServer.shopOrderRoutes() {
    route("GET", "client/balance") { call ->
        val client = findClient(call.q("client_id"), call.q("phone")) ?: throw HttpError(404, "No such client")
        fun value(name: String) = client[name].str() ?: "0"
        mapOf(
            "currency" to mapOf("code" to (client["balanceCurrency"].str() ?: "RUB")),
            "personalBalance" to mapOf("value" to value("balanceValue"), "creditLimit" to value("creditLimit")),
            "personalBonus" to mapOf("value" to value("bonusValue")),
            "clientBalancesBonusSystem" to mapOf("id" to client["clientId"].str(), "active" to (value("bonusValue") != "0")),
            "cards" to (client["cards"] ?: JsonArray())
        )
    }
}
