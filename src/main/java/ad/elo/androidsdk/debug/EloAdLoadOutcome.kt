/*
 * How a load ended, as the debug observer sees it in EloDebugEvent.AdOperation.
 */
package ad.elo.androidsdk.debug

import ad.elo.androidsdk.NoFillReason

public sealed interface EloAdLoadOutcome {
    public data class Loaded(val eCpm: Double) : EloAdLoadOutcome
    public data class NoFill(val reason: NoFillReason) : EloAdLoadOutcome
    public data class Error(val category: EloErrorCategory) : EloAdLoadOutcome
}

public enum class EloErrorCategory {
    Decoding,
    Network,
    InternalState,
}
