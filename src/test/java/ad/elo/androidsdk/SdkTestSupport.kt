/*
 * What every SDK test shares: a MockWebServer standing in for the ad server, EloSdk configured
 * against it, the debug events and listener calls it records, and a clean SDK after each test.
 */
package ad.elo.androidsdk

import ad.elo.androidsdk.debug.EloDebugEvent
import ad.elo.androidsdk.internal.AdPresentationRegistry
import ad.elo.androidsdk.internal.ui.AdTrackingRegistry
import android.app.Application
import android.os.Looper
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

abstract class SdkTestSupport {
    protected val server = MockWebServer()
    protected val events = CopyOnWriteArrayList<EloDebugEvent>()
    protected val calls = CopyOnWriteArrayList<String>()
    protected val app: Application get() = RuntimeEnvironment.getApplication()

    // Held here because the SDK keeps its listener weakly.
    private val listener = object : EloAdListener {
        override fun onAdDidLoad(ad: EloAd) = record("load ${ad.id}")
        override fun onAdDidFail(error: EloError) = record("fail ${error::class.simpleName}")
        override fun onAdDidTrackImpression(ad: EloAd) = record("impression ${ad.id}")
        override fun onAdDidReceiveClick(ad: EloAd) = record("click ${ad.id}")

        private fun record(call: String) {
            check(Looper.myLooper() == Looper.getMainLooper()) { "$call off the main thread" }
            calls += call
        }
    }

    @Before
    fun startServer() {
        server.start()
        AdPresentationRegistry.resetForTesting()
        // The tracking registry lives as long as the process, and the tests reuse these ad ids.
        listOf("ad-1", "ad-2").forEach(AdTrackingRegistry::release)
        EloSdk.setDebugObserver({ events += it }, capturePayloads = true)
    }

    @After
    fun stopSdk() {
        EloSdk.shutdown()
        EloSdk.setDebugObserver(null)
        server.shutdown()
    }

    protected fun configure(coppa: Boolean? = null) {
        EloSdk.configure(
            app,
            EloConfiguration(
                elo = EloConfiguration.Elo(publisherId = "pub-1", adUnitId = "unit-1"),
                baseUrl = server.url("/").toString(),
                coppa = coppa,
            ),
        )
        EloSdk.setListener(listener)
    }

    protected fun chat(vararg contents: String) = contents.mapIndexed { index, content ->
        ChatMessage(if (index % 2 == 0) MessageRole.User else MessageRole.Assistant, content)
    }

    /** Queues the server's answer with one ad whose tracking URLs point back at the server. */
    protected fun enqueueAd(id: String = "ad-1", presentation: String = "null") {
        server.enqueue(
            MockResponse().setBody(
                """{"request_id":"req-$id","ad":{"id":"$id","creative_id":"cr-$id","title":"Title $id",
                "text":"Text $id","click_url":"https://example.com/$id","ecpm":2.5,
                "render_url":"${server.url("/render/$id")}","impression_url":"${server.url("/impression/$id")}",
                "events_url":"${server.url("/events")}","presentation":$presentation}}""",
            ),
        )
    }

    protected fun takeRequest(): RecordedRequest =
        checkNotNull(server.takeRequest(5, TimeUnit.SECONDS)) { "no request reached the server" }

    protected fun RecordedRequest.json() = JSONObject(body.readUtf8())

    /** Runs the main looper until [condition] holds, so background work and posted calls land. */
    protected fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out; events=$events calls=$calls" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    protected inline fun <reified T : EloDebugEvent> eventsOf(): List<T> = events.filterIsInstance<T>()
}
