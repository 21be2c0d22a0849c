/*
 * Deferred task whose behaviour is picked by mode. Mode 0 returns the LocationDatabase instance
 * for the service. Any other mode refreshes the tracking notification while the service is active.
 * The refresh prunes old records, checks the pending backlog size and whether the gps and network
 * providers are enabled. It then posts a UiRunnable on the service handler with the resulting
 * title, text and urgency flag.
 */
package app.location;

import android.location.LocationManager;

import com.example.prs.LocationService;

import logging.ErrorLogger;

public final class TrackingNotificationTask implements kotlin.jvm.functions.Function0 {
    public final int mode;
    public final LocationService service;

    public TrackingNotificationTask(LocationService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final Object invoke() {
        LocationService locationService = this.service;
        switch (this.mode) {
            case 0:
                return LocationDatabase.Companion.getInstance(locationService);
            default:
                // Does nothing once checkout has cleared serviceActive.
                if (locationService.serviceActive) {
                    try {
                        LocationSyncManager syncManager = locationService.syncManager;
                        if (syncManager == null) {
                            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("syncManager");
                            throw null;
                        }
                        // Pruning and counting take syncManager.lock in two separate sections, so
                        // other holders can run between them.
                        synchronized (syncManager.lock) {
                            syncManager.database.pruneOldRecords();
                        }
                        LocationSyncManager syncManager2 = locationService.syncManager;
                        if (syncManager2 == null) {
                            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("syncManager");
                            throw null;
                        }
                        boolean dataTooLarge;
                        synchronized (syncManager2.lock) {
                            int pendingCount = syncManager2.database.getPendingCount();
                            // The urgency flag is set from a backlog of 25000 pending rows: 24999
                            // gives false, 25000 gives true.
                            dataTooLarge = pendingCount >= 25000;
                        }
                        LocationManager locationManager = locationService.locationManager;
                        if (locationManager == null) {
                            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("locationManager");
                            throw null;
                        }
                        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                        LocationManager locationManager2 = locationService.locationManager;
                        if (locationManager2 == null) {
                            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("locationManager");
                            throw null;
                        }
                        boolean networkEnabled = locationManager2.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                        // Either provider being enabled is enough for the normal notification.
                        if (gpsEnabled || networkEnabled) {
                            String text;
                            if (locationService.isTracking) {
                                AdaptiveTrackingEngine adaptiveTrackingEngine = locationService.trackingEngine;
                                text = "Tracking: " + ((adaptiveTrackingEngine != null ? adaptiveTrackingEngine.state : null) == TrackingState.MOVING ? "Moving" : "Stationary");
                            } else {
                                // While tracking is paused, urgency is forced off whatever the
                                // backlog size.
                                dataTooLarge = false;
                                text = "Tracking paused";
                            }
                            locationService.handler.post(new UiRunnable(locationService, "ATOMED Chemist", text, dataTooLarge));
                        } else {
                            // With both providers off, a fixed alert is posted with urgency true.
                            locationService.handler.post(new UiRunnable(locationService, "Location Disabled", "Please turn on GPS to continue tracking", true));
                        }
                    } catch (Exception e) {
                        // Any exception is logged and not rethrown, so a failed refresh does not
                        // reach the caller.
                        ErrorLogger.logError("Error updating notification: ", e.getMessage(), "LocationService");
                    }
                }
                return kotlin.Unit.INSTANCE;
        }
    }
}
