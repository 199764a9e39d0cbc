/*
 * What one ad load asks for: the chat, the slot's size, the consent read for it and its timeout.
 */
package ad.elo.androidsdk.internal

import ad.elo.androidsdk.ChatMessage
import ad.elo.androidsdk.ContextObject

/** The largest slot, in dp, a host can show the ad in; null leaves that side open. */
public data class AdDimensions(
    val maxHeight: Int? = null,
    val maxWidth: Int? = null,
)

internal data class AdLoadRequest(
    val messages: List<ChatMessage>,
    val contextObjects: List<ContextObject>,
    val dimensions: AdDimensions,
    val consent: ConsentSignals,
    val timeoutMs: Long,
)
