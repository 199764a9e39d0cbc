/*
 * Tests that Moshi decodes AdPresentation through its generated adapter, and that
 * AdPresentationRegistry holds at most CAPACITY entries with least-recently-used eviction.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.Moshi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class AdPresentationTest {

    @Test
    fun moshiReadsAdPresentationThroughItsOwnAdapter() {
        val adapter = Moshi.Builder().build().adapter(AdPresentation::class.java)
        assertEquals("GeneratedJsonAdapter(AdPresentation).nullSafe()", adapter.toString())

        val full = adapter.fromJson(
            """{"format":"strip","cta_enabled":false,"cta_variant":"control","tap_inset":4.5,"tap_surface":"cta","x":1}""",
        )
        assertEquals(AdPresentation("strip", false, "control", 4.5, "cta"), full)
        assertEquals(AdPresentation(format = "card", tapInset = 2.0), adapter.fromJson("""{"tap_inset":2,"format":"card"}"""))
    }

    @Test
    fun registryEvictsTheLeastRecentlyUsedPast64Entries() {
        AdPresentationRegistry.resetForTesting()
        val strip = AdPresentationValues(format = AdFormat.Strip)
        repeat(AdPresentationRegistry.CAPACITY) { AdPresentationRegistry.set("ad-$it", strip) }
        // Reading ad-0 marks it recently used, so adding ad-64 evicts ad-1 instead, and the test
        // expects a missing id to read back as Card.
        AdPresentationRegistry.get("ad-0")

        AdPresentationRegistry.set("ad-64", strip)

        assertEquals(AdPresentationRegistry.CAPACITY, AdPresentationRegistry.size())
        assertSame(strip, AdPresentationRegistry.get("ad-0"))
        assertEquals(AdFormat.Card, AdPresentationRegistry.get("ad-1").format)
    }
}
