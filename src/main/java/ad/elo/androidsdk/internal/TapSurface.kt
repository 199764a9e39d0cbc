/*
 * Maps the server's tap_surface string to a tap target; a null or unknown string gives null, so
 * callers apply their own default.
 */
package ad.elo.androidsdk.internal

/** What the tap target covers, from the server's tap_surface field. */
enum class TapSurface(val wireName: String) {
    Cta("cta"),  // only the CTA area is tappable
    Full("full"); // entire placement frame is tappable

    companion object {
        fun fromWireValue(value: String?): TapSurface? =
            entries.firstOrNull { it.wireName == value }
    }
}
