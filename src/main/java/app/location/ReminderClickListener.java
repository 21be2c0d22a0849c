/*
 * Handles the reminder popup's buttons, with an integer action fixed at construction choosing the
 * behaviour. Action 0 only closes the popup. Action 1 dismisses the reminder, shows a progress
 * toast, enqueues a one-time AutoCheckoutWorker and opens MainActivity. Action 2 dismisses and
 * opens MainActivity, and any other value dismisses and closes. Every branch ends by finishing the
 * activity.
 */
package app.location;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.example.prs.AutoCheckoutReminderActivity;
import com.example.prs.AutoCheckoutWorker;
import com.example.prs.MainActivity;

public final class ReminderClickListener implements View.OnClickListener {
    private final int action;
    private final AutoCheckoutReminderActivity activity;

    /**
     * The int selects the onClick branch: 0, 1, 2, or any other value for the default.
     */
    public ReminderClickListener(AutoCheckoutReminderActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        AutoCheckoutReminderActivity activity = this.activity;
        switch (this.action) {
            case 0: {
                activity.finish();
                return;
            }
            case 1: {
                Log.i("AutoCheckoutReminder",
                        "\ud83d\udeaa [REMINDER_ACTIVITY] User tapped 'Clock Out Now' from reminder popup.");
                activity.dismissReminder();
                // An enqueue failure is only logged; the user is still sent to MainActivity and
                // the popup still closes.
                try {
                    Toast.makeText(activity.getApplicationContext(),
                            "\u23f3 Check-out in progress. Please wait and do not close the app...", Toast.LENGTH_LONG).show();
                    // No constraints or input data are set, so WorkManager may run the worker as
                    // soon as it is able.
                    OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(AutoCheckoutWorker.class).build();
                    WorkManager.getInstance(activity.getApplicationContext()).enqueue(request);
                    Log.i("AutoCheckoutReminder",
                            "\ud83d\udce6 [REMINDER_ACTIVITY] AutoCheckoutWorker enqueued to punch out and stop tracking.");
                } catch (Exception e) {
                    Log.e("AutoCheckoutReminder",
                            "\u274c [REMINDER_ACTIVITY] Failed to enqueue AutoCheckoutWorker: " + e.getMessage());
                }
                Intent intent = new Intent(activity, MainActivity.class);
                // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward and removes
                // activities above it instead of stacking a new copy. NEW_TASK lets it start in
                // its own task when needed.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(intent);
                activity.finish();
                return;
            }
            case 2: {
                Log.i("AutoCheckoutReminder",
                        "\ud83d\udcf1 [REMINDER_ACTIVITY] User tapped 'Open App' from reminder popup. Launching MainActivity");
                activity.dismissReminder();
                Intent intent = new Intent(activity, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(intent);
                activity.finish();
                return;
            }
            // Unknown action codes still dismiss the reminder, unlike action 0, which only
            // finishes.
            default: {
                activity.dismissReminder();
                activity.finish();
                return;
            }
        }
    }
}
