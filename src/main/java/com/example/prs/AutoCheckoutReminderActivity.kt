/*
 * Reminder shown before the auto check-out, over the lock screen. Its buttons go to
 * ReminderClickListener: close (0), clock out now (1) and open the app (2).
 */
package com.example.prs

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.widget.Button
import app.location.ActivityWindowHelper
import app.location.ReminderClickListener

class AutoCheckoutReminderActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityWindowHelper.enableShowWhenLocked(this)
        ActivityWindowHelper.enableTurnScreenOn(this)
        setContentView(R.layout.activity_auto_checkout_reminder)
        requireViewById<Button>(R.id.btn_close).setOnClickListener(ReminderClickListener(this, 0))
        requireViewById<Button>(R.id.btn_clock_out).setOnClickListener(ReminderClickListener(this, 1))
        requireViewById<Button>(R.id.btn_open_app).setOnClickListener(ReminderClickListener(this, 2))
    }

    /** The reminder is acknowledged; the activity itself is finished by the listener. */
    fun dismissReminder() {
        Log.i("AutoCheckoutReminder", "Reminder dismissed")
    }
}
