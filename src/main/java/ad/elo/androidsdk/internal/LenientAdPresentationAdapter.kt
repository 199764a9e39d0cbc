/*
 * Reads the presentation object from JSON with Moshi one field at a time, so a wrongly typed field
 * becomes null without failing the others. A value that is not an object is consumed whole and
 * yields null. Unknown keys are skipped, and a repeated key keeps its last value. Writing emits
 * only non-null fields, so reading the written object back gives the same fields.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson

/**
 * Per-field tolerant [AdPresentation] adapter. A malformed or out-of-range
 * field value yields null for that field (client fallback) rather than
 * failing the entire envelope — a single bad presentation field must not
 * reduce the ad to the fallback card.
 */
internal object LenientAdPresentationAdapter {
    /**
     * The position in this list is the index that selectName returns, so the when branches below
     * must keep the same order.
     */
    private val NAMES = JsonReader.Options.of(
        "format",
        "cta_enabled",
        "cta_variant",
        "tap_inset",
        "tap_surface",
    )

    @FromJson
    fun fromJson(reader: JsonReader): AdPresentation? {
        if (reader.peek() != JsonReader.Token.BEGIN_OBJECT) {
            // Skipping consumes the value, so parsing of the surrounding envelope can continue
            // after it.
            reader.skipValue()
            return null
        }

        var format: String? = null
        var ctaEnabled: Boolean? = null
        var ctaVariant: String? = null
        var tapInset: Double? = null
        var tapSurface: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(NAMES)) {
                0 -> format = reader.nextStringOrNull()
                // A string or number such as "true" or 1 is skipped and leaves ctaEnabled null
                // rather than being coerced.
                1 -> ctaEnabled = if (reader.peek() == JsonReader.Token.BOOLEAN) reader.nextBoolean() else reader.skipAsNull()
                2 -> ctaVariant = reader.nextStringOrNull()
                // The parsed double is later floored and clamped to 0..MAX_TAP_INSET by
                // AdPresentationValues.from.
                3 -> tapInset = LenientDoubleAdapter.fromJson(reader)
                4 -> tapSurface = reader.nextStringOrNull()
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        return AdPresentation(
            format = format,
            ctaEnabled = ctaEnabled,
            ctaVariant = ctaVariant,
            tapInset = tapInset,
            tapSurface = tapSurface,
        )
    }

    @ToJson
    fun toJson(writer: JsonWriter, value: AdPresentation?) {
        if (value == null) {
            writer.nullValue()
            return
        }
        writer.beginObject()
        value.format?.let {
            writer.name("format"); writer.value(it)
        }
        value.ctaEnabled?.let {
            writer.name("cta_enabled"); writer.value(it)
        }
        value.ctaVariant?.let {
            writer.name("cta_variant"); writer.value(it)
        }
        value.tapInset?.let {
            writer.name("tap_inset"); writer.value(it)
        }
        value.tapSurface?.let {
            writer.name("tap_surface"); writer.value(it)
        }
        writer.endObject()
    }

    private fun JsonReader.nextStringOrNull(): String? =
        if (peek() == JsonReader.Token.STRING) nextString() else skipAsNull()

    /**
     * Returns null typed to whatever the caller's field needs, so it can stand beside nextBoolean
     * or nextString in one expression.
     */
    private fun <T> JsonReader.skipAsNull(): T? {
        skipValue()
        return null
    }
}
