/*
 * Routes platform-channel method calls, channel replies, task results and failures, and
 * input-method content to one target object, choosing the behaviour from the integer kind fixed at
 * construction. Each override casts target to the type its kind expects, so a mismatched pair of
 * target and kind fails with a ClassCastException only when a call arrives, not when the
 * dispatcher is built. The largest path, t, serves the tracking calls: it checks arguments and
 * permissions, stores credentials in the LocationPrefs shared preferences, and starts, queries or
 * stops LocationService, while other calls read the same preferences file and the pending-location
 * database. Replies from the webview proxy channels are turned into e6.a_2 errors, and exceptions
 * thrown by host calls are flattened into three-element lists before being passed back.
 */
package app.channel

import android.Manifest
import android.app.NotificationManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.os.PowerManager
import android.util.Log
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.view.ContentInfoCompat
import androidx.core.view.ViewCompat
import androidx.core.view.inputmethod.InputContentInfoCompat
import app.tracking.LocationUpdateListener
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import config.ApiConfig
import kotlin.concurrent.thread
import logging.ErrorLogger
import app.location.FusedLocationManager
import app.location.LocationDatabase
import app.location.LocationSyncManager
import app.location.OfflineLogDatabase
import app.settings.OemSettings
import app.tasks.TaskRunner
import com.example.prs.LocationService
import com.example.prs.MainActivity
import org.json.JSONException
import org.json.JSONObject

/**
 * Callback shared by several message channels and task listeners; [kind] selects what each call does.
 */
class ChannelDispatcher(@JvmField val target: Any, @JvmField val kind: Int) :
    W5.c_2, OnSuccessListener<Any?>, OnFailureListener, OnCompleteListener<LocationSettingsResponse>, W5.n_2, W5.b_2 {

    // Hands content committed by an input method over to the target view.
    fun commitContent(info: InputContentInfoCompat, flags: Int, opts: Bundle?): Boolean {
        // Shadowing the parameter as a var lets the bundle be replaced by a copy below, since
        // Kotlin parameters cannot be reassigned.
        var opts = opts
        // Only when bit 1 of flags is set on API 25 or later must the permission request succeed
        // first; if it throws, the content is refused and false is returned, with the failure
        // logged under the log message shown.
        if (Build.VERSION.SDK_INT >= 25 && (flags and 1) != 0) {
            try {
                info.requestPermission()
            } catch (e: Exception) {
                Log.w(
                    "InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e
                )
                return false
            }

            // The unwrapped platform info is attached under the androidx extra key so the receiving view
            // can reach it alongside the clip.
            val imageInfo = info.unwrap()
            // Copying the caller's bundle before adding the extra keeps the caller's Bundle
            // unchanged; a null bundle is replaced by a fresh one.
            opts = if (opts == null) Bundle() else Bundle(opts)
            opts.putParcelable(
                "androidx.core.view.extra.INPUT_CONTENT_INFO",
                imageInfo as Parcelable?
            )
        }

        val description = info.description
        // The clip carries exactly one item, built from the content URI, under the description
        // from the same info object.
        val clip = ClipData(description, ClipData.Item(info.contentUri))

        // The builder, with source 2 (input method), then receives the link URI and the possibly
        // extended bundle before build() produces the payload.
        val builder = ContentInfoCompat.Builder(clip, 2)
        builder.setLinkUri(info.linkUri)
        builder.setExtras(opts)
        val payload: ContentInfoCompat = builder.build()
        // The method reports true only when the target view consumed the whole payload.
        return ViewCompat.performReceiveContent(target as View, payload) == null
    }


    override fun g(message: Any?, reply: T0.r_2) {
        when (kind) {
            // Kind 23 reads a single Long identifier from the first list element; a successful
            // call replies with the one-element list [null].
            23 -> {
                val api = target as e6.i_2
                val identifierArg = (message as List<Any?>)[0] as Long
                // Any Throwable is caught so the reply is always sent: an e6.a_2 contributes its
                // own three fields, any other exception becomes its simple class name, its
                // toString text, and a third string built by ErrorLogger.concat from the cause and
                // the stack trace.
                val wrapped: List<Any?> = try {
                    (api.a.j as e6.c_2).a(identifierArg, e6.p_2(api))
                    listOf(null)
                } catch (exception: Throwable) {
                    if (exception is e6.a_2) {
                        listOf(exception.h, exception.i, exception.j)
                    } else {
                        listOf(
                            exception.javaClass.simpleName,
                            exception.toString(),
                            ErrorLogger.concat(
                                "Cause: ", exception.cause, ", Stacktrace: ", Log.getStackTraceString(exception)
                            )
                        )
                    }
                }
                reply.i(wrapped)
            }

            else -> {
                // Every other kind expects a two-element message, a Long identifier followed by a
                // String, both of which are handed to e6.u_2 together with the api.
                val api = target as e6.l_2
                val args = message as List<Any?>
                val identifierArg = args[0] as Long
                val messengerArg = args[1] as String
                // Failures are wrapped exactly as in kind 23, so callers on the other side see the
                // same three-element error shape from both branches.
                val wrapped: List<Any?> = try {
                    (api.a.j as e6.c_2).a(identifierArg, e6.u_2(messengerArg, api))
                    listOf(null)
                } catch (exception: Throwable) {
                    if (exception is e6.a_2) {
                        listOf(exception.h, exception.i, exception.j)
                    } else {
                        listOf(
                            exception.javaClass.simpleName,
                            exception.toString(),
                            ErrorLogger.concat(
                                "Cause: ", exception.cause, ", Stacktrace: ", Log.getStackTraceString(exception)
                            )
                        )
                    }
                }
                reply.i(wrapped)
            }
        }
    }

    override fun onSuccess(result: Any?) {
        when (kind) {
            // Kind 4 ignores the result and instead calls client.h with the client's own field f.
            4 -> {
                val client = target as a1.d_2
                client.h(client.f)
            }

            // Kind 5 treats the result as a nullable Location, so a task that finishes without a
            // location passes null on.
            5 -> (target as V5.g_2).a(result as Location?)
            else -> (target as W7.q).e(result)
        }
    }

    override fun i(reply: Any?) {
        when (kind) {
            // Kind 2 treats the reply as a JSON object and reads its "handled" flag; a null reply
            // or a JSON error leaves the flag false, so the event counts as unhandled rather than
            // the call failing.
            2 -> {
                var flag = false
                if (reply != null) {
                    try {
                        flag = (reply as JSONObject).getBoolean("handled")
                    } catch (e: JSONException) {
                        Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
                    }
                }
                ((target as ChannelDispatcher).target as L5.z_2).c(flag)
            }

            // In this and the following kinds a List reply means the channel answered; a list
            // longer than one element is read as an error triple of code, message and details,
            // while a one-element list is a success and nothing happens.
            16 -> {
                // For example, a reply of ["err", "msg", null] becomes e6.a_2("err", "msg", null);
                // a reply that is not a list, including null, is reported as a channel-error
                // naming the channel.
                val messengerArg = (reply is List<*>)
                val apiArg = (target as e6.h_2).i
                if (messengerArg) {
                    val listReply = reply as List<*>
                    if (listReply.size > 1) {
                        val error = e6.a_2(
                            listReply[0] as String,
                            listReply[1] as String,
                            listReply[2] as String?
                        )
                        // Unlike the other kinds, kind 16 reports through c2.b_2.l and also logs
                        // the identifier read from the target, in both the error and the
                        // channel-error case.
                        c2.b_2.l(error)
                        Log.e(
                            "PigeonProxyApiRegistrar",
                            "Failed to remove Dart strong reference with identifier: $apiArg"
                        )
                    }
                } else {
                    c2.b_2.l(
                        e6.a_2(
                            "channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference'.",
                            ""
                        )
                    )

                    Log.e(
                        "PigeonProxyApiRegistrar",
                        "Failed to remove Dart strong reference with identifier: $apiArg"
                    )
                }
                return
            }

            // Kinds 17 to 26 and the default branch share one shape and differ only in the type
            // name and channel string passed along with the target's i value.
            17 -> {
                val messengerArg = (reply is List<*>)
                val apiArg = (target as e6.f_2).i
                if (messengerArg) {
                    val listReply = reply as List<*>
                    if (listReply.size > 1) {
                        val error = e6.a_2(
                            listReply[0] as String,
                            listReply[1] as String,
                            listReply[2] as String?
                        )
                        // Errors carried in the reply go to e6.o_2.k, while a missing reply goes
                        // to e6.o_2.m with an empty details string.
                        e6.o_2.k(error, "AndroidMessage", apiArg)
                    }
                } else {
                    e6.o_2.m(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.AndroidMessage.pigeon_newInstance'.",
                        "",
                        "AndroidMessage",
                        apiArg
                    )
                }
                return
            }

            18 -> {
                val messengerArg = (reply is List<*>)
                val apiArg = (target as e6.f_2).i
                if (messengerArg) {
                    val listReply = reply as List<*>
                    if (listReply.size > 1) {
                        val error = e6.a_2(
                            listReply[0] as String,
                            listReply[1] as String,
                            listReply[2] as String?
                        )
                        e6.o_2.k(error, "Certificate", apiArg)
                    }
                } else {
                    e6.o_2.m(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.Certificate.pigeon_newInstance'.",
                        "",
                        "Certificate",
                        apiArg
                    )
                }
                return
            }

            19 -> {
                val targetArg = (reply is List<*>)
                val messengerArg = (target as e6.f_2).i
                if (targetArg == true) {
                    val listReply = reply as List<*>
                    if (listReply.size > 1) {
                        val error = e6.a_2(
                            listReply[0] as String,
                            listReply[1] as String,
                            listReply[2] as String?
                        )
                        e6.o_2.k(error, "ClientCertRequest", messengerArg)
                    }
                } else {
                    e6.o_2.m(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.ClientCertRequest.pigeon_newInstance'.",
                        "",
                        "ClientCertRequest",
                        messengerArg
                    )
                }
                return
            }

            20 -> {
                val targetArg = (reply is List<*>)
                val messengerArg = (target as e6.f_2).i
                if (targetArg == true) {
                    val listReply = reply as List<*>
                    if (listReply.size > 1) {
                        val error = e6.a_2(
                            listReply[0] as String,
                            listReply[1] as String,
                            listReply[2] as String?
                        )
                        e6.o_2.k(error, "ConsoleMessage", messengerArg)
                    }
                } else {
                    e6.o_2.m(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.ConsoleMessage.pigeon_newInstance'.",
                        "",
                        "ConsoleMessage",
                        messengerArg
                    )
                }
                return
            }

            21 -> {
                val targetArg = (reply is List<*>)
                val messengerArg = (target as e6.f_2).i
                if (targetArg == true) {
                    val listReply = reply as List<*>
                    if (listReply.size > 1) {
                        val error = e6.a_2(
                            listReply[0] as String,
                            listReply[1] as String,
                            listReply[2] as String?
                        )
                        e6.o_2.k(error, "CookieManager", messengerArg)
                    }
                } else {
                    e6.o_2.m(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.CookieManager.pigeon_newInstance'.",
                        "",
                        "CookieManager",
                        messengerArg
                    )
                }
                return
            }

            22 -> {
                val targetArg = (reply is List<*>)
                val messengerArg = (target as e6.f_2).i
                if (targetArg == true) {
                    val listReply = reply as List<*>
                    if (listReply.size > 1) {
                        val error = e6.a_2(
                            listReply[0] as String,
                            listReply[1] as String,
                            listReply[2] as String?
                        )
                        e6.o_2.k(error, "CustomViewCallback", messengerArg)
                    }
                } else {
                    e6.o_2.m(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.CustomViewCallback.pigeon_newInstance'.",
                        "",
                        "CustomViewCallback",
                        messengerArg
                    )
                }
                return
            }

            24 -> {
                val targetArg = (reply is List<*>)
                val messengerArg = (target as e6.f_2).i
                if (targetArg == true) {
                    val listReply = reply as List<*>
                    if (listReply.size > 1) {
                        val error = e6.a_2(
                            listReply[0] as String,
                            listReply[1] as String,
                            listReply[2] as String?
                        )
                        e6.o_2.k(error, "FileChooserParams", messengerArg)
                    }
                } else {
                    e6.o_2.m(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.FileChooserParams.pigeon_newInstance'.",
                        "",
                        "FileChooserParams",
                        messengerArg
                    )
                }
                return
            }

            25 -> {
                val targetArg = (reply is List<*>)
                val messengerArg = (target as e6.f_2).i
                if (targetArg == true) {
                    val listReply = reply as List<*>
                    if (listReply.size > 1) {
                        val error = e6.a_2(
                            listReply[0] as String,
                            listReply[1] as String,
                            listReply[2] as String?
                        )
                        e6.o_2.k(error, "FlutterAssetManager", messengerArg)
                    }
                } else {
                    e6.o_2.m(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.FlutterAssetManager.pigeon_newInstance'.",
                        "",
                        "FlutterAssetManager",
                        messengerArg
                    )
                }
                return
            }

            26 -> {
                val targetArg = (reply is List<*>)
                val messengerArg = (target as e6.f_2).i
                if (targetArg == true) {
                    val listReply = reply as List<*>
                    if (listReply.size > 1) {
                        val error = e6.a_2(
                            listReply[0] as String,
                            listReply[1] as String,
                            listReply[2] as String?
                        )
                        e6.o_2.k(error, "GeolocationPermissionsCallback", messengerArg)
                    }
                } else {
                    e6.o_2.m(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.GeolocationPermissionsCallback.pigeon_newInstance'.",
                        "",
                        "GeolocationPermissionsCallback",
                        messengerArg
                    )
                }
                return
            }

            else -> {
                val targetArg = (reply is List<*>)
                val messengerArg = (target as e6.f_2).i
                if (targetArg == true) {
                    val listReply = reply as List<*>
                    if (listReply.size > 1) {
                        val error = e6.a_2(
                            listReply[0] as String,
                            listReply[1] as String,
                            listReply[2] as String?
                        )
                        e6.o_2.k(error, "HttpAuthHandler", messengerArg)
                    }
                } else {
                    e6.o_2.m(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.HttpAuthHandler.pigeon_newInstance'.",
                        "",
                        "HttpAuthHandler",
                        messengerArg
                    )
                }
                return
            }
        }
    }

    override fun onComplete(task: Task<LocationSettingsResponse>) {
        val callback = target as LocationUpdateListener
        // When the task failed the callback gets the error code and message that ErrorLogger
        // returns for 3, and no result is read.
        if (!task.isSuccessful) {
            val errorValue = ErrorLogger.code(3)
            val message = ErrorLogger.message(3)
            (callback.callback as B2.k_2).b(errorValue, message, null)
            return
        }
        // A null result is answered with the same error as a failed task.
        val result = task.result
        if (result != null) {
            // The reply is true when either flag of the nested state is set; a null state yields
            // false. For example, a=true and b=false gives true, and a null state gives false.
            val state = result.locationSettingsStates
            val enabled = state != null && state.isGpsUsable
            val overlayActive = state != null && state.isNetworkLocationUsable
            val response = enabled || overlayActive
            (callback.callback as B2.k_2).c(response)
        } else {
            val errorValue = ErrorLogger.code(3)
            val message = ErrorLogger.message(3)
            (callback.callback as B2.k_2).b(errorValue, message, null)
        }
    }

    override fun onFailure(exception: Exception) {
        when (kind) {
            // Kind 6 logs the failure and passes 2 to the target's b.
            6 -> {
                Log.e("Geolocator", "Error trying to get last the last known GPS location")
                (target as V5.g_2).b(2)
            }

            else -> {
                // The exception message is logged first, and LocationUpdateListener.reportError is
                // called only while the FusedLocationManager has a callback set.
                ErrorLogger.logError("❌ requestLocationUpdates FAILED: ", exception.message, "FusedLocationManager")
                val callback = (target as FusedLocationManager).locationCallback
                if (callback != null) {
                    LocationUpdateListener.reportError("Failed to request updates: ${exception.message}")
                }
            }
        }
    }

    override fun t(call: W5.m_2, result: B2.k_2) {
        val activity = target as MainActivity
        val TAG = "MainActivity"
        when (call.a) {
            "startService" -> {
                // Missing arguments fall back to -1 or an empty string, so only an absent user ID
                // or an empty token is rejected; device ID and base URL may be empty.
                val userIdArg = (call.a("user_id") as Int?) ?: -1
                val tokenArg = (call.a("bearer_token") as String?) ?: ""
                val deviceIdArg = (call.a("device_id") as String?) ?: ""
                val baseUrlArg = (call.a("base_url") as String?) ?: ""
                if (userIdArg == -1 || tokenArg.isEmpty()) {
                    result.b("INVALID_ARGS", "User ID or token is missing.", null)
                    return
                }

                // Either the fine or the coarse location permission is enough to continue; with
                // neither, the call fails before anything is stored.
                val hasFineLocation = ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
                val hasCoarseLocation = ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
                if (!(hasFineLocation || hasCoarseLocation)) {
                    Log.e(
                        TAG,
                        "Location permission not granted. Cannot start foreground service."
                    )
                    result.b(
                        "PERMISSION_ERROR",
                        "Location permission not granted",
                        null
                    )
                    return
                }

                val prefs = activity.getSharedPreferences(
                    "LocationPrefs",
                    Context.MODE_PRIVATE
                )
                // commit = true writes the preferences synchronously, so they are on disk before
                // the service below is started, unlike an asynchronous apply.
                prefs.edit(commit = true) {
                    putInt("user_id", userIdArg)
                    putString("bearer_token", tokenArg)
                    putString("device_id", deviceIdArg)
                    putString("base_url", baseUrlArg)

                    // Clearing the stop and checkout markers removes leftovers from an earlier
                    // stop or checkout; without this, isTrackingRunning would keep reporting false
                    // after a new start because user_stopped would stay true.
                    remove("user_stopped")
                    remove("checkout_complete")
                    remove("checkout_requested")
                    remove("checkout_start_time")
                }

                // An empty base URL leaves ApiConfig.baseUrl as it was instead of blanking it.
                if (baseUrlArg.isNotEmpty()) {
                    ApiConfig.baseUrl = baseUrlArg
                }

                // A service that is already running is not restarted; only the stored credentials
                // change, as the log line notes.
                if (LocationService.isRunning) {
                    Log.d(
                        TAG, "⚡ LocationService is ALREADY running. Credentials refreshed; preserving local FIFO queue."
                    )
                } else {
                    Log.d(TAG, "🚀 Starting background tracking service for userId=$userIdArg, URL=$baseUrlArg")
                    val serviceIntent = Intent(activity, LocationService::class.java).apply {
                        putExtra("user_id", userIdArg)
                        putExtra("bearer_token", tokenArg)
                        putExtra("device_id", deviceIdArg)
                        putExtra("is_visit_started", true)
                    }

                    try {
                        // On API 26 and later a background start requires startForegroundService;
                        // older releases use plain startService.
                        if (Build.VERSION.SDK_INT >= 26) {
                            Log.d(TAG, "Starting foreground service...")
                            activity.startForegroundService(serviceIntent)
                        } else {
                            activity.startService(serviceIntent)
                        }
                    } catch (e: Exception) {
                        // If the start throws, the call replies with SERVICE_START_ERROR and
                        // returns, so 200 below is sent only when the service was already running
                        // or started without an exception.
                        ErrorLogger.logError("Failed to start service: ", e.message, TAG)
                        result.b("SERVICE_START_ERROR", "Failed to start tracking service", null)
                        return
                    }
                }

                result.c(200)
            }

            "isTrackingRunning" -> {
                val prefs = activity.getSharedPreferences("LocationPrefs", Context.MODE_PRIVATE)
                val isUserStopped = prefs.getBoolean("user_stopped", false)
                val cachedUserId = prefs.getInt("user_id", -1)

                // All three conditions must hold: for example, a running service with user_stopped
                // set to true, or a stored user_id of -1, reports false.
                val running = LocationService.isRunning && !isUserStopped && cachedUserId != -1
                Log.d(
                    TAG,
                    "🔍 isTrackingRunning queried: isRunning=$running (serviceRunning=${LocationService.isRunning}, userStopped=$isUserStopped, userId=$cachedUserId)"
                )
                result.c(running)
            }

            "hasPendingLocations" -> {
                // The count runs while holding LocationDatabase.LOCK, so it cannot overlap other
                // code that locks the database on the same object.
                val hasPending = synchronized(LocationDatabase.LOCK) {
                    val db = LocationDatabase.getInstance(activity.applicationContext)
                    db.getPendingCount() > 0
                }
                result.c(hasPending)
            }

            "checkOut" -> {
                // Checkout runs TaskRunner with kind 12 on a new thread and hands it the result
                // object, so this branch returns without replying here.
                Thread(
                    TaskRunner(activity, result, 12)
                ).start()
            }

            "stopService" -> {
                Log.w(
                    TAG, "⚠️ stopService is deprecated - use checkOut for proper flush"
                )
                val prefs = activity.getSharedPreferences(
                    "LocationPrefs",
                    Context.MODE_PRIVATE
                )
                // Setting user_stopped makes isTrackingRunning report false from now on, and
                // pending_count is reset to 0 to match the emptied database.
                prefs.edit(commit = true) {
                    putBoolean("user_stopped", true)
                    putInt("pending_count", 0)
                }

                // Both databases are cleared under their own locks before the service is stopped,
                // so any rows not yet sent are discarded rather than flushed.
                synchronized(LocationDatabase.LOCK) {
                    LocationDatabase.getInstance(activity.applicationContext).clearAll()
                }

                synchronized(OfflineLogDatabase.lock) {
                    OfflineLogDatabase.getInstance(activity.applicationContext).clearAll()
                }

                // After stopping the service, notification 1 is cancelled; if the notification
                // service cannot be cast to NotificationManager, the cancel is skipped and the
                // call still replies true.
                activity.stopService(Intent(activity, LocationService::class.java))
                val context = activity.getSystemService(Context.NOTIFICATION_SERVICE)
                    ?.let { it as? NotificationManager }
                context?.cancel(1)
                result.c(true)
            }

            "openBatterySettings" -> {
                try {
                    val powerManager =
                        activity.getSystemService(Context.POWER_SERVICE) as PowerManager
                    val isIgnoring =
                        powerManager.isIgnoringBatteryOptimizations(activity.packageName)
                    // If the app is already exempt from battery optimization, the call replies
                    // true without opening any screen.
                    if (isIgnoring) {
                        result.c(true)
                        return
                    }

                    // The per-app request screen is tried first; if starting it throws, the
                    // general battery optimization settings list is opened instead. In both cases
                    // true means a screen was started, not that the user granted the exemption.
                    try {
                        val intent = Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS").apply {
                            data = Uri.parse("package:${activity.packageName}")
                        }
                        activity.startActivity(intent)
                        result.c(true)
                    } catch (e: Exception) {
                        Log.e(TAG, "Dialog failed, trying settings: ${e.message}")
                        activity.startActivity(Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"))
                        result.c(true)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error opening battery settings: ${e.message}")
                    result.b("SETTINGS_ERROR", e.message, null)
                }
            }

            "openOemBatterySettings" -> {
                // When the caller sends no manufacturer, the device's own Build.MANUFACTURER is
                // used, lowercased.
                val manufacturerArg = (call.a("manufacturer") as String?)
                    ?: Build.MANUFACTURER.lowercase()
                Log.d(TAG, "Opening OEM battery settings for: $manufacturerArg")

                try {
                    // The reply is whatever OemSettings.openSettings returns, and an exception
                    // from it becomes OEM_SETTINGS_ERROR.
                    val opened = OemSettings.openSettings(activity, manufacturerArg)
                    result.c(opened)
                } catch (e: Exception) {
                    Log.e(TAG, "Error opening OEM settings: ${e.message}")
                    result.b("OEM_SETTINGS_ERROR", e.message, null)
                }
            }

            "setAppForeground" -> {
                val isFgArg = (call.a("is_foreground") as Boolean?) ?: false
                Log.d(TAG, "📱 setAppForeground received: $isFgArg")
                Log.d(
                    "LocationSyncManager",
                    "📱 App Foreground State updated: $isFgArg (Was: ${LocationSyncManager.isInForeground})"
                )
                // The static flag is updated even when no LocationSyncManager instance exists yet,
                // so the current state is kept for later reads.
                LocationSyncManager.isInForeground = isFgArg

                // Going to the foreground only logs here; going to the background also schedules
                // flushCache("resume") on a thread named ForegroundSyncFlush.
                LocationSyncManager.instance?.let { syncManager ->
                    if (isFgArg) {
                        Log.d(
                            "LocationSyncManager",
                            "⏸️ App in FOREGROUND: Pausing HTTP sync pings to guarantee max network speed for UI."
                        )
                    } else {
                        Log.d(
                            "LocationSyncManager",
                            "▶️ App in BACKGROUND: Resuming HTTP sync & triggering immediate batch flush."
                        )
                        thread(name = "ForegroundSyncFlush") { syncManager.flushCache("resume") }
                    }
                }

                // The reply is true in every case, whether or not a sync manager instance was
                // present.
                result.c(true)
            }

            "isIgnoringBatteryOptimizations" -> {
                // This reads the same exemption status that openBatterySettings checks, but never
                // opens a settings screen.
                try {
                    val powerManager =
                        activity.getSystemService(Context.POWER_SERVICE) as PowerManager
                    val isIgnoring =
                        powerManager.isIgnoringBatteryOptimizations(activity.packageName)
                    result.c(isIgnoring)
                } catch (e: Exception) {
                    Log.e(TAG, "Error checking battery optimization status: ${e.message}")
                    result.b("SETTINGS_ERROR", e.message, null)
                }
            }

            "getDeviceManufacturer" -> {
                // The manufacturer is lowercased here as in the openOemBatterySettings fallback,
                // so both give the same form.
                result.c(Build.MANUFACTURER.lowercase())
            }

            else -> {
                // Method names not matched above, including ones that differ only in letter case,
                // reach result.a().
                result.a()
            }
        }
    }
}
