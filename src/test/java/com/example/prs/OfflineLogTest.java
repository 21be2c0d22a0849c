/* Offline logs: intervals without network stored by LocationService, synced to the backend,
 * kept when it refuses and retried as the "offline_log_sync" work. */
package com.example.prs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Network;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;
import app.location.OfflineLogDatabase;
import app.location.OfflineLogEntry;
import app.location.OfflineLogSyncer;
import app.location.SessionCheckTask;
import backend.BackendStub;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

/**
 * Each test starts from reset state with the stub's URL and a token in prefs, so syncing works
 * without a start intent.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineLogTest {
    private final BackendStub backend = new BackendStub();
    private Context context;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.grantLocation();
        String baseUrl = backend.start();
        context = TestSupport.context();
        prefs().edit().putString("base_url", baseUrl).putString("bearer_token", "token-7").commit();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("LocationPrefs", Context.MODE_PRIVATE);
    }

    private List<OfflineLogEntry> pending() {
        return OfflineLogDatabase.getInstance(context).getPendingLogs();
    }

    /**
     * Unlike LocationServiceTest, this start intent has no device_id.
     */
    private LocationService startService() {
        Intent intent = new Intent(context, LocationService.class).putExtra("user_id", 7)
                .putExtra("bearer_token", "token-7").putExtra("is_visit_started", true);
        return Robolectric.buildService(LocationService.class, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void networkLostThenFoundStoresTheIntervalAndSyncsIt() throws Exception {
        LocationService service = startService();
        // onLost records the engine's last position, so one is set first.
        service.trackingEngine.lastLoc = TestSupport.fix(12.9, 77.6, 10, 0, 1000);
        // The network handle is only passed to the callbacks, so any id works.
        Network network = ShadowNetwork.newInstance(1);

        // The first loss stores the start time and position. A second loss must keep the original
        // time, so repeated callbacks do not restart the interval.
        service.networkCallback.onLost(network);
        long from = prefs().getLong("network_offline_from", 0);
        assertTrue(from > 0);
        assertEquals(12.9f, prefs().getFloat("network_offline_lat", 0), 0.0001f);
        service.networkCallback.onLost(network);
        assertEquals(from, prefs().getLong("network_offline_from", 0));

        // onAvailable removes the open-interval keys at once. The sync and row deletion finish
        // later, hence the polling.
        service.networkCallback.onAvailable(network);
        assertFalse(prefs().contains("network_offline_from"));
        assertTrue(TestSupport.idleUntil(() -> backend.received("sync-offline-logs").size() == 1, 5000));
        assertTrue(TestSupport.idleUntil(() -> pending().isEmpty(), 5000));

        // A second loss-and-return cycle produces a second sync, so the callback still works after
        // the first interval is closed.
        service.networkCallback.onLost(network);
        service.networkCallback.onAvailable(network);
        assertTrue(TestSupport.idleUntil(() -> backend.received("sync-offline-logs").size() == 2, 5000));
    }

    @Test
    public void syncerRemovesRowsOnlyWhenTheBackendAcceptsThem() {
        OfflineLogDatabase store = OfflineLogDatabase.getInstance(context);
        // getInstance gives the same store whichever context it receives.
        assertSame(store, OfflineLogDatabase.getInstance(context.getApplicationContext()));
        store.insertLog("2026-12-24T10:00:00.000+05:30", "2026-12-24T10:05:00.000+05:30", 12.9, 77.6);
        config.ApiConfig.baseUrl = backend.baseUrl();

        // A refusing backend and an unreachable one both make syncLogs return false and leave the
        // row in place.
        backend.refusing = true;
        assertFalse(new OfflineLogSyncer(context).syncLogs("token-7", "dev-1"));
        assertEquals(1, pending().size());
        backend.stop();
        assertFalse(new OfflineLogSyncer(context).syncLogs("token-7", "dev-1"));
        assertEquals(1, pending().size());

        // deleteSynced removes only the ids it is given; id + 1 matches no row.
        ArrayList<Long> other = new ArrayList<>();
        other.add(pending().get(0).id + 1);
        store.deleteSynced(other);
        assertEquals(1, pending().size());
    }

    @Test
    public void failedRecoveryQueuesOneUniqueRetryThatSyncsLater() throws Exception {
        LocationService service = startService();
        // The start and end strings are arbitrary; only the row's presence matters.
        OfflineLogDatabase.getInstance(context).insertLog("a", "b", 12.9, 77.6);
        backend.refusing = true;
        // Two session checks against a refusing backend leave a single enqueued "offline_log_sync"
        // work waiting on its constraints, not two.
        new SessionCheckTask(service, prefs(), 0).invoke();
        new SessionCheckTask(service, prefs(), 0).invoke();
        List<WorkInfo> works = WorkManager.getInstance(context).getWorkInfosForUniqueWork("offline_log_sync").get();
        assertEquals(1, works.size());
        assertEquals(WorkInfo.State.ENQUEUED, works.get(0).getState());

        backend.refusing = false;
        // Meeting the constraints runs the work at once on the SynchronousExecutor set in
        // TestSupport.reset. With the backend accepting, it succeeds and empties the store.
        WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(works.get(0).getId());
        assertEquals(WorkInfo.State.SUCCEEDED,
                WorkManager.getInstance(context).getWorkInfoById(works.get(0).getId()).get().getState());
        assertTrue(pending().isEmpty());
        // The stub records a single sync request in all.
        assertEquals(1, backend.received("sync-offline-logs").size());
    }
}
