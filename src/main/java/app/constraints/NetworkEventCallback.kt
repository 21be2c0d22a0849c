/*
 * Default-network callback of LocationService. When the network goes, the start of the offline
 * interval and the last known position are kept in LocationPrefs (network_offline_from/lat/lng).
 * When it comes back, the interval becomes an OfflineLogDatabase entry, the keys are removed, and
 * the offline logs and pending fixes are synced on a background thread.
 */
package app.constraints

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.util.Log
import app.location.OfflineLogDatabase
import app.location.SessionCheckTask
import com.example.prs.LocationService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.concurrent.thread

class NetworkEventCallback(@JvmField val service: LocationService, @JvmField val kind: Int) :
    ConnectivityManager.NetworkCallback() {

    override fun onLost(network: Network) {
        val prefs = service.getSharedPreferences("LocationPrefs", Context.MODE_PRIVATE)
        // An interval already open is kept, so its start stays the first drop.
        if (prefs.getLong("network_offline_from", 0) > 0) return
        val last = runCatching { service.trackingEngine.lastLoc }.getOrNull()
        val lat = last?.latitude?.toFloat() ?: prefs.getFloat("last_lat", 0f)
        val lng = last?.longitude?.toFloat() ?: prefs.getFloat("last_lng", 0f)
        Log.d("LocationService", "📴 Network lost: offline interval started")
        prefs.edit()
            .putLong("network_offline_from", System.currentTimeMillis())
            .putFloat("network_offline_lat", lat)
            .putFloat("network_offline_lng", lng)
            .apply()
    }

    override fun onAvailable(network: Network) {
        val prefs = service.getSharedPreferences("LocationPrefs", Context.MODE_PRIVATE)
        val from = prefs.getLong("network_offline_from", 0)
        if (from > 0) {
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("Asia/Kolkata")
            }
            synchronized(OfflineLogDatabase.lock) {
                OfflineLogDatabase.getInstance(service).insertLog(
                    sdf.format(Date(from)), sdf.format(Date()),
                    prefs.getFloat("network_offline_lat", 0f).toDouble(),
                    prefs.getFloat("network_offline_lng", 0f).toDouble()
                )
            }
            prefs.edit()
                .remove("network_offline_from")
                .remove("network_offline_lat")
                .remove("network_offline_lng")
                .apply()
            Log.d("LocationService", "📶 Network back: offline interval stored")
        }
        thread(name = "NetworkRecoverySync") {
            SessionCheckTask(service, prefs, 0).invoke()
            if (service.serviceActive) service.syncManager.flushCache("network")
        }
    }
}
