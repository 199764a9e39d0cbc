/*
 * The id of one ad load, carried in the coroutine context so that every debug event of the load
 * can be tagged with it.
 */
package ad.elo.androidsdk.debug

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

public class DebugOperation(public val operationId: String) : AbstractCoroutineContextElement(Key) {
    public companion object Key : CoroutineContext.Key<DebugOperation>
}
