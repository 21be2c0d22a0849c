/*
 * Runs a long-lived foreground service that collects location fixes, filters and smooths them, and
 * hands accepted points to a sync manager. It also reports when location providers are switched on
 * or off, and it can send a punch-out request. onCreate wires up the fused location source, the
 * adaptive engine, motion detection, and the network and provider listeners, and it recovers an
 * offline interval left in preferences. onStartCommand then picks a path by intent action
 * (geofence wake-up, checkout or normal start) and restores or stores credentials. Shared state
 * lives mostly in the "LocationPrefs" file, whose user_stopped flag onStartCommand,
 * checkLocationEnabled, scheduleNotificationUpdate, onTaskRemoved and onDestroy all consult so a
 * stopped session is not revived.
 */
package com.example.prs

import alarm.AutoCheckoutScheduler

import app.constraints.ConstraintBroadcastReceiver
import app.constraints.NetworkEventCallback

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationCompat

import app.location.AdaptiveTrackingEngine
import app.location.ApiClient
import app.location.CheckoutTask
import app.location.FusedLocationManager
import app.location.LocationCallback
import app.location.LocationDatabase
import app.location.LocationSyncManager
import app.location.OfflineLogDatabase
import app.location.SessionCheckTask
import app.location.TrackingNotificationTask
import app.location.TrackingState

import notifications.NotificationChannels

import config.ApiConfig

import foreground.ForegroundStarter

import app.geofence.GeofenceManager

import app.tracking.LocationUpdateListener

import androidx.work.WorkManager

import com.google.android.gms.location.Priority

import logging.ErrorLogger

import motion.MotionDetector

import startup.StartupRunnable

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.concurrent.thread

import org.json.JSONObject

class LocationService : Service() {

    companion object {
        /**
         * Process-wide flag, set true in onCreate and false in onDestroy. It is volatile and
         * exposed as a plain static field, so other threads and Java callers can read whether an
         * instance is alive without binding to the service.
         */
        @JvmField
        @Volatile
        var isRunning = false

        /**
         * Sends one blocking POST of a punch_out record and returns true only for an HTTP 2xx
         * status. Any thrown exception, timeout or non-2xx reply yields false instead of
         * propagating. Because it does network I/O on the calling thread, it must not be called
         * from the main thread, where Android rejects network access. The request is logged in
         * full with a masked token, plus a copy-pasteable cURL line.
         */
        @JvmStatic
        fun sendPunchOut(bearerToken: String, deviceId: String, latitude: Double, longitude: Double, isMock: Boolean): Boolean {
            var conn: HttpURLConnection? = null
            var success = false
            try {
                // The endpoint is the configured base plus "punch" with no separator added, so the
                // base must already end in a slash. When ApiConfig.baseUrl is null, the built-in
                // default base is used.
                val urlStr = (ApiConfig.baseUrl ?: "https://attendance.example/api/") + "punch"
                Log.i("ApiConfig", "🎯 [ApiConfig] getPunchUrl() resolved to: $urlStr")
                val url = URL(urlStr)
                // The body carries only the punch type, the coordinates and the mock flag. The
                // device and user identity travel in the headers, not in the JSON.
                val json = JSONObject().apply {
                    put("type", "punch_out")
                    put("latitude", latitude)
                    put("longitude", longitude)
                    put("is_mock", isMock)
                }.toString()

                // The token is only logged in shortened form
                val maskedToken = if (bearerToken.length > 20) bearerToken.take(20) + "..." else "***"

                // Generate equivalent cURL for debugging
                val curlBuilder = java.lang.StringBuilder()
                // This cURL text is used only for logging and is never sent. It embeds the masked
                // token, so pasting it will not authenticate until the real token is substituted.
                curlBuilder.append("curl -X 'POST' \\\n")
                curlBuilder.append("  '$urlStr' \\\n")
                curlBuilder.append("  -H 'Accept: application/json' \\\n")
                curlBuilder.append("  -H 'Content-Type: application/json; charset=UTF-8' \\\n")
                curlBuilder.append("  -H 'Authorization: Bearer $maskedToken' \\\n")
                if (deviceId.isNotEmpty()) {
                    curlBuilder.append("  -H 'X-Device-ID: $deviceId' \\\n")
                }
                curlBuilder.append("  -d '$json'")
                val curlCommand = curlBuilder.toString()

                Log.i(
                    "LocationService",
                    """
                    |
                    |╔══════════════════════════════════════════════════════════════
                    |║ 📡 [PUNCH_API REQUEST]
                    |║ URL: $urlStr
                    |║ Method: POST
                    |║ Device ID: $deviceId
                    |║ Bearer Token: $maskedToken
                    |║ Sending JSON: $json
                    |║
                    |║ Equivalent cURL:
                    |$curlCommand
                    |╚══════════════════════════════════════════════════════════════
                    """.trimMargin()
                )

                // The opened connection is kept in the outer variable so the finally block can
                // disconnect it even when a later step throws.
                conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                // Both the connect and read timeouts are 15 seconds, so a stalled server makes
                // this call block for roughly 30 seconds at most before failing with an exception
                // and returning false.
                conn.connectTimeout = 15000
                conn.readTimeout = 15000
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                conn.setRequestProperty("Accept", "application/json")
                // The real token goes into the header, unlike the masked copy used in the logs
                // above.
                conn.setRequestProperty("Authorization", "Bearer $bearerToken")
                // The device header is sent only when deviceId is non-empty, which mirrors the
                // same check in the logged cURL.
                if (deviceId.isNotEmpty()) {
                    conn.setRequestProperty("X-Device-ID", deviceId)
                }
                // doOutput must be true before getOutputStream, or HttpURLConnection refuses to
                // supply a request body stream.
                conn.doOutput = true

                // The writer is flushed and closed before responseCode is read, because reading
                // the status sends the request and waits for the reply. The body must be complete
                // by then.
                val writer = OutputStreamWriter(conn.outputStream, "UTF-8")
                writer.write(json)
                writer.flush()
                writer.close()

                val responseCode = conn.responseCode

                // Read response body
                val responseBody: String = try {
                    // For non-2xx replies the body comes from errorStream, which can be null (for
                    // example when the server sent no body). In that case the text "Empty body" is
                    // logged instead.
                    val stream = if (responseCode in 200..299) conn.inputStream else conn.errorStream
                    // Read failures are folded into the logged string rather than thrown, so a
                    // broken body never changes the success result, which depends only on the
                    // status code.
                    stream?.bufferedReader()?.use { it.readText() } ?: "Empty body"
                } catch (e: Exception) {
                    "Failed reading response body: ${e.message}"
                }

                if (responseCode in 200..299) {
                    Log.i(
                        "LocationService",
                        """
                        |
                        |╔══════════════════════════════════════════════════════════════
                        |║ ✅ [PUNCH_API RESPONSE] SUCCESS (HTTP $responseCode)
                        |║ URL: $urlStr
                        |║ Response JSON: $responseBody
                        |╚══════════════════════════════════════════════════════════════
                        """.trimMargin()
                    )
                } else {
                    // Detect redirects
                    val locationHeader = conn.getHeaderField("Location")
                    // HttpURLConnection does not follow redirects that switch between http and
                    // https, so such a reply lands here as a 3xx failure. That is why the Location
                    // header is logged.
                    Log.e(
                        "LocationService",
                        """
                        |
                        |╔══════════════════════════════════════════════════════════════
                        |║ ❌ [PUNCH_API RESPONSE] FAILED (HTTP $responseCode)
                        |║ URL: $urlStr
                        |║ Response Body: $responseBody
                        |║ Location Header (Redirect?): ${locationHeader ?: "None"}
                        |╚══════════════════════════════════════════════════════════════
                        """.trimMargin()
                    )
                }

                // Only a status from 200 to 299 counts as success. For example, 201 returns true,
                // while 302 or 401 return false.
                success = responseCode in 200..299
            } catch (e: Exception) {
                // Network, URL and stream exceptions all end here and leave success false.
                Log.e(
                    "LocationService",
                    """
                    |
                    |╔══════════════════════════════════════════════════════════════
                    |║ ❌ [PUNCH_API] EXCEPTION DURING PUNCH-OUT:
                    |║ Error: ${e.message}
                    |║ Cause: ${e.cause}
                    |╚══════════════════════════════════════════════════════════════
                    """.trimMargin(),
                    e
                )
            } finally {
                // Disconnect runs on every path, including after exceptions, and releases the
                // underlying socket.
                conn?.disconnect()
            }
            return success
        }
    }

    /**
     * Created in onCreate with 5000 ms and 4000 ms intervals. It is shared by the tracking engine,
     * checkLocationEnabled and onDestroy, which check isInitialized before use.
     */
    lateinit var fusedLocationManager: FusedLocationManager
    lateinit var locationManager: LocationManager
    /**
     * True only while checkLocationEnabled has started fused updates. It stops repeated
     * startUpdates calls and tells the provider-off path whether there is anything to stop.
     */
    @JvmField var isTracking = false

    @JvmField var motionDetector: MotionDetector? = null

    /**
     * Created as a partial wake lock in onCreate. onDestroy releases it only if it is currently
     * held, then drops the reference.
     */
    @JvmField var wakeLock: PowerManager.WakeLock? = null
    @JvmField var connectivityManager: ConnectivityManager? = null
    /**
     * Registered as the default-network callback in onCreate. onDestroy unregisters it and nulls
     * both fields in a finally block, so a failed unregister still leaves them cleared.
     */
    @JvmField var networkCallback: NetworkEventCallback? = null
    /**
     * Tracks whether providersReceiver is registered, so onCreate and onDestroy do not register it
     * twice or unregister it when it was never registered.
     */
    @JvmField var receiverRegistered = false

    // --- State Guard: Track last location state to ignore duplicate signals ---
    @JvmField var lastGpsState: Boolean? = null
    /**
     * Reset to 0 by resetTrackingState.
     */
    @JvmField var lastUpdateTime: Long = 0L

    // --- Adaptive Tracking State Implementation ---
    lateinit var trackingEngine: AdaptiveTrackingEngine

    // --- Data Sync Manager ---
    lateinit var syncManager: LocationSyncManager

    // ==========================
    // 🔄 GPS STATE LISTENER (EVENT-DRIVEN)
    // ==========================
    @JvmField val providersReceiver = ConstraintBroadcastReceiver(this, 1)

    /**
     * -1 and the empty strings mean no credentials. onStartCommand fills these from the start
     * intent, or from preferences on a restart. onDestroy puts userId and bearerToken into the
     * restart intent it looks up.
     */
    @JvmField var userId: Int = -1
    @JvmField var bearerToken: String = ""
    @JvmField var deviceId: String = ""

    /**
     * Volatile because it is read by checkLocationEnabled and scheduleNotificationUpdate, which
     * can run from receivers and other threads. Once onDestroy sets it false, those late calls
     * return early.
     */
    @JvmField
    @Volatile
    var serviceActive = false

    // ===== Thread-safe SQLite access =====
    @JvmField val stateLock = LocationDatabase.LOCK
    /**
     * Lazy, so the database is opened only on first use, which happens while clearing data in
     * resetTrackingState or onDestroy. This also means `this` is used as a Context only after the
     * service is attached. Every access shown here runs inside synchronized(stateLock).
     */
    @JvmField val db = lazy { LocationDatabase.getInstance(this) }
    val lazyStore by db

    // ==========================
    // 📌 LIFECYCLE
    // ==========================
    override fun onCreate() {
        // The flags are raised first so that listeners registered later in this method see an
        // active service when they fire.
        super.onCreate()
        isRunning = true
        serviceActive = true

        // syncManager is created before the tracking engine because the engine and its callback
        // both use it.
        syncManager = LocationSyncManager(this)
        fusedLocationManager = FusedLocationManager(this).apply {
            intervalMs = 5000L
            minUpdateIntervalMs = 4000L
            // High accuracy
            priority = Priority.PRIORITY_HIGH_ACCURACY
        }
        // Each fix the engine delivers is first recorded raw by the sync manager, with the status
        // supplied by the engine. It is then passed to processLocationUpdate, which may smooth it
        // and record it again.
        trackingEngine = AdaptiveTrackingEngine(
            this,
            fusedLocationManager,
            syncManager,
            LocationCallback { location, isMock, status ->
                syncManager.recordLocation(location.latitude, location.longitude, System.currentTimeMillis(), isMock, status)
                processLocationUpdate(location)
            }
        )

        locationManager = getSystemService(
            Context.LOCATION_SERVICE
        ) as LocationManager

        Log.d("LocationService", "Service created")

        // Initialize Activity Recognition
        motionDetector = MotionDetector(this).apply {
            try {
                // When motion says the device is moving, the scheduler is forced to the value 10.
                // When it says the device is still, updateSyncInterval picks 30, 60 or 120 from
                // the engine state and battery level.
                startDetection { isMoving ->
                    if (isMoving) {
                        Log.d("LocationService", "⚡ Motion is now MOVING. Forcing high frequency sync.")
                        syncManager.startScheduler(10L)
                    } else {
                        Log.d("LocationService", "💤 Motion is NOT MOVING. Resetting to battery-saving sync.")
                        updateSyncInterval()
                    }
                }
            } catch (e: SecurityException) {
                // Without the permission, detection simply does not start, and the sync interval
                // is left to the other callers of startScheduler.
                ErrorLogger.logError(
                    "❌ Motion detection permission missing. Defaulting to MOVING. Error: ",
                    e.message,
                    tag = "LocationService"
                )
            }
        }

        // 🚀 NETWORK LISTENER (Instant Retry on Reconnect)
        connectivityManager = getSystemService(
            Context.CONNECTIVITY_SERVICE
        ) as ConnectivityManager

        // The callback is kept in a field so onDestroy can unregister the same instance.
        networkCallback = NetworkEventCallback(this, 1)

        connectivityManager?.registerDefaultNetworkCallback(
            networkCallback!!
        )

        // ♻️ RECOVERY: If network was offline when service was killed, close the log now
        val prefs = getSharedPreferences("LocationPrefs", MODE_PRIVATE)
        // A positive network_offline_from means a previous instance saw the network drop and never
        // closed that interval. Zero, the default, means nothing to recover.
        val pendingFrom = prefs.getLong("network_offline_from", 0)
        if (pendingFrom > 0) {
            Log.d("LocationService", "♻️ Recovering incomplete offline log (from=$pendingFrom)")
            val endTime = System.currentTimeMillis()
            // The saved coordinates default to 0 when missing, so a recovered row can carry 0,0 if
            // only the start time was stored.
            val lastLat = prefs.getFloat("network_offline_lat", 0f).toDouble()
            val lastLng = prefs.getFloat("network_offline_lng", 0f).toDouble()

            // Both ends of the interval are formatted as ISO-8601 with milliseconds and a numeric
            // offset, in the fixed Asia/Kolkata zone whatever the device zone. The end time is
            // now, so the row spans from the drop until this restart.
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("Asia/Kolkata")
            }
            val startDateStr = sdf.format(Date(pendingFrom))
            val endDateStr = sdf.format(Date(endTime))
            // Writes go through OfflineLogDatabase.lock, the same lock resetTrackingState and
            // onDestroy take to clear this database.
            synchronized(OfflineLogDatabase.lock) {
                val offlineDb = OfflineLogDatabase.getInstance(this)
                offlineDb.insertLog(startDateStr, endDateStr, lastLat, lastLng)
            }

            // Clear pref flags for the new session
            prefs.edit()
                .remove("network_offline_from")
                .remove("network_offline_lat")
                .remove("network_offline_lng")
                .apply()

            // The preference keys are removed before this thread starts, so a crash or restart
            // after this point does not insert the same interval a second time.
            thread(name = "OfflineLogRecoveryThread") { SessionCheckTask(this, prefs, 0).invoke() }
        }

        // WakeLock
        wakeLock = (getSystemService(POWER_SERVICE) as PowerManager)
            .newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "LocationService::WakeLock"
            )

        // Notification channels exist only from API 26, and a notification posted to a missing
        // channel is not shown there. For this reason the channel is created before any foreground
        // notification is built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannels.prepare()
            val channel = NotificationChannels.createLocationChannel()

            val manager =
                getSystemService(NotificationManager::class.java)
            manager?.createNotificationChannel(channel)
        }

        // Prevent registering the receiver twice
        if (receiverRegistered) {
            try {
                unregisterReceiver(providersReceiver)
                receiverRegistered = false
            } catch (e: Exception) {
                ErrorLogger.logError(
                    "Error unregistering receiver in onCreate: ",
                    e.message,
                    tag = "LocationService"
                )
            }
        }

        // The receiver fires on every change to the enabled location providers.
        // checkLocationEnabled's state guard filters the repeats.
        registerReceiver(
            providersReceiver,
            IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION)
        )
        receiverRegistered = true

        // Posted rather than run inline, so startupRunnable executes on a later main-thread turn.
        // onDestroy removes it if it has not run yet.
        handler.post(startupRunnable)
    }

    // ==========================
    // ▶️ START
    // ==========================
    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {

        val prefs =
            getSharedPreferences("LocationPrefs", MODE_PRIVATE)

        // A null intent (for example a sticky restart) turns into -1 and empty values here, which
        // routes the code into the preferences-recovery branch below.
        val intentUserId = intent?.getIntExtra("user_id", -1) ?: -1
        val intentToken = intent?.getStringExtra("bearer_token") ?: ""
        val intentDeviceId = intent?.getStringExtra("device_id") ?: ""
        val isVisitStarted = intent?.getBooleanExtra("is_visit_started", false) ?: false
        // Both a valid user id and a non-empty token are required. An intent that carries only one
        // of them is treated like a restart.
        val hasIntentCredentials = intentUserId != -1 && intentToken.isNotEmpty()

        // ========== ZOMBIE RESURRECTION GUARD ==========
        val isFreshLogin = hasIntentCredentials && isVisitStarted

        // Only a start that brings credentials and is_visit_started clears the stopped flags. That
        // way a new visit is never blocked by the previous session's user_stopped.
        if (isFreshLogin) {
            // Clear stopped flags for NEW session
            prefs.edit()
                .remove("user_stopped")
                .remove("checkout_complete")
                .apply()
        }

        val isManuallyStopped = prefs.getBoolean("user_stopped", false)
        // Checkout intents are exempt, so a checkout can still complete after the user stopped.
        // Every other start, including a sticky restart with a null intent, shuts the service down
        // here.
        if (isManuallyStopped && intent?.action != "com.example.prs.ACTION_CHECKOUT") {
            Log.d("LocationService", "🛑 Service restarted but user_stopped is true. Stopping self gracefully.")
            try {
                // Move to foreground first, then stop foreground and the service
                safeStartForeground(buildNotification("Sample Pharmacy", "Shift Ended", false))
                stopForeground(STOP_FOREGROUND_REMOVE)
                val manager = getSystemService(NotificationManager::class.java)
                manager?.cancel(1)
            } catch (e: Exception) {
                Log.w("LocationService", "Error during resurrection guard shutdown: ${e.message}")
            }
            stopSelf()
            // NOT_STICKY tells the system not to recreate the service after this stop.
            return START_NOT_STICKY
        }
        // ===============================================

        // 1. URL Configuration
        val savedUrl = prefs.getString("base_url", null)
        // A stored base URL overrides ApiConfig only when it is non-empty. Otherwise whatever
        // ApiConfig already holds stays in place.
        if (!savedUrl.isNullOrEmpty()) {
            ApiConfig.baseUrl = savedUrl
        }

        if (intent != null && intent.action == "com.example.prs.ACTION_GEOFENCE_EVENT") {
            Log.d("LocationService", "Geofence Exit Event Received!")
            // The geofence path only wakes the engine. It does not touch credentials, the
            // scheduler or the foreground notification, and it returns STICKY right away.
            if (::trackingEngine.isInitialized) {
                Log.d("AdaptiveTrackingEngine", "🚀 Geofence Exit Triggered! Waking up tracking engine...")
                val enterRealTracking = trackingEngine.state == TrackingState.STATIONARY

                // Only a STATIONARY engine is resumed. In any other state the event is logged and
                // ignored.
                if (enterRealTracking) {
                    // The resume is seeded with the stationary anchor if there is one, otherwise
                    // with the last accepted fix. Either of these may be null.
                    val seedLoc = trackingEngine.lockedLocation ?: trackingEngine.lastLoc
                    trackingEngine.resumeMoving(seedLoc)
                }
            }
            return START_STICKY
        }

        // Checkout is handled fully by the service
        if (intent != null && intent.action == "com.example.prs.ACTION_CHECKOUT") {
            Log.d("LocationService", "🏁 ACTION_CHECKOUT received in onStartCommand")
            // Foreground is entered first so the service can keep running while CheckoutTask works
            // on a background thread.
            safeStartForeground(buildNotification("Sample Pharmacy", "Finalizing checkout...", false))

            // Missing extras fall back to 0.0 coordinates, false for mock, and empty strings. An
            // empty token makes hasAuth false, and CheckoutTask receives that flag.
            val punchLat = intent.getDoubleExtra("punch_lat", 0.0)
            val punchLng = intent.getDoubleExtra("punch_lng", 0.0)
            val punchMock = intent.getBooleanExtra("punch_is_mock", false)
            val punchToken = intent.getStringExtra("punch_token") ?: ""
            val punchDevice = intent.getStringExtra("punch_device") ?: ""

            val hasAuth = punchToken.isNotEmpty()
            thread(start = true) {
                CheckoutTask(this, hasAuth, punchLat, punchLng, punchMock, punchToken, punchDevice).invoke()
            }

            // NOT_STICKY, so the system will not restart the service to repeat a checkout once it
            // is killed.
            return START_NOT_STICKY
        }

        // Session Handling
        if (hasIntentCredentials) {
            userId = intentUserId
            bearerToken = intentToken
            deviceId = intentDeviceId

            // New credentials are persisted so a later sticky restart, which arrives with a null
            // intent, can recover them in the else branch. pending_count is reset to 0 for the new
            // session.
            prefs.edit()
                .putInt("user_id", userId)
                .putString("bearer_token", bearerToken)
                .putString("device_id", deviceId)
                .putInt("pending_count", 0)
                .remove("user_stopped")
                .remove("checkout_complete")
                .apply()

            Log.d("LocationService", "✅ Fresh credentials updated from Intent: User=$userId, Device=$deviceId")
        } else {
            // If nothing was ever saved, this leaves -1 and empty strings, and the service keeps
            // running with them.
            userId = prefs.getInt("user_id", -1)
            bearerToken =
                prefs.getString("bearer_token", "") ?: ""
            deviceId =
                prefs.getString("device_id", "") ?: ""

            Log.d("LocationService", "⚠️ Clean restart detected. Recovered Credentials: User=$userId, Device=$deviceId")
        }

        // Clear "stopped" flag — service is actively running now
        prefs.edit().remove("user_stopped").remove("checkout_complete").apply()

        serviceActive = true
        // The sync manager receives the credentials before its scheduler starts, so its first run
        // already has them.
        syncManager.bearerToken = bearerToken
        syncManager.deviceId = deviceId
        // updateSyncInterval below calls startScheduler again with its own value of 30, 60 or 120.
        syncManager.startScheduler(15L)

        safeStartForeground(
            buildNotification(
                "Sample Pharmacy",
                "Attendance tracking active",
                false
            )
        )

        updateSyncInterval()

        // Reset tracking state for new session if credentials provided
        if (hasIntentCredentials) {
            // Only a start with fresh credentials wipes stored points and resets the engine to
            // MOVING. A restart keeps whatever state the engine restored.
            resetTrackingState()
        } else {
            if (::trackingEngine.isInitialized) {
                Log.d("LocationService", "♻️ Restored State logic handled by engine.")
            }
        }

        // On the first call after a reset, lastGpsState is null, so this always reports the
        // provider state to the server. If providers are on, it also starts fused updates.
        checkLocationEnabled()

        // Schedule auto-checkout alarm
        AutoCheckoutScheduler.schedule(this)

        Log.i(
            "LocationService",
            "🚀 [TRACKING_SERVICE] Location tracking service successfully started for User=$userId. " +
            "Auto-checkout scheduled at ${ApiConfig.autoCheckoutTime()} (Reminder: ${ApiConfig.reminderTime()})"
        )

        // STICKY asks the system to recreate the service after it is killed. It then calls
        // onStartCommand with a null intent, which takes the preferences-recovery path.
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Both branches only log and call super. Whether the service comes back depends on the
        // START_STICKY result and on the user_stopped guard in onStartCommand.
        if (getSharedPreferences("LocationPrefs", MODE_PRIVATE).getBoolean("user_stopped", false)) {
            Log.d("LocationService", "🚫 User stopped service. NOT auto-restarting.")
            super.onTaskRemoved(rootIntent)
            return
        }
        Log.d("LocationService", "🔄 App task removed. Relying on START_STICKY for OS-level revival.")
        super.onTaskRemoved(rootIntent)
    }

    /**
     * The service supports starting only. Returning null makes bind attempts fail.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    // ==========================
    // ❌ DESTROY
    // ==========================
    override fun onDestroy() {
        // Clearing both flags first makes late provider broadcasts, notification updates and other
        // callbacks return early during teardown.
        isRunning = false
        serviceActive = false
        Log.d("LocationService", "🛑 LocationService onDestroy() executed. isRunning set to false.")

        // Cleanup Handler
        handler.removeCallbacksAndMessages(null)

        // The lateinit checks guard against onDestroy running after onCreate failed partway.
        if (::fusedLocationManager.isInitialized) {
            fusedLocationManager.stopUpdates()
        }
        if (::syncManager.isInitialized) {
            syncManager.stopScheduler()
        }
        motionDetector?.stopDetection()

        // Cleanup Geofence
        try {
            // A new GeofenceManager is created only to remove the geofences. A failure here is
            // logged and does not stop the rest of the teardown.
            val geofencingHelper = GeofenceManager(applicationContext)
            geofencingHelper.removeGeofences()
        } catch (e: Exception) {
            Log.w("LocationService", "Error removing geofence in onDestroy: ${e.message}")
        }

        // Cleanup Network Callback
        try {
            networkCallback?.let { cb ->
                connectivityManager?.unregisterNetworkCallback(cb)
            }
        } catch (e: Exception) {
            Log.w("LocationService", "Network callback cleanup failed: ${e.message}")
        } finally {
            networkCallback = null
            connectivityManager = null
        }

        // WakeLock safe release
        if (wakeLock?.isHeld == true) {
            try {
                wakeLock?.release()
            } catch (e: Exception) {
                Log.w("LocationService", "Error releasing WakeLock: ${e.message}")
            }
        }
        wakeLock = null

        // Foreground safety
        stopForeground(STOP_FOREGROUND_REMOVE)
        // Notification id 1 is the same id safeStartForeground uses, so this removes the
        // foreground notification.
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager?.cancel(1)

        stopSelf()
        Log.d("LocationService", "💀 Service Destroyed completely.")

        // ═══════════════════════════════════════════════════════════════
        // CLEANUP TRIGGERS
        // User explicitly stopped = true cleanup path
        // ═══════════════════════════════════════════════════════════════
        val prefs = getSharedPreferences("LocationPrefs", MODE_PRIVATE)
        val isUserStopped = prefs.getBoolean("user_stopped", false)

        // Stored data and alarms are wiped only when the user explicitly stopped. After an
        // unexpected death they are kept so a restart can resume.
        if (isUserStopped) {
            // 1️⃣ CANCEL AUTO-CHECKOUT ALARM
            AutoCheckoutScheduler.cancel(this)

            // 2️⃣ CLEAR LOCATION LOGS
            synchronized(stateLock) {
                // Each database is cleared under its own lock, the same locks used by
                // resetTrackingState and the offline recovery insert.
                lazyStore.clearAll()
            }
            synchronized(OfflineLogDatabase.lock) {
                OfflineLogDatabase.getInstance(applicationContext).clearAll()
            }
            try {
                val wm = WorkManager.getInstance(applicationContext)
                wm.cancelUniqueWork("offline_log_sync")
                wm.cancelUniqueWork("pending_location_sync")
            } catch (e: Exception) {
                // Ignore
            }

            // 3️⃣ CANCEL AUTO-RESTART ALARM
            val restartIntent = Intent(applicationContext, LocationService::class.java).apply {
                putExtra("user_id", userId)
                putExtra("bearer_token", bearerToken)
            }
            // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so nothing is
            // created just to be cancelled.
            val pendingIntent = PendingIntent.getService(
                applicationContext, 1, restartIntent,
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
            )
            if (pendingIntent != null) {
                val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
                alarmManager.cancel(pendingIntent)
                pendingIntent.cancel()
                Log.d("LocationService", "🚫 onDestroy: Cancelled pending auto-restart (User Stopped)")
            }
        } else {
            // Unexpected death: keep the queue and the alarm.
            Log.d("LocationService", "⚠️ onDestroy: Service destroyed but `user_stopped` is false. Preserving any auto-restart alarm.")
        }

        // Unregister broadcast receiver
        try {
            // Receiver teardown comes last, and its exceptions are swallowed so super.onDestroy
            // always runs.
            if (receiverRegistered) {
                unregisterReceiver(providersReceiver)
                receiverRegistered = false
            }
        } catch (e: Exception) {
            // Already unregistered or never registered
        }

        super.onDestroy()
    }

    // ==========================
    // 📡 HANDLER
    // ==========================
    @JvmField val handler = Handler(Looper.getMainLooper())

    /**
     * Posted once from onCreate and removed in onDestroy by handler.removeCallbacksAndMessages.
     */
    @JvmField val startupRunnable = StartupRunnable(this, 14)

    // ==========================
    // 📡 RETRY (ALARM)
    // ==========================
    fun cancelAutoRestartAlarm() {
        try {
            val restartIntent = Intent(applicationContext, LocationService::class.java).apply {
                putExtra("user_id", userId)
                putExtra("bearer_token", bearerToken)
            }
            val pendingIntent = PendingIntent.getService(
                applicationContext, 1, restartIntent,
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
            )
            if (pendingIntent != null) {
                val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
                alarmManager.cancel(pendingIntent)
                pendingIntent.cancel()
                Log.d("LocationService", "🚫 Cancelled pending auto-restart alarm")
            }
        } catch (e: Exception) {
            ErrorLogger.logError(
                "Error cancelling alarm: ",
                e.message,
                tag = "LocationService"
            )
        }
    }

    /**
     * Reacts to a provider change, or is called directly, by reporting the new availability to the
     * server together with a best-known location. It then stops or starts fused updates and
     * refreshes the notification. Network or GPS counts as available. A repeat of the last seen
     * state is ignored.
     */
    fun checkLocationEnabled() {
        // ========== ZOMBIE RESURRECTION GUARD ==========
        // If the user explicitly stopped the service, ignore all broadcasts.
        val prefs = getSharedPreferences("LocationPrefs", MODE_PRIVATE)
        val isUserStopped = prefs.getBoolean("user_stopped", false)

        // Provider broadcasts can arrive after the user stopped or during teardown. Both cases
        // return here without posting anything.
        if (!serviceActive || isUserStopped) {
            Log.d("LocationService", "🛡️ checkLocationEnabled: Service inactive or user_stopped=true. Skipping.")
            return
        }
        // ===============================================

        val gpsEnabled =
            locationManager.isProviderEnabled(
                LocationManager.GPS_PROVIDER
            )

        val networkEnabled =
            locationManager.isProviderEnabled(
                LocationManager.NETWORK_PROVIDER
            )

        val isAvailable = gpsEnabled || networkEnabled

        // --- State Guard Implementation ---
        if (lastGpsState != null && lastGpsState == isAvailable) {
            Log.d("LocationService", "🛡️ State Guard: GPS state unchanged ($isAvailable). Ignoring duplicate signal.")
            return
        }
        val isFirstCheck = lastGpsState == null
        lastGpsState = isAvailable
        // ----------------------------------

        if (!isAvailable) {
            Log.w(
                "LocationService",
                "🚫 GPS turned OFF by user. Stopping updates."
            )

            // Report state and location to the server
            val batteryPct = getBatteryLevel()
            // Battery below 20 picks the low-battery wording. For example, 15 gives "Disabled due
            // to low battery (15%)", while 20 gives "User manually turned off (20%)".
            val reason = if (batteryPct < 20) "Disabled due to low battery (${batteryPct}%)" else "User manually turned off (${batteryPct}%)"

            var lastLoc: Location? = if (::trackingEngine.isInitialized) trackingEngine.lastLoc else null

            // Fallback 1: Use persisted location from SharedPreferences
            if (lastLoc == null) {
                val prefs = getSharedPreferences("LocationPrefs", Context.MODE_PRIVATE)
                val pLat = prefs.getFloat("last_lat", 0f)
                val pLng = prefs.getFloat("last_lng", 0f)
                // A stored 0 in either coordinate is treated as missing, because 0 is the getFloat
                // default.
                if (pLat != 0f && pLng != 0f) {
                    lastLoc = Location("persisted").apply {
                        latitude = pLat.toDouble()
                        longitude = pLng.toDouble()
                    }
                    Log.d("LocationService", "♻️ Recovered last location from Prefs: $pLat, $pLng")
                }
            }

            // Fallback 2: last known location from the system
            if (lastLoc == null) {
                // The system's last known fix, GPS first then network. Without location
                // permission, the SecurityException leaves lastLoc null.
                lastLoc = try {
                    locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                        ?: locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                } catch (e: SecurityException) { null }
            }

            if (lastLoc != null) {
                ApiClient.postLocation(
                    bearerToken,
                    deviceId,
                    lastLoc.latitude,
                    lastLoc.longitude,
                    reason
                )
            } else {
                Log.w("LocationService", "Could not report location disabled: No location available.")
            }

            // When providers go off, only the fused updates stop. The sync scheduler and the
            // stored points are left untouched.
            if (isTracking) {
                if (::fusedLocationManager.isInitialized) {
                    fusedLocationManager.stopUpdates()
                }
                isTracking = false
                Log.d("LocationService", "🛑 Tracking Stopped. Flushing queue.")
            }

            // Update notification to warning state
            scheduleNotificationUpdate()

        } else {
            Log.i(
                "LocationService",
                "✅ GPS turned ON by user (or already active). Ensuring verification."
            )

            // Report state and location to the server on start or restore
            val batteryPct = getBatteryLevel()
            // isFirstCheck distinguishes the start of tracking from a later re-enable. Both
            // wordings carry the battery percentage.
            val reason = if (isFirstCheck) "Tracking started ($batteryPct%)" else "User manually turned on ($batteryPct%)"

            var lastLoc: Location? = if (::trackingEngine.isInitialized) trackingEngine.lastLoc else null

            // Fallback 1: Use persisted location from SharedPreferences
            if (lastLoc == null) {
                val prefs = getSharedPreferences("LocationPrefs", Context.MODE_PRIVATE)
                val pLat = prefs.getFloat("last_lat", 0f)
                val pLng = prefs.getFloat("last_lng", 0f)
                if (pLat != 0f && pLng != 0f) {
                    lastLoc = Location("persisted").apply {
                        latitude = pLat.toDouble()
                        longitude = pLng.toDouble()
                    }
                }
            }

            // Fallback 2: last known location from the system
            if (lastLoc == null) {
                lastLoc = try {
                    locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                        ?: locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                } catch (e: SecurityException) { null }
            }

            if (lastLoc != null) {
                ApiClient.postLocation(
                    bearerToken,
                    deviceId,
                    lastLoc.latitude,
                    lastLoc.longitude,
                    reason
                )
            } else {
                Log.w("LocationService", "Could not report location enabled: No location available.")
            }

            // The inner check repeats the outer one.
            if (!isTracking) {
                Log.d("LocationService", "🚀 Starting Location Updates from checkLocationEnabled...")
                if (!isTracking) {
                    if (!::fusedLocationManager.isInitialized) {
                        Log.e("LocationService", "Cannot start updates: fusedLocationManager not initialized")
                    } else {
                        Log.d("LocationService", "🔄 tracking started/resumed. Resetting state to force fresh update.")
                        // Only the engine starts afresh here. Queued points, both databases and
                        // lastGpsState are kept; a start with fresh credentials clears them in
                        // onStartCommand.
                        if (::trackingEngine.isInitialized) trackingEngine.resetToMoving()
                        // This callback mirrors the one given to the engine in onCreate: it
                        // records the raw fix, then runs it through processLocationUpdate.
                        val locationCallback = LocationCallback { location, isMock, status ->
                            syncManager.recordLocation(location.latitude, location.longitude, System.currentTimeMillis(), isMock, status)
                            processLocationUpdate(location)
                        }
                        fusedLocationManager.startUpdates(LocationUpdateListener(locationCallback))
                        isTracking = true
                    }
                }
            }

            // Update notification to "Active" state
            scheduleNotificationUpdate()
        }
    }

    // ==========================
    // 🔔 NOTIFICATION
    // ==========================
    fun buildNotification(
        title: String,
        content: String,
        isWarning: Boolean
    ): Notification {

        // FLAG_IMMUTABLE is required from API 31 when creating a PendingIntent. Tapping the
        // notification opens MainActivity.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(
            this, "location_channel"
        )

        // A warning adds a symbol in front of the title only. The content text is unchanged.
        builder.setContentTitle(
            if (isWarning) "⚠️ $title" else title
        )
        builder.setContentText(content)
        builder.setSmallIcon(R.drawable.ic_logo)
        builder.setContentIntent(pendingIntent)
        // Ongoing keeps the notification from being swiped away, and onlyAlertOnce means repeated
        // builds posted under the same id do not sound or vibrate again.
        builder.setOngoing(true)
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE)
        builder.setPriority(NotificationCompat.PRIORITY_LOW)
        builder.setOnlyAlertOnce(true)

        // Android 12+ (API 31+) foreground service behavior
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From API 31 the system may delay showing a foreground-service notification by
            // several seconds. IMMEDIATE asks for it to appear at once.
            builder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
        }

        return builder.build()
    }

    // ==========================
    // 📍 LOCATION HANDLING
    // ==========================

    fun getBatteryLevel(): Int {
        // Returns the BatteryManager capacity property, a percentage. checkLocationEnabled and
        // updateSyncInterval compare it against 20.
        val batteryManager =
            getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        val battery =
            batteryManager.getIntProperty(
                BatteryManager.BATTERY_PROPERTY_CAPACITY
            )
        Log.d(
            "LocationService",
            "🔋 Battery Level: $battery%"
        )
        return battery
    }

    /**
     * Judges each fix. It persists the fix for recovery, drops inaccurate ones and jumps, smooths
     * the coordinates in place, then runs the engine's STATIONARY or MOVING rules. Those rules may
     * change engine state or record the point. The location callbacks record the raw fix before
     * calling this, so the smoothing affects only what this method stores and records.
     */
    fun processLocationUpdate(location: Location) {
        if (!::trackingEngine.isInitialized) return

        // --- PERSIST STATE (For Recovery) ---
        val prefs = getSharedPreferences("LocationPrefs", Context.MODE_PRIVATE)
        // Persisted before any filtering, so even fixes dropped below still update the recovery
        // position used by checkLocationEnabled. Coordinates are stored as floats.
        prefs.edit()
            .putFloat("last_lat", location.latitude.toFloat())
            .putFloat("last_lng", location.longitude.toFloat())
            .putBoolean("last_is_mock", (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && location.isMock) || location.isFromMockProvider)
            .apply()
        // ------------------------------------

        val engine = trackingEngine

        // Drop inaccurate fixes
        if (location.accuracy > 50f) {
            Log.d("AdaptiveTrackingEngine", "🗑️ Dropped garbage: Acc=${location.accuracy}m")
            return
        }

        // Drop implausible jumps
        val previous = engine.lastLoc
        if (previous != null) {
            val jumpDistance = location.distanceTo(previous)
            val jumpSeconds = (location.time - previous.time) / 1000f
            // A move over 500 m in under 30 s is treated as an outlier. For example, 600 m in 10 s
            // is dropped, while 600 m in 40 s passes. A fix older than the previous one gives
            // negative seconds and is also dropped if it is more than 500 m away.
            if (jumpDistance > 500f && jumpSeconds < 30f) {
                Log.d("AdaptiveTrackingEngine", "🕸️ Dropped teleport jump outlier ($jumpDistance m)")
                return
            }
        }

        // Smooth the position with the engine's filter
        val latitude = location.latitude
        val longitude = location.longitude
        var accuracy = location.accuracy
        val time = location.time
        val filter = engine.lastSample
        // Accuracy is floored at 1 m so the measurement variance is at least 1 and the gain stays
        // below 1.
        if (accuracy < 1f) {
            accuracy = 1f
        }
        val smoothed: Pair<Double, Double>
        // A negative variance or a 0 coordinate in the filter means there is no estimate yet. In
        // that case the else branch seeds the filter with this fix.
        if (!(filter.speed < 0f) && filter.latitude != 0.0 && filter.longitude != 0.0) {
            val elapsed = time - filter.timestamp
            if (elapsed > 0L) {
                val results = FloatArray(1)
                Location.distanceBetween(filter.latitude, filter.longitude, latitude, longitude, results)
                val elapsedMs = elapsed.toFloat()
                val speed = (results[0] / (elapsedMs / 1000f)).toDouble()
                // Process noise grows with the speed implied since the last estimate: 0.1 below
                // 0.5, 1.0 below 3, 3.0 from 3 to 15, and 6.0 above 15.
                val noise = if (speed < 0.5) {
                    0.1f
                } else if (speed < 3.0) {
                    1.0f
                } else if (speed > 15.0) {
                    6.0f
                } else {
                    3.0f
                }
                // Uncertainty grows with elapsed time. For example, variance 100, 2000 ms and
                // noise 1.0 give 2000·1·1/1000 + 100 = 102.
                filter.speed = elapsedMs * noise * noise / 1000 + filter.speed
                filter.timestamp = time
            }
            val variance = filter.speed
            val measurementVariance = accuracy * accuracy
            val total = variance + measurementVariance
            // The gain weighs the estimate's variance against the fix's. Continuing the example,
            // with accuracy 10 the measurement variance is 100, so the gain is 102/202 ≈ 0.505.
            // The new position moves about halfway toward the fix, and the variance becomes
            // 0.495·102 ≈ 50.5.
            val gain = if (total > 0f) variance / total else 0.5f
            if (!gain.isNaN() && !gain.isInfinite()) {
                val previousLat = filter.latitude
                filter.latitude = (latitude - previousLat) * gain + previousLat
                val previousLng = filter.longitude
                filter.longitude = (longitude - previousLng) * gain + previousLng
                filter.speed = (1 - gain) * filter.speed
            } else {
                filter.latitude = latitude
                filter.longitude = longitude
                filter.speed = measurementVariance
            }
            smoothed = Pair(filter.latitude, filter.longitude)
        } else {
            filter.timestamp = time
            filter.latitude = latitude
            filter.longitude = longitude
            filter.speed = accuracy * accuracy
            smoothed = Pair(latitude, longitude)
        }
        // The caller's Location object is overwritten with the smoothed coordinates. The same
        // object is later buffered and may become engine.lastLoc.
        location.latitude = smoothed.first
        location.longitude = smoothed.second

        val current = engine.lastLoc
        // While moving, a smoothed fix within 5 m of the last accepted one is ignored.
        if (current != null && location.distanceTo(current) < 5f && engine.state == TrackingState.MOVING) {
            return
        }

        // A fix slower than 0.3 outside a boost window puts a MOVING engine into STATIONARY only
        // once the last movement was more than 300000 ms (5 minutes) ago. A speed above 1.5
        // refreshes the movement time, and speeds in between change nothing.
        if (location.speed < 0.3f && System.currentTimeMillis() >= engine.holdUntilTs) {
            if (engine.lastLoc != null && System.currentTimeMillis() - engine.lastUpdateTs > 300000L && engine.state == TrackingState.MOVING) {
                engine.enterStationary()
            }
        } else if (location.speed > 1.5f) {
            engine.lastUpdateTs = System.currentTimeMillis()
        }

        var speed = location.speed
        if (!location.hasSpeed() && engine.lastLoc != null) {
            val seconds = (location.time - engine.lastLoc!!.time) / 1000f
            // When the fix has no speed, speed is derived from distance over time, with the time
            // floored at 1 s. For example, 50 m in 0.4 s counts as 50 m per second.
            speed = engine.lastLoc!!.distanceTo(location) / (if (!(seconds < 1f)) seconds else 1f)
        }
        // Fixes implying more than 41.6 metres per second are discarded here.
        if (speed > 41.6f) {
            return
        }

        val recent = engine.recentFixes
        recent.addLast(location)
        // The buffer keeps the five newest fixes, oldest first, and the MOVING cluster check below
        // uses it.
        if (recent.size > 5) {
            recent.removeFirst()
        }
        // With no previous accepted fix, warm-up ends on the first fix. Otherwise fixes are only
        // buffered until five are held.
        if (engine.firstFix) {
            if (engine.lastLoc == null && recent.size >= 1) {
                engine.firstFix = false
            } else if (recent.size < 5) {
                return
            }
            engine.firstFix = false
        }

        when (engine.state) {
            TrackingState.STATIONARY -> {
                val anchor = engine.lockedLocation
                if (anchor != null) {
                    val distance = location.distanceTo(anchor)
                    // While stationary, fixes within 30 m of the anchor are ignored, and nothing
                    // is recorded.
                    if (distance < 30f) {
                        return
                    }
                    // A fix counts toward breakout only if it is accurate to under 30 m and moving
                    // faster than 0.5. Any other distant fix resets the count.
                    if (distance > 25f && location.accuracy < 30f && location.speed > 0.5f) {
                        engine.stableCount++
                    } else {
                        engine.stableCount = 0
                    }
                }
                // With a threshold of 1, a single qualifying fix resumes MOVING, seeded with this
                // location.
                if (engine.stableCount >= 1) {
                    Log.d("AdaptiveTrackingEngine", "🚀 Breakout Confirmed! Resuming Trip.")
                    engine.resumeMoving(location)
                    return
                }
            }
            TrackingState.MOVING -> {
                val now = System.currentTimeMillis()
                // The minimum gap between recorded points is 5 s during a boost. Otherwise it
                // depends on speed: 8 s from 5 upward, 15 s from 2, and 20 s below that.
                val interval = if (now < engine.holdUntilTs) {
                    5000L
                } else {
                    val currentSpeed = AdaptiveTrackingEngine.estimateSpeed(location, engine.lastLoc)
                    if (currentSpeed >= 5f) 8000L else if (currentSpeed >= 2f) 15000L else 20000L
                }
                val distance = engine.lastLoc?.distanceTo(location) ?: 0f
                val reference = engine.lastLoc
                var clusterRadius = 15f
                // A heading change of more than 15° forces an update
                val turned = if (reference != null && !(distance < 15f)) {
                    val bearing = reference.bearingTo(location)
                    val lastBearing = engine.lastSpd
                    if (lastBearing != null) {
                        val diff = Math.abs(bearing - lastBearing)
                        (if (diff > 180f) 360 - diff else diff) > 15f
                    } else {
                        false
                    }
                } else {
                    false
                }

                // A point is considered once the interval has elapsed, or immediately on a turn.
                if (now - engine.lastLocTime >= interval || turned) {
                    val currentSpeed = AdaptiveTrackingEngine.estimateSpeed(location, engine.lastLoc)
                    if (!engine.active) {
                        clusterRadius = 20f
                    }
                    // Slow movement with at least three buffered fixes triggers a pairwise check
                    // of up to 10 pairs. If every pair lies within the radius (15 m, or 20 m
                    // outside high-accuracy mode), the device counts as standing still and the fix
                    // is not recorded.
                    if (currentSpeed < 1.5f && recent.size >= 3) {
                        // All recent points within the radius means the device is standing still
                        val points = recent.toList()
                        var clustered = true
                        outer@ for (i in 0 until points.size - 1) {
                            for (j in i + 1 until points.size) {
                                if (points[i].distanceTo(points[j]) > clusterRadius) {
                                    clustered = false
                                    break@outer
                                }
                            }
                        }
                        if (clustered) {
                            // Clustering alone does not enter STATIONARY. That also needs more
                            // than 5 minutes since the last movement.
                            if (System.currentTimeMillis() - engine.lastUpdateTs > 300000L) {
                                engine.enterStationary()
                            }
                            return
                        }
                    }

                    val last = engine.lastLoc
                    if (last != null) {
                        // Points less than 10 m from the last recorded one are skipped.
                        if (location.distanceTo(last) < 10f) {
                            return
                        }
                        if (location.accuracy > 30f) {
                            val distanceToLast = location.distanceTo(last)
                            if (location.accuracy > 50f) {
                                return
                            }
                            if (!(location.accuracy <= 30f) && !turned) {
                                val seconds = (location.time - last.time) / 1000f
                                // A fix with accuracy between 30 and 50 m and no turn must agree
                                // with its own speed. For example, with accuracy 40 and 100 m in
                                // 10 s, a speed of 8 expects 80 m, and the difference of 20 keeps
                                // the fix. A speed of 2 expects 20 m, and the difference of 80
                                // drops it.
                                if (!(Math.abs(distanceToLast - location.speed * seconds) < location.accuracy)) {
                                    return
                                }
                            }
                        }
                    }

                    val prior = engine.lastLoc
                    // Only this commit step advances lastLocation, which every distance check
                    // above measures from.
                    engine.lastLoc = location
                    if (currentSpeed > 1.5f) {
                        engine.lastUpdateTs = now
                    }
                    // The bearing is updated only after a move of at least 3 m, so very short hops
                    // do not set the heading used for turn detection.
                    if (prior != null && prior.distanceTo(location) >= 3f) {
                        engine.lastSpd = prior.bearingTo(location)
                    }
                    engine.lastLocTime = now
                    val isMock = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) location.isMock else location.isFromMockProvider
                    // Fixes without a positive time are stamped with the current clock.
                    val timestamp = if (location.time > 0L) location.time else System.currentTimeMillis()
                    engine.syncManager.recordLocation(location.latitude, location.longitude, timestamp, isMock, "moving")
                }
            }
        }
    }

    // ==========================
    // 🔔 NOTIFICATION SCHEDULER
    // ==========================
    fun scheduleNotificationUpdate() {
        val prefs = getSharedPreferences("LocationPrefs", MODE_PRIVATE)
        val isUserStopped = prefs.getBoolean("user_stopped", false)

        // Guard: If user already stopped, DO NOT start background notification updater
        if (serviceActive && !isUserStopped) {
            // Each allowed call starts a new NotificationUpdater thread running
            // TrackingNotificationTask. Calls are skipped once the service is inactive or
            // user_stopped is set.
            thread(start = true, name = "NotificationUpdater") { TrackingNotificationTask(this, 1).invoke() }
        }
    }

    // ==========================
    // 🔁 SYNC INTERVAL ADAPTATION
    // ==========================
    fun updateSyncInterval() {
        // Called from motion callbacks and onStartCommand. It returns quietly if onCreate has not
        // yet built the sync manager.
        if (!::syncManager.isInitialized) return

        val batteryLevel = getBatteryLevel()
        // The STATIONARY state takes priority over battery. For example, battery at 15 while
        // moving gives 60, battery at 15 while stationary gives 120, and battery at 80 while
        // moving gives 30.
        val targetInterval = {
            if (::trackingEngine.isInitialized && trackingEngine.state == TrackingState.STATIONARY) {
                120L
            } else if (batteryLevel <= 20) {
                60L
            } else {
                30L
            }
        }()

        syncManager.startScheduler(targetInterval)
    }

    // ==========================
    // 🔄 STATE RESET
    // ==========================
    fun resetTrackingState() {
        // Wipes all session data so a new visit starts from nothing. This covers the state guard,
        // queued work, both databases, the sync manager's local data, the engine state and the
        // session preference keys.
        Log.d("LocationService", "🔄 Visit Started: Resetting State Machine & clearing all old data for 100% fresh check-in.")

        // With lastGpsState null, the next checkLocationEnabled call skips the duplicate guard and
        // reports with the "Tracking started" wording.
        lastGpsState = null
        lastUpdateTime = 0

        // Cancel queued workers so old points are not sent
        try {
            val wm = WorkManager.getInstance(applicationContext)
            wm.cancelUniqueWork("offline_log_sync")
            wm.cancelUniqueWork("pending_location_sync")
        } catch (e: Exception) {
            Log.w("LocationService", "Error cancelling workers: ${e.message}")
        }

        // Clear SQLite databases under lock
        synchronized(stateLock) {
            lazyStore.clearAll()
        }
        synchronized(OfflineLogDatabase.lock) {
            OfflineLogDatabase.getInstance(applicationContext).clearAll()
        }
        if (::syncManager.isInitialized) {
            syncManager.clearLocalData()
        }

        if (::trackingEngine.isInitialized) {
            // The engine is forced back to MOVING, and that state's name is saved to
            // current_state.
            trackingEngine.resetToMoving()
            val prefs = getSharedPreferences("LocationPrefs", MODE_PRIVATE)
            prefs.edit().putString("current_state", trackingEngine.state.name).apply()
        }

        // Removing the network_offline keys here keeps onCreate's recovery from inserting an
        // interval from the previous session.
        getSharedPreferences("LocationPrefs", MODE_PRIVATE)
            .edit()
            .putInt("pending_count", 0)
            .remove("user_stopped")
            .remove("checkout_complete")
            .remove("network_offline_from")
            .remove("network_offline_lat")
            .remove("network_offline_lng")
            .apply()
    }

    /**
     * Tries to enter the foreground with notification id 1, and never throws. From API 29 this
     * goes through ForegroundStarter. A SecurityException gets one retry with the plain
     * startForeground call. Any other failure is only logged, so the service may stay in the
     * background.
     */
    fun safeStartForeground(notification: Notification) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ForegroundStarter.startLocationForeground(this, notification)
            } else {
                startForeground(1, notification)
            }
        } catch (e: SecurityException) {
            ErrorLogger.logError(
                "⚠️ SecurityException in safeStartForeground (missing location permission?): ",
                e.message,
                tag = "LocationService"
            )
            try {
                // Fallback to startForeground without type if it fails
                startForeground(1, notification)
            } catch (ex: Exception) {
                ErrorLogger.logError(
                    "❌ Fallback startForeground failed: ",
                    ex.message,
                    tag = "LocationService"
                )
            }
        } catch (e: Exception) {
            ErrorLogger.logError(
                "❌ Exception in safeStartForeground: ",
                e.message,
                tag = "LocationService"
            )
        }
    }
}
