/*
 * One tap on an ad as the host saw it: where it landed in the ad's frame and whether it opened
 * the ad.
 */
package ad.elo.androidsdk.internal.ui

import ad.elo.androidsdk.internal.TapSurface

public data class AdTap(
    /** The part of the ad that took the tap. */
    val region: TapSurface,
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
    /** Whether the tap opened the ad's click URL. */
    val opened: Boolean,
)
