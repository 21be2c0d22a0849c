/*
 * Switches location tracking between a MOVING mode and a STATIONARY mode, and reconfigures the
 * fused provider for each. enterStationary picks an anchor from recentFixes, registers a 50 m
 * exit-only geofence around it, saves the anchor through syncManager and moves the provider to a 2
 * minute priority-102 request. resetToMoving and resumeMoving remove that geofence and restore a 5
 * second priority-100 request. New provider settings reach a running request only by stopping it
 * and restarting it with the listener captured beforehand, because stopUpdates clears that
 * listener. Every transition ends by passing the new state to stateListener.
 */
package app.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import app.geofence.GeofenceManager;
import app.tracking.LocationUpdateListener;
import com.example.prs.LocationService;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;

import java.util.ArrayDeque;

import kotlin.collections.CollectionsKt;

public final class AdaptiveTrackingEngine {
    private static final float ACCURACY_THRESHOLD_PASSIVE_METERS = 30.0f;
    private static final float GEOFENCE_RADIUS_METERS = 50.0f;
    private static final long HIGH_FREQ_INTERVAL_MS = 5000L;
    private static final long HIGH_FREQ_WAIT_MS = 4000L;
    private static final long LOW_POWER_WAIT_MS = 60000L;
    private static final long MAX_HOLD_MS = 60000L;
    private static final float MOVING_SPEED_THRESHOLD_MPS = 2.0f;
    private static final String TAG = "AdaptiveTrackingEngine";

    /**
     * Anchor chosen by enterStationary and used as the geofence centre; only resetToMoving sets it
     * back to null.
     */
    public Location lockedLocation;
    /**
     * Wall-clock millis when STATIONARY was entered, also saved as the anchor's timestamp; 0 after
     * a reset.
     */
    public long stationarySince;
    public int stableCount;
    public Location lastLoc;
    public long lastLocTime;
    public long lastUpdateTs;
    /**
     * Zero except after resumeMoving, which sets it to the current time plus MAX_HOLD_MS, i.e. 60
     * 000 ms past the resume.
     */
    public long holdUntilTs;
    public Float lastSpd;
    public final FusedLocationManager manager;
    public final LocationSyncManager syncManager;
    public final LocationCallback stateListener;
    public TrackingState state;
    public final GeofenceManager geofenceManager;
    /**
     * A speed of -1 marks the sample as empty; resetToMoving also zeroes its time and coordinates.
     */
    public final PointSample lastSample;
    /**
     * Fix history read by enterStationary; the 5 passed to the constructor is only an initial
     * capacity, not a size limit.
     */
    public final ArrayDeque<Location> recentFixes;
    /**
     * True on construction and again after resetToMoving.
     */
    public boolean firstFix;
    public boolean active;

    public AdaptiveTrackingEngine(LocationService service, FusedLocationManager manager,
                                  LocationSyncManager syncManager, LocationCallback stateListener) {
        this.manager = manager;
        this.syncManager = syncManager;
        this.stateListener = stateListener;
        Context applicationContext = service.getApplicationContext();
        state = TrackingState.MOVING;
        geofenceManager = new GeofenceManager(applicationContext);
        PointSample sample = new PointSample();
        sample.speed = -1.0F;
        lastSample = sample;
        recentFixes = new ArrayDeque<>(5);
        firstFix = true;
        active = true;
    }

    /**
     * Prefers the provider-reported speed; otherwise divides the distance between the two fixes by
     * their time gap in seconds. For example, 100 m over 20 000 ms gives 100 / 20 = 5 m/s. Returns
     * 0 when there is no previous fix or when the gap is zero or negative, as with out-of-order
     * fixes.
     */
    public static float estimateSpeed(Location location, Location previous) {
        if (location.hasSpeed()) {
            return location.getSpeed();
        }
        if (previous != null) {
            float seconds = (location.getTime() - previous.getTime()) / 1000.0F;
            if (seconds > 0.0F) {
                return location.distanceTo(previous) / seconds;
            }
        }
        return 0.0F;
    }

    /**
     * Locks onto an anchor, arms the sleep geofence and drops the provider to low power;
     * stableCount restarts at 0 so counting begins afresh in the new state.
     */
    public final void enterStationary() {
        Log.d(TAG, "\u23f8\ufe0f Entering STATIONARY State");
        state = TrackingState.STATIONARY;
        stationarySince = System.currentTimeMillis();
        stableCount = 0;
        // Anchor point: newest accurate fix that was still moving, else newest accurate fix, else the centroid.
        Location cleanPoint = null;
        // Pass one walks a copy of the fixes from the deque's tail to its head and takes the first
        // fix with accuracy under 30 m and speed above 2 m/s. A fix at 25 m accuracy and 3 m/s
        // qualifies; one at 25 m and 1 m/s does not.
        for (Location fix : CollectionsKt.reversed(CollectionsKt.toList(recentFixes))) {
            if (fix.getAccuracy() < ACCURACY_THRESHOLD_PASSIVE_METERS && fix.getSpeed() > MOVING_SPEED_THRESHOLD_MPS) {
                cleanPoint = fix;
                break;
            }
        }
        if (cleanPoint == null) {
            // Pass two drops the speed rule and takes the first fix, in the same tail-to-head
            // order, whose accuracy is under 30 m.
            for (Location fix : CollectionsKt.reversed(CollectionsKt.toList(recentFixes))) {
                if (fix.getAccuracy() < ACCURACY_THRESHOLD_PASSIVE_METERS) {
                    cleanPoint = fix;
                    break;
                }
            }
            if (cleanPoint == null) {
                // With no fix under 30 m, the anchor is the plain mean of all latitudes and
                // longitudes; fixes at latitude 10.0 and 10.2 give 10.1. The new Location gets no
                // accuracy, speed or time set.
                cleanPoint = new Location("centroid");
                double latitudeSum = 0.0;
                double longitudeSum = 0.0;
                for (Location fix : recentFixes) {
                    latitudeSum += fix.getLatitude();
                    longitudeSum += fix.getLongitude();
                }
                cleanPoint.setLatitude(latitudeSum / recentFixes.size());
                cleanPoint.setLongitude(longitudeSum / recentFixes.size());
            }
        }
        lockedLocation = cleanPoint;
        // lastLoc and lastLocTime follow the anchor, and holdUntilTs is cleared so no hold from an
        // earlier resumeMoving carries into STATIONARY.
        lastLoc = cleanPoint;
        lastLocTime = System.currentTimeMillis();
        holdUntilTs = 0L;
        Log.d(TAG, "\ud83d\udd12 Locked to Clean Point. Implementing Battery Savings...");
        Location anchor = lockedLocation;
        if (anchor != null) {
            Log.d("GeofenceManager", "Creating sleep geofence at " + anchor.getLatitude() + ", " + anchor.getLongitude());
            double latitude = anchor.getLatitude();
            double longitude = anchor.getLongitude();
            // Exit-only geofence that never expires
            Geofence geofence = new Geofence.Builder()
                    .setRequestId("STATIONARY_SLEEP_ZONE")
                    .setCircularRegion(latitude, longitude, GEOFENCE_RADIUS_METERS)
                    .setExpirationDuration(-1L)
                    .setTransitionTypes(2)
                    .build();
            // An initial trigger of 0 raises no alert at registration, so being inside the circle
            // now fires nothing; only leaving the 50 m radius does.
            GeofencingRequest request = new GeofencingRequest.Builder()
                    .setInitialTrigger(0)
                    .addGeofence(geofence)
                    .build();
            // Registration is asynchronous and its listeners only log the outcome; the engine has
            // already switched state either way.
            PendingIntent pendingIntent = (PendingIntent) geofenceManager.pendingIntent.getValue();
            geofenceManager.geofencingClient.addGeofences(request, pendingIntent)
                    .addOnSuccessListener(unused -> Log.d("GeofenceManager", "Sleep geofence added"))
                    .addOnFailureListener(e -> Log.e("GeofenceManager", "Failed to add sleep geofence: " + e.getMessage()));
            // isMock exists from API 31; earlier releases expose the same flag through
            // isFromMockProvider.
            boolean isMock = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? anchor.isMock() : anchor.isFromMockProvider();
            // The anchor is saved with the time STATIONARY began and the "stationary" label.
            syncManager.recordLocation(anchor.getLatitude(), anchor.getLongitude(), stationarySince, isMock, "stationary");
        }
        Log.d(TAG, "\ud83d\udd0b Switching FusedLocationManager to Low Power Mode (2m interval)");
        FusedLocationManager locationManager = manager;
        // When idle, the values are only stored for the next startUpdates. When running, the
        // listener is captured first because stopUpdates sets updateListener to null, then updates
        // restart with it. The values are a 120 000 ms interval, a 60 000 ms fastest interval and
        // priority 102, which FusedLocationManager logs as BALANCED.
        if (!locationManager.isTracking) {
            locationManager.intervalMs = 120000L;
            locationManager.minUpdateIntervalMs = LOW_POWER_WAIT_MS;
            locationManager.priority = 102;
        } else {
            LocationUpdateListener listener = locationManager.updateListener;
            locationManager.stopUpdates();
            locationManager.intervalMs = 120000L;
            locationManager.minUpdateIntervalMs = LOW_POWER_WAIT_MS;
            locationManager.priority = 102;
            if (listener != null) {
                locationManager.startUpdates(listener);
            }
        }
        // Notified only after the provider has been reconfigured.
        stateListener.onStateChanged(state);
    }

    /**
     * Full reset that drops fix history, anchor, timers and the sample, and sets firstFix back to
     * true. It then restores 5 s updates at priority 100 with a 4 s fastest interval.
     */
    public final void resetToMoving() {
        Log.d(TAG, "\ud83d\udd04 Engine: Resetting State Machine to MOVING.");
        state = TrackingState.MOVING;
        recentFixes.clear();
        lockedLocation = null;
        stableCount = 0;
        stationarySince = 0L;
        lastLoc = null;
        lastLocTime = 0L;
        lastUpdateTs = 0L;
        holdUntilTs = 0L;
        lastSpd = null;
        firstFix = true;
        PointSample sample = lastSample;
        sample.timestamp = 0L;
        sample.latitude = 0.0;
        sample.longitude = 0.0;
        sample.speed = -1.0F;
        geofenceManager.removeSleepGeofence();
        Log.d(TAG, "\u26a1 Switching FusedLocationManager to High Frequency Mode (5s interval)");
        FusedLocationManager locationManager = manager;
        // Same capture, stop and restart pattern as enterStationary, here applying 5 000 ms, 4 000
        // ms and priority 100, which the manager logs as HIGH_ACCURACY.
        if (!locationManager.isTracking) {
            locationManager.intervalMs = HIGH_FREQ_INTERVAL_MS;
            locationManager.minUpdateIntervalMs = HIGH_FREQ_WAIT_MS;
            locationManager.priority = 100;
        } else {
            LocationUpdateListener listener = locationManager.updateListener;
            locationManager.stopUpdates();
            locationManager.intervalMs = HIGH_FREQ_INTERVAL_MS;
            locationManager.minUpdateIntervalMs = HIGH_FREQ_WAIT_MS;
            locationManager.priority = 100;
            if (listener != null) {
                locationManager.startUpdates(listener);
            }
        }
        stateListener.onStateChanged(state);
    }

    /**
     * Unlike resetToMoving, this keeps recentFixes and lockedLocation, and it opens a hold window
     * ending MAX_HOLD_MS from now. A null location skips the save.
     */
    public final void resumeMoving(Location location) {
        state = TrackingState.MOVING;
        stableCount = 0;
        holdUntilTs = System.currentTimeMillis() + MAX_HOLD_MS;
        lastSpd = null;
        lastUpdateTs = System.currentTimeMillis();
        if (location != null) {
            lastLoc = location;
            lastLocTime = System.currentTimeMillis();
            boolean isMock = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? location.isMock() : location.isFromMockProvider();
            // A fix whose time is 0 or less is stamped with the current wall-clock time instead.
            long timestamp = location.getTime() > 0L ? location.getTime() : System.currentTimeMillis();
            syncManager.recordLocation(location.getLatitude(), location.getLongitude(), timestamp, isMock, "moving");
        }
        geofenceManager.removeSleepGeofence();
        Log.d(TAG, "\u26a1 Switching FusedLocationManager to High Frequency Mode (5s interval)");
        FusedLocationManager locationManager = manager;
        // Reconfigures the provider in the same way as resetToMoving.
        if (!locationManager.isTracking) {
            locationManager.intervalMs = HIGH_FREQ_INTERVAL_MS;
            locationManager.minUpdateIntervalMs = HIGH_FREQ_WAIT_MS;
            locationManager.priority = 100;
        } else {
            LocationUpdateListener listener = locationManager.updateListener;
            locationManager.stopUpdates();
            locationManager.intervalMs = HIGH_FREQ_INTERVAL_MS;
            locationManager.minUpdateIntervalMs = HIGH_FREQ_WAIT_MS;
            locationManager.priority = 100;
            if (listener != null) {
                locationManager.startUpdates(listener);
            }
        }
        stateListener.onStateChanged(state);
    }
}
