// Stand-in for the taxi and shop back end (not reachable from here): a small HTTP server on 127.0.0.1 that
// answers the app's requests by computing them from its data (stubs/server/data/*.json) and the orders,
// trips and codes it keeps while it runs. Each area registers its paths in a file of its own beside this one.
package backend

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class Call(val query: Map<String, String>, val body: JsonObject?) {
    fun q(name: String): String? = query[name]?.takeIf { it.isNotEmpty() && it != "null" }
    fun d(name: String): Double = q(name)?.toDouble() ?: throw HttpError(400, "$name is required")
}

class HttpError(val code: Int, message: String) : Exception(message)

class BackendServer(dataDir: File = File("stubs/server/data")) {
    val gson: Gson = GsonBuilder().serializeNulls().create()
    /** One JSON document a file of the data folder, by file name without ".json". */
    val data: Map<String, JsonObject> = dataDir.listFiles { f -> f.name.endsWith(".json") }!!
        .associate { it.nameWithoutExtension to JsonParser().parse(it.readText()).asJsonObject }
    /** What the back end keeps while it runs: created orders (with their trips), and SMS codes by phone. */
    val orders = mutableListOf<JsonObject>()
    val smsCodes = mutableMapOf<String, String>()
    val referralCodes = mutableMapOf<String, String>()
    private val routes = mutableMapOf<String, (Call) -> Any?>()
    private var server: HttpServer? = null

    init {
        tenantRoutes()
        authRoutes()
        shopRoutes()
        orderRoutes()
        tripRoutes()
        referralRoutes()
    }

    fun route(method: String, path: String, handler: (Call) -> Any?) {
        routes["$method /$path"] = handler
    }

    fun list(file: String, name: String): List<JsonObject> =
        data.getValue(file).getAsJsonArray(name).map { it.asJsonObject }

    /** Starts on 127.0.0.1 at the port given (0: a free one) and returns the port. */
    fun start(port: Int = 0): Int {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/") { exchange ->
            val key = exchange.requestMethod + " " + exchange.requestURI.path.trimEnd('/')
            val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = text.takeIf { it.isNotBlank() }?.let { JsonParser().parse(it) }?.takeIf { it.isJsonObject }
            val (code, answer) = try {
                val handler = synchronized(this) { routes[key] } ?: throw HttpError(404, "no such request: $key")
                200 to synchronized(this) { handler(Call(query, body?.asJsonObject)) }
            } catch (e: HttpError) {
                e.code to mapOf("error" to e.message)
            }
            val bytes = gson.toJson(answer).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        http.start()
        server = http
        return http.address.port
    }

    fun stop() = server?.stop(0)

    companion object {
        /** Kilometres between two points on the earth. */
        fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val rad = Math.PI / 180
            val a = sin((lat2 - lat1) * rad / 2).pow(2) +
                cos(lat1 * rad) * cos(lat2 * rad) * sin((lon2 - lon1) * rad / 2).pow(2)
            return 2 * 6371 * asin(sqrt(a))
        }

        /** Ray casting over a polygon of [lat, lon] pairs. */
        fun inPolygon(lat: Double, lon: Double, polygon: JsonArray): Boolean {
            var inside = false
            val points = polygon.map { it.asJsonArray[0].asDouble to it.asJsonArray[1].asDouble }
            var j = points.size - 1
            for (i in points.indices) {
                val (yi, xi) = points[i]
                val (yj, xj) = points[j]
                if ((yi > lat) != (yj > lat) && lon < (xj - xi) * (lat - yi) / (yj - yi) + xi) inside = !inside
                j = i
            }
            return inside
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val port = BackendServer().start(args.firstOrNull()?.toInt() ?: 8080)
            println("back end on http://127.0.0.1:$port/")
        }
    }
}

fun JsonElement?.str(): String? = if (this == null || isJsonNull) null else asString
