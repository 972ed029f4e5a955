// Backend stand-in: the real backend can't be had here, so this small HTTP server on 127.0.0.1
// answers the paths the SDK posts to, from its settings file and its own state.
package com.eltenix.stub.backend

import com.github.luben.zstd.ZstdInputStream
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64

/**
 * Settings (JSON): "appKeys" (accepted appId values), "config", "userData", "remoteConfig" and
 * "firstEltenixId" (first backend id given to a new device, 1000 if absent). The remote config
 * answer carries the device's ids and "userData" too, as the identification answer does.
 */
class BackendStub(settingsFile: File, private val port: Int = 0) {
    private val settings = JSONObject(settingsFile.readText())
    private val appKeys = settings.optJSONArray("appKeys") ?: JSONArray()
    private val received = JSONArray()
    private val deviceIds = HashMap<String, Pair<Long, Long>>()
    private var nextEltenixId = settings.optLong("firstEltenixId", 1000L)
    private var server: HttpServer? = null

    /** Called with each kept request, as it is shown by GET /received. */
    var onReceived: (JSONObject) -> Unit = {}

    val baseUrl: String
        get() = "http://127.0.0.1:${checkNotNull(server) { "not started" }.address.port}"

    fun start() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).also {
            it.createContext("/") { exchange -> exchange.use(::handle) }
            it.start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Every kept request in arrival order: {"path","appId","headers","body"}. */
    fun received(): JSONArray = synchronized(received) { JSONArray(received.toString()) }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (path == "/received") {
            return if (exchange.requestMethod == "GET") answer(exchange, 200, received().toString())
            else answer(exchange, 405, "GET only")
        }
        if (path !in POST_PATHS) return answer(exchange, 404, "unknown path $path")
        if (exchange.requestMethod != "POST") return answer(exchange, 405, "POST only")
        val appId = query(exchange.requestURI.rawQuery)["appId"]
        if (appId == null || (0 until appKeys.length()).none { appKeys.optString(it) == appId }) {
            return answer(exchange, 403, "unknown appId")
        }
        val request = try {
            JSONObject()
                .put("path", path)
                .put("appId", appId)
                .put("headers", idHeaders(exchange))
                .put("body", body(exchange))
        } catch (e: Exception) {
            return answer(exchange, 400, "can't decode the request: ${e.message}")
        }
        synchronized(received) { received.put(request) }
        onReceived(request)
        val deviceId = request.getJSONObject("headers").optString("DeviceId", "")
        val body = request.get("body")
        val reply: Any = when (path) {
            "/v2/analytics/config" -> settings.optJSONObject("config") ?: JSONObject()
            "/v2/analytics/identification" -> identify(deviceId)
            "/v2/remoteconfig/get" -> identify(deviceId).also { ids ->
                settings.optJSONObject("remoteConfig")?.let { config -> config.keys().forEach { ids.put(it, config.get(it)) } }
            }
            "/v2/remoteconfig/offer" -> offer(deviceId, (body as? JSONObject)?.optJSONArray("experiments"))
            "/v2/verify/payment" -> Receipts.verify(body as? JSONObject ?: JSONObject())
            else -> JSONObject() // /v2/analytics/report: kept above
        }
        answer(exchange, 200, reply.toString())
    }

    private fun identify(deviceId: String): JSONObject {
        val (id, timestamp) = synchronized(deviceIds) {
            deviceIds.getOrPut(deviceId) { Pair(nextEltenixId++, System.currentTimeMillis()) }
        }
        return JSONObject()
            .put("eltenixId", id)
            .put("crossPlatformEltenixId", id)
            .put("eltenixIdTimestamp", timestamp)
            .put("userData", settings.optJSONObject("userData") ?: JSONObject())
    }

    /** Each requested experiment that exists gets one of its groups, picked by the device id. */
    private fun offer(deviceId: String, requested: JSONArray?): JSONObject {
        val experiments = settings.optJSONObject("remoteConfig")?.optJSONArray("experiments") ?: JSONArray()
        val offered = JSONArray()
        for (i in 0 until (requested?.length() ?: 0)) {
            val wanted = requested!!.get(i).toString()
            val experiment = (0 until experiments.length()).map { experiments.getJSONObject(it) }
                .firstOrNull { it.opt("id")?.toString() == wanted } ?: continue
            val groups = groupNames(experiment.opt("groups"))
            if (groups.isEmpty()) continue
            val group = groups[Math.floorMod("$deviceId:$wanted".hashCode(), groups.size)]
            offered.put(JSONObject().put("id", experiment.get("id")).put("group", group))
        }
        return JSONObject().put("experiments", offered)
    }

    private fun groupNames(groups: Any?): List<String> = when (groups) {
        is JSONObject -> groups.keys().asSequence().toList()
        is JSONArray -> (0 until groups.length()).mapNotNull {
            when (val group = groups.get(it)) {
                is JSONObject -> group.optString("name").ifEmpty { null }
                else -> group.toString()
            }
        }
        else -> emptyList()
    }

    private fun idHeaders(exchange: HttpExchange): JSONObject {
        val base64 = exchange.requestHeaders.getFirst("X-Id-Encoding") == "base64"
        val headers = JSONObject()
        for (name in ID_HEADERS) {
            val value = exchange.requestHeaders.getFirst(name) ?: continue
            headers.put(name, if (base64) String(Base64.getDecoder().decode(value), Charsets.UTF_8) else value)
        }
        require(headers.has("DeviceId")) { "no DeviceId header" }
        return headers
    }

    /** The body as JSON: zstd-compressed when the content type says so; an empty body is null. */
    private fun body(exchange: HttpExchange): Any {
        val bytes = exchange.requestBody.readBytes()
        val contentType = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        val text = when {
            contentType.startsWith("application/zstd") -> ZstdInputStream(bytes.inputStream()).use { it.readBytes() }
            contentType.startsWith("application/json") -> bytes
            else -> throw IllegalArgumentException("unexpected Content-Type '$contentType'")
        }.toString(Charsets.UTF_8)
        return if (text.isBlank()) JSONObject.NULL else JSONTokener(text).nextValue()
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&')
        .filter { it.isNotEmpty() }
        .associate {
            val (key, value) = (it.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(key, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
        }

    private fun answer(exchange: HttpExchange, code: Int, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        val type = if (code == 200) "application/json" else "text/plain"
        exchange.responseHeaders.set("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private companion object {
        val POST_PATHS = setOf(
            "/v2/analytics/config", "/v2/analytics/identification", "/v2/analytics/report",
            "/v2/remoteconfig/get", "/v2/remoteconfig/offer", "/v2/verify/payment"
        )
        val ID_HEADERS = listOf(
            "DeviceId", "PreviousDeviceId", "UserId", "PreviousUserId", "PlatformKey",
            "EltenixId", "CrossPlatformEltenixId", "EltenixIdTimestamp"
        )
    }
}

/** Usage: BackendStubKt <settings.json> [port]; prints the base URL, then each kept request. */
fun main(args: Array<String>) {
    require(args.isNotEmpty()) { "usage: <settings.json> [port]" }
    val stub = BackendStub(File(args[0]), args.getOrNull(1)?.toInt() ?: 0)
    stub.onReceived = { println(it.toString()) }
    stub.start()
    println("Backend stand-in listening on ${stub.baseUrl}")
    Runtime.getRuntime().addShutdownHook(Thread { stub.stop() })
    Thread.currentThread().join()
}
