/*
 * The public entry point a host app calls. It holds the SDK's one runtime state and forwards each
 * call to it unchanged.
 */
package ad.elo.androidsdk

import ad.elo.androidsdk.debug.EloDebugEvent
import ad.elo.androidsdk.internal.AdDimensions
import ad.elo.androidsdk.internal.AdViewabilitySnapshot
import ad.elo.androidsdk.internal.EloState
import ad.elo.androidsdk.internal.ui.AdTap
import android.content.Context
import kotlinx.coroutines.Deferred

public object EloSdk {
    private val state = EloState()

    public val isInitialized: Boolean get() = state.isInitialized
    public val isDisabled: Boolean get() = state.isDisabled

    public fun configure(context: Context, configuration: EloConfiguration): Unit = state.configure(context, configuration)
    public fun setListener(listener: EloAdListener?): Unit = state.setListener(listener)

    /** Loads an ad for the chat; the result also reaches the listener unless it is a no-fill. */
    public suspend fun loadAd(
        messages: List<ChatMessage>,
        contextObjects: List<ContextObject> = emptyList(),
        dimensions: AdDimensions = AdDimensions(),
    ): AdResult = state.loadAd(messages, contextObjects, dimensions)

    /** Starts a load whose ad a later [loadAd] with equal inputs takes; null while not configured. */
    public fun preloadAd(
        messages: List<ChatMessage>,
        contextObjects: List<ContextObject> = emptyList(),
        dimensions: AdDimensions = AdDimensions(),
    ): Deferred<AdResult>? = state.preloadAd(messages, contextObjects, dimensions)

    public fun trackRender(ad: EloAd): Unit = state.trackRender(ad)
    public fun trackImpression(ad: EloAd, viewability: AdViewabilitySnapshot? = null): Unit = state.trackImpression(ad, viewability)
    public fun trackClick(ad: EloAd): Unit = state.trackClick(ad)
    public fun trackTap(ad: EloAd, tap: AdTap): Unit = state.trackTap(ad, tap)
    public fun trackBrowserOpened(ad: EloAd): Unit = state.trackBrowserOpened(ad)
    public fun trackBrowserClosed(ad: EloAd): Unit = state.trackBrowserClosed(ad)
    public fun setShareGeoLocation(enabled: Boolean): Unit = state.setShareGeoLocation(enabled)
    public fun isSharingGeoLocation(): Boolean = state.isSharingGeoLocation()

    /** Payload events reach [observer] only with [capturePayloads]; null removes the observer. */
    public fun setDebugObserver(observer: ((EloDebugEvent) -> Unit)?, capturePayloads: Boolean = false): Unit =
        state.setDebugObserver(observer, capturePayloads)

    public fun setUserIdentifier(identifier: String?): Unit = state.setUserIdentifier(identifier)
    public fun currentUserIdentifier(): String? = state.currentUserIdentifier()
    public fun setUserData(data: EloUserData?): Unit = state.setUserData(data)
    public fun currentUserData(): EloUserData? = state.currentUserData()
    public fun setUserIdentity(userIdentifier: String?, userData: EloUserData?): Unit = state.setUserIdentity(userIdentifier, userData)
    public fun setDisabled(value: Boolean): Unit = state.setDisabled(value)
    public fun shutdown(): Unit = state.shutdown()
}
