// Part of the back-end stand-in (see BackendServer.kt).
package backend

import com.google.gson.JsonObject

// The tenant's referral programs by city (data/referral.json). A client gets one code, on the first activation,
// and keeps it while the back end runs; a program is active for a client who has a code, and its text carries it.
fun BackendServer.referralRoutes() {
    fun answer(program: JsonObject, code: String?) = JsonObject().apply {
        listOf("referralId", "title", "content").forEach { addProperty(it, program[it].str()) }
        addProperty("text", program["text"].str()!!.replace("{code}", code ?: ""))
        addProperty("isActive", code != null)
        addProperty("code", code ?: "")
    }

    route("GET", "client/referrals") { call ->
        val phone = call.q("phone") ?: throw HttpError(400, "phone is required")
        list("referral", "referrals").filter { it["cityId"].str() == call.q("city_id") }
            .map { answer(it, referralCodes[phone]) }
    }

    route("POST", "client/referral/activate") { call ->
        val phone = call.q("phone") ?: throw HttpError(400, "phone is required")
        val program = list("referral", "referrals").firstOrNull { it["referralId"].str() == call.q("referral_id") }
            ?: throw HttpError(404, "no such referral program")
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val code = referralCodes.getOrPut(phone) {
            generateSequence { (1..6).map { alphabet.random() }.joinToString("") }
                .first { it !in referralCodes.values }
        }
        answer(program, code)
    }
}
