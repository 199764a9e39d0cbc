/*
 * Turns one AdLoadRequest into a POST to the ad server and its answer into an AdResult: it sends
 * the chat with the session, identity, consent and device signals, hands the payloads and the
 * server's request id to the debug callbacks, parses the envelope with a presentation read field
 * by field, and registers the ad's resolved presentation under its id.
 */
package ad.elo.androidsdk.internal

import ad.elo.androidsdk.AdResult
import ad.elo.androidsdk.ContextObject
import ad.elo.androidsdk.EloAd
import ad.elo.androidsdk.EloError
import ad.elo.androidsdk.EloUserData
import ad.elo.androidsdk.NoFillReason
import ad.elo.androidsdk.debug.DebugOperation
import ad.elo.androidsdk.mediation.tracking.UrlPingTracker
import android.content.Context
import com.squareup.moshi.Json
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.coroutineContext

/**
 * One loader is bound to one publisher, ad unit and session; every callback gets the id of the
 * load it concerns, which is empty when no DebugOperation is in the context.
 */
internal class EloAdLoader(
    private val context: Context,
    private val client: EloClient,
    private val publisherId: String,
    private val adUnitId: String,
    private val sessionId: String,
    private val deviceSignalsProvider: suspend (Context, ConsentSignals) -> DeviceSignals,
    private val onRequestPayloadCaptured: (operationId: String, json: String) -> Unit,
    private val onResponsePayloadCaptured: (operationId: String, json: String) -> Unit,
    private val onServerRequestIdAssigned: (operationId: String, serverRequestId: String) -> Unit,
    private val isRequestPayloadCaptureEnabled: () -> Boolean,
) {
    /**
     * Ends in Loaded, or NoFill(NoInventory) for an empty or ad-less answer; a malformed answer
     * throws DecodingError, while the client's ServerError and IOException pass through unwrapped.
     * No timeout is set here; loadAdResult adds one.
     */
    suspend fun load(request: AdLoadRequest): AdResult {
        // Installed by EloState for each load, so every callback is tagged with the load's id.
        val operationId = coroutineContext[DebugOperation]?.operationId.orEmpty()
        // Identity is read afresh on each load, so a change between loads reaches the next
        // request; the device provider gets the request's consent, so a COPPA request sends no
        // location.
        val body = AdRequestBody(
            publisherId = publisherId,
            adUnitId = adUnitId,
            sessionId = sessionId,
            visitorId = IdentityStore.visitorId(),
            userId = IdentityStore.userIdentifier(),
            userData = IdentityStore.userData(),
            messages = request.messages.map { WireMessage(it.role.wireName, it.content) },
            contextObjects = request.contextObjects,
            maxHeight = request.dimensions.maxHeight,
            maxWidth = request.dimensions.maxWidth,
            consent = request.consent,
            device = deviceSignalsProvider(context, request.consent),
        )
        val json = requestAdapter.toJson(body)
        // The request payload is handed over only while capture is on, whereas the response
        // payload below is passed for every answer.
        if (isRequestPayloadCaptureEnabled()) onRequestPayloadCaptured(operationId, json)

        // Null is the client's 204 No Content, taken as no inventory.
        val answer = client.postJson("ads", json) ?: return AdResult.NoFill(NoFillReason.NoInventory)
        onResponsePayloadCaptured(operationId, answer)
        // A JSON null body makes fromJson return null; the exception thrown for it is caught with
        // every other parse failure, so the caller sees DecodingError with its cause kept.
        val envelope = try {
            envelopeAdapter.fromJson(answer) ?: throw JsonDataException("Empty envelope")
        } catch (failure: Exception) {
            throw EloError.DecodingError(failure)
        }
        // Reported before the ad check, so an answer with a request id but no ad still hands the
        // id over.
        envelope.requestId?.let { onServerRequestIdAssigned(operationId, it) }
        val ad = envelope.ad ?: return AdResult.NoFill(NoFillReason.NoInventory)

        // Registered before the EloAd exists because EloAd.presentation reads the registry by id;
        // a later ad with the same id overwrites the entry.
        AdPresentationRegistry.set(ad.id, AdPresentationValues.from(ad.presentation, request.dimensions.maxHeight))
        // The tracker pings this ad's render, impression and events URLs through the same client.
        return AdResult.Loaded(
            ad = EloAd(
                id = ad.id,
                creativeId = ad.creativeId,
                title = ad.title,
                text = ad.text,
                clickUrl = ad.clickUrl,
                serverRequestId = envelope.requestId,
                tracker = UrlPingTracker(client, ad.renderUrl, ad.impressionUrl, ad.eventsUrl),
            ),
            eCpm = ad.ecpm,
        )
    }

    private companion object {
        // The lenient adapter comes first, so one bad presentation field does not fail the ad.
        val moshi: Moshi = Moshi.Builder()
            .add(LenientAdPresentationAdapter)
            .addLast(KotlinJsonAdapterFactory())
            .build()
        val requestAdapter = moshi.adapter(AdRequestBody::class.java)
        val envelopeAdapter = moshi.adapter(AdEnvelope::class.java)
    }
}

/** Loads [request] with [loader], throwing a timeout past the request's own. */
internal suspend fun loadAdResult(loader: EloAdLoader, request: AdLoadRequest): AdResult =
    withTimeout(request.timeoutMs) { loader.load(request) }

/**
 * Moshi leaves out null properties unless serializeNulls is set, so an absent user id, user data
 * or open slot side is omitted from the JSON.
 */
internal data class AdRequestBody(
    @Json(name = "publisher_id") val publisherId: String,
    @Json(name = "ad_unit_id") val adUnitId: String,
    @Json(name = "session_id") val sessionId: String,
    @Json(name = "visitor_id") val visitorId: String,
    @Json(name = "user_id") val userId: String?,
    @Json(name = "user_data") val userData: EloUserData?,
    val messages: List<WireMessage>,
    @Json(name = "context_objects") val contextObjects: List<ContextObject>,
    @Json(name = "max_height") val maxHeight: Int?,
    @Json(name = "max_width") val maxWidth: Int?,
    val consent: ConsentSignals,
    val device: DeviceSignals,
)

internal data class WireMessage(val role: String, val content: String)

/**
 * Both fields default to null, so {} parses to an ad-less envelope and becomes a no-fill, not an
 * error.
 */
internal data class AdEnvelope(
    @Json(name = "request_id") val requestId: String? = null,
    val ad: AdPayload? = null,
)

/**
 * Every field but presentation is required; the Kotlin adapter throws on a missing one, so an ad
 * without ecpm, for example, fails the load with DecodingError.
 */
internal data class AdPayload(
    val id: String,
    @Json(name = "creative_id") val creativeId: String,
    val title: String,
    val text: String,
    @Json(name = "click_url") val clickUrl: String,
    val ecpm: Double,
    @Json(name = "render_url") val renderUrl: String,
    @Json(name = "impression_url") val impressionUrl: String,
    @Json(name = "events_url") val eventsUrl: String,
    val presentation: AdPresentation? = null,
)
