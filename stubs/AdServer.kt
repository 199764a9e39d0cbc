/*
 * A stand-in for the ad service, which is not rebuilt here: a small HTTP server on 127.0.0.1 that
 * answers the SDK's wire format from each request it gets, for the example. It fills a chat
 * with an ad made from its last user message, and it accepts the render, impression and event
 * calls that come back. It prints everything it receives.
 */
package stubs

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID

class AdServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val json = Moshi.Builder().build().adapter(Any::class.java)

    /** Base URL the SDK is configured with; ends in a slash. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes().decodeToString()
        println("[ad server] ${exchange.requestMethod} $path ${body.ifEmpty { "" }}".trimEnd())
        when {
            exchange.requestMethod == "POST" && path == "/ads" -> answerAd(exchange, body)
            path.startsWith("/render/") || path.startsWith("/impression/") || path == "/events" ->
                exchange.sendResponseHeaders(204, -1)
            else -> exchange.sendResponseHeaders(404, -1)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun answerAd(exchange: HttpExchange, body: String) {
        val request = json.fromJson(body) as Map<String, Any?>
        val messages = request["messages"] as List<Map<String, Any?>>
        val lastUserMessage = messages.lastOrNull { it["role"] == "user" }?.get("content") as String?
        if (lastUserMessage == null) {
            exchange.sendResponseHeaders(204, -1)
            return
        }
        val adId = UUID.randomUUID().toString()
        val topic = lastUserMessage.take(40)
        val ad = mapOf(
            "id" to adId,
            "creative_id" to "creative-${topic.hashCode().toUInt()}",
            "title" to "Ideas for \"$topic\"",
            "text" to "Sponsored help with $lastUserMessage",
            "click_url" to "${baseUrl}click/$adId",
            "ecpm" to 0.5 + 0.25 * messages.size,
            "render_url" to "${baseUrl}render/$adId",
            "impression_url" to "${baseUrl}impression/$adId",
            "events_url" to "${baseUrl}events",
        )
        val answer = json.toJson(mapOf("request_id" to UUID.randomUUID().toString(), "ad" to ad)).encodeToByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, answer.size.toLong())
        exchange.responseBody.write(answer)
    }

    override fun close() = server.stop(0)
}
