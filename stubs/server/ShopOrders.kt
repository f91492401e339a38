package backend

import com.google.gson.JsonObject

// placeholder (issue 8): the cost and the creation of a SHOP order; OrderRoutes' order/cost and
// order/create hand SHOP orders to these
fun BackendServer.shopCost(call: Call): JsonObject = throw HttpError(501, "shop cost: not yet")

fun BackendServer.shopCreate(call: Call): JsonObject = throw HttpError(501, "shop create: not yet")
