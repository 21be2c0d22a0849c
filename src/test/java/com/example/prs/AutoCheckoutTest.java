/* Auto check-out: the scheduled work and reminder, the worker against the backend, the reminder's
 * buttons and the restart cancel. */
package com.example.prs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alarm.AutoCheckoutScheduler;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;
import app.location.LocationDatabase;
import app.location.OfflineLogDatabase;
import backend.BackendStub;
import java.util.Calendar;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AutoCheckoutTest {
    /**
     * A fresh backend stub starts before each test and stops after it; baseUrl is its address,
     * which the worker test stores as base_url.
     */
    private final BackendStub backend = new BackendStub();
    private String baseUrl;
    private Context context;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        baseUrl = backend.start();
        context = TestSupport.context();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("LocationPrefs", Context.MODE_PRIVATE);
    }

    /**
     * Lists all work under the unique name auto_checkout and takes the last entry; with nothing
     * scheduled, the list lookup throws.
     */
    private WorkInfo autoCheckout() throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(context).getWorkInfosForUniqueWork("auto_checkout").get();
        return infos.get(infos.size() - 1);
    }

    /** Schedules as LocationService does and lets the work fall due. */
    private WorkInfo fire() throws Exception {
        AutoCheckoutScheduler.schedule(context);
        // The test driver marks the initial delay as met so the worker runs now; the state is then
        // read again.
        WorkManagerTestInitHelper.getTestDriver(context).setInitialDelayMet(autoCheckout().getId());
        return autoCheckout();
    }

    @Test
    public void scheduleQueuesTheWorkAndTheReminderAndCancelRemovesBoth() throws Exception {
        // Scheduling queues the work and one alarm within the next day whose PendingIntent opens
        // the reminder activity. cancel marks the work CANCELLED and removes that alarm.
        AutoCheckoutScheduler.schedule(context);
        assertEquals(WorkInfo.State.ENQUEUED, autoCheckout().getState());
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm reminder = alarms.getNextScheduledAlarm();
        long now = System.currentTimeMillis();
        assertTrue(reminder.getTriggerAtMs() > now && reminder.getTriggerAtMs() <= now + 24 * 3600_000L);
        Intent opens = shadowOf(reminder.operation).getSavedIntent();
        assertEquals(AutoCheckoutReminderActivity.class.getName(), opens.getComponent().getClassName());

        AutoCheckoutScheduler.cancel(context);
        assertEquals(WorkInfo.State.CANCELLED, autoCheckout().getState());
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // From 22:30 the 22:00 slot has passed, so nextAt lands on the following day at 22; from
        // 21:30 it stays on the same day.
        Calendar evening = Calendar.getInstance();
        evening.set(2026, Calendar.DECEMBER, 24, 22, 30, 0);
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(AutoCheckoutScheduler.nextAt("22:00", evening.getTimeInMillis()));
        assertEquals(25, next.get(Calendar.DAY_OF_MONTH));
        assertEquals(22, next.get(Calendar.HOUR_OF_DAY));
        evening.set(Calendar.HOUR_OF_DAY, 21);
        next.setTimeInMillis(AutoCheckoutScheduler.nextAt("22:00", evening.getTimeInMillis()));
        assertEquals(24, next.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void workerPunchesOutClearsAndSignalsTheServiceOrStopsWithoutToken() throws Exception {
        // With no stored token the worker fails and sends no punch.
        assertEquals(WorkInfo.State.FAILED, fire().getState());
        assertTrue(backend.received("punch").isEmpty());

        prefs().edit().putString("bearer_token", "token-7").putString("device_id", "dev-1").putString("base_url", baseUrl)
                .putFloat("last_lat", 12.9f).putFloat("last_lng", 77.6f).commit();
        // With credentials but a refusing backend, the work is enqueued again and the token kept.
        // The services started so far are cleared so the later check sees only the successful
        // run's start.
        backend.refusing = true;
        assertEquals(WorkInfo.State.ENQUEUED, fire().getState());
        assertTrue(prefs().contains("bearer_token"));
        shadowOf((Application) context).clearStartedServices();

        backend.refusing = false;
        // One stored location and one offline log give the successful run something to upload. The
        // run makes one batch request and a punch_out, empties both stores, removes the token,
        // sets user_stopped and starts a service with ACTION_CHECKOUT.
        LocationDatabase.getInstance(context).insert(12.9, 77.6, 1L, false, "moving");
        OfflineLogDatabase.getInstance(context).insertLog("a", "b", 12.9, 77.6);
        assertEquals(WorkInfo.State.SUCCEEDED, fire().getState());
        assertEquals(1, backend.received("location/batch").size());
        assertTrue(backend.received("punch").get(0).contains("\"type\":\"punch_out\""));
        assertEquals(0, LocationDatabase.getInstance(context).getPendingCount());
        assertTrue(OfflineLogDatabase.getInstance(context).getPendingLogs().isEmpty());
        assertFalse(prefs().contains("bearer_token"));
        assertTrue(prefs().getBoolean("user_stopped", false));
        Intent signal = shadowOf((Application) context).getNextStartedService();
        assertEquals("com.example.prs.ACTION_CHECKOUT", signal.getAction());
    }

    @Test
    public void reminderShowsAndItsButtonsActAsWritten() throws Exception {
        ActivityController<AutoCheckoutReminderActivity> controller =
                Robolectric.buildActivity(AutoCheckoutReminderActivity.class).setup();
        AutoCheckoutReminderActivity reminder = controller.get();
        // setup runs the activity through create to resume, so the layout and title are in place
        // before any button is clicked.
        assertEquals(context.getString(R.string.reminder_title),
                ((TextView) reminder.findViewById(R.id.reminder_title)).getText().toString());
        // Clock out queues one AutoCheckoutWorker, found by its class-name tag, opens MainActivity
        // and finishes the reminder.
        reminder.findViewById(R.id.btn_clock_out).performClick();
        assertEquals(1, WorkManager.getInstance(context).getWorkInfosByTag(AutoCheckoutWorker.class.getName()).get().size());
        assertEquals(MainActivity.class.getName(), shadowOf(reminder).getNextStartedActivity().getComponent().getClassName());
        assertTrue(reminder.isFinishing());

        AutoCheckoutReminderActivity open = Robolectric.buildActivity(AutoCheckoutReminderActivity.class).setup().get();
        // Open app only opens MainActivity and finishes; close finishes without starting any
        // activity.
        open.findViewById(R.id.btn_open_app).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(open).getNextStartedActivity().getComponent().getClassName());
        assertTrue(open.isFinishing());

        AutoCheckoutReminderActivity close = Robolectric.buildActivity(AutoCheckoutReminderActivity.class).setup().get();
        close.findViewById(R.id.btn_close).performClick();
        assertNull(shadowOf(close).getNextStartedActivity());
        assertTrue(close.isFinishing());
    }

    @Test
    public void cancelAutoRestartRemovesTheRestartAlarm() {
        // Request code 1 matches the restart PendingIntent, and the user_id extra plays no part in
        // PendingIntent matching. The NO_CREATE lookup after cancelAutoRestart therefore finds
        // nothing only if the PendingIntent itself was cancelled, not just its alarm.
        Intent restart = new Intent(context, LocationService.class).putExtra("user_id", 7);
        PendingIntent pending = PendingIntent.getService(context, 1, restart, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000, pending);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.cancelAutoRestart();
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
        assertNull(PendingIntent.getService(context, 1, restart, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));
    }
}
