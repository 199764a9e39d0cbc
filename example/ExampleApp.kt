/*
 * The example host app, run by Robolectric in place of a device: it starts the stand-in ad server
 * (stubs/AdServer.kt), configures EloSdk against it, loads an ad for a short chat, reports what a
 * user did with it, prints all that the SDK tells it, and shuts the SDK down.
 * Run: mvn -B -Pexample test
 */
package example

import ad.elo.androidsdk.AdResult
import ad.elo.androidsdk.ChatMessage
import ad.elo.androidsdk.EloAd
import ad.elo.androidsdk.EloAdListener
import ad.elo.androidsdk.EloConfiguration
import ad.elo.androidsdk.EloError
import ad.elo.androidsdk.EloSdk
import ad.elo.androidsdk.MessageRole
import ad.elo.androidsdk.internal.AdDimensions
import ad.elo.androidsdk.internal.AdViewabilitySnapshot
import ad.elo.androidsdk.internal.TapSurface
import ad.elo.androidsdk.internal.ui.AdTap
import android.os.Looper
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AdServer

@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    private val listener = object : EloAdListener {
        override fun onAdDidLoad(ad: EloAd) = println("[listener] loaded ${ad.id}")
        override fun onAdDidFail(error: EloError) = println("[listener] failed: ${error.message}")
        override fun onAdDidTrackImpression(ad: EloAd) = println("[listener] impression tracked for ${ad.id}")
        override fun onAdDidReceiveClick(ad: EloAd) = println("[listener] click on ${ad.id}")
    }

    @Test
    fun run() = AdServer().use { server ->
        EloSdk.setDebugObserver({ println("[debug] $it") })
        EloSdk.configure(
            RuntimeEnvironment.getApplication(),
            EloConfiguration(EloConfiguration.Elo("example-publisher", "chat-unit"), baseUrl = server.baseUrl),
        )
        EloSdk.setListener(listener)
        val chat = listOf(
            ChatMessage(MessageRole.User, "Where should I hike in the Alps in June?"),
            ChatMessage(MessageRole.Assistant, "The Dolomites are at their best then."),
            ChatMessage(MessageRole.User, "What boots do I need for that?"),
        )
        val result = runBlocking { EloSdk.loadAd(chat, dimensions = AdDimensions(maxHeight = 250, maxWidth = 360)) }
        check(result is AdResult.Loaded) { "no ad: $result" }
        val ad = result.ad
        println("[host] ad \"${ad.title}\": ${ad.text} (eCPM ${result.eCpm}, format ${ad.presentation.format.wireName})")

        EloSdk.trackRender(ad)
        EloSdk.trackImpression(ad, AdViewabilitySnapshot(visibleFraction = 0.9))
        EloSdk.trackTap(ad, AdTap(TapSurface.Cta, x = 300, y = 40, width = 360, height = 250, opened = true))
        EloSdk.trackClick(ad)
        EloSdk.trackBrowserOpened(ad)
        EloSdk.trackBrowserClosed(ad)
        // Tracking runs in the background; let it land and the listener calls reach the main thread.
        Thread.sleep(1_000)
        shadowOf(Looper.getMainLooper()).idle()
        EloSdk.shutdown()
    }
}
