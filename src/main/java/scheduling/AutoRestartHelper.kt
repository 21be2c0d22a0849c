/*
 * Cancels LocationService's auto-restart: the request-1 service PendingIntent and its alarm.
 */
package scheduling

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.example.prs.LocationService

object AutoRestartHelper {
    @JvmStatic
    fun cancelAll(context: Context) {
        // FLAG_NO_CREATE only looks up an existing request-1 PendingIntent, and extras play no
        // part in the match; with no PendingIntent no alarm can hold it, so the method returns.
        val pendingIntent = PendingIntent.getService(
            context, 1, Intent(context, LocationService::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        ) ?: return
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pendingIntent)
        // Cancelling the PendingIntent after its alarm makes a later NO_CREATE lookup return null.
        pendingIntent.cancel()
    }
}
