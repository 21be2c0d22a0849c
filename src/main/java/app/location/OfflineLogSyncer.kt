/*
 * Moves pending offline location logs from the shared database to the server and removes them
 * locally only after the server accepts them. syncLogs drives the flow: it takes a snapshot of
 * pending entries under the shared lock, calls uploadLogs without holding the lock, and then
 * deletes exactly those entries' ids under the lock. uploadLogs turns the snapshot into a single
 * JSON batch and sends it as an authenticated POST. A rejection or any exception leaves the
 * entries stored for a later call.
 */
package app.location

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import config.ApiConfig
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class OfflineLogSyncer(context: Context) {

    val client: OkHttpClient
    val store: OfflineLogDatabase
    /**
     * The lock object comes from OfflineLogDatabase, so the reads and deletes here are serialized
     * with any other code that synchronizes on OfflineLogDatabase.lock.
     */
    val lock: Any = OfflineLogDatabase.lock

    init {
        client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

        store = OfflineLogDatabase.getInstance(context)
    }

    // ── Upload a batch of offline logs ─────────────────────────────────────────────
    @Throws(IOException::class, JSONException::class)
    fun uploadLogs(logs: ArrayList<OfflineLogEntry>, token: String, deviceId: String): Boolean {
        val logsArray = JSONArray()
        for (log in logs) {
            val obj = JSONObject()
            obj.put("from_time",  log.fromTime)
            obj.put("to_time",    log.toTime)
            obj.put("latitude",   log.latitude)
            obj.put("longitude",  log.longitude)
            obj.put("reason",     log.reason)
            logsArray.put(obj)
        }

        val payload = JSONObject()
        payload.put("logs", logsArray)
        val data = payload.toString()

        // A null base URL falls back to a fixed one. The path is appended with no separator, so
        // the base must end in a slash.
        val base    = ApiConfig.baseUrl ?: "https://backend.example/api/"
        val fullUrl = base + "sync-offline-logs"

        Log.i(TAG, "🔗 [OFFLINE_LOG_SYNC] POSTing ${logs.size} offline log(s) to $fullUrl")
        Log.i(TAG, "📦 [OFFLINE_LOG_SYNC] Payload: $data")

        val body: RequestBody = data.toRequestBody(
            "application/json; charset=utf-8".toMediaTypeOrNull()
        )

        val request = Request.Builder()
            .url(fullUrl)
            .addHeader("Authorization", "Bearer $token")
            .addHeader("X-Device-ID",   deviceId)
            .addHeader("Accept",        "application/json")
            .post(body)
            .build()

        // execute blocks until a response arrives or a 30-second timeout expires. use closes the
        // response on both return paths.
        client.newCall(request).execute().use { response ->
            val resBody = response.body?.string() ?: ""
            if (response.isSuccessful) {
                Log.i(TAG, "🎉 [OFFLINE_LOG_SYNC] SERVER ACKNOWLEDGED OFFLINE LOGS! HTTP ${response.code} | Response: $resBody")
                return true
            } else {
                Log.e(TAG, "💥 [OFFLINE_LOG_SYNC] SERVER REJECTED OFFLINE LOGS! HTTP ${response.code} | Response: $resBody")
                return false
            }
        }
    }

    // ── Sync all pending logs from DB ──────────────────────────────────────────────
    fun syncLogs(token: String, deviceId: String): Boolean {
        val logs: ArrayList<OfflineLogEntry>
        synchronized(lock) {
            // The network call happens outside this block, so other lock users wait only for the
            // read and never for the upload.
            logs = store.pendingLogs
        }

        if (logs.isEmpty()) {
            Log.d(TAG, "No pending offline logs to sync.")
            // Having nothing to send counts as success.
            return true
        }

        Log.d(TAG, "📤 Syncing ${logs.size} offline log(s) to server...")

        try {
            val ok = uploadLogs(logs, token, deviceId)
            if (ok) {
                synchronized(lock) {
                    // Only the ids from the snapshot are deleted, so entries added during the
                    // upload stay for the next sync.
                    val ids = ArrayList<Long>(logs.size)
                    for (l in logs) ids.add(l.id)
                    store.deleteSynced(ids)
                }
                Log.d(TAG, "✅ Offline logs synced & deleted (${logs.size} entries).")
                return true
            } else {
                Log.w(TAG, "⚠️ Server rejected offline logs. Will retry later.")
                return false
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ Network error syncing offline logs: ${e.message}")
            return false
        }
    }

    /** The "offline_log_sync" work: syncLogs with the stored credentials, retried while it fails. */
    class RetryWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
        override fun doWork(): Result {
            val prefs = applicationContext.getSharedPreferences("LocationPrefs", Context.MODE_PRIVATE)
            val savedUrl = prefs.getString("base_url", null)
            if (!savedUrl.isNullOrEmpty()) ApiConfig.baseUrl = savedUrl
            val ok = OfflineLogSyncer(applicationContext)
                .syncLogs(prefs.getString("bearer_token", "") ?: "", prefs.getString("device_id", "") ?: "")
            return if (ok) Result.success() else Result.retry()
        }
    }

    companion object {
        private const val TAG = "OfflineLogSyncer"

        /** Queues one "offline_log_sync" run for when the network is up; a queued one is kept. */
        @JvmStatic
        fun retry(context: Context) {
            val request = OneTimeWorkRequest.Builder(RetryWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(context.applicationContext)
                .enqueueUniqueWork("offline_log_sync", ExistingWorkPolicy.KEEP, request)
        }
    }
}
