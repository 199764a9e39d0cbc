/*
 * Reads one JSON value as a Double without failing: a number or a numeric string gives its value,
 * anything else is consumed and gives null.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.JsonReader

internal object LenientDoubleAdapter {
    /** "NaN" gives NaN, which callers treat as not sent; an infinity gives null. */
    fun fromJson(reader: JsonReader): Double? {
        val token = reader.peek()
        if (token != JsonReader.Token.NUMBER && token != JsonReader.Token.STRING) {
            reader.skipValue()
            return null
        }
        // nextString reads numbers as their text too, and unlike nextDouble it takes NaN.
        return reader.nextString().toDoubleOrNull()?.takeUnless { it.isInfinite() }
    }
}
