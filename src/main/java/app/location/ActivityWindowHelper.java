/*
 * Static helpers that let the reminder activity show over the lock screen and turn the screen on.
 */
package app.location;

import com.example.prs.AutoCheckoutReminderActivity;

public abstract class ActivityWindowHelper {

    public static void enableShowWhenLocked(AutoCheckoutReminderActivity activity) {
        activity.setShowWhenLocked(true);
    }

    public static void enableTurnScreenOn(AutoCheckoutReminderActivity activity) {
        activity.setTurnScreenOn(true);
    }
}
