/*
 * Immutable debug records for the SDK's lifecycle, ad loads, tracking calls and captured payloads,
 * gathered under one sealed interface so a consumer can handle every kind in an exhaustive when.
 * Data classes give each record value equality, copy and a readable toString.
 */
package ad.elo.androidsdk.debug

/**
 * Sealed, so no code outside this module can add event kinds.
 */
public sealed interface EloDebugEvent {
    public data class Configured(
        val publisherId: String,
        val adUnitId: String,
        val requestTimeoutMs: Long,
        val validationIssueCount: Int,
        val timestampEpochMs: Long,
    ) : EloDebugEvent

    /**
     * Carries no fields, so a single shared instance stands for every shutdown.
     */
    public data object Shutdown : EloDebugEvent

    /**
     * The display fields after outcome default to null, so they may be omitted.
     */
    public data class AdOperation(
        val operationId: String,
        val timestampEpochMs: Long,
        val messageCount: Int,
        val contextCount: Int,
        val latencyMs: Long,
        val outcome: EloAdLoadOutcome,
        val format: String? = null,
        val maxHeight: Int? = null,
        val maxWidth: Int? = null,
        val ctaEnabled: Boolean? = null,
        val ctaVariant: String? = null,
        val tapInset: Int? = null,
        val tapSurface: String? = null,
    ) : EloDebugEvent

    /**
     * operationId is a Long here and in TrackingCompleted, unlike the String used by the other
     * events.
     */
    public data class TrackingAttempted(
        val operationId: Long,
        val adId: String,
        val event: EloTrackingEvent,
        val serverRequestId: String?,
        val timestampEpochMs: Long,
    ) : EloDebugEvent

    public data class TrackingCompleted(
        val operationId: Long,
        val event: EloTrackingEvent,
        val outcome: EloTrackingOutcome,
        val timestampEpochMs: Long,
    ) : EloDebugEvent

    /**
     * The payload is kept as a raw JSON string and is not parsed here.
     */
    public data class RequestPayloadCaptured(
        val operationId: String,
        val json: String,
    ) : EloDebugEvent

    public data class ResponsePayloadCaptured(
        val operationId: String,
        val json: String,
    ) : EloDebugEvent

    public data class ServerRequestIdAssigned(
        val operationId: String,
        val serverRequestId: String,
    ) : EloDebugEvent
}
