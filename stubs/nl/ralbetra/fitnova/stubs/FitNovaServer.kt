// Stand-in for the FitNova server (the web app's API), which cannot be had here. It runs on
// 127.0.0.1 with the JDK's HTTP server and does the work the app relies on: it issues device
// tokens (what the web app shows as the pairing QR code), checks them on the sync endpoint, keeps
// a plain signed-in session for the web page's Bluetooth calls, and stores what it is sent.
package nl.ralbetra.fitnova.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class FitNovaServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val tokens = mutableSetOf<String>()
    private val sessions = mutableSetOf<String>()

    /** Synced items per source, by external_id. */
    val activities = mutableMapOf<String, MutableMap<String, JSONObject>>()
    val metrics = mutableMapOf<String, MutableMap<String, JSONObject>>()

    /** Registered Bluetooth sensors by identifier, and their samples' metrics by device id. */
    val devices = mutableMapOf<String, Int>()
    val samples = mutableMapOf<Int, MutableList<JSONObject>>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/api/health/sync") { respond(it) { body -> sync(it, body) } }
        server.createContext("/api/devices/ble/register") { respond(it) { body -> register(it, body) } }
        server.createContext("/api/devices/ble/sample") { respond(it) { body -> sample(it, body) } }
        server.start()
    }

    /** A new device token, as the web app's pairing QR code holds it. */
    @Synchronized
    fun issueDeviceToken(): String = "fn-device-${UUID.randomUUID()}".also { tokens += it }

    /** Signs a user in and returns the session cookie that the web page then holds. */
    @Synchronized
    fun signIn(): String = "fitnova_session=${UUID.randomUUID()}".also { sessions += it.substringAfter('=') }

    override fun close() = server.stop(0)

    @Synchronized
    private fun sync(exchange: HttpExchange, body: JSONObject): Pair<Int, JSONObject> {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (token !in tokens) return 401 to JSONObject().put("error", "unknown device token")
        val source = body.optString("source", "unknown")
        val stored = store(activities, source, body.optJSONArray("activities"))
        return 200 to JSONObject().put("activities", stored).put("metrics", store(metrics, source, body.optJSONArray("metrics")))
    }

    private fun store(into: MutableMap<String, MutableMap<String, JSONObject>>, source: String, items: JSONArray?): Int {
        val bySource = into.getOrPut(source) { mutableMapOf() }
        val count = items?.length() ?: 0
        for (i in 0 until count) items!!.getJSONObject(i).let { bySource[it.getString("external_id")] = it }
        return count
    }

    @Synchronized
    private fun register(exchange: HttpExchange, body: JSONObject): Pair<Int, JSONObject> {
        if (!signedIn(exchange)) return 401 to JSONObject().put("error", "not signed in")
        val id = devices.getOrPut(body.getString("identifier")) { devices.size + 1 }
        return 200 to JSONObject().put("id", id)
    }

    @Synchronized
    private fun sample(exchange: HttpExchange, body: JSONObject): Pair<Int, JSONObject> {
        if (!signedIn(exchange)) return 401 to JSONObject().put("error", "not signed in")
        val id = body.optInt("device_id")
        if (id !in devices.values) return 404 to JSONObject().put("error", "unknown device")
        val received = body.getJSONArray("metrics")
        val stored = samples.getOrPut(id) { mutableListOf() }
        for (i in 0 until received.length()) stored += received.getJSONObject(i)
        return 200 to JSONObject().put("stored", received.length())
    }

    private fun signedIn(exchange: HttpExchange): Boolean =
        exchange.requestHeaders.getFirst("Cookie").orEmpty().split(';')
            .any { it.trim().substringAfter("fitnova_session=", "") in sessions }

    private fun respond(exchange: HttpExchange, handle: (JSONObject) -> Pair<Int, JSONObject>) {
        val (status, answer) = if (exchange.requestMethod != "POST") {
            405 to JSONObject().put("error", "POST only")
        } else {
            runCatching { handle(JSONObject(exchange.requestBody.bufferedReader().readText())) }
                .getOrElse { 400 to JSONObject().put("error", it.message) }
        }
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
