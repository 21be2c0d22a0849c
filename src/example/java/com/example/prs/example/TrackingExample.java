/*
 * The start: hosts the app under Robolectric as Android would, and plays the Dart side of the
 * "com.example.prs/tracking" channel. Arguments are key=value pairs, or @file for a properties
 * file (see src/example/session.properties): user_id, bearer_token, device_id, base_url,
 * manufacturer, is_foreground and fixes. Each call and its reply is printed, as is every post the
 * backend stand-in receives.
 */
package com.example.prs.example;

import static org.robolectric.Shadows.shadowOf;

import alarm.AutoCheckoutScheduler;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Network;
import android.os.BatteryManager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;
import app.location.LocationDatabase;
import app.location.OfflineLogDatabase;
import backend.BackendStub;
import com.example.prs.AutoCheckoutReminderActivity;
import com.example.prs.LocationService;
import com.example.prs.MainActivity;
import com.example.prs.R;
import com.example.prs.TestSupport;
import java.io.FileReader;
import java.io.Reader;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetwork;

/**
 * Runs the whole scripted session as one Robolectric test, so the Android shadows are in place;
 * main drives it through JUnitCore, and the fields below are shared by the helpers and the steps
 * of run.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingExample {
    /**
     * Filled by readArguments and read only through arg, which treats a blank value as absent.
     */
    private final Properties session = new Properties();
    /**
     * Used as the default base_url and started and stopped between phases, so some posts land
     * while it is down.
     */
    private final BackendStub backend = new BackendStub();
    /**
     * Set in run before the first call, because call and show send every method through this
     * activity.
     */
    private MainActivity activity;
    private Application app;

    /**
     * A JUnit runner cannot pass arguments to a test, so they travel in the system property
     * "example.args" joined by newlines, and readArguments splits them again; the exit code is 0
     * only if the test passed.
     */
    public static void main(String[] args) throws Exception {
        System.setProperty("example.args", String.join("\n", args));
        org.junit.runner.Result result = JUnitCore.runClasses(TrackingExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("FAILED: " + failure.getMessage());
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private void readArguments() throws Exception {
        // Arguments apply in order, so "@s.properties user_id=7" loads the file and then replaces
        // its user_id; with no arguments the split yields one empty string, which matches neither
        // branch.
        for (String arg : System.getProperty("example.args", "").split("\n")) {
            if (arg.startsWith("@")) {
                try (Reader reader = new FileReader(arg.substring(1))) {
                    session.load(reader);
                }
            } else if (arg.contains("=")) {
                // Splits at the first '=', so "a=b=c" stores key "a" with value "b=c".
                session.setProperty(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
            }
        }
    }

    private String arg(String key, String fallback) {
        // A missing key, or one set to spaces, gives "" after trim, so "device_id=  " falls back
        // like an absent key.
        String value = session.getProperty(key, "").trim();
        return value.isEmpty() ? fallback : value;
    }

    private Map<String, Object> login() {
        return TestSupport.args("user_id", Integer.parseInt(arg("user_id", "-1")), "bearer_token", arg("bearer_token", ""),
                "device_id", arg("device_id", ""), "base_url", arg("base_url", backend.baseUrl()));
    }

    private Object call(String method, Map<String, Object> arguments) throws Exception {
        return show(method, arguments, TestSupport.call(activity, method, arguments));
    }

    private Object show(String method, Map<String, Object> arguments, TestSupport.Reply reply) throws Exception {
        // Waits, with a limit of 25000, for the reply to get a kind; any kind other than success
        // or error is shown as "not implemented", and with no kind the line reads "no reply".
        TestSupport.idleUntil(() -> reply.kind != null, 25000);
        String shown = reply.kind == null ? "no reply"
                : reply.kind.equals("success") ? "success: " + reply.value
                : reply.kind.equals("error") ? "error: " + reply.code + " " + reply.message : "not implemented";
        System.out.println("[dart] " + method + (arguments == null ? "" : " " + arguments) + " -> " + shown);
        // The value is returned whatever the kind, so callers get null for an error or a missing
        // reply.
        return reply.value;
    }

    /** Runs a service that the app started, or hands a later start to the running one. */
    private ServiceController<LocationService> host(ServiceController<LocationService> running) {
        // Each started-service intent is taken from the queue once; when none is queued, the
        // controller passed in stays current.
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) return running;
        System.out.println("[host] start " + intent.getComponent().getShortClassName()
                + (intent.getAction() == null ? "" : " " + intent.getAction()));
        // While the service reports itself running, a later start goes to that same instance as
        // start id 2 instead of creating a second one.
        if (running != null && LocationService.isRunning) return running.withIntent(intent).startCommand(0, 2);
        // A service that stopped itself is destroyed first, so its lifecycle ends before a new
        // instance is created with start id 1.
        if (running != null && shadowOf(running.get()).isStoppedBySelf()) running.destroy();
        return Robolectric.buildService(LocationService.class, intent).create().startCommand(0, 1);
    }

    private WorkInfo.State fire(String uniqueWork) throws Exception {
        List<WorkInfo> works = WorkManager.getInstance(app).getWorkInfosForUniqueWork(uniqueWork).get();
        // Takes the newest entry for the name, and throws if the name has no work enqueued.
        WorkInfo work = works.get(works.size() - 1);
        // Marking constraints and the initial delay as met lets the test driver run the work now,
        // not at its scheduled time.
        WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(work.getId());
        WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(work.getId());
        WorkInfo.State state = WorkManager.getInstance(app).getWorkInfoById(work.getId()).get().getState();
        System.out.println("[host] work " + uniqueWork + " fired -> " + state);
        return state;
    }

    private void providers(boolean on) {
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
        System.out.println("[host] location providers " + (on ? "on" : "off"));
    }

    private void pause() throws Exception {
        // The condition is never true, so this always lets background work run for the full 700
        // limit.
        TestSupport.idleUntil(() -> false, 700);
    }

    @Test
    public void run() throws Exception {
        readArguments();
        TestSupport.reset();
        backend.start();
        System.out.println("[host] backend stand-in on " + backend.baseUrl());
        app = (Application) TestSupport.context();
        // A fixed battery level of 76 for anything the app reads from BatteryManager.
        shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 76);
        TestSupport.online();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        call("getDeviceManufacturer", null);
        call("isIgnoringBatteryOptimizations", null);
        call("openBatterySettings", null);
        call("openOemBatterySettings", TestSupport.args("manufacturer", arg("manufacturer", "")));
        // The first start has an empty bearer token and the second comes before location
        // permission; host is first called after the third.
        call("startService", TestSupport.args("user_id", Integer.parseInt(arg("user_id", "-1")), "bearer_token", ""));
        call("startService", login());
        TestSupport.grantLocation();
        System.out.println("[host] location permission granted");
        call("startService", login());
        ServiceController<LocationService> service = host(null);
        // A start while the service runs goes to the running instance through host.
        call("startService", login());
        service = host(service);
        call("isTrackingRunning", null);
        pause();

        // Kept so later steps can reach the engine and the network callback of this instance
        // directly.
        LocationService tracking = service.get();
        // With the backend down, fixes recorded from here stay pending in the database.
        backend.stop();
        System.out.println("[host] backend stopped");
        long time = System.currentTimeMillis();
        // fixes is a ';'-separated list of four comma-separated numbers per entry, two parsed as
        // doubles and two as floats, passed to TestSupport.fix in that order; a trailing ';' gives
        // an empty entry, which is skipped.
        for (String entry : arg("fixes", "").split(";")) {
            if (entry.trim().isEmpty()) continue;
            String[] part = entry.trim().split(",");
            Location fix = TestSupport.fix(Double.parseDouble(part[0]), Double.parseDouble(part[1]),
                    Float.parseFloat(part[2]), Float.parseFloat(part[3]), time);
            // Compared by reference: the fix counts as a new point only if the engine replaced its
            // lastLoc object.
            Location before = tracking.trackingEngine.lastLoc;
            // The fixes are 30 s apart: the engine's last point is moved back by as much.
            tracking.trackingEngine.lastLocTime -= 30000;
            TestSupport.deliver(tracking, fix);
            System.out.println("[device] fix " + entry.trim() + " -> "
                    + (tracking.trackingEngine.lastLoc != before ? "recorded as a point" : "not a new point")
                    + ", state " + tracking.trackingEngine.state);
            time += 30000;
        }
        call("hasPendingLocations", null);
        call("setAppForeground", TestSupport.args("is_foreground", Boolean.parseBoolean(arg("is_foreground", "false"))));
        pause();
        call("hasPendingLocations", null);
        backend.start();
        System.out.println("[host] backend started again");
        call("setAppForeground", TestSupport.args("is_foreground", true));
        call("setAppForeground", TestSupport.args("is_foreground", false));
        // After the backend restarts and the app goes to the foreground and back, this waits up to
        // 5000 for the pending fixes to drain.
        TestSupport.idleUntil(() -> LocationDatabase.getInstance(app).getPendingCount() == 0, 5000);
        call("hasPendingLocations", null);

        providers(false);
        pause();
        providers(true);
        pause();

        // The same Network object is lost and regained twice; each round opens an offline interval
        // in LocationPrefs and closes it into an offline log entry.
        Network network = ShadowNetwork.newInstance(1);
        for (int round = 1; round <= 2; round++) {
            System.out.println("[host] network lost (" + round + ")");
            tracking.networkCallback.onLost(network);
            System.out.println("[host] network back (" + round + ")");
            tracking.networkCallback.onAvailable(network);
            pause();
        }
        backend.refusing = true;
        System.out.println("[host] backend refusing; network lost and back");
        tracking.networkCallback.onLost(network);
        tracking.networkCallback.onAvailable(network);
        pause();
        // The count before and after firing offline_log_sync shows whether the logs kept while the
        // backend refused are sent once it accepts again.
        System.out.println("[host] offline logs kept: " + OfflineLogDatabase.getInstance(app).getPendingLogs().size());
        backend.refusing = false;
        fire("offline_log_sync");
        System.out.println("[host] offline logs kept: " + OfflineLogDatabase.getInstance(app).getPendingLogs().size());

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The next scheduled alarm is the reminder set by AutoCheckoutScheduler; sending its
        // PendingIntent queues the activity start read below.
        ShadowAlarmManager.ScheduledAlarm reminder = alarms.getNextScheduledAlarm();
        System.out.println("[host] reminder alarm fires (due " + new java.util.Date(reminder.getTriggerAtMs()) + ")");
        reminder.operation.send();
        // Kept so the same intent can open a second reminder screen after tracking has stopped.
        Intent opened = shadowOf(app).getNextStartedActivity();
        AutoCheckoutReminderActivity popup = Robolectric.buildActivity(AutoCheckoutReminderActivity.class, opened).setup().get();
        System.out.println("[screen] " + popup.getString(R.string.reminder_title) + " - pressed \"" + popup.getString(R.string.reminder_open_app) + "\"");
        popup.findViewById(R.id.btn_open_app).performClick();
        System.out.println("[host] opened " + shadowOf(app).getNextStartedActivity().getComponent().getShortClassName());

        // The reply is taken but not awaited yet: the check-out queues a service start that host
        // must run first, and peek leaves that start in the queue for host.
        TestSupport.Reply checkOut = TestSupport.call(activity, "checkOut", null);
        TestSupport.idleUntil(() -> shadowOf(app).peekNextStartedService() != null, 5000);
        service = host(service);
        show("checkOut", null, checkOut);
        call("isTrackingRunning", null);
        call("stopService", null);
        call("isTrackingRunning", null);
        call("noSuchMethod", null);

        AutoCheckoutReminderActivity late = Robolectric.buildActivity(AutoCheckoutReminderActivity.class, opened).setup().get();
        System.out.println("[screen] pressed \"" + late.getString(R.string.reminder_clock_out) + "\" with no session");
        late.findViewById(R.id.btn_clock_out).performClick();
        // Any AutoCheckoutWorker whose id is not in the unique auto_checkout work was enqueued
        // some other way, so the loop prints the state of those only.
        List<WorkInfo> scheduled = WorkManager.getInstance(app).getWorkInfosForUniqueWork("auto_checkout").get();
        for (WorkInfo work : WorkManager.getInstance(app).getWorkInfosByTag("com.example.prs.AutoCheckoutWorker").get()) {
            if (scheduled.stream().noneMatch(other -> other.getId().equals(work.getId()))) {
                System.out.println("[host] AutoCheckoutWorker without a token -> " + work.getState());
            }
        }

        call("startService", login());
        service = host(service);
        AutoCheckoutScheduler.schedule(app);
        // schedule enqueues auto_checkout with a delay until the configured time; fire runs it at
        // once, and host then takes any service start it caused.
        fire("auto_checkout");
        service = host(service);
        pause();
        call("isTrackingRunning", null);

        // Stopped before the counts are read, so the lists of received posts no longer change.
        backend.stop();
        for (String path : new String[] {"location", "location/batch", "sync-offline-logs", "punch"}) {
            System.out.println("[backend] kept " + backend.received(path).size() + " post(s) on /api/" + path);
        }
    }
}
