/*
 * Receiver for location provider changes: each broadcast makes the service re-check whether
 * location is enabled.
 */
package app.constraints

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.example.prs.LocationService

class ConstraintBroadcastReceiver(@JvmField val service: LocationService, @JvmField val kind: Int) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        service.checkLocationEnabled()
    }
}
