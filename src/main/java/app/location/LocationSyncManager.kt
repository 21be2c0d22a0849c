/*
 * Records accepted fixes into LocationDatabase and sends them to the backend in batches
 * (POST base_url + "location/batch"): on a timer while the app is in the background, on demand
 * through syncBatch, flushCache and flushAllBlocking. Sent rows are deleted only on a 2xx reply.
 */
package app.location

import android.content.Context
import android.util.Log
import config.ApiConfig
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class LocationSyncManager(context: Context) {

    @JvmField val lock: Any = LocationDatabase.LOCK
    @JvmField val database: LocationDatabase = LocationDatabase.getInstance(context)
    var bearerToken: String = context.getSharedPreferences("LocationPrefs", Context.MODE_PRIVATE).getString("bearer_token", "") ?: ""
    var deviceId: String = context.getSharedPreferences("LocationPrefs", Context.MODE_PRIVATE).getString("device_id", "") ?: ""

    private val client = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build()
    private var executor: ScheduledExecutorService? = null
    private var task: ScheduledFuture<*>? = null

    init {
        instance = this
    }

    fun recordLocation(latitude: Double, longitude: Double, timestamp: Long, isMock: Boolean, tripState: String) {
        synchronized(lock) { database.insert(latitude, longitude, timestamp, isMock, tripState) }
    }

    /** Sends the oldest pending rows; true when there was nothing to send or the backend took them. */
    fun syncBatch(): Boolean {
        val rows = synchronized(lock) { database.getPending(BATCH_SIZE) }
        if (rows.isEmpty()) return true
        val array = JSONArray()
        for (row in rows) {
            array.put(
                JSONObject().put("latitude", row.latitude).put("longitude", row.longitude)
                    .put("timestamp", row.timestamp).put("is_mock", row.isMock).put("trip_state", row.tripState)
            )
        }
        val request = Request.Builder()
            .url((ApiConfig.baseUrl ?: "https://backend.example/api/") + "location/batch")
            .addHeader("Authorization", "Bearer $bearerToken")
            .addHeader("X-Device-ID", deviceId)
            .post(JSONObject().put("locations", array).toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        return try {
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    synchronized(lock) { database.deleteSent(rows.map { it.id }) }
                    Log.d(TAG, "Synced ${rows.size} location(s)")
                } else {
                    Log.w(TAG, "Batch refused: HTTP ${response.code}")
                }
                response.isSuccessful
            }
        } catch (e: Exception) {
            Log.w(TAG, "Batch sync failed: ${e.message}")
            false
        }
    }

    /** Sends batches until none are pending or one fails. */
    fun flushCache(reason: String) {
        Log.d(TAG, "Flushing pending locations ($reason)")
        while (synchronized(lock) { database.getPendingCount() } > 0) {
            if (!syncBatch()) return
        }
    }

    /** Like flushCache, but gives up after timeoutMs. */
    fun flushAllBlocking(timeoutMs: Long) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline && synchronized(lock) { database.getPendingCount() } > 0) {
            if (!syncBatch()) return
        }
    }

    /** Runs a sync every intervalSeconds, replacing the earlier timer; skipped while the app is in the foreground. */
    @Synchronized
    fun startScheduler(intervalSeconds: Long) {
        task?.cancel(false)
        val ex = executor ?: Executors.newSingleThreadScheduledExecutor().also { executor = it }
        task = ex.scheduleWithFixedDelay({ if (!isInForeground) flushCache("scheduler") }, intervalSeconds, intervalSeconds, TimeUnit.SECONDS)
    }

    @Synchronized
    fun stopScheduler() {
        task?.cancel(false)
        executor?.shutdownNow()
        executor = null
        task = null
    }

    /** Drops every row not yet sent. */
    fun clearLocalData() {
        synchronized(lock) { database.clearAll() }
    }

    companion object {
        private const val TAG = "LocationSyncManager"
        private const val BATCH_SIZE = 100

        @JvmField
        @Volatile
        var isInForeground = false

        @JvmField
        @Volatile
        var instance: LocationSyncManager? = null
    }
}
