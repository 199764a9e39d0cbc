/*
 * The outcome of a load: an ad with its eCPM, a no-fill with its reason, or an error.
 */
package ad.elo.androidsdk

public sealed class AdResult {
    public data class Loaded(val ad: EloAd, val eCpm: Double) : AdResult()
    public data class NoFill(val reason: NoFillReason) : AdResult()
    public data class Error(val error: EloError) : AdResult()
}

public enum class NoFillReason {
    SessionDisabled,
    NotConfigured,
    /** The server had no ad for the request. */
    NoInventory,
}
