/*
 * The consent sent with each request: the host's COPPA and TFUA flags, and the IAB strings a
 * consent tool keeps in the app's default SharedPreferences.
 */
package ad.elo.androidsdk.internal

import android.content.Context
import android.preference.PreferenceManager
import com.squareup.moshi.Json

internal data class ConsentSignals(
    val coppa: Boolean?,
    val tfua: Boolean?,
    @Json(name = "gdpr_applies") val gdprApplies: Boolean?,
    @Json(name = "tc_string") val tcString: String?,
    @Json(name = "us_privacy") val usPrivacy: String?,
)

internal object ConsentReader {
    /** Reads the IAB keys again on every call, so a change in the consent tool is seen at once. */
    @Suppress("DEPRECATION")
    fun read(context: Context, coppa: Boolean?, tfua: Boolean?): ConsentSignals {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return ConsentSignals(
            coppa = coppa,
            tfua = tfua,
            // TCF stores gdprApplies as the number 1 or 0.
            gdprApplies = (prefs.all["IABTCF_gdprApplies"] as? Int)?.let { it == 1 },
            tcString = prefs.getString("IABTCF_TCString", null),
            usPrivacy = prefs.getString("IABUSPrivacy_String", null),
        )
    }
}
