/* The start: MainActivity from the manifest answers the tracking channel; each call group. */
package com.example.prs;

import static com.example.prs.TestSupport.args;
import static com.example.prs.TestSupport.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import app.location.LocationDatabase;
import app.location.LocationSyncManager;
import backend.BackendStub;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class TrackingChannelTest {
    private final BackendStub backend = new BackendStub();
    private String baseUrl;
    private MainActivity activity;
    private ShadowApplication app;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        baseUrl = backend.start();
        // setup() runs the activity's full start, so the tracking channel handler is registered
        // before any call.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = shadowOf((Application) TestSupport.context());
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private Map<String, Object> login() {
        // The URL travels in the call arguments here, whereas the service tests put it into prefs.
        return args("user_id", 7, "bearer_token", "token-7", "device_id", "dev-1", "base_url", baseUrl);
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("LocationPrefs", Context.MODE_PRIVATE);
    }

    @Test
    public void activityFromManifestRegistersTheChannel() {
        assertEquals("com.example.prs", activity.getPackageName());
        // An unknown method answered with notImplemented shows the handler is attached.
        TestSupport.Reply reply = call(activity, "noSuchMethod", null);
        assertEquals("notImplemented", reply.kind);
    }

    @Test
    public void startServiceChecksArgumentsPermissionAndStartsOnce() {
        // An empty token and a missing user_id are both rejected with INVALID_ARGS. Without
        // location permission the call fails with PERMISSION_ERROR and no service start is
        // requested.
        TestSupport.Reply noToken = call(activity, "startService", args("user_id", 7, "bearer_token", ""));
        assertEquals("INVALID_ARGS", noToken.code);
        TestSupport.Reply noUser = call(activity, "startService", args("bearer_token", "t"));
        assertEquals("INVALID_ARGS", noUser.code);
        TestSupport.Reply noPermission = call(activity, "startService", login());
        assertEquals("PERMISSION_ERROR", noPermission.code);
        assertNull(app.peekNextStartedService());

        TestSupport.grantLocation();
        // A successful start clears a leftover user_stopped, so an earlier stop does not block
        // tracking.
        prefs().edit().putBoolean("user_stopped", true).commit();
        TestSupport.Reply started = call(activity, "startService", login());
        // Success is the integer 200, after the token is stored and ApiConfig.baseUrl is set.
        assertEquals(200, started.value);
        assertEquals("token-7", prefs().getString("bearer_token", null));
        assertFalse(prefs().contains("user_stopped"));
        assertEquals(baseUrl, config.ApiConfig.baseUrl);
        // peek leaves the intent in place for hostStartedService to take.
        Intent intent = app.peekNextStartedService();
        assertEquals(LocationService.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("is_visit_started", false));

        // With the service running, a second startService still answers 200 but requests no new
        // start.
        TestSupport.hostStartedService();
        assertTrue(LocationService.isRunning);
        TestSupport.Reply again = call(activity, "startService", login());
        assertEquals(200, again.value);
        assertNull(app.getNextStartedService());
    }

    @Test
    public void queriesAnswerFromPrefsDatabaseAndDevice() throws Exception {
        // Before any start, both queries answer false.
        assertEquals(false, call(activity, "isTrackingRunning", null).value);
        assertEquals(false, call(activity, "hasPendingLocations", null).value);
        TestSupport.grantLocation();
        call(activity, "startService", login());
        ServiceController<LocationService> service = TestSupport.hostStartedService();
        assertEquals(true, call(activity, "isTrackingRunning", null).value);

        LocationDatabase.getInstance(activity).insert(12.9, 77.6, System.currentTimeMillis(), false, "moving");
        assertEquals(true, call(activity, "hasPendingLocations", null).value);

        // setAppForeground sets LocationSyncManager.isInForeground. After the switch to background
        // the pending row is uploaded as a batch, and hasPendingLocations turns false.
        assertEquals(true, call(activity, "setAppForeground", args("is_foreground", true)).value);
        assertTrue(LocationSyncManager.isInForeground);
        assertEquals(true, call(activity, "setAppForeground", args("is_foreground", false)).value);
        assertFalse(LocationSyncManager.isInForeground);
        assertTrue(TestSupport.idleUntil(() -> backend.received("location/batch").size() == 1, 5000));
        assertTrue(TestSupport.idleUntil(() -> !(Boolean) call(activity, "hasPendingLocations", null).value, 5000));

        // The shadow PowerManager does not report the app as exempt by default.
        assertEquals(false, call(activity, "isIgnoringBatteryOptimizations", null).value);
        // The manufacturer is answered in lower case.
        assertEquals(android.os.Build.MANUFACTURER.toLowerCase(), call(activity, "getDeviceManufacturer", null).value);
        service.destroy();
    }

    @Test
    public void batterySettingsOpenTheRightScreens() {
        PowerManager power = activity.getSystemService(PowerManager.class);
        // When the app is not exempt, the request screen opens with a package: URI.
        assertEquals(true, call(activity, "openBatterySettings", null).value);
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", request.getAction());
        assertEquals("package:com.example.prs", request.getDataString());

        // Once the app is exempt, the call still answers true but opens nothing.
        shadowOf(power).setIgnoringBatteryOptimizations("com.example.prs", true);
        assertEquals(true, call(activity, "openBatterySettings", null).value);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A listed manufacturer opens an explicit settings component; an unlisted one answers
        // false.
        assertEquals(true, call(activity, "openOemBatterySettings", args("manufacturer", "xiaomi")).value);
        assertNotNull(shadowOf(activity).getNextStartedActivity().getComponent());
        assertEquals(false, call(activity, "openOemBatterySettings", args("manufacturer", "nokia")).value);
    }

    @Test
    public void checkOutFlushesPunchesOutAndRepliesOnce() throws Exception {
        TestSupport.grantLocation();
        call(activity, "startService", login());
        ServiceController<LocationService> first = TestSupport.hostStartedService();
        LocationDatabase.getInstance(activity).insert(12.9, 77.6, System.currentTimeMillis(), false, "moving");
        prefs().edit().putFloat("last_lat", 12.9f).putFloat("last_lng", 77.6f).commit();

        // online() makes the checkout path see internet, so it flushes before punching out.
        TestSupport.online();
        TestSupport.Reply reply = call(activity, "checkOut", null);
        // checkOut only sends ACTION_CHECKOUT to the service; the test hands that intent to the
        // running controller as Android would.
        assertTrue(TestSupport.idleUntil(() -> app.peekNextStartedService() != null, 5000));
        Intent checkout = app.getNextStartedService();
        assertEquals("com.example.prs.ACTION_CHECKOUT", checkout.getAction());
        first.withIntent(checkout).startCommand(0, 2);

        // The reply arrives only after the checkout completes; the 25 s limit leaves room for the
        // flush and the punch.
        assertTrue(TestSupport.idleUntil(() -> reply.kind != null, 25000));
        assertEquals("success", reply.kind);
        // Checkout yields exactly one batch and one punch containing punch_out, then stops the
        // service and sets user_stopped.
        assertEquals(1, backend.received("location/batch").size());
        assertEquals(1, backend.received("punch").size());
        assertTrue(backend.received("punch").get(0).contains("punch_out"));
        assertFalse(LocationService.isRunning);
        assertTrue(prefs().getBoolean("user_stopped", false));
    }

    @Test
    public void stopServiceClearsEverythingAndStops() throws Exception {
        TestSupport.grantLocation();
        call(activity, "startService", login());
        TestSupport.hostStartedService();
        LocationDatabase.getInstance(activity).insert(12.9, 77.6, 1L, false, "moving");
        app.grantPermissions("android.permission.POST_NOTIFICATIONS");

        // stopService answers true, marks the user stop, wipes queued rows and requests the
        // service stop.
        TestSupport.Reply reply = call(activity, "stopService", null);
        assertEquals(true, reply.value);
        assertTrue(prefs().getBoolean("user_stopped", false));
        assertEquals(0, LocationDatabase.getInstance(activity).getPendingCount());
        Intent stopped = app.getNextStoppedService();
        assertEquals(LocationService.class.getName(), stopped.getComponent().getClassName());
        assertEquals(false, call(activity, "isTrackingRunning", null).value);
    }
}
