// Stand-in for the Garsavan backend (the config and event ingestion server, which can't be had
// here): a small working replacement on loopback, on the JDK's HTTP server, speaking the SDK's own
// models. It serves the apps in its data (each app's API key, holdout users and ad units per
// format) and keeps every event it receives, in arrival order, for tests and the example to read.
package com.garsavan.backend

import com.garsavan.ads.backend.ConfigApiClient
import com.garsavan.ads.backend.model.AdUnit
import com.garsavan.ads.backend.model.AdUnitsResponse
import com.garsavan.ads.backend.model.ConfigRequest
import com.garsavan.ads.backend.model.ConfigResponse
import com.garsavan.ads.backend.model.Event
import com.garsavan.ads.backend.model.EventsRequest
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * One app the backend serves; adUnits is keyed by format (INTER, REWARD).
 */
@Serializable
data class BackendApp(
    val appId: String,
    val apiKey: String,
    val holdoutUserIds: List<String> = emptyList(),
    val adUnits: Map<String, List<AdUnit>> = emptyMap(),
)

class GarsavanBackend(private val apps: List<BackendApp>, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val events = mutableListOf<Event>()

    val baseEndpoint: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext(CONFIG_PATH) { exchange -> exchange.use { answerConfig(it) } }
        server.createContext(EVENTS_PATH) { exchange -> exchange.use { ingestEvents(it) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    /** The events received so far, in arrival order. */
    @Synchronized
    fun events(): List<Event> = events.toList()

    private fun answerConfig(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST") return exchange.sendResponseHeaders(405, -1)
        val appId = exchange.requestURI.path.removePrefix(CONFIG_PATH)
        val app = apps.find { it.appId == appId } ?: return exchange.sendResponseHeaders(404, -1)
        if (exchange.requestHeaders.getFirst(ConfigApiClient.API_KEY_HEADER) != app.apiKey) {
            return exchange.sendResponseHeaders(401, -1)
        }
        val request = json.decodeFromString<ConfigRequest>(exchange.requestBody.reader().readText())
        val response = ConfigResponse(
            AdUnitsResponse(
                adUnits = app.adUnits[request.ads.applovin.adFormat].orEmpty(),
                inHoldout = request.userId in app.holdoutUserIds,
            )
        )
        val body = json.encodeToString(response).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun ingestEvents(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST") return exchange.sendResponseHeaders(405, -1)
        val key = exchange.requestHeaders.getFirst(ConfigApiClient.API_KEY_HEADER)
        if (apps.none { it.apiKey == key }) return exchange.sendResponseHeaders(401, -1)
        val request = json.decodeFromString<EventsRequest>(exchange.requestBody.reader().readText())
        synchronized(this) {
            request.events.forEach { event ->
                events.add(event)
                println(
                    "[backend] ${event.eventType} trace=${event.traceId} format=${event.adFormat} " +
                        "unit=${event.cpmFloorAdUnitId} source=${event.adSource} filled=${event.isFilled} " +
                        "ready=${event.isAdReady} revenue=${event.totalAmount ?: event.winningBidValue} " +
                        "external=${event.isExternal} message=${event.message ?: event.unfilledReason}"
                )
            }
        }
        exchange.sendResponseHeaders(200, -1)
    }

    companion object {
        private const val CONFIG_PATH = "/configs/v1/apps/"
        private const val EVENTS_PATH = "/ingest/v1/events"
        private val json = Json { ignoreUnknownKeys = true }

        /** A backend serving the apps in a JSON file, on the given loopback port (0: any free one). */
        fun fromFile(file: File, port: Int = 0) =
            GarsavanBackend(json.decodeFromString<List<BackendApp>>(file.readText()), port)
    }
}
