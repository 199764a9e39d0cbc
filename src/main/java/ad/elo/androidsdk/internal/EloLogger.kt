/*
 * The SDK's log lines, all under one tag.
 */
package ad.elo.androidsdk.internal

import android.util.Log

internal object EloLogger {
    private const val TAG = "EloSdk"

    fun debug(message: String) {
        Log.d(TAG, message)
    }

    fun error(message: String, throwable: Throwable) {
        Log.e(TAG, message, throwable)
    }
}
