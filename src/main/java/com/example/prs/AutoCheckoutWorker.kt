/*
 * Runs a background auto punch-out. It reads the token, device id, base URL and last position from
 * the LocationPrefs preferences, fills in a missing position from the system's last known fix, and
 * flushes queued location logs. It then marks the checkout as pending in those preferences and
 * POSTs a punch_out JSON body to the backend's punch endpoint. On a 2xx reply it clears both
 * location databases, cancels the two unique sync jobs and notification 1, removes the session
 * keys and returns success. On any other reply or an exception it returns retry, and every path
 * past the token check ends by sending the checkout action to LocationService.
 */
package com.example.prs

import config.ApiConfig
import notifications.NotificationChannels
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Build
import android.util.Log
import app.location.LocationDatabase
import app.location.LocationSyncManager
import app.location.OfflineLogDatabase
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/**
 * Worker runs doWork synchronously on a WorkManager background thread, so the blocking network,
 * database and flush calls below are allowed here.
 */
class AutoCheckoutWorker(
    val context: Context,
    workerParams: WorkerParameters
) : Worker(context, workerParams) {

    /**
     * The order matters: the pending-checkout keys are written before the network call, so they
     * stay in preferences if the call fails or the process dies, and they are removed only after
     * the backend accepts the punch.
     */
    override fun doWork(): Result {
        Log.i("AutoCheckoutWorker", "⏰ [AUTO_CHECKOUT_WORKER] Running " + ApiConfig.environmentName() + " auto-checkout worker...")

        val prefs = context.getSharedPreferences("LocationPrefs", Context.MODE_PRIVATE)
        
        // Overwrites the shared ApiConfig.baseUrl, which later builds the punch URL; a null or
        // empty stored value keeps whatever ApiConfig already holds.
        val savedBaseUrl = prefs.getString("base_url", null)
        if (!savedBaseUrl.isNullOrEmpty()) {
            ApiConfig.baseUrl = savedBaseUrl
        }
        
        val bearerToken = prefs.getString("bearer_token", "") ?: ""
        val deviceId = prefs.getString("device_id", "") ?: ""

        // Without a token the request cannot be authorised, so the worker fails for good instead
        // of retrying; on this path nothing is written to preferences and the service is not
        // signalled.
        if (bearerToken.isEmpty()) {
            Log.w("AutoCheckoutWorker", "⚠️ [AUTO_CHECKOUT_WORKER] No bearer token found for " + ApiConfig.environmentName() + " auto checkout.")
            return Result.failure()
        }

        // Coordinates are stored as floats, so precision is lost before widening to Double; a
        // missing key yields 0.0.
        var lastLat = prefs.getFloat("last_lat", 0.0f).toDouble()
        var lastLng = prefs.getFloat("last_lng", 0.0f).toDouble()
        val isMock = prefs.getBoolean("last_is_mock", false)

        // Either coordinate being exactly 0.0 counts as missing, e.g. (12.5, 0.0) triggers the
        // lookup. GPS wins over network, and if both are null the zeros are sent as they are;
        // isMock still comes from preferences.
        if (lastLat == 0.0 || lastLng == 0.0) {
            try {
                val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                val gpsLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                val netLoc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                val lastKnown = gpsLoc ?: netLoc
                if (lastKnown != null) {
                    lastLat = lastKnown.latitude
                    lastLng = lastKnown.longitude
                    Log.i("AutoCheckoutWorker", "📍 [AUTO_CHECKOUT_WORKER] Recovered last known location from LocationManager: ($lastLat, $lastLng)")
                }
            } catch (e: SecurityException) {
                Log.w("AutoCheckoutWorker", "⚠️ [AUTO_CHECKOUT_WORKER] Location permission missing when getting last known location: ${e.message}")
            }
        }

        // 1. Sync any pending location logs before the auto punch-out.
        try {
            Log.i("AutoCheckoutWorker", "🔄 [AUTO_CHECKOUT_WORKER] Syncing pending location logs before punch-out...")
            val syncManager = LocationSyncManager(context)
            // Runs before the punch so queued logs go out first; any exception is only logged, so
            // the punch-out still proceeds.
            syncManager.flushAllBlocking(15000L)
            Log.i("AutoCheckoutWorker", "✅ [AUTO_CHECKOUT_WORKER] Pending locations sync completed.")
        } catch (e: Exception) {
            Log.w("AutoCheckoutWorker", "⚠️ [AUTO_CHECKOUT_WORKER] Error syncing pending locations before checkout: ${e.message}")
        }

        // Mark tracking as stopped and store the pending checkout details
        prefs.edit().apply {
            // user_stopped is set before the outcome is known, so even a failed punch leaves
            // tracking marked as stopped. The sync_ keys copy the credentials and are not removed
            // on success, unlike bearer_token.
            putBoolean("user_stopped", true)
            putBoolean("pending_auto_checkout", true)
            putFloat("pending_checkout_lat", lastLat.toFloat())
            putFloat("pending_checkout_lng", lastLng.toFloat())
            putBoolean("pending_checkout_mock", isMock)
            putString("sync_bearer_token", bearerToken)
            putString("sync_device_id", deviceId)
            // apply() updates the in-memory preferences at once and writes to disk asynchronously,
            // so later reads in this process see these values.
            apply()
        }

        // 2. Perform Auto Punch Out (type: "punch_out") on the backend
        var connection: HttpURLConnection? = null
        try {
            // 'punch' is appended directly, so the base must end with a slash, e.g. .../api/ gives
            // .../api/punch.
            val baseUrl = ApiConfig.baseUrl ?: "https://backend.example/api/"
            val urlStr = baseUrl + "punch"
            Log.i("ApiConfig", "🎯 [ApiConfig] getPunchUrl() resolved to: $urlStr")
            val url = URL(urlStr)

            val json = JSONObject().apply {
                put("type", "punch_out")
                put("latitude", lastLat)
                put("longitude", lastLng)
                put("is_mock", isMock)
            }

            val jsonString = json.toString()
            // The cURL text only goes to the log. It mirrors the real headers below but masks the
            // token, while the device id and body appear in full.
            val curlBuilder = java.lang.StringBuilder()
            curlBuilder.append("curl -X 'POST' \\\n")
            curlBuilder.append("  '$urlStr' \\\n")
            curlBuilder.append("  -H 'Accept: application/json' \\\n")
            curlBuilder.append("  -H 'Content-Type: application/json; charset=UTF-8' \\\n")
            // The token is masked so it does not end up in the log
            curlBuilder.append("  -H 'Authorization: Bearer ***' \\\n")
            if (deviceId.isNotEmpty()) {
                curlBuilder.append("  -H 'X-Device-ID: $deviceId' \\\n")
            }
            curlBuilder.append("  -d '$jsonString'")
            val curlCommand = curlBuilder.toString()

            Log.i("AutoCheckoutWorker", """
                |
                |╔═══════════════════════════════════════════════════════════════
                |║ 📡 [AUTO_CHECKOUT_WORKER PUNCH REQUEST]
                |║ URL: $urlStr
                |║ Sending JSON: $jsonString
                |║
                |║ Equivalent cURL:
                |$curlCommand
                |╚═══════════════════════════════════════════════════════════════
            """.trimMargin())

            // connection is held outside the try so the finally block can disconnect it even when
            // a later step throws.
            val conn = url.openConnection() as HttpURLConnection
            connection = conn
            conn.requestMethod = "POST"
            conn.connectTimeout = 15000
            conn.readTimeout = 15000

            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("Authorization", "Bearer $bearerToken")
            if (deviceId.isNotEmpty()) {
                conn.setRequestProperty("X-Device-ID", deviceId)
            }

            // doOutput must be set before outputStream is fetched for a POST body; reading
            // responseCode then completes the request within the 15000 ms timeouts.
            conn.doOutput = true
            val wr = OutputStreamWriter(conn.outputStream, "UTF-8")
            wr.write(json.toString())
            wr.flush()
            wr.close()

            val responseCode = conn.responseCode
            val responseBody = try {
                // Non-2xx replies carry their body on errorStream, where inputStream would throw.
                // A null stream gives 'Empty body', and a read failure becomes text, so logging
                // never decides the result.
                val stream = if (responseCode in 200..299) conn.inputStream else conn.errorStream
                stream?.bufferedReader()?.use { it.readText() } ?: "Empty body"
            } catch (e: Exception) {
                "Failed reading response: ${e.message}"
            }

            Log.i("AutoCheckoutWorker", """
                |
                |╔═══════════════════════════════════════════════════════════════
                |║ 📥 [AUTO_CHECKOUT_WORKER PUNCH RESPONSE]
                |║ Code: $responseCode ${if (responseCode in 200..299) "✅ (SUCCESS)" else "❌ (FAILED)"}
                |║ Response Body: $responseBody
                |╚═══════════════════════════════════════════════════════════════
            """.trimMargin())

            // Only 2xx counts as success, e.g. 201 succeeds while 401 or 500 falls to the retry
            // branch.
            if (responseCode in 200..299) {
                val timeStr = String.format(Locale.US, "%d:%02d %s", 10, 0, "PM")
                Log.i("AutoCheckoutWorker", "✅ [AUTO_CHECKOUT_WORKER] $timeStr Auto Punch Out succeeded on backend!")

                // 3. Clear the local databases, cancel pending sync work, and remove the notification
                try {
                    // Cleanup errors are caught on their own, so a failure here still lets the
                    // preferences be cleared and success be returned once the backend punch has
                    // gone through.
                    val appContext = context.applicationContext
                    LocationDatabase.getInstance(appContext).clearAll()
                    OfflineLogDatabase.getInstance(appContext).clearAll()
                    
                    // Cancel the pending sync workers
                    WorkManager.getInstance(appContext).cancelUniqueWork("pending_location_sync")
                    WorkManager.getInstance(appContext).cancelUniqueWork("offline_log_sync")
                    
                    // Remove the notification with id 1
                    val notificationManager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                    // as? with ?. turns a missing NotificationManager into a no-op instead of a
                    // crash.
                    notificationManager?.cancel(1)
                } catch (e: Exception) {
                    Log.w("AutoCheckoutWorker", "⚠️ [AUTO_CHECKOUT_WORKER] DB / Worker cleanup error: ${e.message}")
                }

                // 4. Clear user session preferences
                prefs.edit().apply {
                    remove("pending_auto_checkout")
                    remove("pending_checkout_lat")
                    remove("pending_checkout_lng")
                    remove("pending_checkout_mock")
                    remove("current_state")
                    remove("last_valid_move_time")
                    remove("stationary_start_time")
                    remove("last_lat")
                    remove("last_lng")
                    remove("user_id")
                    remove("bearer_token")
                    putInt("pending_count", 0)
                    apply()
                }

                // Tell LocationService to stop tracking
                signalCheckoutToService()

                return Result.success()
            } else {
                // Retry makes WorkManager run doWork again later, and that run repeats every step,
                // including the flush and the pending flags, because nothing records an earlier
                // attempt.
                Log.w("AutoCheckoutWorker", "⚠️ [AUTO_CHECKOUT_WORKER] Punch out API responded with $responseCode. Retrying via WorkManager.")
                // The service is told to stop even though the punch was not accepted, so tracking
                // ends whatever the backend answered.
                signalCheckoutToService()
                return Result.retry()
            }

        } catch (e: Exception) {
            // Covers malformed URLs, timeouts and I/O errors, which are handled like a non-2xx
            // reply.
            Log.e("AutoCheckoutWorker", "❌ [AUTO_CHECKOUT_WORKER] Auto Punch Out API network error: ${e.message}")
            
            signalCheckoutToService()
            
            return Result.retry()
        } finally {
            // Runs on every path; connection is null only if the failure came before
            // openConnection.
            connection?.disconnect()
        }
    }

    /**
     * Signals LocationService to stop tracking by sending the ACTION_CHECKOUT intent,
     * falling back to stopping the service directly.
     */
    fun signalCheckoutToService() {
        try {
            Log.i("AutoCheckoutWorker", "🛑 [AUTO_CHECKOUT_WORKER] Signalling ACTION_CHECKOUT to LocationService to stop tracking...")
            // The checkout goes as an action on a start intent, not as a stop request, so
            // LocationService handles it in its own start handling.
            val stopIntent = Intent(context, LocationService::class.java).apply {
                action = "com.example.prs.ACTION_CHECKOUT"
            }
            // From API 26 a background start must be a foreground-service start, so the
            // NotificationChannels helper is used there and plain startService only below that
            // level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannels.startForegroundService(context, stopIntent)
            } else {
                context.startService(stopIntent)
            }
            Log.i("AutoCheckoutWorker", "✅ [AUTO_CHECKOUT_WORKER] ACTION_CHECKOUT dispatched to LocationService.")
        } catch (e: Exception) {
            // If the start throws, the service is stopped directly instead, and a failure of that
            // fallback is only logged.
            Log.w("AutoCheckoutWorker", "⚠️ [AUTO_CHECKOUT_WORKER] Error signaling checkout to LocationService: ${e.message}")
            // Fallback: stop the service directly (best-effort)
            try { context.stopService(Intent(context, LocationService::class.java)) } catch (e2: Exception) {
                Log.w("AutoCheckoutWorker", "Fallback stopService failed: ${e2.message}")
            }
        }
    }
}
