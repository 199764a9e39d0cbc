/*
 * The SDK's HTTP client: suspending GET and JSON POST over OkHttp against the ad server. A
 * cancelled coroutine cancels its call, and an answer outside 2xx throws EloError.ServerError.
 */
package ad.elo.androidsdk.internal

import ad.elo.androidsdk.EloError
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class EloClient(
    private val baseUrl: String,
    private val userAgent: String,
) {
    private val http = OkHttpClient()

    /** GETs [url] (absolute, or relative to the base URL) and drops the body. */
    suspend fun get(url: String) {
        execute(Request.Builder().url(resolve(url)).get())
    }

    /** POSTs [json] to [url]; returns the answer's body, or null for 204 No Content. */
    suspend fun postJson(url: String, json: String): String? =
        execute(Request.Builder().url(resolve(url)).post(json.toRequestBody(JSON)))

    /** Stops the client's threads and connections; calls still running fail. */
    fun close() {
        http.dispatcher.executorService.shutdown()
        http.connectionPool.evictAll()
    }

    private fun resolve(url: String) =
        baseUrl.toHttpUrl().resolve(url) ?: throw IllegalArgumentException("Bad URL: $url")

    private suspend fun execute(builder: Request.Builder): String? {
        val call = http.newCall(builder.header("User-Agent", userAgent).build())
        return suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    continuation.resumeWithException(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    val result = response.use {
                        when {
                            !it.isSuccessful -> Result.failure(EloError.ServerError(it.code))
                            it.code == 204 -> Result.success(null)
                            else -> runCatching { it.body!!.string() }
                        }
                    }
                    continuation.resumeWith(result)
                }
            })
        }
    }

    private companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
