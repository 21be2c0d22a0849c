/*
 * The app's location callback: a fused-provider callback (FusedLocationCallback extends it) that
 * also takes single fixes and engine state changes. LocationCallback { location, isMock, status -> }
 * builds one from a block that gets each fix with its mock flag and the last state reported to it.
 */
package app.location

import android.location.Location
import android.os.Build

abstract class LocationCallback : com.google.android.gms.location.LocationCallback() {

    open fun onLocationChanged(location: Location) {}

    open fun onStateChanged(state: TrackingState) {}
}

fun LocationCallback(block: (location: Location, isMock: Boolean, status: String) -> Unit): LocationCallback =
    object : LocationCallback() {
        var status = TrackingState.MOVING.name.lowercase()

        override fun onLocationChanged(location: Location) {
            val isMock = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) location.isMock else location.isFromMockProvider
            block(location, isMock, status)
        }

        override fun onStateChanged(state: TrackingState) {
            status = state.name.lowercase()
        }
    }
