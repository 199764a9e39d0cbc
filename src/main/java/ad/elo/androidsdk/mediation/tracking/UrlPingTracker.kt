/*
 * Tracks an ad through the URLs its server answer gave: GETs for render and impression, and JSON
 * events posted to its events URL.
 */
package ad.elo.androidsdk.mediation.tracking

import ad.elo.androidsdk.internal.EloClient
import ad.elo.androidsdk.internal.SdkEventRequest
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

internal class UrlPingTracker(
    private val client: EloClient,
    private val renderUrl: String,
    private val impressionUrl: String,
    private val eventsUrl: String,
) : AdTracker {
    override suspend fun trackRender() = client.get(renderUrl)

    override suspend fun trackImpression() = client.get(impressionUrl)

    /** Sends nothing: the click is counted when the browser opens the ad's click URL. */
    override suspend fun trackClick() = Unit

    suspend fun postEvent(body: SdkEventRequest) {
        client.postJson(eventsUrl, eventAdapter.toJson(body))
    }

    private companion object {
        val eventAdapter = Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build()
            .adapter(SdkEventRequest::class.java)
    }
}
