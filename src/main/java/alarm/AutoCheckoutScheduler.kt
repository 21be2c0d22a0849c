/*
 * Schedules the day's auto check-out: AutoCheckoutWorker as unique work "auto_checkout" due at
 * ApiConfig.autoCheckoutTime(), and an alarm that opens AutoCheckoutReminderActivity at
 * ApiConfig.reminderTime(). Times are "HH:mm" in the device's zone; one already past today falls
 * on tomorrow. cancel removes both.
 */
package alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.example.prs.AutoCheckoutReminderActivity
import com.example.prs.AutoCheckoutWorker
import config.ApiConfig
import java.util.Calendar
import java.util.concurrent.TimeUnit

object AutoCheckoutScheduler {
    const val WORK_NAME = "auto_checkout"
    const val REMINDER_REQUEST = 2

    @JvmStatic
    fun schedule(context: Context) {
        val now = System.currentTimeMillis()
        val request = OneTimeWorkRequest.Builder(AutoCheckoutWorker::class.java)
            .setInitialDelay(nextAt(ApiConfig.autoCheckoutTime(), now) - now, TimeUnit.MILLISECONDS)
            .build()
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, request)
        alarmManager(context).set(AlarmManager.RTC_WAKEUP, nextAt(ApiConfig.reminderTime(), now), reminderIntent(context))
    }

    @JvmStatic
    fun cancel(context: Context) {
        WorkManager.getInstance(context.applicationContext).cancelUniqueWork(WORK_NAME)
        val reminder = reminderIntent(context)
        alarmManager(context).cancel(reminder)
        reminder.cancel()
    }

    /** The next moment, after now, at the given "HH:mm" time of day. */
    @JvmStatic
    fun nextAt(time: String, now: Long): Long {
        val (hour, minute) = time.split(":").map { it.trim().toInt() }
        val calendar = Calendar.getInstance().apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        if (calendar.timeInMillis <= now) calendar.add(Calendar.DAY_OF_YEAR, 1)
        return calendar.timeInMillis
    }

    private fun reminderIntent(context: Context): PendingIntent = PendingIntent.getActivity(
        context, REMINDER_REQUEST,
        Intent(context, AutoCheckoutReminderActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    private fun alarmManager(context: Context) = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
}
