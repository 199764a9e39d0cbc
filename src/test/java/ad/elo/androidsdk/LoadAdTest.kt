/*
 * Drives EloSdk.loadAd and preloadAd against the MockWebServer set up by SdkTestSupport and checks
 * three things each time: the AdResult returned, the JSON body and headers the server received,
 * and the listener calls and debug events recorded along the way. Each test starts from an
 * unconfigured SDK and calls configure() before it loads. It queues one server answer per request
 * it expects, and they are consumed in order. Several tests move the SDK through states within one
 * method (disabled, shut down, reconfigured with COPPA), so the order of their steps matters.
 */
package ad.elo.androidsdk

import ad.elo.androidsdk.debug.EloAdLoadOutcome
import ad.elo.androidsdk.debug.EloDebugEvent
import ad.elo.androidsdk.internal.AdDimensions
import ad.elo.androidsdk.internal.AdFormat
import ad.elo.androidsdk.internal.EloState
import ad.elo.androidsdk.internal.TapSurface
import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.preference.PreferenceManager
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LoadAdTest : SdkTestSupport() {

    @Test
    fun configureAndLoadSendsTheChatAndReturnsTheAd() = runBlocking {
        configure()
        assertTrue(EloSdk.isInitialized)
        assertEquals("pub-1", eventsOf<EloDebugEvent.Configured>().single().publisherId)
        enqueueAd()
        // chat() alternates roles starting with the user, so "message 0" is a user turn and
        // "message 1" an assistant turn; the assertions below expect only the first to be dropped.
        val messages = chat(*Array(31) { "message $it" })

        val result = EloSdk.loadAd(messages, listOf(ContextObject("topic", "travel")), AdDimensions(maxHeight = 300, maxWidth = 320))

        val loaded = result as AdResult.Loaded
        // 2.5 is the ecpm in the body that enqueueAd queues, and the delta of 0.0 demands an exact
        // match.
        assertEquals(2.5, loaded.eCpm, 0.0)
        assertEquals(listOf("ad-1", "cr-ad-1", "Title ad-1", "Text ad-1", "https://example.com/ad-1"),
            with(loaded.ad) { listOf(id, creativeId, title, text, clickUrl) })
        // The listener's record() fails the test if a call arrives off the main looper, so this
        // also shows that onAdDidLoad was posted to the main thread.
        assertEquals(listOf("load ad-1"), calls)
        val request = takeRequest()
        assertEquals("/ads", request.path)
        // Only the prefix built by DeviceInfo.userAgent is compared; the release and model that
        // follow it depend on the Robolectric device.
        assertTrue(request.getHeader("User-Agent")!!.startsWith("EloAndroidSdk (${app.packageName}; Android"))
        val body = request.json()
        assertEquals("pub-1", body.getString("publisher_id"))
        assertEquals("unit-1", body.getString("ad_unit_id"))
        assertEquals(300, body.getInt("max_height"))
        assertEquals("travel", body.getJSONArray("context_objects").getJSONObject(0).getString("content"))
        assertEquals("android", body.getJSONObject("device").getString("os"))
        assertEquals(app.packageName, body.getJSONObject("device").getString("app_id"))
        // Only the last 30 messages go out.
        val sent = body.getJSONArray("messages")
        // 31 messages go in and 30 go out: the oldest, "message 0", is dropped, so the first one
        // sent is "message 1" with the assistant role.
        assertEquals(30, sent.length())
        assertEquals("message 1", sent.getJSONObject(0).getString("content"))
        assertEquals("assistant", sent.getJSONObject(0).getString("role"))
        // The debug event counts the 31 messages the host passed, not the 30 that were sent.
        assertEquals(31, eventsOf<EloDebugEvent.AdOperation>().single().messageCount)
    }

    @Test
    fun noFillAnswersReachNoListener() = runBlocking {
        configure()
        // A 204 and a 200 whose ad is null are both expected to become NoFill with NoInventory.
        server.enqueue(MockResponse().setResponseCode(204))
        server.enqueue(MockResponse().setBody("""{"request_id":"r","ad":null}"""))

        assertEquals(AdResult.NoFill(NoFillReason.NoInventory), EloSdk.loadAd(chat("hi")))
        assertEquals(AdResult.NoFill(NoFillReason.NoInventory), EloSdk.loadAd(chat("hi again")))
        // No fill calls neither onAdDidLoad nor onAdDidFail.
        assertEquals(emptyList<String>(), calls)
    }

    @Test
    fun serverStatusBadBodyAndTimeoutAreErrorsToTheListener() = runBlocking {
        configure()
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse().setBody("<html>not json</html>"))
        // The headers are held back for 4 seconds, so the third load ends in EloError.Timeout
        // instead of reading this body.
        server.enqueue(MockResponse().setBody("{}").setHeadersDelay(4, TimeUnit.SECONDS))

        val serverError = (EloSdk.loadAd(chat("a")) as AdResult.Error).error
        assertEquals(500, (serverError as EloError.ServerError).statusCode)
        assertTrue((EloSdk.loadAd(chat("b")) as AdResult.Error).error is EloError.DecodingError)
        // assertSame expects Timeout to be one shared instance.
        assertSame(EloError.Timeout, (EloSdk.loadAd(chat("c")) as AdResult.Error).error)
        // Unlike no fill, each error reaches onAdDidFail, in load order, recorded under the
        // error's class name.
        assertEquals(listOf("fail ServerError", "fail DecodingError", "fail Timeout"), calls)
    }

    @Test
    fun notConfiguredDisabledAndShutDownSessionsDoNotLoad() = runBlocking {
        // Before configure, the load is refused without a request.
        assertEquals(AdResult.NoFill(NoFillReason.NotConfigured), EloSdk.loadAd(chat("a")))
        configure()
        EloSdk.setDisabled(true)
        assertTrue(EloSdk.isDisabled)
        assertEquals(AdResult.NoFill(NoFillReason.SessionDisabled), EloSdk.loadAd(chat("a")))
        // Re-enabled here so that the load after it is stopped by shutdown, not by the disabled
        // flag.
        EloSdk.setDisabled(false)

        EloSdk.shutdown()

        assertFalse(EloSdk.isInitialized)
        assertEquals(AdResult.NoFill(NoFillReason.NotConfigured), EloSdk.loadAd(chat("a")))
        assertTrue(events.last() is EloDebugEvent.Shutdown)
        // None of the three refused loads reached the server.
        assertEquals(0, server.requestCount)
    }

    @Test
    fun preloadServesAnEqualLoadOnceAndAChangedConsentMisses() = runBlocking {
        configure()
        enqueueAd("ad-1")
        enqueueAd("ad-2")
        val messages = chat("hello")

        // The preloaded ad is served to a load with equal messages as the same instance, and only
        // one request goes out.
        val preloaded = (EloSdk.preloadAd(messages)!!.await() as AdResult.Loaded).ad
        val served = (EloSdk.loadAd(messages) as AdResult.Loaded).ad

        assertSame(preloaded, served)
        assertEquals(1, server.requestCount)
        assertEquals(listOf("load ad-1"), calls)
        // This preload takes ad-2 as the second request. Changing the TC string afterwards makes
        // the next equal load miss, so it becomes the third request and gets the queued 204.
        EloSdk.preloadAd(messages)!!.await()
        consentPrefs().edit().putString("IABTCF_TCString", "CHANGED").commit()
        server.enqueue(MockResponse().setResponseCode(204))
        assertEquals(AdResult.NoFill(NoFillReason.NoInventory), EloSdk.loadAd(messages))
        assertEquals(3, server.requestCount)
    }

    @Test
    fun preloadPastFiveMinutesIsNotServed() = runBlocking {
        // EloState reads time through this lambda, so the test moves time forward by assigning to
        // clock instead of sleeping.
        var clock = 1_000_000L
        val state = EloState(now = { clock })
        state.configure(app, EloConfiguration(EloConfiguration.Elo("pub-1", "unit-1"), baseUrl = server.url("/").toString()))
        enqueueAd("ad-1")
        enqueueAd("ad-2")
        state.preloadAd(chat("hello"), emptyList())!!.await()

        // 300_000 ms is exactly five minutes. The load after it still goes to the server and gets
        // ad-2, so a preload this old is not served, boundary included.
        clock += 300_000

        assertEquals("ad-2", (state.loadAd(chat("hello"), emptyList()) as AdResult.Loaded).ad.id)
        assertEquals(2, server.requestCount)
        // The @After step shuts down only EloSdk, so this separate EloState is shut down here.
        state.shutdown()
    }

    @Test
    fun debugObserverSeesEachLoadTaggedWithItsOperation() = runBlocking {
        configure()
        // The presentation fields are expected to be echoed in the AdOperation debug event.
        enqueueAd(presentation = """{"format":"strip","cta_variant":"control","tap_inset":3,"tap_surface":"full"}""")
        EloSdk.loadAd(chat("hi"), dimensions = AdDimensions(maxHeight = 100))

        val operation = eventsOf<EloDebugEvent.AdOperation>().single()
        assertEquals(EloAdLoadOutcome.Loaded(2.5), operation.outcome)
        assertEquals(listOf("strip", "control", "full"), listOf(operation.format, operation.ctaVariant, operation.tapSurface))
        assertEquals(3, operation.tapInset)
        assertEquals(100, operation.maxHeight)
        val request = eventsOf<EloDebugEvent.RequestPayloadCaptured>().single()
        // The captured payload must match, byte for byte, the body the server received.
        assertEquals(takeRequest().body.readUtf8(), request.json)
        // "req-ad-1" is the request_id that enqueueAd writes into the answer.
        assertTrue(eventsOf<EloDebugEvent.ResponsePayloadCaptured>().single().json.contains("\"req-ad-1\""))
        assertEquals(EloDebugEvent.ServerRequestIdAssigned(operation.operationId, "req-ad-1"),
            eventsOf<EloDebugEvent.ServerRequestIdAssigned>().single())
        // Both payload events carry the operation id of the single AdOperation event.
        assertEquals(setOf(operation.operationId), (eventsOf<EloDebugEvent.RequestPayloadCaptured>().map { it.operationId } +
            eventsOf<EloDebugEvent.ResponsePayloadCaptured>().map { it.operationId }).toSet())

        // Without capturePayloads the payloads stay out and the rest still arrives.
        events.clear()
        EloSdk.setDebugObserver({ events += it })
        server.enqueue(MockResponse().setResponseCode(500))
        EloSdk.loadAd(chat("hi"))
        // With capture off and a 500 answer, AdOperation is the only event, with no payload or
        // request-id events.
        assertEquals(listOf(EloDebugEvent.AdOperation::class), events.map { it::class })
    }

    @Test
    fun presentationIsReadPerFieldAndResolved() = runBlocking {
        configure()
        // The four answers are consumed in order by the four load() calls below: unreadable types,
        // a presentation that is not an object, a "NaN" string and a negative inset.
        enqueueAd("bad", """{"format":7,"cta_enabled":"yes","tap_inset":20.7,"tap_surface":"cta"}""")
        enqueueAd("object", "\"card\"")
        enqueueAd("nan", """{"tap_inset":"NaN","cta_enabled":false}""")
        enqueueAd("negative", """{"tap_inset":-3.2,"format":"card"}""")

        val bad = load(AdDimensions(maxHeight = 100)).presentation
        // The format is unreadable here and Strip is expected at maxHeight 100; the non-object
        // presentation below gives Card at maxHeight 500.
        assertEquals(AdFormat.Strip, bad.format)
        assertNull(bad.sentCtaEnabled)
        // An inset of 20.7 is sent as 14, and "yes" is not a boolean, so cta_enabled is sent as
        // null.
        assertEquals(14, bad.sentTapInset)
        assertEquals(TapSurface.Cta, bad.sentTapSurface)
        val notAnObject = load(AdDimensions(maxHeight = 500)).presentation
        assertEquals(AdFormat.Card, notAnObject.format)
        assertNull(notAnObject.sentTapInset)
        val nan = load(AdDimensions()).presentation
        // The "NaN" string gives no inset, while the valid cta_enabled false beside it is kept, so
        // each field is read on its own.
        assertNull(nan.sentTapInset)
        assertEquals(false, nan.sentCtaEnabled)
        // An inset of -3.2 is sent as 0.
        assertEquals(0, load(AdDimensions(maxHeight = 100)).presentation.sentTapInset)
    }

    /**
     * Casts the result to Loaded, so a no-fill or error answer fails the test with
     * ClassCastException.
     */
    private suspend fun load(dimensions: AdDimensions) = (EloSdk.loadAd(chat("x"), dimensions = dimensions) as AdResult.Loaded).ad

    @Test
    fun locationIsSentRoundedUntilSharingStopsOrCoppaApplies() = runBlocking {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
            Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 52.520008; longitude = 13.404954; time = 1 })
        configure()
        // One 204 is queued for each of the three loads below.
        repeat(3) { server.enqueue(MockResponse().setResponseCode(204)) }

        EloSdk.loadAd(chat("a"))
        val device = takeRequest().json().getJSONObject("device")
        // 52.520008 arrives as 52.52 and 13.404954 as 13.4 with an exact delta, which matches
        // rounding to two decimal places.
        assertEquals(52.52, device.getDouble("latitude"), 0.0)
        assertEquals(13.4, device.getDouble("longitude"), 0.0)
        EloSdk.setShareGeoLocation(false)
        assertFalse(EloSdk.isSharingGeoLocation())
        EloSdk.loadAd(chat("a"))
        assertFalse(takeRequest().json().getJSONObject("device").has("latitude"))

        // Reconfiguring with coppa = true is expected to leave the latitude out and to set coppa
        // in the consent object.
        configure(coppa = true)
        EloSdk.loadAd(chat("a"))
        val coppaRequest = takeRequest().json()
        assertFalse(coppaRequest.getJSONObject("device").has("latitude"))
        assertTrue(coppaRequest.getJSONObject("consent").getBoolean("coppa"))
    }

    @Test
    fun identityAndConsentAreSentKeptAndClearedByShutdown() = runBlocking {
        // The consent values go into the default shared preferences before configure, and the
        // request is expected to carry them.
        consentPrefs().edit().putInt("IABTCF_gdprApplies", 1).putString("IABTCF_TCString", "TC1")
            .putString("IABUSPrivacy_String", "1YNN").commit()
        configure()
        EloSdk.setUserIdentifier("user-7")
        EloSdk.setUserData(EloUserData(yearOfBirth = 1990, gender = "f"))
        server.enqueue(MockResponse().setResponseCode(204))

        EloSdk.loadAd(chat("a"))

        val body = takeRequest().json()
        assertEquals("user-7", body.getString("user_id"))
        assertEquals(1990, body.getJSONObject("user_data").getInt("year_of_birth"))
        assertEquals("f", body.getJSONObject("user_data").getString("gender"))
        // visitor_id is filled in even though the host never set one.
        assertTrue(body.getString("visitor_id").isNotEmpty())
        val consent = body.getJSONObject("consent")
        assertEquals(listOf(true, "TC1", "1YNN"), listOf(consent.getBoolean("gdpr_applies"), consent.getString("tc_string"), consent.getString("us_privacy")))
        // The identifier is persisted in a private preferences file, which shutdown is later
        // expected to clear.
        val stored = app.getSharedPreferences("ad.elo.androidsdk.identity", Context.MODE_PRIVATE)
        assertEquals("user-7", stored.getString("user_identifier", null))
        // Passing null data to setUserIdentity clears the user data set earlier.
        EloSdk.setUserIdentity("user-8", null)
        assertEquals("user-8", EloSdk.currentUserIdentifier())
        assertNull(EloSdk.currentUserData())
        // The data is set again so that the shutdown below is what clears it.
        EloSdk.setUserData(EloUserData(gender = "m"))

        EloSdk.shutdown()

        assertNull(EloSdk.currentUserIdentifier())
        assertNull(EloSdk.currentUserData())
        assertNull(stored.getString("user_identifier", null))
    }

    /**
     * The consent keys are read from and written to the default shared preferences, and the
     * PreferenceManager API used for them is deprecated.
     */
    @Suppress("DEPRECATION")
    private fun consentPrefs() = PreferenceManager.getDefaultSharedPreferences(app)
}
