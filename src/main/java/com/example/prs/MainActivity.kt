/*
 * Hosts the app's activity on top of FlutterActivity and adds cancelAutoRestart, which clears
 * LocationService restarts through AutoRestartHelper and then cancels one AlarmManager
 * PendingIntent. A companion helper runs an action on the UI thread at most once per
 * AtomicBoolean.
 */
package com.example.prs

import logging.ErrorLogger
import scheduling.AutoRestartHelper
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import app.channel.ChannelDispatcher
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.BinaryMessenger
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient

class MainActivity : FlutterActivity() {

    @JvmField
    val trackingServiceName = "com.example.prs/tracking"

    init {
        // Builds an HTTP client with the default certificate and hostname checks
        OkHttpClient.Builder().build()
    }

    override fun configure(messenger: BinaryMessenger) {
        messenger.setMethodCallHandler(trackingServiceName, ChannelDispatcher(this, 0))
    }

    /**
     * Cancels the scheduled auto-restarts of LocationService.
     */
    fun cancelAutoRestart() {
        // Cancelling needs a PendingIntent that matches the scheduled one: same request code 1 and
        // the same component. Extras are not compared, so the -1 user_id and empty token only fill
        // the intent.
        try {
            // Cancel all auto-restart alarms
            AutoRestartHelper.cancelAll(this)
            
            // Also cancel the LocationService alarm
            val intent = Intent(this, LocationService::class.java).apply {
                putExtra("user_id", -1)
                putExtra("bearer_token", "")
            }
            
            val pendingIntent = PendingIntent.getService(
                this,
                1,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            
            // With these flags getService returns a PendingIntent even if none was scheduled, so
            // this branch still runs; cancelling then has no effect.
            pendingIntent?.let {
                val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
                alarmManager.cancel(it)
                it.cancel()
                Log.d("MainActivity", "Cancelled pending auto-restart")
            }
        } catch (e: Exception) {
            // Errors are logged, not rethrown, so callers never see a failure.
            ErrorLogger.logError("Error cancelling auto-restart: ", e.message, "MainActivity")
        }
    }

    companion object {
        @JvmField
        val INITIAL_VALUE = 0

        // Runs the action on the UI thread only the first time the flag is set
        @JvmStatic
        fun runOnceOnUiThread(done: AtomicBoolean, activity: MainActivity, action: () -> Unit) {
            // compareAndSet lets only one caller switch false to true. The flag is never reset
            // here, so later calls with the same flag do nothing.
            if (done.compareAndSet(false, true)) {
                activity.runOnUiThread { action() }
            }
        }
    }
}
