/*
 * What a host passes to EloSdk.configure: its publisher and ad unit, an optional server base URL,
 * the location settings and the COPPA and TFUA flags it sends with each request.
 */
package ad.elo.androidsdk

public data class EloConfiguration(
    val elo: Elo,
    /** Base URL of the ad server, ending in a slash; null uses the SDK's default. */
    val baseUrl: String? = null,
    val shareGeoLocation: Boolean = true,
    /** Decimals kept of the latitude and longitude; null sends them unrounded. */
    val geoLocationPrecision: Int? = 2,
    val coppa: Boolean? = null,
    val tfua: Boolean? = null,
) {
    public data class Elo(
        val publisherId: String,
        val adUnitId: String,
    )
}
