/*
 * Error reporting shared by the app: logs a prefixed message under a tag, joins message parts, and
 * names the error codes that the location-settings check answers with.
 */
package logging

import android.util.Log

object ErrorLogger {

    @JvmStatic
    fun logError(prefix: String, message: String?, tag: String) {
        Log.e(tag, prefix + message)
    }

    @JvmStatic
    fun concat(vararg parts: Any?): String = parts.joinToString("")

    // Code 3: the location services of the device are switched off.
    @JvmStatic
    fun code(error: Int): String = if (error == 3) "LOCATION_SERVICES_DISABLED" else "UNKNOWN_ERROR"

    @JvmStatic
    fun message(error: Int): String =
        if (error == 3) "The location service on the device is disabled." else "An unknown error occurred."
}
