/*
 * Runs the final checkout of the location service as one deferred task. It shows a progress
 * notification, stops location updates, takes a timed wake lock, and tries for up to 15 seconds to
 * push pending location rows to the server. It may then call the punch-out API. After that it
 * wipes local stores, preferences and in-memory session fields, unregisters callbacks and stops
 * the service. Inputs are fixed at construction, and empty or zero ones are replaced from service
 * state or preferences. The wake lock is released in a finally block on every exit path.
 */
package app.location;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.PowerManager;
import android.util.Log;

import androidx.work.WorkManager;

import com.example.prs.LocationService;

import app.geofence.GeofenceManager;
import logging.ErrorLogger;
import scheduling.AutoRestartHelper;

/**
 * One checkout request. In invoke, an empty token or device id string, or a latitude or longitude
 * of exactly 0.0, counts as absent and is replaced.
 */
public final class CheckoutTask implements kotlin.jvm.functions.Function0 {
    public final boolean autoPunchOut;
    public final double latitude;
    public final double longitude;
    /**
     * Passed unchanged as the last argument to LocationService.sendPunchOut.
     */
    public final boolean forcePunch;
    public final String bearerToken;
    public final String deviceId;
    public final LocationService service;

    public CheckoutTask(LocationService service, boolean autoPunchOut, double latitude, double longitude, boolean forcePunch, String bearerToken, String deviceId) {
        this.service = service;
        this.autoPunchOut = autoPunchOut;
        this.latitude = latitude;
        this.longitude = longitude;
        this.forcePunch = forcePunch;
        this.bearerToken = bearerToken;
        this.deviceId = deviceId;
    }

    /**
     * Blocks the calling thread for up to about 15 seconds in the flush loop, plus the time each
     * syncBatch and punch-out call takes.
     */
    @Override
    public final Object invoke() {
        LocationService service = this.service;
        boolean autoPunchOut = this.autoPunchOut;
        double latitude = this.latitude;
        double longitude = this.longitude;
        boolean forcePunch = this.forcePunch;
        String bearerToken = this.bearerToken;
        String deviceId = this.deviceId;
        boolean isRunning = LocationService.isRunning;
        Log.d("LocationService", "🏁 Check-out initiated. Cleaning up and finalizing session...");
        // The foreground notification goes up before any long step, so the service is in the
        // foreground for the whole teardown; false is passed as the urgency flag.
        service.safeStartForeground(service.buildNotification("ATOMED Chemist", "Check-out in progress. Please wait and do not close the app.", false));
        FusedLocationManager fusedLocationManager = service.fusedLocationManager;
        if (fusedLocationManager != null) {
            fusedLocationManager.stopUpdates();
        }
        // Cleared right after updates stop, so a notification refresh that runs meanwhile shows
        // "Tracking paused" instead of a tracking state.
        service.isTracking = false;
        try {
            PowerManager.WakeLock wakeLock = service.wakeLock;
            if (wakeLock != null) {
                // The 25000 ms timeout covers the 15 s flush cap with 10 s to spare, and it lets
                // the lock lapse on its own. A failure to acquire is only logged and checkout goes
                // on.
                wakeLock.acquire(25000L);
            }
        } catch (Exception e) {
            ErrorLogger.logError("Error acquiring checkout wake lock: ", e.getMessage(), "LocationService");
        }
        try {
            // Flush pending locations for up to 15 seconds while the device stays online.
            if (service.syncManager != null) {
                // The loop ends on the first of three exits: the 15 s deadline, zero pending rows,
                // or no connectivity. Each pass calls syncBatch and then sleeps 250 ms, so with
                // instant syncs there are at most about 60 passes.
                long startTime = System.currentTimeMillis();
                while (true) {
                    long currentTime = System.currentTimeMillis();
                    if (currentTime - startTime >= 15000) {
                        break;
                    }
                    int pendingCount = 0;
                    // The count is read under stateLock, the same lock that guards clearAll
                    // further down.
                    synchronized (service.stateLock) {
                        pendingCount = service.db.getValue().getPendingCount();
                    }
                    if (pendingCount == 0) {
                        Log.i("LocationService", "🎉 [CHECKOUT_FLUSH] All location batches synced to server during checkout!");
                        break;
                    }
                    boolean isConnected = false;
                    ConnectivityManager connectivityManager = service.connectivityManager;
                    // When the field is null, the system connectivity service is fetched for this
                    // pass only; the field itself stays null.
                    if (connectivityManager == null) {
                        Object systemService = service.getSystemService("connectivity");
                        ConnectivityManager cm = systemService instanceof ConnectivityManager ? (ConnectivityManager) systemService : null;
                        if (cm != null) {
                            connectivityManager = cm;
                        }
                    }
                    if (connectivityManager != null) {
                        Network activeNetwork = connectivityManager.getActiveNetwork();
                        NetworkCapabilities capabilities = activeNetwork != null ? connectivityManager.getNetworkCapabilities(activeNetwork) : null;
                        if (capabilities != null) {
                            // Online means the active network reports capability 12. No active
                            // network, or no capabilities, counts as offline and ends the flush.
                            // Any rows still pending are later removed by clearAll.
                            isConnected = capabilities.hasCapability(12);
                        }
                    }
                    if (!isConnected) {
                        Log.w("LocationService", "📵 [CHECKOUT_FLUSH] Device went offline during checkout flush (" + pendingCount + " locations left).");
                        break;
                    }
                    Log.i("LocationService", "⏳ [CHECKOUT_FLUSH] Triggering batch flush for " + pendingCount + " remaining location(s)...");
                    LocationSyncManager syncManager = service.syncManager;
                    if (syncManager != null) {
                        syncManager.syncBatch();
                        try {
                            // An interrupt is rethrown unchecked through sneakyThrow. That skips
                            // the rest of the teardown, but the finally block still releases the
                            // wake lock.
                            Thread.sleep(250L);
                        } catch (InterruptedException e) {
                            throw sneakyThrow(e);
                        }
                    } else {
                        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("syncManager");
                        throw null;
                    }
                }
            }
            // The same preferences file that UiRunnable reads.
            SharedPreferences preferences = service.getSharedPreferences("LocationPrefs", Context.MODE_PRIVATE);
            String token = bearerToken;
            // The token is resolved in order: constructor argument, then service field, then
            // stored "bearer_token". It ends as "" when all three are empty or the key is absent.
            if (token.length() <= 0) {
                token = service.bearerToken;
                if (token.length() == 0) {
                    String value = preferences.getString("bearer_token", "");
                    token = value != null ? value : "";
                }
            }
            String finalDeviceId = deviceId;
            // The device id uses the same fallback chain as the token, with the stored "device_id"
            // key.
            if (finalDeviceId.length() <= 0) {
                finalDeviceId = service.deviceId;
                if (finalDeviceId.length() == 0) {
                    String value2 = preferences.getString("device_id", "");
                    finalDeviceId = value2 != null ? value2 : "";
                }
            }
            // When latitude is 0.0, the tracking engine's last location is used first, then the
            // stored float "last_lat". For example, no engine location and a stored 12.5f gives
            // 12.5. With nothing stored, the result stays 0.0.
            double finalLat = latitude;
            if (finalLat == 0.0) {
                double currentLat = preferences.getFloat("last_lat", 0.0f);
                AdaptiveTrackingEngine trackingEngine = service.trackingEngine;
                Double lastLat = null;
                if (trackingEngine != null) {
                    Location lastLoc = trackingEngine.lastLoc;
                    if (lastLoc != null) {
                        lastLat = lastLoc.getLatitude();
                    }
                }
                finalLat = lastLat != null ? lastLat.doubleValue() : currentLat;
            }
            double finalLng = longitude;
            // Longitude is resolved apart from latitude, so the two can come from different
            // sources.
            if (finalLng == 0.0) {
                double currentLng = preferences.getFloat("last_lng", 0.0f);
                AdaptiveTrackingEngine trackingEngine2 = service.trackingEngine;
                Double lastLng = null;
                if (trackingEngine2 != null) {
                    Location lastLoc2 = trackingEngine2.lastLoc;
                    if (lastLoc2 != null) {
                        lastLng = lastLoc2.getLongitude();
                    }
                }
                finalLng = lastLng != null ? lastLng.doubleValue() : currentLng;
            }
            // Punch-out is attempted only when autoPunchOut is set and a token was found. Its
            // result is only logged, and teardown continues either way.
            if (autoPunchOut) {
                if (token.length() > 0) {
                    Log.i("LocationService", "🕙 [PUNCH_API] Calling auto-punch-out API...");
                    if (LocationService.sendPunchOut(token, finalDeviceId, finalLat, finalLng, forcePunch)) {
                        Log.i("LocationService", "✅ [PUNCH_API] Auto-punch-out API succeeded.");
                    } else {
                        Log.w("LocationService", "⚠️ [PUNCH_API] Auto-punch-out API failed.");
                    }
                } else {
                    Log.e("LocationService", "❌ [PUNCH_API] Cannot call auto-punch-out: bearer token is missing!");
                }
            }
            // The location rows are cleared only after the flush loop has ended, whichever exit it
            // took.
            synchronized (service.stateLock) {
                service.db.getValue().clearAll();
                Log.d("LocationService", "🗑️ Location DB completely cleared and destroyed on checkout.");
            }
            try {
                // The two named jobs are cancelled through the returned object; a failure is
                // logged and ignored.
                WorkManager workManager = WorkManager.getInstance(service.getApplicationContext());
                workManager.cancelUniqueWork("offline_log_sync");
                workManager.cancelUniqueWork("pending_location_sync");
                Log.d("LocationService", "🚫 Background sync workers cancelled.");
            } catch (Exception e) {
                Log.w("LocationService", "Could not cancel sync workers: " + e.getMessage());
            }
            // The offline log database is cleared under OfflineLogDatabase.lock.
            synchronized (OfflineLogDatabase.lock) {
                Context applicationContext = service.getApplicationContext();
                OfflineLogDatabase.getInstance(applicationContext).clearAll();
                Log.d("LocationService", "🗑️ OfflineLog DB completely cleared on checkout.");
            }
            // Resets the in-memory session, including the static isRunning flag and the engine's
            // state via resetToMoving.
            service.lastUpdateTime = 0L;
            AdaptiveTrackingEngine trackingEngine3 = service.trackingEngine;
            if (trackingEngine3 != null) {
                trackingEngine3.resetToMoving();
            }
            service.lastGpsState = null;
            service.bearerToken = "";
            service.deviceId = "";
            service.isTracking = false;
            LocationService.isRunning = false;
            service.lastUpdateTime = 0L;
            // Removes the session keys and writes checkout_complete and user_stopped as true.
            // user_stopped makes UiRunnable skip posting notifications afterwards. apply writes
            // the changes asynchronously.
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("current_state");
            editor.remove("last_valid_move_time");
            editor.remove("stationary_start_time");
            editor.remove("last_lat");
            editor.remove("last_lng");
            editor.remove("user_id");
            editor.remove("bearer_token");
            editor.remove("device_id");
            editor.remove("network_offline_from");
            editor.remove("network_offline_lat");
            editor.remove("network_offline_lng");
            editor.putInt("pending_count", 0);
            editor.putBoolean("checkout_complete", true);
            editor.putBoolean("user_stopped", true);
            editor.apply();
            // serviceActive is cleared before the handler queue is emptied.
            // TrackingNotificationTask, SessionCheckTask and UiRunnable each check this flag, so
            // any of them still running does nothing. Then removeCallbacksAndMessages(null) drops
            // every pending post, including queued UiRunnables.
            service.serviceActive = false;
            service.handler.removeCallbacks(service.startupRunnable);
            service.handler.removeCallbacksAndMessages(null);
            LocationSyncManager syncManager2 = service.syncManager;
            // clearLocalData and then stopScheduler run only when a syncManager was set.
            if (syncManager2 != null) {
                syncManager2.clearLocalData();
                LocationSyncManager syncManager3 = service.syncManager;
                if (syncManager3 != null) {
                    syncManager3.stopScheduler();
                } else {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("syncManager");
                    throw null;
                }
            }
            motion.MotionDetector motionDetector = service.motionDetector;
            if (motionDetector != null) {
                motionDetector.stopDetection();
            }
            try {
                Context applicationContext2 = service.getApplicationContext();
                new GeofenceManager(applicationContext2).removeGeofences();
            } catch (Exception e) {
                Log.w("LocationService", "Error removing geofence on checkout: " + e.getMessage());
            }
            try {
                // Unregistering needs both the callback and the manager. The finally block nulls
                // both fields even when unregistering throws.
                if (service.networkCallback != null) {
                    ConnectivityManager connectivityManager2 = service.connectivityManager;
                    if (connectivityManager2 != null) {
                        connectivityManager2.unregisterNetworkCallback(service.networkCallback);
                    }
                }
            } catch (Exception e) {
                Log.w("LocationService", "Network callback cleanup failed: " + e.getMessage());
            } finally {
                service.networkCallback = null;
                service.connectivityManager = null;
            }
            try {
                // Errors here are swallowed, and receiverRegistered is reset only when
                // unregistering succeeds.
                if (service.receiverRegistered) {
                    service.unregisterReceiver(service.providersReceiver);
                    service.receiverRegistered = false;
                }
            } catch (Exception ignored) {
            }
            service.cancelAutoRestartAlarm();
            AutoRestartHelper.cancelAll(service);
            // Leaves the foreground state, then cancels notification id 1, the id UiRunnable posts
            // under.
            service.stopForeground(1);
            NotificationManager notificationManager = service.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.cancel(1);
            }
            Log.i("LocationService", "🛑 [TRACKING_SERVICE] Service teardown complete. All databases wiped and destroyed. Stopping service.");
            // stopSelf comes last, after every cleanup step.
            service.stopSelf();
            return kotlin.Unit.INSTANCE;
        } finally {
            try {
                // Release is called only while the lock is held, because the 25 s timeout may
                // already have released it and releasing an unheld wake lock throws.
                PowerManager.WakeLock wakeLock2 = service.wakeLock;
                if (wakeLock2 != null && wakeLock2.isHeld()) {
                    PowerManager.WakeLock wakeLock3 = service.wakeLock;
                    if (wakeLock3 != null) {
                        wakeLock3.release();
                    }
                }
            } catch (Exception e) {
                ErrorLogger.logError("Error releasing checkout wake lock: ", e.getMessage(), "LocationService");
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable propagates unchanged. The
        // declared return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
