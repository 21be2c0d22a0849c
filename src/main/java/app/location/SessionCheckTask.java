/*
 * Deferred task that uploads offline logs while the service is active. It takes the bearer token
 * and device id from the service fields, falls back to stored preferences and then to "", and
 * passes them to a new OfflineLogSyncer. When syncLogs returns false and the service is still
 * active, it schedules the offline_log_sync retry. Both mode values run the same steps.
 */
package app.location;

import android.content.SharedPreferences;

import com.example.prs.LocationService;

public final class SessionCheckTask implements kotlin.jvm.functions.Function0 {
    public final int mode;
    public final SharedPreferences preferences;
    public final LocationService service;

    public SessionCheckTask(LocationService service, SharedPreferences preferences, int mode) {
        this.mode = mode;
        this.service = service;
        this.preferences = preferences;
    }

    @Override
    public final Object invoke() {
        LocationService locationService = this.service;
        SharedPreferences preferences = this.preferences;
        // Shared default for the device id when the stored value is missing.
        String storedDeviceId = "";
        switch (this.mode) {
            case 0:
                if (locationService.serviceActive) {
                    String bearerToken = locationService.bearerToken;
                    // An empty service token falls back to the stored "bearer_token"; a null
                    // result becomes "".
                    if (bearerToken.length() == 0) {
                        bearerToken = preferences.getString("bearer_token", "");
                        if (bearerToken == null) {
                            bearerToken = "";
                        }
                    }
                    String deviceId = locationService.deviceId;
                    if (deviceId.length() == 0) {
                        String string = preferences.getString("device_id", "");
                        if (string != null) {
                            storedDeviceId = string;
                        }
                        deviceId = storedDeviceId;
                    }
                    // serviceActive is checked again after the sync, because checkout may clear it
                    // while syncLogs runs. In that case nothing follows the failed sync.
                    if (!new OfflineLogSyncer(locationService).syncLogs(bearerToken, deviceId) && locationService.serviceActive) {
                        OfflineLogSyncer.retry(locationService);
                    }
                }
                return kotlin.Unit.INSTANCE;
            default:
                if (locationService.serviceActive) {
                    String bearerToken2 = locationService.bearerToken;
                    if (bearerToken2.length() == 0) {
                        bearerToken2 = preferences.getString("bearer_token", "");
                        if (bearerToken2 == null) {
                            bearerToken2 = "";
                        }
                    }
                    String deviceId2 = locationService.deviceId;
                    if (deviceId2.length() == 0) {
                        String string2 = preferences.getString("device_id", "");
                        if (string2 != null) {
                            storedDeviceId = string2;
                        }
                        deviceId2 = storedDeviceId;
                    }
                    if (!new OfflineLogSyncer(locationService).syncLogs(bearerToken2, deviceId2) && locationService.serviceActive) {
                        OfflineLogSyncer.retry(locationService);
                    }
                }
                return kotlin.Unit.INSTANCE;
        }
    }
}
