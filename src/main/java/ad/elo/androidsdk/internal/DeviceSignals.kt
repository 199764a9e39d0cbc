/*
 * The device facts sent with each request, and where each comes from.
 */
package ad.elo.androidsdk.internal

import ad.elo.androidsdk.internal.device.DeviceGeoLocation
import android.content.Context
import android.os.Build
import com.squareup.moshi.Json
import java.util.Locale

/**
 * Serialized as the request's device object; the two coordinates are null together, since both
 * come from one location.
 */
internal data class DeviceSignals(
    val os: String,
    @Json(name = "os_version") val osVersion: String,
    val model: String,
    val locale: String,
    @Json(name = "app_id") val appId: String,
    val latitude: Double?,
    val longitude: Double?,
)

internal object DeviceSignalsCollector {
    /** Leaves [geo] out for a child-directed (COPPA) request. */
    fun collect(context: Context, consent: ConsentSignals, geo: DeviceGeoLocation?): DeviceSignals {
        // Only coppa == true drops the location; a null or false flag keeps whatever geo holds,
        // and a null geo gives null coordinates either way.
        val location = geo.takeUnless { consent.coppa == true }
        // toLanguageTag gives a BCP 47 tag such as "en-US", and appId is the host app's package
        // name.
        return DeviceSignals(
            os = "android",
            osVersion = Build.VERSION.RELEASE,
            model = Build.MODEL,
            locale = Locale.getDefault().toLanguageTag(),
            appId = context.packageName,
            latitude = location?.latitude,
            longitude = location?.longitude,
        )
    }
}
