/*
 * Callbacks a host sets with EloSdk.setListener; every one arrives on the main thread.
 */
package ad.elo.androidsdk

public interface EloAdListener {
    public fun onAdDidLoad(ad: EloAd)
    public fun onAdDidFail(error: EloError)
    public fun onAdDidTrackImpression(ad: EloAd)
    public fun onAdDidReceiveClick(ad: EloAd)
}
