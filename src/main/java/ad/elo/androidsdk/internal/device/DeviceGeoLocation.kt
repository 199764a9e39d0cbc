/*
 * The device's location as a request carries it, and the provider that reads it from the
 * LocationManager while the host shares it and the app holds a location permission.
 */
package ad.elo.androidsdk.internal.device

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import java.math.BigDecimal
import java.math.RoundingMode

internal data class DeviceGeoLocation(
    val latitude: Double,
    val longitude: Double,
)

internal class DeviceGeoLocationProvider(context: Context) {
    private val context = context.applicationContext

    @Volatile private var sharingEnabled = false

    fun setSharingEnabled(enabled: Boolean) {
        sharingEnabled = enabled
    }

    /**
     * The newest last known location of any provider, rounded to [precision] decimals (null keeps
     * it whole); null while sharing is off, without a permission or without a known location.
     */
    fun currentGeoLocation(precision: Int?): DeviceGeoLocation? {
        if (!sharingEnabled || !hasPermission()) return null
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        // getProviders lists only the enabled providers this app may read.
        val location = manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }
            .maxByOrNull { it.time } ?: return null
        return DeviceGeoLocation(location.latitude.rounded(precision), location.longitude.rounded(precision))
    }

    private fun hasPermission(): Boolean =
        listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION).any {
            context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }

    private fun Double.rounded(precision: Int?): Double =
        if (precision == null) this else BigDecimal.valueOf(this).setScale(precision, RoundingMode.HALF_UP).toDouble()
}
