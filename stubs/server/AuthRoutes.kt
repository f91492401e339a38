// Part of the back-end stand-in (see BackendServer.kt).
package backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlin.random.Random

// Sign-in by a code sent in an SMS. No SMS gateway is reachable, so the code is printed on the console.
fun BackendServer.authRoutes() {
    route("POST", "client/code") { call ->
        val phone = phoneOf(call)
        val code = Random.nextInt(1_000_000).toString().padStart(6, '0')
        smsCodes[phone] = code
        println("SMS to +$phone: your code is $code")
        mapOf("phone" to phone)
    }
    // A phone the back end does not know yet becomes a new client; the device's push token is kept with the client.
    route("POST", "client/confirm") { call ->
        val phone = phoneOf(call)
        if (smsCodes[phone] == null || smsCodes[phone] != call.q("code")) throw HttpError(403, "The code is wrong")
        smsCodes.remove(phone)
        (findClient(null, phone) ?: JsonObject().also {
            val clients = data.getValue("clients").getAsJsonArray("clients")
            it.addProperty("clientId", (100 + clients.size() + 1).toString())
            it.addProperty("phone", phone)
            it.addProperty("photo", "")
            it.addProperty("cityId", "1")
            it.add("addresses", JsonArray())
            clients.add(it)
        }).also { client -> call.q("device_token")?.let { client.addProperty("deviceToken", it) } }
    }
    route("GET", "client/profile") { call ->
        findClient(call.q("client_id"), call.q("phone")) ?: throw HttpError(404, "No such client")
    }
}

private fun phoneOf(call: Call): String =
    call.q("phone")?.filter { it.isDigit() }?.takeIf { it.length >= 10 } ?: throw HttpError(400, "Enter the whole phone number")

/** The client by id, or else by phone (digits only, as the app stores it). */
fun BackendServer.findClient(clientId: String?, phone: String?): JsonObject? = list("clients", "clients").let { clients ->
    clients.firstOrNull { clientId != null && it["clientId"].str() == clientId }
        ?: clients.firstOrNull { phone != null && it["phone"].str() == phone.filter { c -> c.isDigit() } }
}
