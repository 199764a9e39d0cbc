/*
 * Reports what happened to one ad: its render, its impression and a click.
 */
package ad.elo.androidsdk.mediation.tracking

internal interface AdTracker {
    suspend fun trackRender()
    suspend fun trackImpression()
    suspend fun trackClick()
}
