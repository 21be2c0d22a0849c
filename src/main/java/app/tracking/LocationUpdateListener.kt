/*
 * What FusedLocationManager delivers to: callback is the app's LocationCallback for fixes, or the
 * channel result of a location-settings check. reportError logs a location failure.
 */
package app.tracking

import logging.ErrorLogger

class LocationUpdateListener(@JvmField var callback: Any?) {

    companion object {
        @JvmStatic
        fun reportError(message: String) {
            ErrorLogger.logError("Location error: ", message, "LocationUpdateListener")
        }
    }
}
