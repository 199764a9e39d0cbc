package ad.elo.androidsdk.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Presentation settings of an ad response. */
@JsonClass(generateAdapter = true)
internal data class AdPresentation(
    @Json(name = "format") val format: String? = null,
    @Json(name = "cta_enabled") val ctaEnabled: Boolean? = null,
    @Json(name = "cta_variant") val ctaVariant: String? = null,
    @Json(name = "tap_inset") val tapInset: Double? = null,
    @Json(name = "tap_surface") val tapSurface: String? = null,
)
