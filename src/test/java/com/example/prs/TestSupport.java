/* Shared test plumbing: resets the app's process-wide state, plays the Dart side of a channel call
 * and hosts the services that the app starts. */
package com.example.prs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import org.robolectric.RuntimeEnvironment;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;
import app.location.LocationDatabase;
import app.location.LocationSyncManager;
import app.location.OfflineLogDatabase;
import com.google.android.gms.location.LocationResult;
import io.flutter.plugin.common.MethodChannel;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Holds static helpers only; the private constructor prevents instances.
 */
public final class TestSupport {
    private TestSupport() {}

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Static state outlives a Robolectric test; every test starts from none. */
    public static void reset() throws Exception {
        // The old sync manager's scheduler is stopped before its instance is dropped, so it cannot
        // keep running into the next test.
        LocationService.isRunning = false;
        LocationSyncManager previous = LocationSyncManager.instance;
        if (previous != null) previous.stopScheduler();
        LocationSyncManager.instance = null;
        LocationSyncManager.isInForeground = false;
        OfflineLogDatabase.instance = null;
        // LocationDatabase's instance is cleared through reflection; the other singletons are
        // assigned directly.
        Field field = LocationDatabase.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
        config.ApiConfig.baseUrl = null;
        webview.ErrorReporter.reports.clear();
        // SynchronousExecutor runs enqueued work on the calling thread, so its result is visible
        // as soon as the test driver releases it.
        WorkManagerTestInitHelper.initializeTestWorkManager(context(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    public static void grantLocation() {
        // Grants both fine and coarse location, which the start paths require before tracking
        // begins.
        shadowOf((android.app.Application) context()).grantPermissions(
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
    }

    /** The device's network reports internet, as CheckoutTask asks before it flushes. */
    public static void online() {
        ConnectivityManager manager = context().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The internet capability is attached to whichever network is active at the time of the
        // call.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /** Runs the main looper until the condition holds or the time is up. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // The deadline uses the wall clock, since background threads run in real time.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            // Each round runs the tasks queued on the main looper. The 25 ms sleep lets background
            // threads post results, and the final check catches one that landed during the last
            // sleep.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(25);
        }
        return condition.getAsBoolean();
    }

    public static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        // Arguments alternate key and value, with keys cast to String. An odd count throws
        // ArrayIndexOutOfBoundsException, and no arguments give an empty map.
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    /** Sends a call on the tracking channel as the Dart side does and keeps the reply. */
    public static Reply call(MainActivity activity, String method, Map<String, Object> arguments) {
        Reply reply = new Reply();
        // The handler may answer at once or later, so callers poll the returned Reply's kind.
        activity.messenger.invokeMethod(activity.trackingServiceName, method, arguments, reply);
        return reply;
    }

    /** Takes the next service the app started and runs it as Android does. */
    public static ServiceController<LocationService> hostStartedService() {
        // getNextStartedService consumes the intent, so each started service can be hosted only
        // once.
        Intent intent = shadowOf((android.app.Application) context()).getNextStartedService();
        ServiceController<LocationService> controller = Robolectric.buildService(LocationService.class, intent);
        return controller.create().startCommand(0, 1);
    }

    /** A device fix as the fused provider would deliver it. */
    public static Location fix(double lat, double lng, float accuracy, float speed, long time) {
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setSpeed(speed);
        location.setTime(time);
        // The elapsed time comes from the current clock, so the fix looks fresh to code that
        // checks its age.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    public static void deliver(LocationService service, Location... fixes) {
        // Delivery goes through the fused manager's own callback, so the whole update path runs as
        // it does with the real provider.
        service.fusedLocationManager.locationCallback.onLocationResult(LocationResult.create(Arrays.asList(fixes)));
    }

    public static final class Reply implements MethodChannel.Result {
        /**
         * The fields are volatile because a reply can arrive on another thread while a test polls.
         * kind is written last in error and success, so a thread that sees it set also sees code,
         * message or value.
         */
        public volatile String kind;
        public volatile Object value;
        public volatile String code;
        public volatile String message;

        @Override
        public void notImplemented() {
            kind = "notImplemented";
        }

        @Override
        public void error(String code, String message, Object details) {
            this.code = code;
            this.message = message;
            kind = "error";
        }

        @Override
        public void success(Object value) {
            this.value = value;
            kind = "success";
        }
    }
}
