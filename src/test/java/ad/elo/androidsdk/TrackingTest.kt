/*
 * Checks the tracking calls on EloSdk against ads loaded through the mock server: which requests
 * reach the server, what JSON the event posts carry, which listener calls follow, and the
 * TrackingAttempted and TrackingCompleted debug events. Tracking finishes asynchronously, so the
 * tests block on takeRequest or on waitFor, which idles the main looper until outcomes or listener
 * calls land. assertNoFurtherRequest then shows that a repeated or refused call sent nothing.
 * Timings are driven with ShadowSystemClock, which moves the elapsed-realtime clock that
 * AdTrackingRegistry reads.
 */
package ad.elo.androidsdk

import ad.elo.androidsdk.debug.EloDebugEvent
import ad.elo.androidsdk.debug.EloTrackingEvent
import ad.elo.androidsdk.debug.EloTrackingFailureCategory
import ad.elo.androidsdk.debug.EloTrackingOutcome
import ad.elo.androidsdk.internal.AdViewabilitySnapshot
import ad.elo.androidsdk.internal.TapSurface
import ad.elo.androidsdk.internal.ui.AdTap
import ad.elo.androidsdk.internal.ui.AdTrackingRegistry
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TrackingTest : SdkTestSupport() {

    /**
     * Consumes the /ads request so that later takeRequest calls see only tracking requests.
     */
    private fun loadAd(id: String = "ad-1"): EloAd = runBlocking {
        enqueueAd(id)
        val ad = (EloSdk.loadAd(chat("hello")) as AdResult.Loaded).ad
        takeRequest()
        ad
    }

    private fun outcomes(event: EloTrackingEvent) =
        eventsOf<EloDebugEvent.TrackingCompleted>().filter { it.event == event }.map { it.outcome }

    private fun awaitOutcomes(event: EloTrackingEvent, count: Int = 1): List<EloTrackingOutcome> {
        waitFor { outcomes(event).size >= count }
        return outcomes(event)
    }

    /**
     * Waits 300 ms for a request and expects none to arrive.
     */
    private fun assertNoFurtherRequest() = assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS))

    @Test
    fun renderIsSentOncePerAd() {
        configure()
        val ad = loadAd()
        // One answer is queued for two calls, and the second render is expected to send nothing.
        server.enqueue(MockResponse())

        EloSdk.trackRender(ad)
        EloSdk.trackRender(ad)

        assertEquals("/render/ad-1", takeRequest().path)
        assertEquals(listOf(EloTrackingOutcome.Delivered), awaitOutcomes(EloTrackingEvent.RENDER))
        assertNoFurtherRequest()
        // The attempt carries the load's server request id, and its operation id links it to the
        // completion.
        val attempt = eventsOf<EloDebugEvent.TrackingAttempted>().single()
        assertEquals("req-ad-1", attempt.serverRequestId)
        assertEquals(attempt.operationId, eventsOf<EloDebugEvent.TrackingCompleted>().single().operationId)
    }

    @Test
    fun impressionIsSentOnceWithItsViewabilityAndReachesTheListener() {
        configure()
        val ad = loadAd()
        repeat(3) { server.enqueue(MockResponse()) }
        EloSdk.trackRender(ad)
        assertEquals("/render/ad-1", takeRequest().path)
        // The clock moves 1,500 ms after the render, so ms_to_impression reads 1500, the time
        // since render at the first impression.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1_500))

        EloSdk.trackImpression(ad, AdViewabilitySnapshot(visibleFraction = 0.75))
        // The second impression sends nothing, so the event carries 0.75 from the first one.
        EloSdk.trackImpression(ad, AdViewabilitySnapshot(visibleFraction = 1.0))

        // The impression GET and the viewable POST can arrive in either order, so they are keyed
        // by path.
        val requests = listOf(takeRequest(), takeRequest()).associateBy { it.path }
        val viewable = requests.getValue("/events").json()
        assertEquals("ad_viewable", viewable.getString("event_name"))
        assertEquals("cr-ad-1", viewable.getString("creative_id"))
        assertEquals(0.75, viewable.getJSONObject("data").getDouble("visible_fraction"), 0.0)
        assertEquals(1_500, viewable.getJSONObject("data").getLong("ms_to_impression"))
        assertTrue("/impression/ad-1" in requests)
        waitFor { "impression ad-1" in calls }
        assertEquals(listOf(EloTrackingOutcome.Delivered), awaitOutcomes(EloTrackingEvent.VIEWABLE))
        assertNoFurtherRequest()
    }

    @Test
    fun clickSendsNothingButIsReportedUnobservable() {
        configure()
        val ad = loadAd()

        // No answer is queued: UrlPingTracker.trackClick sends nothing, and the outcome is
        // Unobservable.
        EloSdk.trackClick(ad)

        val attempt = eventsOf<EloDebugEvent.TrackingAttempted>().single()
        val completion = eventsOf<EloDebugEvent.TrackingCompleted>().single()
        assertEquals(EloTrackingEvent.CLICK, attempt.event)
        assertEquals(attempt.operationId, completion.operationId)
        assertEquals(EloTrackingOutcome.Unobservable, completion.outcome)
        waitFor { "click ad-1" in calls }
        assertNoFurtherRequest()
    }

    @Test
    fun tapsCarryTheirIndexAndATapOnAnUnrenderedAdIsDropped() {
        configure()
        val ad = loadAd()
        val unrendered = loadAd("ad-2")
        repeat(3) { server.enqueue(MockResponse()) }
        EloSdk.trackRender(ad)
        takeRequest()

        // The tap on ad-2, which was never rendered, is dropped because nextTapIndex returns null
        // for it, so the first request taken is ad-1's tap.
        EloSdk.trackTap(unrendered, AdTap(TapSurface.Full, 1, 2, 300, 80, opened = false))
        EloSdk.trackTap(ad, AdTap(TapSurface.Cta, 10, 20, 300, 80, opened = true))
        val first = takeRequest().json()
        EloSdk.trackTap(ad, AdTap(TapSurface.Full, 5, 6, 300, 80, opened = false))
        val second = takeRequest().json()

        assertEquals("ad_tap", first.getString("event_name"))
        assertEquals("ad-1", first.getString("ad_id"))
        val data = first.getJSONObject("data")
        // The first tap gets tap_index 0, and success mirrors opened.
        assertEquals(listOf("cta", 10, 20, 300, 80, true, 0), listOf(data.getString("region"), data.getInt("x"),
            data.getInt("y"), data.getInt("width"), data.getInt("height"), data.getBoolean("success"), data.getInt("tap_index")))
        assertTrue(data.has("ms_since_impression"))
        assertEquals(1, second.getJSONObject("data").getInt("tap_index"))
        assertEquals("full", second.getJSONObject("data").getString("region"))
        assertNoFurtherRequest()
    }

    @Test
    fun browserOpenAndClosePairUp() {
        configure()
        val ad = loadAd()
        repeat(3) { server.enqueue(MockResponse()) }

        // A close with no recorded open sends nothing. So do the second open while one is pending
        // and the final close after the pair.
        EloSdk.trackBrowserClosed(ad)
        EloSdk.trackBrowserOpened(ad)
        val open = takeRequest().json()
        EloSdk.trackBrowserOpened(ad)
        ShadowSystemClock.advanceBy(Duration.ofMillis(4_000))
        EloSdk.trackBrowserClosed(ad)
        val close = takeRequest().json()
        EloSdk.trackBrowserClosed(ad)

        assertEquals("browser_open", open.getString("event_name"))
        assertTrue(!open.has("data"))
        assertEquals("browser_close", close.getString("event_name"))
        // The dwell is the 4,000 ms the clock moved between the open and the close.
        assertEquals(4_000, close.getJSONObject("data").getLong("ms_dwell"))
        assertNoFurtherRequest()
    }

    @Test
    fun failedTrackingIsCategorisedAndNeverReachesTheHost() {
        configure()
        val ad = loadAd()
        server.enqueue(MockResponse().setResponseCode(503))
        EloSdk.trackRender(ad)
        assertEquals(listOf(EloTrackingOutcome.Failed(EloTrackingFailureCategory.HttpStatus(503))),
            awaitOutcomes(EloTrackingEvent.RENDER))

        // A call still running when the SDK shuts down is cancelled.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        EloSdk.trackBrowserOpened(ad)
        // The first takeRequest consumes the render request from the 503 step; the second confirms
        // that the browser_open post is in flight before shutdown.
        takeRequest()
        takeRequest()
        EloSdk.shutdown()
        assertEquals(listOf(EloTrackingOutcome.Failed(EloTrackingFailureCategory.Cancelled)),
            awaitOutcomes(EloTrackingEvent.BROWSER_OPEN))

        // An unreachable server is a network failure.
        configure()
        val second = loadAd("ad-2")
        // With the server stopped, the connection fails, and the outcome is categorised as
        // Network.
        server.shutdown()
        EloSdk.trackImpression(second)
        assertEquals(listOf(EloTrackingOutcome.Failed(EloTrackingFailureCategory.Network)),
            awaitOutcomes(EloTrackingEvent.IMPRESSION))
        // Only the two loads reached the listener; the failed impression did not.
        assertEquals(listOf("load ad-1", "load ad-2"), calls)
    }

    @Test
    fun aSupersededPreloadReleasesItsAd() = runBlocking {
        configure()
        enqueueAd("ad-1")
        enqueueAd("ad-2")
        server.enqueue(MockResponse())
        val first = (EloSdk.preloadAd(chat("one"))!!.await() as AdResult.Loaded).ad
        EloSdk.trackRender(first)
        assertTrue(AdTrackingRegistry.millisSinceRender(first.id) != null)

        // A preload with different messages supersedes the first one and releases its registry
        // state, so the time since render becomes null.
        EloSdk.preloadAd(chat("two"))!!.await()

        assertNull(AdTrackingRegistry.millisSinceRender(first.id))
    }
}
