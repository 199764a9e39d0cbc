/*
 * Maps the server's cta_variant string to a CTA label variant; an unknown string gives null.
 */
package ad.elo.androidsdk.internal

internal enum class CtaVariant(val wireName: String) {
    Control("control");

    companion object {
        fun fromWireValue(value: String): CtaVariant? =
            entries.firstOrNull { it.wireName == value }
    }
}
