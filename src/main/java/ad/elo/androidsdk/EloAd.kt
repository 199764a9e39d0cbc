/*
 * A loaded ad: what a host shows and opens, and what the SDK keeps to track it.
 */
package ad.elo.androidsdk

import ad.elo.androidsdk.internal.AdPresentationRegistry
import ad.elo.androidsdk.internal.AdPresentationValues
import ad.elo.androidsdk.internal.ui.AdTrackingRegistry
import ad.elo.androidsdk.mediation.tracking.AdTracker

public class EloAd internal constructor(
    /** The opportunity id; tracking state and presentation are kept under it. */
    public val id: String,
    public val creativeId: String,
    public val title: String,
    public val text: String,
    public val clickUrl: String,
    internal val serverRequestId: String?,
    internal val tracker: AdTracker,
) {
    internal val presentation: AdPresentationValues get() = AdPresentationRegistry.get(id)

    /** Drops the ad's tracking state once the ad will not be shown. */
    internal fun releaseResources() {
        AdTrackingRegistry.release(id)
    }
}
