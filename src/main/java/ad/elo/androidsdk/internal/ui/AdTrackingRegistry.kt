/*
 * Remembers per ad id what was tracked and when, on the elapsed-realtime clock, so that each
 * event goes out once and the timings sent with later events can be measured. Every access locks
 * on the object.
 */
package ad.elo.androidsdk.internal.ui

import android.os.SystemClock

internal object AdTrackingRegistry {
    private class AdState {
        var renderedAt: Long? = null
        var impressionAt: Long? = null
        var tapCount = 0
        var browserOpenedAt: Long? = null
    }

    private val states = HashMap<String, AdState>()

    private fun now() = SystemClock.elapsedRealtime()

    private fun state(id: String) = states.getOrPut(id) { AdState() }

    /** True only for the first render of [id]. */
    @Synchronized
    fun markRenderedIfFirst(id: String): Boolean =
        state(id).run { if (renderedAt == null) { renderedAt = now(); true } else false }

    /** True only for the first impression of [id], whose time it records. */
    @Synchronized
    fun markFiredIfFirst(id: String): Boolean =
        state(id).run { if (impressionAt == null) { impressionAt = now(); true } else false }

    @Synchronized
    fun millisSinceRender(id: String): Long? = states[id]?.renderedAt?.let { now() - it }

    @Synchronized
    fun millisSinceImpression(id: String): Long? = states[id]?.impressionAt?.let { now() - it }

    /** 0, 1, 2… for the taps on [id]; null for an ad that was never rendered. */
    @Synchronized
    fun nextTapIndex(id: String): Int? = states[id]?.takeIf { it.renderedAt != null }?.run { tapCount++ }

    /** False while an open of [id] is recorded and not yet taken by a close. */
    @Synchronized
    fun markBrowserOpened(id: String): Boolean =
        state(id).run { if (browserOpenedAt == null) { browserOpenedAt = now(); true } else false }

    /** The time since the recorded open of [id], which it removes; null without one. */
    @Synchronized
    fun takeBrowserDwellMillis(id: String): Long? =
        states[id]?.run { browserOpenedAt?.let { openedAt -> browserOpenedAt = null; now() - openedAt } }

    @Synchronized
    fun release(id: String) {
        states.remove(id)
    }
}
