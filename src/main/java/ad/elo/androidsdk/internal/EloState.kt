/*
 * Holds the SDK's runtime state and turns host calls into ad loads, cached preloads, tracking
 * calls and listener callbacks. `configure` builds the HTTP client, a supervisor coroutine scope,
 * the location provider and the ad loader under `stateLock`, and `shutdown` tears them down again.
 * A load checks the disabled flag, takes a configuration snapshot, trims the chat to its last 30
 * messages and reads consent. It then tries the one-slot preload cache, otherwise calls the
 * loader, and reports the outcome to debug diagnostics and, on the main thread, to the listener.
 * Tracking methods gate each event through `AdTrackingRegistry` and launch the tracker call in the
 * SDK scope, pairing attempt and completion debug events by a token.
 */
package ad.elo.androidsdk.internal

import ad.elo.androidsdk.AdResult
import ad.elo.androidsdk.ChatMessage
import ad.elo.androidsdk.ContextObject
import ad.elo.androidsdk.EloAd
import ad.elo.androidsdk.EloAdListener
import ad.elo.androidsdk.EloConfiguration
import ad.elo.androidsdk.EloError
import ad.elo.androidsdk.EloUserData
import ad.elo.androidsdk.MessageRole
import ad.elo.androidsdk.NoFillReason
import ad.elo.androidsdk.debug.DebugOperation
import ad.elo.androidsdk.debug.EloAdLoadOutcome
import ad.elo.androidsdk.debug.EloDebugEvent
import ad.elo.androidsdk.debug.EloErrorCategory
import ad.elo.androidsdk.debug.EloTrackingEvent
import ad.elo.androidsdk.debug.EloTrackingFailureCategory
import ad.elo.androidsdk.debug.EloTrackingOutcome
import ad.elo.androidsdk.internal.device.DeviceGeoLocation
import ad.elo.androidsdk.internal.device.DeviceGeoLocationProvider
import ad.elo.androidsdk.internal.device.DeviceInfo
import ad.elo.androidsdk.internal.ui.AdTap
import ad.elo.androidsdk.internal.ui.AdTrackingRegistry
import ad.elo.androidsdk.mediation.tracking.AdTracker
import ad.elo.androidsdk.mediation.tracking.UrlPingTracker

import android.content.Context
import android.os.Handler
import android.os.Looper

import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Internal SDK state container. Holds the configuration, the weak listener
 * reference, and the ad loader.
 *
 * [configure] cancels pending work, increments [preloadGeneration], and clears the
 * one-preload cache.
 *
 * **Threading model ([stateLock])**:
 *
 * - Writes to [appContext], [configuration], [sessionId], [disabled], [listenerRef],
 *   [client], [scope], [loader], [shareGeoLocation], [geoLocationPrecision],
 *   [geoLocationProvider], [preloadEntry], and [preloadGeneration] happen under [stateLock].
 * - Coroutines are launched only after [stateLock] is released; the preload coroutine
 *   re-acquires it only to publish its result.
 * - Listener callbacks resolve [listenerRef] under [stateLock] and are delivered on the
 *   main thread via [mainHandler].
 */
internal class EloState(
    private val deviceSignalsProvider: suspend (Context, ConsentSignals, DeviceGeoLocation?) -> DeviceSignals =
        { ctx, consent, geo -> DeviceSignalsCollector.collect(ctx, consent, geo) },
    private val geoLocationProviderFactory: (Context) -> DeviceGeoLocationProvider = ::DeviceGeoLocationProvider,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val trackingDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val clientFactory: (baseUrl: String, userAgent: String) -> EloClient = { baseUrl, userAgent ->
        EloClient(baseUrl, userAgent)
    },
) {

    /**
     * Guards `configure/listener/preload/shutdown` against each other.
     * `loadAd` reads its configuration snapshot without the lock, so it can
     * still observe the previous snapshot during reconfiguration.
     */
    private val stateLock = Any()

    /**
     * Posts listener callbacks to the main (UI) thread. The SDK's internal
     * [scope] runs on [trackingDispatcher] (IO by default).
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // Application context set by `configure`; while null, loads return a `NotConfigured` no-fill
    // and `preloadAd` returns null.
    @Volatile private var appContext: Context? = null
    @Volatile private var configuration: EloConfiguration? = null
    // Replaced with a fresh UUID on every `configure` and handed to the new loader; `shutdown`
    // leaves it unchanged.
    @Volatile private var sessionId: String = UUID.randomUUID().toString()
    // Checked before the configuration, so a disabled session reports `SessionDisabled` even when
    // the SDK is not configured; `shutdown` resets it to false.
    @Volatile private var disabled: Boolean = false
    // Weak, so the SDK never keeps the listener alive; once the host drops it, `onMain` finds null
    // and delivers nothing.
    @Volatile private var listenerRef: WeakReference<EloAdListener>? = null
    @Volatile private var client: EloClient? = null
    // Null before `configure` and after `shutdown`; the tracking methods then drop their event,
    // and `preloadAd` returns null.
    @Volatile private var scope: CoroutineScope? = null
    @Volatile private var loader: EloAdLoader? = null

    /**
     * Cached pre-warmed ad. `null` when no preload is ready.
     */
    @Volatile private var preloadEntry: PreloadEntry? = null

    /**
     * Monotonic preload generation, incremented by every [configure], [preloadAd]
     * and [shutdown]. A finished preload is cached only when, under [stateLock],
     * its captured generation still equals this field's current value.
     */
    @Volatile private var preloadGeneration: Long = 0

    // Defaults here are restored by `shutdown` and overwritten from the configuration by
    // `configure`.
    @Volatile private var shareGeoLocation: Boolean = true
    @Volatile private var geoLocationPrecision: Int? = 2
    @Volatile private var geoLocationProvider: DeviceGeoLocationProvider? = null

    /**
     * Internal debug observer. Stored as one immutable [DebugRegistration] so the
     * observer and its payload permission are always read together.
     */
    @Volatile private var debugRegistration: DebugRegistration? = null

    // `incrementAndGet` makes the first token 1; a token links one `TrackingAttempted` event to
    // its `TrackingCompleted` event.
    private val nextTrackingToken = AtomicLong(0)

    /** True once [configure] has run; cleared on [shutdown]. */
    val isInitialized: Boolean
        get() = configuration != null && client != null && loader != null

    // Plain volatile read without `stateLock`, so it can lag a concurrent `setDisabled` call
    // briefly.
    val isDisabled: Boolean get() = disabled

    // Can be called again to reconfigure: the whole teardown and rebuild happen in one locked
    // block, so other locked readers never see half of the old objects and half of the new ones.
    fun configure(context: Context, configuration: EloConfiguration, validationIssueCount: Int = 0) {
        synchronized(stateLock) {
            // Cancel in-flight work under the previous configuration before tearing it down.
            scope?.cancel()
            // Invalidate any pending preload.
            preloadGeneration += 1
            // Releases the cached ad's resources as well as emptying the slot.
            clearPreloadLocked()
            client?.close()
            // Stop the previous provider from collecting location.
            geoLocationProvider?.setSharingEnabled(false)

            // The application context is stored instead of the caller's context, so a passed
            // Activity is not retained.
            val ctx = context.applicationContext
            appContext = ctx
            this.configuration = configuration
            // Bind the identity store before any identity reader/writer runs.
            IdentityStore.attach(ctx)
            // Each configuration starts a new session, and the loader built below receives this
            // id.
            sessionId = UUID.randomUUID().toString()

            val baseUrl = configuration.baseUrl ?: BASE_URL
            val userAgent = DeviceInfo.userAgent(ctx)
            // Built through the injectable factory, so tests can replace the network client.
            val eloClient = clientFactory(baseUrl, userAgent)
            client = eloClient
            // The internal scope hosts background tracking work; SupervisorJob
            // keeps one tracker failure from cancelling the others.
            scope = CoroutineScope(SupervisorJob() + trackingDispatcher)
            shareGeoLocation = configuration.shareGeoLocation
            geoLocationPrecision = configuration.geoLocationPrecision
            val locProvider = geoLocationProviderFactory(ctx)
            // The flag is applied to the new provider before it is published in
            // `geoLocationProvider`.
            locProvider.setSharingEnabled(configuration.shareGeoLocation)
            geoLocationProvider = locProvider
            // The callbacks close over this object. Device signals call `currentGeoLocation` at
            // request time, so later `setShareGeoLocation` calls affect requests without a
            // reconfigure. The payload callbacks go through `emitDebug`, so payload events are
            // filtered by the registration current when they fire.
            loader = EloAdLoader(
                context = ctx,
                client = eloClient,
                publisherId = configuration.elo.publisherId,
                adUnitId = configuration.elo.adUnitId,
                sessionId = sessionId,
                deviceSignalsProvider = { signalContext, consent ->
                    deviceSignalsProvider(signalContext, consent, currentGeoLocation())
                },
                onRequestPayloadCaptured = { operationId, json ->
                    emitDebug { EloDebugEvent.RequestPayloadCaptured(operationId, json) }
                },
                onResponsePayloadCaptured = { operationId, json ->
                    emitDebug { EloDebugEvent.ResponsePayloadCaptured(operationId, json) }
                },
                onServerRequestIdAssigned = { operationId, serverRequestId ->
                    emitDebug { EloDebugEvent.ServerRequestIdAssigned(operationId, serverRequestId) }
                },
                isRequestPayloadCaptureEnabled = { isRequestPayloadCaptureEnabled() },
            )
        }
        // Lifecycle event, emitted after the lock is released.
        emitDebug {
            // Built from the `configuration` parameter, not the field, so a concurrent reconfigure
            // cannot mix values; the 3,000 ms timeout equals the request timeout set in
            // `loadAdInternal`.
            EloDebugEvent.Configured(
                publisherId = configuration.elo.publisherId,
                adUnitId = configuration.elo.adUnitId,
                requestTimeoutMs = 3_000L,
                validationIssueCount = validationIssueCount,
                timestampEpochMs = now(),
            )
        }
    }

    fun setListener(listener: EloAdListener?) {
        synchronized(stateLock) {
            // Passing null clears the listener, after which `onMain` delivers nothing.
            listenerRef = listener?.let { WeakReference(it) }
        }
    }

    fun setShareGeoLocation(enabled: Boolean) {
        // The provider is read under the lock but updated after the lock is released, so the
        // provider call never runs while `stateLock` is held.
        val provider: DeviceGeoLocationProvider?
        synchronized(stateLock) {
            shareGeoLocation = enabled
            provider = geoLocationProvider
        }
        // Update the provider outside the lock.
        provider?.setSharingEnabled(enabled)
    }

    /**
     * Whether location sharing is on.
     *
     * Read under [stateLock] so the getter agrees with the flag [setShareGeoLocation]
     * wrote.
     */
    fun isSharingGeoLocation(): Boolean = synchronized(stateLock) { shareGeoLocation }

    /**
     * Sets or clears (`null`) the internal debug observer by swapping the
     * [DebugRegistration] in a single write.
     */
    fun setDebugObserver(
        observer: ((EloDebugEvent) -> Unit)?,
        capturePayloads: Boolean,
    ) {
        // Observer and payload flag change in one volatile write, so a reader never pairs a new
        // observer with an old flag; null removes the observer.
        debugRegistration = observer?.let { DebugRegistration(it, capturePayloads) }
    }

    // Inline and lazy: the `event` lambda runs only when an observer is registered, so no event
    // objects are built when diagnostics are off.
    private inline fun emitDebug(event: () -> EloDebugEvent) {
        // The registration is read once, so both the filter check and the delivery use the same
        // observer and flag.
        val registration = debugRegistration ?: return
        val authorized = authorizedForRegistration(event(), registration) ?: return
        registration.observer(authorized)
    }

    fun authorizedForRegistration(
        event: EloDebugEvent,
        registration: DebugRegistration,
    ): EloDebugEvent? {
        // Returns the event unchanged when payloads are allowed; otherwise it returns null for the
        // two payload event types and passes every other event through.
        return if (registration.capturePayloads) {
            event
        } else {
            // Request & response payloads are emitted only after this registration opts in.
            event.takeUnless {
                it is EloDebugEvent.RequestPayloadCaptured ||
                    it is EloDebugEvent.ResponsePayloadCaptured
            }
        }
    }

    /**
     * Reads the current payload-capture choice for a background request thread.
     * The atomic registration swap keeps enablement and payload permission coherent.
     */
    fun isRequestPayloadCaptureEnabled(): Boolean = debugRegistration?.capturePayloads ?: false

    /**
     * Stores or clears the publisher's user identifier.
     */
    fun setUserIdentifier(identifier: String?) {
        // Only forwards to `VisitorId`; nothing here touches `stateLock`.
        VisitorId.setUserIdentifier(identifier)
    }

    /** Returns the stored user identifier. */
    fun currentUserIdentifier(): String? = VisitorId.currentUserIdentifier()

    /**
     * Installs or clears the stored user data.
     */
    fun setUserData(data: EloUserData?) {
        UserData.set(data)
    }

    /**
     * Stores the user identifier and the user data together.
     */
    fun setUserIdentity(userIdentifier: String?, userData: EloUserData?) {
        // Passes both values to `IdentityStore` in a single call, instead of the two separate
        // store calls that `setUserIdentifier` and `setUserData` make.
        IdentityStore.setIdentity(userIdentifier, userData)
    }

    /** Returns the stored user data. */
    fun currentUserData(): EloUserData? = UserData.current()

    /**
     * Returns the location for a request snapshot, or `null` when location
     * sharing is off.
     *
     * The provider, sharing flag and precision are read together under [stateLock].
     */
    private fun currentGeoLocation(): DeviceGeoLocation? {
        // All three values come from one locked read, so the sharing flag and precision match the
        // provider they are applied to.
        val (provider, shareGeoLocation, geoLocationPrecision) = synchronized(stateLock) {
            Triple(geoLocationProvider, shareGeoLocation, geoLocationPrecision)
        }
        // When sharing is off, the provider is not asked at all.
        if (!shareGeoLocation) return null
        // Null before `configure`, because no provider exists yet.
        return provider?.currentGeoLocation(precision = geoLocationPrecision)
    }

    // False when no listener was set and when the weakly held listener has been collected.
    fun hasListener(): Boolean = synchronized(stateLock) { listenerRef?.get() != null }

    fun setDisabled(value: Boolean) {
        synchronized(stateLock) { disabled = value }
    }

    /**
     * Suspending ad-load entry point. Returns a `NotConfigured` no-fill when the
     * SDK is not configured.
     */
    suspend fun loadAd(
        messages: List<ChatMessage>,
        contextObjects: List<ContextObject>,
        dimensions: AdDimensions = AdDimensions(),
    ): AdResult = loadAdInternal(messages, contextObjects, dimensions, dispatchCallbacks = true, allowPreloadCache = true)

    // Preloads pass `dispatchCallbacks = false`, so the listener hears nothing, and
    // `allowPreloadCache = false`, so a preload never consumes the cache slot it is about to fill.
    // `consentOverride` makes the request use the same consent that went into the preload key.
    private suspend fun loadAdInternal(
        messages: List<ChatMessage>,
        contextObjects: List<ContextObject>,
        dimensions: AdDimensions,
        dispatchCallbacks: Boolean,
        allowPreloadCache: Boolean,
        consentOverride: ConsentSignals? = null,
    ): AdResult {
        // One id per call; it is installed as `DebugOperation` for the load and repeated in the
        // `AdOperation` event, so a debug observer can group all events of one load.
        val operationId = UUID.randomUUID().toString()
        val startedAt = now()
        if (disabled) {
            // Only this early return records diagnostics; the `NotConfigured` returns below record
            // nothing.
            recordAdLoad(operationId, messages, contextObjects, startedAt, dimensions, EloAdLoadOutcome.NoFill(NoFillReason.SessionDisabled))
            return AdResult.NoFill(NoFillReason.SessionDisabled)
        }
        // Fields are copied into locals, so a reconfigure during this call does not change the
        // configuration, context or loader it uses.
        val cfg = configuration ?: return AdResult.NoFill(NoFillReason.NotConfigured)
        val ctx = appContext ?: return AdResult.NoFill(NoFillReason.NotConfigured)
        val loader = loader ?: return AdResult.NoFill(NoFillReason.NotConfigured)

        // Example: with 45 messages, only the last 30 are keyed and sent; shorter lists are kept
        // whole. `recordAdLoad` still gets the untrimmed list, so it reports 45.
        val trimmed = messages.takeLast(30)
        // Consent is read again on each call, so a consent change makes a cached preload key stop
        // matching.
        val consent = consentOverride ?: ConsentReader.read(ctx, cfg.coppa, cfg.tfua)

        if (allowPreloadCache) {
            synchronized(stateLock) {
                val entry = preloadEntry
                // Data-class equality: a hit needs the same trimmed message roles and contents,
                // context objects, consent and dimensions as the preload.
                val cacheKey = PreloadKey.of(trimmed, contextObjects, consent, dimensions)
                if (entry != null && entry.key == cacheKey) {
                    // `<=` treats an entry as expired at its exact expiry time; it is then
                    // released and the call falls through to a network load.
                    if (entry.expiresAtEpochMs <= now()) {
                        clearPreloadLocked()
                        return@synchronized null
                    }
                    // The store holds at most one entry; a hit is consumed (popped, not re-stored).
                    preloadEntry = null
                    return@synchronized entry
                }
                null
            }?.let { hit ->
                recordAdLoad(operationId, messages, contextObjects, startedAt, dimensions, EloAdLoadOutcome.Loaded(hit.eCpm), hit.ad)
                if (dispatchCallbacks) dispatchLoad(hit.ad)
                // A cache hit returns the eCPM stored with the preload and dispatches
                // `onAdDidLoad` just as a fresh load does.
                return AdResult.Loaded(hit.ad, hit.eCpm)
            }
        }

        val request = AdLoadRequest(
            messages = trimmed,
            contextObjects = contextObjects,
            dimensions = dimensions,
            consent = consent,
            timeoutMs = 3_000L,
        )
        // Loader failures are turned into an `AdResult.Error` here instead of propagating to the
        // caller.
        val result = try {
            // The operation id is ambient for the whole load.
            withContext(DebugOperation(operationId)) {
                loadAdResult(
                    loader = loader,
                    request = request,
                )
            }
        } catch (throwable: Throwable) {
            // Cancellation is rethrown so the calling coroutine ends as cancelled; it records no
            // diagnostics and makes no listener call. A timeout of the request is no cancellation
            // of the caller, so it goes on below as `EloError.Timeout`.
            if (throwable is CancellationException && throwable !is TimeoutCancellationException) throw throwable
            EloLogger.error("loadAd failed", throwable)
            // Any other throwable is logged, classified, recorded, and sent to `onAdDidFail` when
            // callbacks are enabled.
            val error = classifyError(throwable)
            recordAdLoad(operationId, messages, contextObjects, startedAt, dimensions, EloAdLoadOutcome.Error(error.diagnosticsErrorCategory()))
            if (dispatchCallbacks) dispatchFail(error)
            return AdResult.Error(error)
        }

        // Only `Loaded` and `Error` reach the listener; a no-fill is logged and recorded but
        // triggers no callback.
        when (result) {
            is AdResult.Loaded -> {
                EloLogger.debug("Ad loaded: adId=${result.ad.id}, eCpm=${result.eCpm}")
                recordAdLoad(operationId, messages, contextObjects, startedAt, dimensions, EloAdLoadOutcome.Loaded(result.eCpm), result.ad)
                if (dispatchCallbacks) dispatchLoad(result.ad)
            }
            is AdResult.NoFill -> {
                EloLogger.debug("Ad no-fill: reason=${result.reason}")
                recordAdLoad(operationId, messages, contextObjects, startedAt, dimensions, EloAdLoadOutcome.NoFill(result.reason))
            }
            is AdResult.Error -> {
                recordAdLoad(operationId, messages, contextObjects, startedAt, dimensions, EloAdLoadOutcome.Error(result.error.diagnosticsErrorCategory()))
                if (dispatchCallbacks) dispatchFail(result.error)
            }
        }
        return result
    }

    // Groups errors for diagnostics: decoding errors become `Decoding`; network, timeout and
    // server errors become `Network`; everything else, such as `Cancelled`, becomes
    // `InternalState`.
    private fun EloError.diagnosticsErrorCategory(): EloErrorCategory = when (this) {
        is EloError.DecodingError -> EloErrorCategory.Decoding
        is EloError.NetworkError, is EloError.Timeout, is EloError.ServerError -> EloErrorCategory.Network
        else -> EloErrorCategory.InternalState
    }

    // An `EloError` is kept as it is; timeouts and cancellations get their own cases; any other
    // throwable is wrapped as a `NetworkError` that keeps the original as its cause.
    private fun classifyError(throwable: Throwable): EloError = when (throwable) {
        is EloError -> throwable
        is TimeoutCancellationException -> EloError.Timeout
        is CancellationException -> EloError.Cancelled
        // Anything else is reported as a network failure.
        else -> EloError.NetworkError(cause = throwable)
    }

    /**
     * Fire-and-forget preload. Returns `null` synchronously for an unconfigured SDK.
     * Otherwise increments the preload generation, clears the prior entry slot, and
     * launches a fetch. When the generation still matches after the fetch resolves,
     * the one-preload slot is populated.
     */
    fun preloadAd(
        messages: List<ChatMessage>,
        contextObjects: List<ContextObject>,
        dimensions: AdDimensions = AdDimensions(),
    ): Deferred<AdResult>? {
        // No scope, configuration or context means the SDK is not configured; then nothing is
        // launched and the cache is untouched.
        val scope = this.scope ?: return null
        val cfg = configuration ?: return null
        val ctx = appContext ?: return null
        val consent = ConsentReader.read(ctx, cfg.coppa, cfg.tfua)
        // The key uses the same trimming and consent as the request, so a later `loadAd` with
        // equal inputs builds an equal key.
        val key = PreloadKey.of(messages.takeLast(30), contextObjects, consent, dimensions)

        // Bumping the generation invalidates every preload still running. Example: preload A
        // captures 5, preload B raises it to 6, and when A finishes it finds 5 ≠ 6 and releases
        // its ad.
        val generation = synchronized(stateLock) {
            preloadGeneration += 1
            clearPreloadLocked()
            preloadGeneration
        }

        // Runs in the SDK scope, so `configure` and `shutdown` cancel it by cancelling that scope.
        return scope.async {
            val result = loadAdInternal(messages, contextObjects, dimensions, dispatchCallbacks = false, allowPreloadCache = false, consentOverride = consent)
            if (result is AdResult.Loaded) {
                synchronized(stateLock) {
                    // Checked under the lock, so a preload started later or a reconfigure cannot
                    // race this write.
                    if (generation == preloadGeneration) {
                        // Drop any stale occupant so its resources are released, then cache the fresh entry.
                        clearPreloadLocked()
                        preloadEntry = PreloadEntry(
                            key = key,
                            ad = result.ad,
                            eCpm = result.eCpm,
                            expiresAtEpochMs = now() + 300_000,
                        )
                    } else {
                        // A superseded result is never cached, and its ad's resources are released
                        // here.
                        result.ad.releaseResources()
                    }
                }
            }
            // The Deferred yields the result whether or not it was cached; no-fills and errors are
            // never cached.
            result
        }
    }

    // Main-thread dispatch: callbacks land on the UI thread regardless of which
    // dispatcher the calling coroutine resumed on.
    fun dispatchLoad(ad: EloAd) = onMain { it.onAdDidLoad(ad) }
    fun dispatchFail(error: EloError) = onMain { it.onAdDidFail(error) }
    fun dispatchImpression(ad: EloAd) = onMain { it.onAdDidTrackImpression(ad) }
    fun dispatchClick(ad: EloAd) = onMain { it.onAdDidReceiveClick(ad) }

    /** Records an ad render through the ad's [AdTracker]. */
    fun trackRender(ad: EloAd) {
        // Without a scope there is nowhere to launch the tracker, so the render is only logged.
        val scope = scope ?: run {
            EloLogger.debug("Render dropped, SDK is not configured: adId=${ad.id}")
            return
        }
        // The registry lets only the first render per ad id pass; later calls log and return.
        if (!AdTrackingRegistry.markRenderedIfFirst(ad.id)) {
            EloLogger.debug("Render already tracked this opportunity: adId=${ad.id}")
            return
        }
        EloLogger.debug("Tracking render: adId=${ad.id}")
        fireTracker(scope, ad, EloTrackingEvent.RENDER) { ad.tracker.trackRender() }
    }

    /**
     * Tracks the impression and, when a [viewability] sample is given, the
     * `ad_viewable` report. One opportunity counts at most one impression; a
     * repeated call returns without posting anything.
     *
     * A `null` [viewability] sample still tracks the impression and skips the
     * viewability report.
     */
    fun trackImpression(ad: EloAd, viewability: AdViewabilitySnapshot? = null) {
        val scope = scope ?: run {
            EloLogger.debug("Impression dropped, SDK is not configured: adId=${ad.id}")
            return
        }
        // Same first-only gate for impressions, so the viewability report below can fire at most
        // once per opportunity as well.
        if (!AdTrackingRegistry.markFiredIfFirst(ad.id)) {
            EloLogger.debug("Impression already tracked this opportunity: adId=${ad.id}")
            return
        }
        // Falls back to 0 when the registry has no render time for this ad.
        val msSinceRender = AdTrackingRegistry.millisSinceRender(ad.id) ?: 0L
        EloLogger.debug("Tracking impression: adId=${ad.id}")
        // `onAdDidTrackImpression` is dispatched only after the tracker call succeeds; a failed or
        // cancelled call dispatches nothing.
        fireTracker(scope, ad, EloTrackingEvent.IMPRESSION, onDelivered = { dispatchImpression(ad) }) {
            ad.tracker.trackImpression()
        }
        if (viewability != null) {
            trackViewable(scope, ad, viewability, msSinceRender)
        } else {
            EloLogger.debug("Viewable report skipped, no placement sample: adId=${ad.id}")
        }
    }

    /**
     * Fires the `ad_viewable` placement report — once per impression opportunity,
     * gated upstream by [AdTrackingRegistry.markFiredIfFirst].
     */
    private fun trackViewable(
        scope: CoroutineScope,
        ad: EloAd,
        snapshot: AdViewabilitySnapshot,
        msSinceRender: Long,
    ) {
        // Only URL-ping trackers can post this event; other trackers skip it silently.
        val tracker = ad.tracker as? UrlPingTracker ?: return
        val body = SdkEventRequest.adViewable(
            creative = ad,
            snapshot = snapshot,
            msToImpression = msSinceRender.coerceAtMost(86_400_000L),
        )
        EloLogger.debug("Tracking viewable: adId=${ad.id} fraction=${snapshot.visibleFraction}")
        fireTracker(scope, ad, EloTrackingEvent.VIEWABLE) { tracker.postEvent(body) }
    }

    /** Records a click through the ad's [AdTracker], then hands off to the listener. */
    fun trackClick(ad: EloAd) {
        EloLogger.debug("Tracking click: adId=${ad.id}")
        // No network call is made for a URL-ping tracker here; the attempt and the `Unobservable`
        // completion are emitted at once, on the calling thread, with the same token.
        if (ad.tracker is UrlPingTracker) {
            // The SDK cannot observe delivery of this click, so it is reported as unobservable.
            val token = beginTracking(ad, EloTrackingEvent.CLICK)
            emitDebug {
                EloDebugEvent.TrackingCompleted(
                    operationId = token,
                    event = EloTrackingEvent.CLICK,
                    outcome = EloTrackingOutcome.Unobservable,
                    timestampEpochMs = now(),
                )
            }
        } else {
            // With no scope the click is not tracked, but the listener below is still told.
            scope?.let { sdkScope ->
                fireTracker(sdkScope, ad, EloTrackingEvent.CLICK) { ad.tracker.trackClick() }
            }
        }
        // Runs on every path, so the listener hears of the click whether or not tracking happened.
        dispatchClick(ad)
    }

    /**
     * Records one user tap as an `ad_tap` event.
     *
     * Dropped when the ad has no [UrlPingTracker], the SDK is not configured, or
     * the registry hands out no tap index for the ad.
     */
    fun trackTap(ad: EloAd, tap: AdTap) {
        // Tap events exist only for URL-ping trackers; other ads return before any scope or
        // registry check.
        val tracker = ad.tracker as? UrlPingTracker ?: return
        val scope = scope ?: run {
            EloLogger.debug("Tap dropped, SDK is not configured: adId=${ad.id}")
            return
        }
        // Reading the tap index advances the registry's per-ad counter, and a null index drops the
        // tap.
        val tapIndex = AdTrackingRegistry.nextTapIndex(ad.id) ?: return
        val body = SdkEventRequest(
            eventName = "ad_tap",
            adId = ad.id,
            creativeId = ad.creativeId,
            data = AdTapData(
                region = tap.region.wireName,
                x = tap.x,
                y = tap.y,
                width = tap.width,
                height = tap.height,
                success = tap.opened,
                msSinceImpression = AdTrackingRegistry.millisSinceImpression(ad.id) ?: 0L,
                tapIndex = tapIndex,
            ),
        )
        EloLogger.debug("Tracking tap: adId=${ad.id} region=${tap.region.wireName} opened=${tap.opened}")
        fireTracker(scope, ad, EloTrackingEvent.TAP) { tracker.postEvent(body) }
    }

    /**
     * Records that a browser was opened for the ad as a `browser_open` event.
     * Ignored while a browser is already open for the ad.
     */
    fun trackBrowserOpened(ad: EloAd) {
        val tracker = ad.tracker as? UrlPingTracker ?: return
        val scope = scope ?: run {
            EloLogger.debug("Browser open dropped, SDK is not configured: adId=${ad.id}")
            return
        }
        // Returns false while an open is still recorded, so a repeated open without a close sends
        // nothing.
        if (!AdTrackingRegistry.markBrowserOpened(ad.id)) {
            EloLogger.debug("Browser open ignored, already open: adId=${ad.id}")
            return
        }
        val body = SdkEventRequest.browserOpen(ad)
        fireTracker(scope, ad, EloTrackingEvent.BROWSER_OPEN) { tracker.postEvent(body) }
    }

    /**
     * Records the matching browser close as a `browser_close` event carrying the
     * measured dwell. Dropped when no open was observed for the ad.
     */
    fun trackBrowserClosed(ad: EloAd) {
        val tracker = ad.tracker as? UrlPingTracker ?: return
        val scope = scope ?: run {
            EloLogger.debug("Browser close dropped, SDK is not configured: adId=${ad.id}")
            return
        }
        // Takes the recorded open out of the registry, so a second close without a new open finds
        // null and is dropped.
        val dwellMs = AdTrackingRegistry.takeBrowserDwellMillis(ad.id)
        if (dwellMs == null) {
            EloLogger.debug("Browser close ignored, no matching open: adId=${ad.id}")
            return
        }
        val body = SdkEventRequest.browserClose(
            creative = ad,
            msDwell = dwellMs.coerceAtMost(86_400_000L),
        )
        fireTracker(scope, ad, EloTrackingEvent.BROWSER_CLOSE) { tracker.postEvent(body) }
    }

    fun shutdown() {
        synchronized(stateLock) {
            // Cancelling the scope stops running trackers, which report `Cancelled`, and stops
            // running preloads.
            scope?.cancel()
            // The bump makes any preload that reaches the generation check after this point
            // release its ad instead of caching it.
            preloadGeneration += 1
            clearPreloadLocked()
            client?.close()
            // Stop location collection immediately.
            geoLocationProvider?.setSharingEnabled(false)
            geoLocationProvider = null
            // The geo settings go back to the same defaults the fields start with.
            shareGeoLocation = true
            geoLocationPrecision = 2
            scope = null
            client = null
            configuration = null
            loader = null
            listenerRef = null
            disabled = false
            // Clear the stored user identifier and user data.
            VisitorId.setUserIdentifier(null)
            UserData.set(null)
        }
        // The debug observer survives shutdown, so it receives this event.
        emitDebug { EloDebugEvent.Shutdown }
    }

    /** Launches a tracker call, isolating failures so they never reach the host. */
    private inline fun fireTracker(
        scope: CoroutineScope,
        ad: EloAd,
        event: EloTrackingEvent,
        crossinline onDelivered: () -> Unit = {},
        crossinline block: suspend () -> Unit,
    ) {
        // The token is taken, and `TrackingAttempted` emitted, on the calling thread before the
        // launch, so the attempt is always emitted before its completion.
        val token = beginTracking(ad, event)
        scope.launch {
            try {
                block()
                completeTracking(token, event, EloTrackingOutcome.Delivered)
                // Runs only after `block` returns normally and after the `Delivered` event.
                onDelivered()
            } catch (cancellation: CancellationException) {
                completeTracking(
                    token = token,
                    event = event,
                    outcome = EloTrackingOutcome.Failed(EloTrackingFailureCategory.Cancelled),
                )
                // Recorded as a failure, then rethrown so the coroutine still finishes as
                // cancelled.
                throw cancellation
            } catch (failure: Throwable) {
                // Every other failure is swallowed after being categorised; the supervisor scope
                // keeps other tracker coroutines running.
                completeTracking(
                    token = token,
                    event = event,
                    outcome = EloTrackingOutcome.Failed(trackingFailureCategory(failure)),
                )
            }
        }
    }

    private fun beginTracking(
        ad: EloAd,
        event: EloTrackingEvent,
    ): Long {
        val token = nextTrackingToken.incrementAndGet()
        emitDebug {
            EloDebugEvent.TrackingAttempted(
                operationId = token,
                adId = ad.id,
                event = event,
                serverRequestId = ad.serverRequestId,
                timestampEpochMs = now(),
            )
        }
        return token
    }

    private fun completeTracking(
        token: Long,
        event: EloTrackingEvent,
        outcome: EloTrackingOutcome,
    ) {
        emitDebug {
            EloDebugEvent.TrackingCompleted(
                operationId = token,
                event = event,
                outcome = outcome,
                timestampEpochMs = now(),
            )
        }
    }

    // Only server errors keep their HTTP status code; every other failure is reported as
    // `Network`.
    private fun trackingFailureCategory(failure: Throwable): EloTrackingFailureCategory = when (failure) {
        is EloError.ServerError -> EloTrackingFailureCategory.HttpStatus(failure.statusCode)
        else -> EloTrackingFailureCategory.Network
    }

    // Both fields are read-only, so a registration never changes after it is built and is replaced
    // as a whole.
    internal class DebugRegistration(
        val observer: (EloDebugEvent) -> Unit,
        val capturePayloads: Boolean,
    )

    private fun onMain(block: (EloAdListener) -> Unit) {
        // Resolve the listener under the lock, then invoke it on the main thread,
        // posting through [mainHandler] when called from another thread.
        val listener = synchronized(stateLock) { listenerRef?.get() } ?: return
        /**
         * On the main thread the callback runs immediately; otherwise it is posted and runs later.
         * The posted lambda holds a strong reference to the listener until then.
         */
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block(listener)
        } else {
            mainHandler.post { block(listener) }
        }
    }

    // The single cached preload: the ad, its eCPM, the key it was requested with, and its absolute
    // expiry time in epoch milliseconds.
    private data class PreloadEntry(
        val key: PreloadKey,
        val ad: EloAd,
        val eCpm: Double,
        val expiresAtEpochMs: Long,
    )

    // Cache key compared by data-class equality, so every field must match for a hit.
    private data class PreloadKey(
        val messages: List<PreloadMessage>,
        val contextObjects: List<ContextObject>,
        val consent: ConsentSignals,
        val dimensions: AdDimensions,
    ) {
        companion object {
            fun of(
                messages: List<ChatMessage>,
                contextObjects: List<ContextObject>,
                consent: ConsentSignals,
                dimensions: AdDimensions,
            ): PreloadKey = PreloadKey(
                messages = messages.map { PreloadMessage(role = it.role, content = it.content) },
                contextObjects = contextObjects,
                consent = consent,
                dimensions = dimensions,
            )
        }
    }

    private data class PreloadMessage(
        val role: MessageRole,
        val content: String,
    )

    // Callers must hold `stateLock`; it does nothing when the slot is empty and otherwise releases
    // the evicted ad's resources.
    private fun clearPreloadLocked() {
        val entry = preloadEntry ?: return
        preloadEntry = null
        entry.ad.releaseResources()
    }

    private fun recordAdLoad(
        operationId: String,
        messages: List<ChatMessage>,
        contextObjects: List<ContextObject>,
        startedAt: Long,
        dimensions: AdDimensions,
        outcome: EloAdLoadOutcome,
        ad: EloAd? = null,
    ) {
        // The event is built only when a debug observer is registered.
        emitDebug {
            val presentation = ad?.presentation
            EloDebugEvent.AdOperation(
                operationId = operationId,
                timestampEpochMs = now(),
                messageCount = messages.size,
                contextCount = contextObjects.size.coerceAtMost(MAX_CONTEXT_COUNT),
                latencyMs = now() - startedAt,
                outcome = outcome,
                format = presentation?.format?.wireName,
                maxHeight = dimensions.maxHeight,
                maxWidth = dimensions.maxWidth,
                ctaEnabled = presentation?.sentCtaEnabled,
                ctaVariant = presentation?.sentCtaVariant?.wireName,
                tapInset = presentation?.sentTapInset,
                tapSurface = presentation?.sentTapSurface?.wireName,
            )
        }
    }

    private companion object {
        // Default API base URL when the configuration sets none.
        const val BASE_URL = "https://api.adservice.example/v1/"
        // Cap on the context-object count copied into diagnostics.
        const val MAX_CONTEXT_COUNT = 999
    }
}
