/*
 * Routes platform-channel method calls, channel replies, task results and failures, and
 * input-method content to one target object, choosing the behaviour from the integer kind fixed at
 * construction. Each override casts target to the type its kind expects, so a mismatched pair of
 * target and kind fails with a ClassCastException only when a call arrives, not when the
 * dispatcher is built. The largest path, onMethodCall, serves the tracking calls: it checks arguments and
 * permissions, stores credentials in the LocationPrefs shared preferences, and starts, queries or
 * stops LocationService, while other calls read the same preferences file and the pending-location
 * database. Replies from the webview proxy channels are turned into PigeonError errors, and exceptions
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
import androidx.core.view.inputmethod.InputConnectionCompat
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
import geolocator.PositionCallback
import io.flutter.embedding.engine.systemchannels.KeyEventChannel
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONException
import org.json.JSONObject
import plugins.PendingClient
import plugins.ResultCallback
import webview.ErrorReporter
import webview.ErrorSink
import webview.HostApi
import webview.HostObject
import webview.NamedHostObject
import webview.PigeonError
import webview.ProxyInstance

/**
 * Callback shared by several message channels and task listeners; [kind] selects what each call does.
 */
class ChannelDispatcher(@JvmField val target: Any, @JvmField val kind: Int) :
    BasicMessageChannel.MessageHandler, OnSuccessListener<Any?>, OnFailureListener,
    OnCompleteListener<LocationSettingsResponse>, MethodChannel.MethodCallHandler, BasicMessageChannel.Reply {

    // Hands content committed by an input method over to the target view.
    fun commitContent(info: InputContentInfoCompat, flags: Int, opts: Bundle?): Boolean {
        // Shadowing the parameter as a var lets the bundle be replaced by a copy below, since
        // Kotlin parameters cannot be reassigned.
        var opts = opts
        // Only with the read-permission flag on API 25 or later must the permission request succeed
        // first; if it throws, the content is refused and false is returned, with the failure
        // logged under the log message shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && (flags and InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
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

        // The builder, with the input-method source, then receives the link URI and the possibly
        // extended bundle before build() produces the payload.
        val builder = ContentInfoCompat.Builder(clip, ContentInfoCompat.SOURCE_INPUT_METHOD)
        builder.setLinkUri(info.linkUri)
        builder.setExtras(opts)
        val payload: ContentInfoCompat = builder.build()
        // The method reports true only when the target view consumed the whole payload.
        return ViewCompat.performReceiveContent(target as View, payload) == null
    }


    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply) {
        when (kind) {
            // Kind 23 reads a single Long identifier from the first list element; a successful
            // call replies with the one-element list [null].
            23 -> {
                val api = target as HostApi
                val identifierArg = (message as List<Any?>)[0] as Long
                // Any Throwable is caught so the reply is always sent: a PigeonError contributes its
                // own three fields, any other exception becomes its simple class name, its
                // toString text, and a third string built by ErrorLogger.concat from the cause and
                // the stack trace.
                val wrapped: List<Any?> = try {
                    api.registrar.instanceManager.addInstance(identifierArg, HostObject(api))
                    listOf(null)
                } catch (exception: Throwable) {
                    if (exception is PigeonError) {
                        listOf(exception.code, exception.message, exception.details)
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
                reply.reply(wrapped)
            }

            else -> {
                // Every other kind expects a two-element message, a Long identifier followed by a
                // String, both of which are handed to NamedHostObject together with the api.
                val api = target as HostApi
                val args = message as List<Any?>
                val identifierArg = args[0] as Long
                val nameArg = args[1] as String
                // Failures are wrapped exactly as in kind 23, so callers on the other side see the
                // same three-element error shape from both branches.
                val wrapped: List<Any?> = try {
                    api.registrar.instanceManager.addInstance(identifierArg, NamedHostObject(nameArg, api))
                    listOf(null)
                } catch (exception: Throwable) {
                    if (exception is PigeonError) {
                        listOf(exception.code, exception.message, exception.details)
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
                reply.reply(wrapped)
            }
        }
    }

    override fun onSuccess(result: Any?) {
        when (kind) {
            // Kind 4 ignores the result and instead hands the client its own pending value.
            4 -> {
                val client = target as PendingClient
                client.handle(client.pending)
            }

            // Kind 5 treats the result as a nullable Location, so a task that finishes without a
            // location passes null on.
            5 -> (target as PositionCallback).onPositionChanged(result as Location?)
            else -> (target as ResultCallback).invoke(result)
        }
    }

    override fun reply(reply: Any?) {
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
                ((target as ChannelDispatcher).target as KeyEventChannel.EventResponseHandler).onFrameworkResponse(flag)
            }

            // In this and the following kinds a List reply means the channel answered; a list
            // longer than one element is read as an error triple of code, message and details,
            // while a one-element list is a success and nothing happens.
            16 -> {
                // For example, a reply of ["err", "msg", null] becomes PigeonError("err", "msg", null);
                // a reply that is not a list, including null, is reported as a channel-error
                // naming the channel.
                val isList = reply is List<*>
                val identifier = (target as ProxyInstance).identifier
                if (isList) {
                    val listReply = reply as List<*>
                    if (listReply.size > 1) {
                        val error = PigeonError(
                            listReply[0] as String,
                            listReply[1] as String,
                            listReply[2] as String?
                        )
                        // Unlike the other kinds, kind 16 reports through ErrorSink and also logs
                        // the identifier read from the target, in both the error and the
                        // channel-error case.
                        ErrorSink.report(error)
                        Log.e(
                            "PigeonProxyApiRegistrar",
                            "Failed to remove Dart strong reference with identifier: $identifier"
                        )
                    }
                } else {
                    ErrorSink.report(
                        PigeonError(
                            "channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference'.",
                            ""
                        )
                    )

                    Log.e(
                        "PigeonProxyApiRegistrar",
                        "Failed to remove Dart strong reference with identifier: $identifier"
                    )
                }
                return
            }

            // Kinds 17 to 26 and the default branch share one shape and differ only in the type
            // name and channel string passed along with the target's identifier.
            17 -> {
                val isList = reply is List<*>
                val identifier = (target as ProxyInstance).identifier
                if (isList) {
                    val listReply = reply as List<*>
                    if (listReply.size > 1) {
                        val error = PigeonError(
                            listReply[0] as String,
                            listReply[1] as String,
                            listReply[2] as String?
                        )
                        // Errors carried in the reply are reported with their type and identifier,
                        // while a missing reply is reported as a channel-error with empty details.
                        ErrorReporter.report(error, "AndroidMessage", identifier)
                    }
                } else {
                    ErrorReporter.report(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.AndroidMessage.pigeon_newInstance'.",
                        "",
                        "AndroidMessage",
                        identifier
                    )
                }
                return
            }

            18 -> {
                val isList = reply is List<*>
                val identifier = (target as ProxyInstance).identifier
                if (isList) {
                    val listReply = reply as List<*>
                    if (listReply.size > 1) {
                        val error = PigeonError(
                            listReply[0] as String,
                            listReply[1] as String,
                            listReply[2] as String?
                        )
                        ErrorReporter.report(error, "Certificate", identifier)
                    }
                } else {
                    ErrorReporter.report(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.Certificate.pigeon_newInstance'.",
                        "",
                        "Certificate",
                        identifier
                    )
                }
                return
            }

            19 -> {
                val isList = reply is List<*>
                val identifier = (target as ProxyInstance).identifier
                if (isList) {
                    val listReply = reply as List<*>
                    if (listReply.size > 1) {
                        val error = PigeonError(
                            listReply[0] as String,
                            listReply[1] as String,
                            listReply[2] as String?
                        )
                        ErrorReporter.report(error, "ClientCertRequest", identifier)
                    }
                } else {
                    ErrorReporter.report(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.ClientCertRequest.pigeon_newInstance'.",
                        "",
                        "ClientCertRequest",
                        identifier
                    )
                }
                return
            }

            20 -> {
                val isList = reply is List<*>
                val identifier = (target as ProxyInstance).identifier
                if (isList) {
                    val listReply = reply as List<*>
                    if (listReply.size > 1) {
                        val error = PigeonError(
                            listReply[0] as String,
                            listReply[1] as String,
                            listReply[2] as String?
                        )
                        ErrorReporter.report(error, "ConsoleMessage", identifier)
                    }
                } else {
                    ErrorReporter.report(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.ConsoleMessage.pigeon_newInstance'.",
                        "",
                        "ConsoleMessage",
                        identifier
                    )
                }
                return
            }

            21 -> {
                val isList = reply is List<*>
                val identifier = (target as ProxyInstance).identifier
                if (isList) {
                    val listReply = reply as List<*>
                    if (listReply.size > 1) {
                        val error = PigeonError(
                            listReply[0] as String,
                            listReply[1] as String,
                            listReply[2] as String?
                        )
                        ErrorReporter.report(error, "CookieManager", identifier)
                    }
                } else {
                    ErrorReporter.report(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.CookieManager.pigeon_newInstance'.",
                        "",
                        "CookieManager",
                        identifier
                    )
                }
                return
            }

            22 -> {
                val isList = reply is List<*>
                val identifier = (target as ProxyInstance).identifier
                if (isList) {
                    val listReply = reply as List<*>
                    if (listReply.size > 1) {
                        val error = PigeonError(
                            listReply[0] as String,
                            listReply[1] as String,
                            listReply[2] as String?
                        )
                        ErrorReporter.report(error, "CustomViewCallback", identifier)
                    }
                } else {
                    ErrorReporter.report(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.CustomViewCallback.pigeon_newInstance'.",
                        "",
                        "CustomViewCallback",
                        identifier
                    )
                }
                return
            }

            24 -> {
                val isList = reply is List<*>
                val identifier = (target as ProxyInstance).identifier
                if (isList) {
                    val listReply = reply as List<*>
                    if (listReply.size > 1) {
                        val error = PigeonError(
                            listReply[0] as String,
                            listReply[1] as String,
                            listReply[2] as String?
                        )
                        ErrorReporter.report(error, "FileChooserParams", identifier)
                    }
                } else {
                    ErrorReporter.report(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.FileChooserParams.pigeon_newInstance'.",
                        "",
                        "FileChooserParams",
                        identifier
                    )
                }
                return
            }

            25 -> {
                val isList = reply is List<*>
                val identifier = (target as ProxyInstance).identifier
                if (isList) {
                    val listReply = reply as List<*>
                    if (listReply.size > 1) {
                        val error = PigeonError(
                            listReply[0] as String,
                            listReply[1] as String,
                            listReply[2] as String?
                        )
                        ErrorReporter.report(error, "FlutterAssetManager", identifier)
                    }
                } else {
                    ErrorReporter.report(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.FlutterAssetManager.pigeon_newInstance'.",
                        "",
                        "FlutterAssetManager",
                        identifier
                    )
                }
                return
            }

            26 -> {
                val isList = reply is List<*>
                val identifier = (target as ProxyInstance).identifier
                if (isList) {
                    val listReply = reply as List<*>
                    if (listReply.size > 1) {
                        val error = PigeonError(
                            listReply[0] as String,
                            listReply[1] as String,
                            listReply[2] as String?
                        )
                        ErrorReporter.report(error, "GeolocationPermissionsCallback", identifier)
                    }
                } else {
                    ErrorReporter.report(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.GeolocationPermissionsCallback.pigeon_newInstance'.",
                        "",
                        "GeolocationPermissionsCallback",
                        identifier
                    )
                }
                return
            }

            else -> {
                val isList = reply is List<*>
                val identifier = (target as ProxyInstance).identifier
                if (isList) {
                    val listReply = reply as List<*>
                    if (listReply.size > 1) {
                        val error = PigeonError(
                            listReply[0] as String,
                            listReply[1] as String,
                            listReply[2] as String?
                        )
                        ErrorReporter.report(error, "HttpAuthHandler", identifier)
                    }
                } else {
                    ErrorReporter.report(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.HttpAuthHandler.pigeon_newInstance'.",
                        "",
                        "HttpAuthHandler",
                        identifier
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
            (callback.callback as MethodChannel.Result).error(errorValue, message, null)
            return
        }
        // A null result is answered with the same error as a failed task.
        val result = task.result
        if (result != null) {
            // The reply is true when either flag of the nested state is set; a null state yields
            // false. For example, gps usable and network not usable gives true, and a null state gives false.
            val state = result.locationSettingsStates
            val enabled = state != null && state.isGpsUsable
            val overlayActive = state != null && state.isNetworkLocationUsable
            val response = enabled || overlayActive
            (callback.callback as MethodChannel.Result).success(response)
        } else {
            val errorValue = ErrorLogger.code(3)
            val message = ErrorLogger.message(3)
            (callback.callback as MethodChannel.Result).error(errorValue, message, null)
        }
    }

    override fun onFailure(exception: Exception) {
        when (kind) {
            // Kind 6 logs the failure and passes error code 2 to the target.
            6 -> {
                Log.e("Geolocator", "Error trying to get last the last known GPS location")
                (target as PositionCallback).onError(2)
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

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val activity = target as MainActivity
        val TAG = "MainActivity"
        when (call.method) {
            "startService" -> {
                // Missing arguments fall back to -1 or an empty string, so only an absent user ID
                // or an empty token is rejected; device ID and base URL may be empty.
                val userIdArg = (call.argument("user_id") as Int?) ?: -1
                val tokenArg = (call.argument("bearer_token") as String?) ?: ""
                val deviceIdArg = (call.argument("device_id") as String?) ?: ""
                val baseUrlArg = (call.argument("base_url") as String?) ?: ""
                if (userIdArg == -1 || tokenArg.isEmpty()) {
                    result.error("INVALID_ARGS", "User ID or token is missing.", null)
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
                    result.error(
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
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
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
                        result.error("SERVICE_START_ERROR", "Failed to start tracking service", null)
                        return
                    }
                }

                result.success(200)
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
                result.success(running)
            }

            "hasPendingLocations" -> {
                // The count runs while holding LocationDatabase.LOCK, so it cannot overlap other
                // code that locks the database on the same object.
                val hasPending = synchronized(LocationDatabase.LOCK) {
                    val db = LocationDatabase.getInstance(activity.applicationContext)
                    db.getPendingCount() > 0
                }
                result.success(hasPending)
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
                result.success(true)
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
                        result.success(true)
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
                        result.success(true)
                    } catch (e: Exception) {
                        Log.e(TAG, "Dialog failed, trying settings: ${e.message}")
                        activity.startActivity(Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"))
                        result.success(true)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error opening battery settings: ${e.message}")
                    result.error("SETTINGS_ERROR", e.message, null)
                }
            }

            "openOemBatterySettings" -> {
                // When the caller sends no manufacturer, the device's own Build.MANUFACTURER is
                // used, lowercased.
                val manufacturerArg = (call.argument("manufacturer") as String?)
                    ?: Build.MANUFACTURER.lowercase()
                Log.d(TAG, "Opening OEM battery settings for: $manufacturerArg")

                try {
                    // The reply is whatever OemSettings.openSettings returns, and an exception
                    // from it becomes OEM_SETTINGS_ERROR.
                    val opened = OemSettings.openSettings(activity, manufacturerArg)
                    result.success(opened)
                } catch (e: Exception) {
                    Log.e(TAG, "Error opening OEM settings: ${e.message}")
                    result.error("OEM_SETTINGS_ERROR", e.message, null)
                }
            }

            "setAppForeground" -> {
                val isFgArg = (call.argument("is_foreground") as Boolean?) ?: false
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
                result.success(true)
            }

            "isIgnoringBatteryOptimizations" -> {
                // This reads the same exemption status that openBatterySettings checks, but never
                // opens a settings screen.
                try {
                    val powerManager =
                        activity.getSystemService(Context.POWER_SERVICE) as PowerManager
                    val isIgnoring =
                        powerManager.isIgnoringBatteryOptimizations(activity.packageName)
                    result.success(isIgnoring)
                } catch (e: Exception) {
                    Log.e(TAG, "Error checking battery optimization status: ${e.message}")
                    result.error("SETTINGS_ERROR", e.message, null)
                }
            }

            "getDeviceManufacturer" -> {
                // The manufacturer is lowercased here as in the openOemBatterySettings fallback,
                // so both give the same form.
                result.success(Build.MANUFACTURER.lowercase())
            }

            else -> {
                // Method names not matched above, including ones that differ only in letter case,
                // reach result.notImplemented().
                result.notImplemented()
            }
        }
    }
}
