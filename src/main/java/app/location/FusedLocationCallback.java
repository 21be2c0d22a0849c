/*
 * Receives fused-provider callbacks for FusedLocationManager and forwards the newest fix to the
 * manager's current listener. Both handlers check stopRequested first, so results that still
 * arrive after stopUpdates are dropped.
 */
package app.location;

import android.location.Location;
import android.util.Log;

import app.tracking.LocationUpdateListener;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class FusedLocationCallback extends app.location.LocationCallback {
    public final FusedLocationManager manager;

    public FusedLocationCallback(FusedLocationManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onLocationAvailability(LocationAvailability availability) {
        FusedLocationManager manager = this.manager;
        // Only a loss of availability is reported; availability coming back is ignored.
        if (!manager.stopRequested && !availability.isLocationAvailable()) {
            Log.w("FusedLocationManager", "\u26a0\ufe0f Location temporarily unavailable");
            if (manager.updateListener != null) {
                LocationUpdateListener.reportError("Location temporarily unavailable");
            }
        }
    }

    @Override
    public final void onLocationResult(LocationResult result) {
        FusedLocationManager manager = this.manager;
        if (!manager.stopRequested) {
            List<Location> locations = result.getLocations();
            int size = locations.size();
            Location location;
            if (size == 0) {
                location = null;
            } else {
                // The last entry of the batch is taken as the newest fix.
                location = locations.get(size - 1);
            }
            if (location == null) {
                // Reached for an empty batch, where firstOrNull also yields null, or when the last
                // entry is itself null.
                location = CollectionsKt.firstOrNull(locations);
            }
            if (location != null) {
                Log.d("FusedLocationManager",
                        "\ud83d\udccd Location update: Lat: " + location.getLatitude() + ", Lng: "
                        + location.getLongitude() + ", Accuracy: " + location.getAccuracy() + "m, Speed: "
                        + location.getSpeed() + "m/s");
                LocationUpdateListener listener = manager.updateListener;
                // Delivery goes through the listener's callback field, cast to
                // app.location.LocationCallback; with no listener set, the fix is only logged.
                if (listener != null) {
                    ((LocationCallback) listener.callback).onLocationChanged(location);
                }
            }
        }
    }
}
