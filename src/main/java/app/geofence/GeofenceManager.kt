/*
 * Play services geofencing for the tracking engine: the client, the PendingIntent that delivers
 * geofence events to LocationService as ACTION_GEOFENCE_EVENT, and removal of the sleep geofence
 * or of every geofence this app added.
 */
package app.geofence

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.example.prs.LocationService
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.LocationServices

class GeofenceManager(context: Context) {
    private val appContext = context.applicationContext

    @JvmField
    val geofencingClient: GeofencingClient = LocationServices.getGeofencingClient(appContext)

    @JvmField
    val pendingIntent: Lazy<PendingIntent> = lazy {
        val intent = Intent(appContext, LocationService::class.java).setAction("com.example.prs.ACTION_GEOFENCE_EVENT")
        PendingIntent.getService(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
    }

    fun removeSleepGeofence() {
        geofencingClient.removeGeofences(listOf(SLEEP_GEOFENCE_ID))
    }

    fun removeGeofences() {
        geofencingClient.removeGeofences(pendingIntent.value)
    }

    companion object {
        const val SLEEP_GEOFENCE_ID = "STATIONARY_SLEEP_ZONE"
    }
}
