/*
 * The JSON events a URL-ping ad posts to its events URL, and the samples a host hands in for them.
 */
package ad.elo.androidsdk.internal

import ad.elo.androidsdk.EloAd
import com.squareup.moshi.Json

internal data class SdkEventRequest(
    @Json(name = "event_name") val eventName: String,
    @Json(name = "ad_id") val adId: String,
    @Json(name = "creative_id") val creativeId: String,
    /** The event's own fields, or null for an event that has none. */
    val data: Any? = null,
) {
    companion object {
        fun adViewable(creative: EloAd, snapshot: AdViewabilitySnapshot, msToImpression: Long) = SdkEventRequest(
            eventName = "ad_viewable",
            adId = creative.id,
            creativeId = creative.creativeId,
            data = mapOf("visible_fraction" to snapshot.visibleFraction, "ms_to_impression" to msToImpression),
        )

        fun browserOpen(creative: EloAd) = SdkEventRequest("browser_open", creative.id, creative.creativeId)

        fun browserClose(creative: EloAd, msDwell: Long) = SdkEventRequest(
            eventName = "browser_close",
            adId = creative.id,
            creativeId = creative.creativeId,
            data = mapOf("ms_dwell" to msDwell),
        )
    }
}

internal data class AdTapData(
    val region: String,
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
    val success: Boolean,
    @Json(name = "ms_since_impression") val msSinceImpression: Long,
    @Json(name = "tap_index") val tapIndex: Int,
)

/** How much of the ad was on screen when its impression was tracked, from 0.0 to 1.0. */
public data class AdViewabilitySnapshot(val visibleFraction: Double)
