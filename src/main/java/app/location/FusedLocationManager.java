/*
 * Wraps the fused location provider client: it holds the request settings, starts and stops a
 * single location callback, and tracks whether updates are running. intervalMs,
 * minUpdateIntervalMs and priority take effect only when startUpdates builds a request, so callers
 * change them and then stop and restart. Errors go to LocationUpdateListener.reportError when a
 * listener is set, except the permission error, which is reported regardless.
 */
package app.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.tracking.LocationUpdateListener;
import com.example.prs.LocationService;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

public final class FusedLocationManager {
    private static final String TAG = "FusedLocationManager";

    /**
     * Replaced on each start and set to null on stop, so removal targets the callback of the
     * latest request.
     */
    public FusedLocationCallback locationCallback;
    public boolean isTracking;
    public LocationUpdateListener updateListener;
    /**
     * True from stopUpdates until the next startUpdates; FusedLocationCallback drops events while
     * it is set.
     */
    public boolean stopRequested;
    public final Context context;
    public final FusedLocationProviderClient fusedClient;
    public long intervalMs;
    public long minUpdateIntervalMs;
    public int priority;

    public FusedLocationManager(LocationService service) {
        context = service.getApplicationContext();
        fusedClient = LocationServices.getFusedLocationProviderClient(context);
        // Defaults are a 5 000 ms interval, a 3 000 ms fastest interval and priority 100, logged
        // as HIGH_ACCURACY.
        intervalMs = 5000L;
        minUpdateIntervalMs = 3000L;
        priority = Priority.PRIORITY_HIGH_ACCURACY;
    }

    public final void startUpdates(LocationUpdateListener listener) {
        stopRequested = false;
        // Restart path: stopUpdates sets stopRequested back to true, hence the second reset.
        if (isTracking) {
            Log.w(TAG, "Location tracking already started. Stopping existing updates first.");
            stopUpdates();
            stopRequested = false;
        }
        // Either fine or coarse permission is enough to proceed.
        boolean fineGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarseGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!fineGranted && !coarseGranted) {
            LocationUpdateListener.reportError("Location permission not granted");
            return;
        }
        updateListener = listener;
        locationCallback = new FusedLocationCallback(this);
        // A distance filter of 0 and no wait for an accurate first fix mean that every fix at the
        // set rate is delivered, coarse ones included.
        LocationRequest.Builder builder = new LocationRequest.Builder(priority, intervalMs);
        builder.setMinUpdateIntervalMillis(minUpdateIntervalMs);
        builder.setMinUpdateDistanceMeters(0.0F);
        builder.setWaitForAccurateLocation(false);
        LocationRequest request = builder.build();
        try {
            FusedLocationCallback callback = locationCallback;
            if (callback != null) {
                fusedClient.requestLocationUpdates(request, callback, Looper.getMainLooper())
                        .addOnSuccessListener(unused -> Log.d(TAG, "Location updates requested"))
                        .addOnFailureListener(e -> {
                            Log.e(TAG, "Failed to request location updates: " + e.getMessage());
                            if (updateListener != null) {
                                LocationUpdateListener.reportError("Failed to request location updates: " + e.getMessage());
                            }
                        });
            }
            // Set once the request has been issued, before its asynchronous task completes.
            isTracking = true;
            // Maps the priority to a name for the log only; 102 gives BALANCED and any unlisted
            // value gives UNKNOWN.
            String priorityName = priority != Priority.PRIORITY_HIGH_ACCURACY
                    ? priority != Priority.PRIORITY_BALANCED_POWER_ACCURACY
                            ? priority != Priority.PRIORITY_LOW_POWER
                                    ? priority != Priority.PRIORITY_PASSIVE ? "UNKNOWN" : "PASSIVE"
                                    : "LOW_POWER"
                            : "BALANCED"
                    : "HIGH_ACCURACY";
            Log.d(TAG, "\u2705 Location tracking started (Interval: " + intervalMs + "ms, Priority: " + priorityName + ")");
        } catch (SecurityException e) {
            String message = "Security exception: " + e.getMessage();
            Log.e(TAG, message);
            if (updateListener != null) {
                LocationUpdateListener.reportError(message);
            }
        } catch (Exception e) {
            String message = "General exception: " + e.getMessage();
            Log.e(TAG, message);
            if (updateListener != null) {
                LocationUpdateListener.reportError(message);
            }
        }
    }

    /**
     * Flags and listener are cleared before removal, so callbacks arriving while removal is
     * pending are ignored; the removal result is only logged.
     */
    public final void stopUpdates() {
        Log.d(TAG, "Stopping location updates...");
        stopRequested = true;
        isTracking = false;
        updateListener = null;
        try {
            FusedLocationCallback callback = locationCallback;
            if (callback != null) {
                fusedClient.removeLocationUpdates(callback)
                        .addOnSuccessListener(unused -> Log.d(TAG, "Location updates removed"))
                        .addOnFailureListener(e -> Log.e(TAG, "Failed to remove location updates: " + e.getMessage()));
            } else {
                Log.d(TAG, "\u26a0\ufe0f No LocationCallback to remove.");
            }
            locationCallback = null;
            Log.d(TAG, "\ud83d\uded1 Location tracking stopped");
        } catch (Exception e) {
            Log.e(TAG, "Error stopping location updates: " + e.getMessage());
        }
    }
}
