/*
 * The User-Agent the SDK sends: the host app's package, the Android release and the device model.
 */
package ad.elo.androidsdk.internal.device

import android.content.Context
import android.os.Build

internal object DeviceInfo {
    fun userAgent(context: Context): String =
        "EloAndroidSdk (${context.packageName}; Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
}
