/*
 * Enters the foreground as a location service (API 29 and later) with notification id 1.
 */
package foreground

import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo

object ForegroundStarter {
    @JvmStatic
    fun startLocationForeground(service: Service, notification: Notification) {
        service.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
    }
}
