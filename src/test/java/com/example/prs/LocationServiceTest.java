/* LocationService as Android runs it: creation, start, fixes to the backend, the rules that judge
 * each fix, the engine's state machine, the notification refresh and teardown. */
package com.example.prs;

import static com.example.prs.TestSupport.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import androidx.work.WorkManager;
import app.location.AdaptiveTrackingEngine;
import app.location.LocationDatabase;
import app.location.LocationSyncManager;
import app.location.OfflineLogDatabase;
import app.location.TrackingNotificationTask;
import app.location.TrackingState;
import backend.BackendStub;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs under Robolectric, so LocationService, the system services and the main looper are all
 * simulated in-process. The BackendStub is started per test, and received(path) lists the request
 * bodies it recorded on each path.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    /**
     * Each test gets a fresh stub. setUp starts it and tearDown stops it; tests also stop and
     * restart it to make uploads fail and later succeed.
     */
    private final BackendStub backend = new BackendStub();
    private String baseUrl;
    private Context context;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.grantLocation();
        // start() returns the base URL the service will post to, handed over through prefs or
        // config.ApiConfig.baseUrl.
        baseUrl = backend.start();
        context = TestSupport.context();
        // Battery capacity is fixed at 80, so every status report ends in "(80%)", which the start
        // and provider tests match on.
        shadowOf(context.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * This is the same preferences file the service reads, so tests seed and inspect its keys
     * directly.
     */
    private SharedPreferences prefs() {
        return context.getSharedPreferences("LocationPrefs", Context.MODE_PRIVATE);
    }

    /**
     * The backend URL is written to prefs before the intent is built, because the intent carries
     * user, token and device but no URL.
     */
    private Intent login() {
        prefs().edit().putString("base_url", baseUrl).commit();
        return new Intent(context, LocationService.class).putExtra("user_id", 7)
                .putExtra("bearer_token", "token-7").putExtra("device_id", "dev-1").putExtra("is_visit_started", true);
    }

    private ServiceController<LocationService> start(Intent intent) {
        // create() followed by startCommand runs onCreate and then onStartCommand, the order
        // Android uses.
        return Robolectric.buildService(LocationService.class, intent).create().startCommand(0, 1);
    }

    private int pending() {
        // Counts location rows still waiting to be uploaded.
        return LocationDatabase.getInstance(context).getPendingCount();
    }

    private static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void onCreateRegistersPartsAndClosesAnOpenOfflineInterval() throws Exception {
        // Only onCreate runs here, with no start intent, so the URL and token must already be in
        // config and prefs.
        config.ApiConfig.baseUrl = baseUrl;
        // Leaves an offline interval open since one minute ago; onCreate is expected to close it,
        // store it as an offline log and sync it.
        prefs().edit().putString("bearer_token", "token-7").putLong("network_offline_from", System.currentTimeMillis() - 60000)
                .putFloat("network_offline_lat", 12.9f).putFloat("network_offline_lng", 77.6f).commit();
        LocationService service = Robolectric.buildService(LocationService.class).create().get();

        assertTrue(LocationService.isRunning);
        assertSame(service.syncManager, LocationSyncManager.instance);
        assertNotNull(service.motionDetector);
        assertNotNull(service.wakeLock);
        assertTrue(shadowOf(context.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().contains(service.networkCallback));
        assertTrue(shadowOf((Application) context).hasReceiverForIntent(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION)));
        assertNotNull(context.getSystemService(NotificationManager.class).getNotificationChannel("location_channel"));
        assertFalse(prefs().contains("network_offline_from"));
        // The sync finishes asynchronously, so idleUntil pumps the main looper until the stub has
        // one request.
        assertTrue(TestSupport.idleUntil(() -> backend.received("sync-offline-logs").size() == 1, 5000));
        // 12.9f widened to double prints as 12.899999…, so the body contains 12.8999 rather than
        // 12.9.
        assertTrue(backend.received("sync-offline-logs").get(0).contains("\"latitude\":12.8999"));
        // The log row goes away once the backend has taken it.
        assertTrue(TestSupport.idleUntil(() -> OfflineLogDatabase.getInstance(context).getPendingLogs().isEmpty(), 5000));
    }

    @Test
    public void onStartCommandGuardsRestartsReportsGpsAndSchedulesCheckout() throws Exception {
        // With user_stopped set, a null-intent start, as a sticky restart delivers, returns
        // START_NOT_STICKY and the service stops itself instead of resuming.
        prefs().edit().putBoolean("user_stopped", true).commit();
        ServiceController<LocationService> stopped = Robolectric.buildService(LocationService.class).create();
        assertEquals(Service.START_NOT_STICKY, stopped.get().onStartCommand(null, 0, 1));
        assertTrue(shadowOf(stopped.get()).isStoppedBySelf());
        stopped.destroy();

        // With no intent on restart, the service has to recover user, token, URL and last position
        // from prefs alone.
        prefs().edit().remove("user_stopped").putInt("user_id", 7).putString("bearer_token", "token-7")
                .putString("base_url", baseUrl).putFloat("last_lat", 12.9f).putFloat("last_lng", 77.6f).commit();
        LocationDatabase.getInstance(context).insert(12.9, 77.6, System.currentTimeMillis(), false, "moving");
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2));
        // The row seeded before the restart is still pending after onStartCommand, so starting
        // does not wipe the queue.
        assertEquals(1, pending());
        assertEquals("token-7", service.bearerToken);
        assertEquals(baseUrl, config.ApiConfig.baseUrl);
        // The foreground notification uses id 1, the same id TrackingNotificationTask refreshes
        // later.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(service.isTracking);
        assertTrue(TestSupport.idleUntil(() -> backend.received("location").size() == 1, 5000));
        assertTrue(backend.received("location").get(0).contains("Tracking started (80%)"));
        // Starting schedules exactly one unique "auto_checkout" work.
        assertEquals(1, WorkManager.getInstance(context).getWorkInfosForUniqueWork("auto_checkout").get().size());

        LocationManager locations = context.getSystemService(LocationManager.class);
        // Both providers are switched off and the change is broadcast to the receiver registered
        // in onCreate. It reports the user turned location off and sets isTracking false.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        context.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        assertTrue(TestSupport.idleUntil(() -> backend.received("location").size() == 2, 5000));
        assertTrue(backend.received("location").get(1).contains("User manually turned off (80%)"));
        assertFalse(service.isTracking);

        // One provider back on is enough for a "turned on" report.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        context.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        assertTrue(TestSupport.idleUntil(() -> backend.received("location").size() == 3, 5000));
        assertTrue(backend.received("location").get(2).contains("User manually turned on (80%)"));
        // Enabling the second provider while GPS is already on produces no fourth report within a
        // second. Only the change between none enabled and some enabled is reported.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        context.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        assertFalse(TestSupport.idleUntil(() -> backend.received("location").size() > 3, 1000));
        // After the three status reports, the count is still the one seeded row.
        assertEquals(1, pending());

        // Forcing STATIONARY with a locked fix sets up the geofence case. An ACTION_GEOFENCE_EVENT
        // start command then puts the engine back into MOVING.
        AdaptiveTrackingEngine engine = service.trackingEngine;
        engine.state = TrackingState.STATIONARY;
        engine.lockedLocation = fix(12.9, 77.6, 10, 0, 1000);
        service.onStartCommand(new Intent("com.example.prs.ACTION_GEOFENCE_EVENT"), 0, 3);
        assertEquals(TrackingState.MOVING, engine.state);
    }

    @Test
    public void fixesWaitWhileTheBackendIsDownAndGoLater() throws Exception {
        LocationService service = start(login()).get();
        // The backend is stopped before any fix arrives, so uploads fail and rows have to stay
        // queued.
        backend.stop();
        long now = System.currentTimeMillis();
        TestSupport.deliver(service, fix(12.9000, 77.6000, 8, 3, now));
        // Clearing lastLocTime makes the engine judge the fix 30 s later as if none had been
        // accepted recently.
        service.trackingEngine.lastLocTime = 0;
        TestSupport.deliver(service, fix(12.9010, 77.6000, 8, 3, now + 30000));
        // A 200 m accuracy fix follows; with the backend down, this test pins the pending count at
        // five.
        TestSupport.deliver(service, fix(12.9010, 77.6000, 200, 0, now + 35000));
        assertEquals(5, pending());

        // A flush while the backend is still down keeps all five rows. After restart the same
        // flush empties the queue, and the batch carries the "moving" state.
        service.syncManager.flushCache("scheduler");
        assertEquals(5, pending());
        backend.start();
        service.syncManager.flushCache("scheduler");
        assertEquals(0, pending());
        assertTrue(backend.received("location/batch").get(0).contains("moving"));
    }

    @Test
    public void processLocationUpdateDropsBadFixesAndSmoothsTheRest() throws Exception {
        LocationService service = start(login()).get();
        AdaptiveTrackingEngine engine = service.trackingEngine;
        long now = System.currentTimeMillis();

        // An 80 m fix is still written to last_lat, yet the engine leaves lastLoc null. Prefs hold
        // the raw latest position, while the engine keeps only fixes that pass its checks.
        service.processLocationUpdate(fix(13.5, 77.6, 80, 0, now));
        assertEquals(13.5f, prefs().getFloat("last_lat", 0), 0.0001f);
        assertNull(engine.lastLoc);

        // With 10 m accuracy and 3 m/s it becomes lastLoc, and one row is queued.
        Location first = fix(12.9, 77.6, 10, 3, now);
        service.processLocationUpdate(first);
        assertSame(first, engine.lastLoc);
        assertEquals(1, pending());

        // 12.91 is about 1.1 km north of the first fix after 10 s, roughly 110 m/s, and is not
        // accepted. The 2 m step at the same time is not accepted either and is only kept in
        // recentFixes, which then holds one entry.
        service.processLocationUpdate(fix(12.91, 77.6, 10, 3, now + 10000));
        assertSame(first, engine.lastLoc);
        service.processLocationUpdate(fix(12.90002, 77.6, 10, 3, now + 10000));
        assertEquals(1, engine.recentFixes.size());

        // With lastLocTime cleared, 12.9009, about 100 m away, is accepted. Its latitude is pulled
        // toward the previous fix in place, so the same Location ends strictly between 12.9 and
        // 12.9009.
        engine.lastLocTime = 0;
        Location second = fix(12.9009, 77.6, 10, 3, now + 20000);
        service.processLocationUpdate(second);
        assertTrue(second.getLatitude() > 12.9 && second.getLatitude() < 12.9009);
        assertSame(second, engine.lastLoc);
        assertEquals(2, pending());

        // A 50 m/s speed is refused even with lastLocTime cleared, so second stays lastLoc.
        engine.lastLocTime = 0;
        service.processLocationUpdate(fix(12.903, 77.6, 10, 50, now + 25000));
        assertSame(second, engine.lastLoc);
    }

    @Test
    public void stateMachineEntersStationaryAndBreaksOut() throws Exception {
        LocationService service = start(login()).get();
        AdaptiveTrackingEngine engine = service.trackingEngine;
        long now = System.currentTimeMillis();
        service.processLocationUpdate(fix(12.9, 77.6, 10, 3, now));
        // Backdating lastUpdateTs by 400 s makes the next slow step of about 22 m switch the
        // engine to STATIONARY.
        engine.lastUpdateTs = now - 400000;

        service.processLocationUpdate(fix(12.9002, 77.6, 10, 0.1f, now + 10000));
        assertEquals(TrackingState.STATIONARY, engine.state);
        assertNotNull(engine.lockedLocation);
        // Entering STATIONARY reconfigures the fused manager to priority 102 and a 120000 ms (2
        // minute) interval.
        assertEquals(102, service.fusedLocationManager.priority);
        assertEquals(120000L, service.fusedLocationManager.intervalMs);

        // A fix about 11 m from the lock keeps STATIONARY. One about 111 m away returns to MOVING,
        // becomes lastLoc and restores priority 100.
        service.processLocationUpdate(fix(12.9001, 77.6, 10, 1, now + 20000));
        assertEquals(TrackingState.STATIONARY, engine.state);
        Location away = fix(12.9010, 77.6, 10, 2, now + 60000);
        service.processLocationUpdate(away);
        assertEquals(TrackingState.MOVING, engine.state);
        assertSame(away, engine.lastLoc);
        assertEquals(100, service.fusedLocationManager.priority);
    }

    @Test
    public void engineLocksTheCleanestRecentFixAndResets() throws Exception {
        LocationService service = start(login()).get();
        AdaptiveTrackingEngine engine = service.trackingEngine;
        // The three candidates differ in one field each: slow moves at 1 m/s, fast at 3 m/s, and
        // vague has 40 m accuracy.
        Location slow = fix(12.9, 77.6, 10, 1, 1000);
        Location fast = fix(12.9001, 77.6, 10, 3, 2000);
        Location vague = fix(12.9002, 77.6, 40, 3, 3000);
        engine.recentFixes.add(fast);
        engine.recentFixes.add(slow);
        engine.recentFixes.add(vague);
        // With both 10 m fixes present, fast is the one locked although slow moves less; vague
        // loses on accuracy.
        engine.enterStationary();
        assertSame(fast, engine.lockedLocation);

        // Without fast, slow is locked over the 40 m fix.
        engine.recentFixes.clear();
        engine.recentFixes.add(slow);
        engine.recentFixes.add(vague);
        engine.enterStationary();
        assertSame(slow, engine.lockedLocation);

        // When every candidate is 40 m, the lock is their mean: (12.0 + 13.0) / 2 = 12.5 latitude.
        engine.recentFixes.clear();
        engine.recentFixes.add(fix(12.0, 77.0, 40, 0, 1000));
        engine.recentFixes.add(fix(13.0, 78.0, 40, 0, 2000));
        engine.enterStationary();
        assertEquals(12.5, engine.lockedLocation.getLatitude(), 1e-9);

        // resetToMoving drops the lock and the candidates and restarts tracking at priority 100.
        engine.resetToMoving();
        assertEquals(TrackingState.MOVING, engine.state);
        assertNull(engine.lockedLocation);
        assertTrue(engine.recentFixes.isEmpty());
        assertEquals(100, service.fusedLocationManager.priority);
        assertTrue(service.fusedLocationManager.isTracking);
    }

    @Test
    public void notificationShowsTrackingStateOrDisabledGps() throws Exception {
        LocationService service = start(login()).get();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The idleUntil call has a condition that is never true, so it only pumps the main looper
        // for 100 ms before the notification is read.
        new TrackingNotificationTask(service, 1).invoke();
        TestSupport.idleUntil(() -> false, 100);
        // The text follows the engine state: Moving here, Stationary once the state is forced.
        assertEquals("Tracking: Moving", text(shadowOf(manager).getNotification(1)));

        service.trackingEngine.state = TrackingState.STATIONARY;
        new TrackingNotificationTask(service, 1).invoke();
        TestSupport.idleUntil(() -> false, 100);
        assertEquals("Tracking: Stationary", text(shadowOf(manager).getNotification(1)));

        LocationManager locations = context.getSystemService(LocationManager.class);
        // With both providers off, the turn-on-GPS message replaces the state text.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        new TrackingNotificationTask(service, 1).invoke();
        TestSupport.idleUntil(() -> false, 100);
        assertEquals("Please turn on GPS to continue tracking", text(shadowOf(manager).getNotification(1)));
    }

    @Test
    public void onDestroyStopsEverythingAndWipesOnlyAfterAUserStop() throws Exception {
        ServiceController<LocationService> controller = start(login());
        LocationService service = controller.get();
        // The 1 ms timestamp does not matter; the row only gives destroy something to keep or
        // wipe.
        LocationDatabase.getInstance(context).insert(12.9, 77.6, 1L, false, "moving");
        // A plain destroy stops location updates and unregisters the network callback and the
        // providers receiver, but keeps queued rows.
        controller.destroy();
        assertFalse(LocationService.isRunning);
        assertFalse(service.fusedLocationManager.isTracking);
        assertTrue(shadowOf(context.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty());
        assertFalse(shadowOf((Application) context).hasReceiverForIntent(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION)));
        assertEquals(1, pending());

        ServiceController<LocationService> second = start(login());
        LocationDatabase.getInstance(context).insert(12.9, 77.6, 1L, false, "moving");
        // With user_stopped set before destroy, the queue is wiped and auto_checkout is cancelled,
        // which its finished state shows.
        prefs().edit().putBoolean("user_stopped", true).commit();
        second.destroy();
        assertEquals(0, pending());
        assertTrue(WorkManager.getInstance(context).getWorkInfosForUniqueWork("auto_checkout").get().get(0).getState().isFinished());
    }
}
