/*
 * Background job started by the tracking channel. Kind 12 is the checkout: it asks LocationService
 * for ACTION_CHECKOUT with the stored credentials and last position, waits up to CHECKOUT_WAIT_MS
 * for the service to mark checkout_complete, and replies once on the UI thread through
 * CheckoutResultCallback (SUCCESS or TIMEOUT, with the pending count it found) or, when the
 * request fails, through ErrorDispatchTask as CHECKOUT_ERROR.
 */
package app.tasks

import android.content.Context
import android.content.Intent
import app.location.CheckoutResultCallback
import app.location.ErrorDispatchTask
import app.location.LocationDatabase
import com.example.prs.LocationService
import com.example.prs.MainActivity
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

class TaskRunner(@JvmField val activity: MainActivity, @JvmField val result: MethodChannel.Result, @JvmField val kind: Int) : Runnable {
    private val replied = AtomicBoolean(false)

    override fun run() {
        try {
            val prefs = activity.getSharedPreferences("LocationPrefs", Context.MODE_PRIVATE)
            val pending = Ref.ObjectRef<Any?>()
            pending.element = synchronized(LocationDatabase.LOCK) {
                LocationDatabase.getInstance(activity.applicationContext).getPendingCount()
            }
            prefs.edit()
                .putBoolean("checkout_requested", true)
                .putLong("checkout_start_time", System.currentTimeMillis())
                .remove("checkout_complete")
                .commit()
            val intent = Intent(activity, LocationService::class.java).apply {
                action = "com.example.prs.ACTION_CHECKOUT"
                putExtra("punch_token", prefs.getString("bearer_token", "") ?: "")
                putExtra("punch_device", prefs.getString("device_id", "") ?: "")
                putExtra("punch_lat", prefs.getFloat("last_lat", 0f).toDouble())
                putExtra("punch_lng", prefs.getFloat("last_lng", 0f).toDouble())
                putExtra("punch_is_mock", prefs.getBoolean("last_is_mock", false))
            }
            activity.startForegroundService(intent)
            val deadline = System.currentTimeMillis() + CHECKOUT_WAIT_MS
            while (!prefs.getBoolean("checkout_complete", false) && System.currentTimeMillis() < deadline) {
                Thread.sleep(250L)
            }
            val mode = if (prefs.getBoolean("checkout_complete", false)) 0 else 1
            MainActivity.runOnceOnUiThread(replied, activity) { CheckoutResultCallback(result, pending, mode).invoke() }
        } catch (e: Exception) {
            MainActivity.runOnceOnUiThread(replied, activity) { ErrorDispatchTask(result, e, 0).invoke() }
        }
    }

    companion object {
        /** CheckoutTask's 15 s flush plus time for the punch-out and teardown. */
        const val CHECKOUT_WAIT_MS = 20_000L
    }
}
