/*
 * The app's notification channel "location_channel" (made once) and the foreground-service start
 * used for LocationService.
 */
package notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent

object NotificationChannels {
    const val LOCATION_CHANNEL_ID = "location_channel"
    /**
     * The channel is built on first need and then reused; prepare and createLocationChannel only
     * construct the object, and this code passes it to no NotificationManager.
     */
    private var locationChannel: NotificationChannel? = null

    @JvmStatic
    fun prepare() {
        if (locationChannel == null) {
            locationChannel = NotificationChannel(LOCATION_CHANNEL_ID, "Location Tracking", NotificationManager.IMPORTANCE_LOW)
        }
    }

    @JvmStatic
    fun createLocationChannel(): NotificationChannel {
        prepare()
        // prepare has just run, so the field is set when it is read, and every call returns the
        // same channel object.
        return locationChannel!!
    }

    @JvmStatic
    fun startForegroundService(context: Context, intent: Intent) {
        context.startForegroundService(intent)
    }
}
