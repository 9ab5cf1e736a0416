/*
 * The extra picks the reminder, which decides a preference flag, a title and a message. The
 * notification opens the activation purchase through a one-shot PendingIntent. Any throw is logged
 * without setting the flag.
 */
package ninja.sesame.app.edge.iab

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.core.DebugLog
import app.edge.iab.Iab
import app.util.PrefsUtils
import ninja.sesame.app.edge.R

/**
 * Target of the trial reminder alarm that [app.edge.iab.ReminderUtils.scheduleReminder] sets
 * (action SHOW_IAB_REMINDER, DATA: -1 two days before the trial ends, 0 the day it ends, 1 after
 * it ended). Shows that reminder as a notification that opens the activation purchase, and sets
 * the reminder's flag so it is not scheduled again.
 */
class ReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "ninja.sesame.app.action.SHOW_IAB_REMINDER") return
        try {
            // a purchase made since the alarm was set makes the reminder moot
            if (Iab.isSuperOrActivationPurchased()) return

            // Int.MIN_VALUE marks an absent extra, which falls to the unknown-type branch.
            val type = intent.getIntExtra("ninja.sesame.app.extra.DATA", Int.MIN_VALUE)
            val (flag, titleRes, msgRes) = when (type) {
                -1 -> Triple("iab_reminder_before", R.string.iab_reminder_before_title, R.string.iab_reminder_before_msg)
                0 -> Triple("iab_reminder_day_of", R.string.iab_reminder_dayOf_title, R.string.iab_reminder_dayOf_msg)
                1 -> Triple("iab_reminder_after", R.string.iab_reminder_after_title, R.string.iab_reminder_after_msg)
                else -> {
                    DebugLog.logError("IAB.Reminder", "unknown reminder type %d", type)
                    return
                }
            }

            // FLAG_UPDATE_CURRENT refreshes the intent held under request code 136, and
            // FLAG_ONE_SHOT lets the notification start the purchase only once.
            val buyIntent = PendingIntent.getActivity(context, 136,
                Iab.createPurchaseIntent("sesame_activation_1"),
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            val manager = NotificationManagerCompat.from(context)
            // The channel is created on every reminder, which also covers the first one; creating
            // it again under the same id only updates its name.
            manager.createNotificationChannel(
                NotificationChannelCompat.Builder("general-info", NotificationManagerCompat.IMPORTANCE_DEFAULT)
                    .setName(context.getString(R.string.noti_channel_generalInfo))
                    .build())
            val msg = context.getString(msgRes)
            val noti = NotificationCompat.Builder(context, "general-info")
                .setSmallIcon(R.drawable.ic_sesame_status_bar)
                .setContentTitle(context.getString(titleRes))
                .setContentText(msg)
                .setStyle(NotificationCompat.BigTextStyle().bigText(msg))
                .setContentIntent(buyIntent)
                .setAutoCancel(true)
                .build()
            // All three reminders share one id, so a later reminder replaces an earlier one still
            // showing.
            manager.notify(NOTI_ID_IAB_REMINDER, noti)

            // The flag is set only after notify returns, so a throw before it leaves the reminder
            // unmarked.
            PrefsUtils.putBooleanDefault(flag, true)
        } catch (t: Throwable) {
            DebugLog.logStackTrace("IAB.Reminder", t)
        }
    }

    companion object {
        /**
         * The one id shared by every reminder notification, used by notify above.
         */
        const val NOTI_ID_IAB_REMINDER = 1006
    }
}
