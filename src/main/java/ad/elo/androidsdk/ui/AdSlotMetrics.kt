/*
 * Holds fixed dp sizes for ad strip and card layouts, deriving total heights from row sizes and
 * padding.
 */
package ad.elo.androidsdk.ui

import androidx.compose.ui.unit.dp

object AdSlotMetrics {
    val stripRowHeight = 48.dp
    val stripRowPadding = 14.dp
    val cardLogoSize = 36.dp
    val cardMarkCornerRadius = 6.dp
    val stripMarkSize = 40.dp
    val stripMarkCornerRadius = 10.dp
    val cardRowPadding = 12.dp
    val cardMinimumHeight = 192.dp
    /**
     * Padding on both sides plus three fixed parts gives 24 + 38 + 10 + 20 = 92dp.
     */
    val cardSkeletonHeight = cardRowPadding * 2 + 38.dp + 10.dp + 20.dp
    /**
     * Row plus padding above and below gives 48 + 28 = 76dp.
     */
    val stripHeight = stripRowHeight + stripRowPadding * 2
}
