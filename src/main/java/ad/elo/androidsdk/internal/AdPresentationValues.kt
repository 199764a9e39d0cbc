/*
 * Turns the optional presentation object from the server envelope into resolved display settings.
 * from normalizes raw wire values into typed fields, keeping null wherever a value was missing or
 * unrecognized, and the getters then apply client defaults to those nulls. Only format is resolved
 * eagerly, falling back to a choice based on maxHeight, while the tap surface default depends on a
 * format the caller passes in.
 */
package ad.elo.androidsdk.internal

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.floor

/** Presentation values resolved from the server envelope (with client fallback). */
internal data class AdPresentationValues(
    val format: AdFormat = AdFormat.Card,
    // Server-sent optional fields — null means "not sent", use client fallback.
    val sentCtaEnabled: Boolean? = null,
    val sentCtaVariant: CtaVariant? = null,
    val sentTapInset: Int? = null,
    val sentTapSurface: TapSurface? = null,
) {
    /** Whether the CTA is enabled. Default true. */
    val ctaEnabled: Boolean get() = sentCtaEnabled ?: true

    /** CTA label variant. Default Control. */
    val ctaVariant: CtaVariant get() = sentCtaVariant ?: CtaVariant.Control

    /** Edge inset. 0 = no inset. */
    val tapInset: Dp get() = (sentTapInset ?: 0).dp

    /** What the tap target covers. Strip format defaults to Cta; others to Full. */
    fun tapSurface(format: AdFormat): TapSurface = sentTapSurface
        ?: if (format == AdFormat.Strip) TapSurface.Cta else TapSurface.Full

    companion object {
        /**
         * Upper bound on the server's tap inset, applied in from before the value becomes dp.
         */
        const val MAX_TAP_INSET = 14

        /**
         * Builds presentation from the envelope [payload] (nullable presentation
         * object) and the configured [maxHeight] (for format fallback).
         */
        fun from(payload: AdPresentation?, maxHeight: Int?): AdPresentationValues {
            val format = AdFormat.fromWireValue(payload?.format)
                ?: AdFormat.fallback(maxHeight)

            val ctaEnabled = payload?.ctaEnabled
            val ctaVariant = payload?.ctaVariant?.let { CtaVariant.fromWireValue(it) }
            // NaN is kept as null, meaning not sent, so the getter gives 0; any other value is
            // floored then clamped, so 20.7 becomes 20 then 14, and -3.2 becomes -4 then 0.
            val tapInset = payload?.tapInset?.let { raw ->
                if (raw.isNaN()) null
                else floor(raw).coerceIn(0.0, MAX_TAP_INSET.toDouble()).toInt()
            }
            val tapSurface = payload?.tapSurface?.let { TapSurface.fromWireValue(it) }

            return AdPresentationValues(
                format = format,
                sentCtaEnabled = ctaEnabled,
                sentCtaVariant = ctaVariant,
                sentTapInset = tapInset,
                sentTapSurface = tapSurface,
            )
        }
    }
}
