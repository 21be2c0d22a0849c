/*
 * Posted by LocationService.onCreate: while the service is active it refreshes the notification
 * and posts itself again a minute later; onDestroy removes it from the handler.
 */
package startup

import com.example.prs.LocationService

class StartupRunnable(@JvmField val service: LocationService, @JvmField val kind: Int) : Runnable {
    override fun run() {
        if (!service.serviceActive) return
        service.scheduleNotificationUpdate()
        service.handler.postDelayed(this, 60_000L)
    }
}
