/*
 * Maps the server's presentation format string to a layout; without a known one, the height the
 * host offers chooses.
 */
package ad.elo.androidsdk.internal

import ad.elo.androidsdk.ui.AdSlotMetrics
import androidx.compose.ui.unit.dp

internal enum class AdFormat(val wireName: String) {
    Card("card"),
    Strip("strip");

    companion object {
        fun fromWireValue(value: String?): AdFormat? =
            entries.firstOrNull { it.wireName == value }

        /** A slot lower than a card's minimum height gets a strip; any other slot a card. */
        fun fallback(maxHeight: Int?): AdFormat =
            if (maxHeight != null && maxHeight.dp < AdSlotMetrics.cardMinimumHeight) Strip else Card
    }
}
