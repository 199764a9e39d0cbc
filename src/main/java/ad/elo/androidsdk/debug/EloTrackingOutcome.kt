/*
 * The tracking events and how each tracker call ended, as the debug observer sees them in
 * EloDebugEvent.TrackingAttempted and TrackingCompleted.
 */
package ad.elo.androidsdk.debug

public enum class EloTrackingEvent {
    RENDER,
    IMPRESSION,
    VIEWABLE,
    CLICK,
    TAP,
    BROWSER_OPEN,
    BROWSER_CLOSE,
}

public sealed interface EloTrackingOutcome {
    public data object Delivered : EloTrackingOutcome

    /** The SDK sends nothing for the event, so it cannot see whether it was counted. */
    public data object Unobservable : EloTrackingOutcome

    public data class Failed(val category: EloTrackingFailureCategory) : EloTrackingOutcome
}

public sealed interface EloTrackingFailureCategory {
    public data object Cancelled : EloTrackingFailureCategory
    public data object Network : EloTrackingFailureCategory
    public data class HttpStatus(val code: Int) : EloTrackingFailureCategory
}
