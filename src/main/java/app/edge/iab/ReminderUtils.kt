package app.edge.iab

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.widget.Toast
import app.core.App
import app.core.AppConstants
import app.core.DebugLog
import app.notify.DayCounter
import app.util.PrefsUtils
import app.util.SystemUtils
import ninja.sesame.app.edge.R
import ninja.sesame.app.edge.iab.ReminderReceiver
import ninja.sesame.app.edge.models.Link
import kotlin.math.abs
import kotlin.math.round

object ReminderUtils {

    /** Default hour when reminder dialogs are shown. */
    const val reminderHour = 15

    /**
     * Days from now until [AppConstants.defaultPadding] days after first install;
     * negative once that point has passed.
     */
    @JvmStatic
    fun daysSinceInstall(): Float {
        // With a padding of 3 and an install one day ago, (-1 + 3) days gives 2.0.
        return dayDifference(
            AppConstants.defaultPadding,
            System.currentTimeMillis(),
            PrefsUtils.getLongDefault("sesame_first_installed", AppConstants.installTime)
        )
    }

    /**
     * Whether reminder dialogs apply to a link of the given type.
     */
    @JvmStatic
    fun isReminderEligible(linkType: Link.Type): Boolean =
        when {
            linkType == Link.Type.DEEP_LINK_SHORTCUT_INFO -> false
            linkType == Link.Type.DEEP_LINK_SHORTCUT_INFO_BACKPORT -> false
            // Eligible only once the after-expiry reminder flag has been set.
            !PrefsUtils.getBooleanDefault("iab_reminder_after", false) -> false
            Iab.isSuperOrActivationPurchased() -> false
            else -> true
        }

    /**
     * Schedule an alarm for showing the due reminder at @reminderHour. Checks for
     * previously-shown dialogs and skips those that appear already.
     * Does not schedule if IAB or super is already purchased.
     *
     * @ctx [Context]
     */
    @JvmStatic
    fun scheduleReminder(ctx: Context) {
        try {
            // Skip if already purchased
            if (Iab.isSuperOrActivationPurchased()) return

            val daysSinceInstall = daysSinceInstall()
            val daysLeft = DayCounter.dayCount(daysSinceInstall)

            // Choose reminder type based on ranges
            var reminderType = Int.MIN_VALUE

            val before = PrefsUtils.getBooleanDefault("iab_reminder_before", false)
            if (daysLeft == 2 && !before)
                reminderType = -1

            val dayOf = PrefsUtils.getBooleanDefault("iab_reminder_day_of", false)
            if (daysLeft == 0 && !dayOf)
                reminderType = 0

            val after = PrefsUtils.getBooleanDefault("iab_reminder_after", false)
            // Later checks overwrite earlier ones, and each fires only while its flag is unset, so
            // a reminder type is scheduled only until its flag gets set.
            if (daysLeft <= -AppConstants.defaultRows && !after)
                reminderType = 1

            if (reminderType == Int.MIN_VALUE) {
                // No reminder is due, skip scheduling
                return
            }

            // Schedule broadcast to display reminder
            val intent = Intent(ctx, ReminderReceiver::class.java)
            intent.action = "ninja.sesame.app.action.SHOW_IAB_REMINDER"
            intent.putExtra("ninja.sesame.app.extra.DATA", reminderType)

            val millis = SystemUtils.millisUntilTime(reminderHour, 0)
            val reqCode = 135
            // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each call
            // replaces the earlier alarm and its reminder type rather than adding another.
            val pendIntent = PendingIntent.getBroadcast(
                ctx, reqCode, intent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val alarmMgr = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // RTC does not wake the device; the broadcast arrives when the device is next awake.
            alarmMgr.set(AlarmManager.RTC, millis, pendIntent)
        }
        catch (err: Throwable) {
            // Catches every Throwable, so a scheduling failure is logged and never reaches the
            // caller.
            DebugLog.logException("IAB.ReminderUtils", err)
        }
    }

    /**
     * Shows a toast message with the number of days since the trial expired.
     */
    @JvmStatic
    fun showExpiryToast() {
        // Rounds before taking the magnitude, so -1.4 becomes 1 (singular) and anything under half
        // a day becomes 0 (plural).
        val daysExpired = abs(round(daysSinceInstall())).toInt()
        val resId = if (daysExpired == 1)
            R.string.iab_reminderToast_afterExpiry_singular
        else
            R.string.iab_reminderToast_afterExpiry_plural
        val msg = App.context.getString(resId, daysExpired)
        Toast.makeText(App.context, msg, Toast.LENGTH_LONG).show()
    }

    /**
     * Calculates days from @millis1 to @minDays days after @millis2.
     * @millis1 - value from result of [System.currentTimeMillis]
     * @millis2 - value from result of [System.currentTimeMillis]
     */
    @JvmStatic
    fun dayDifference(minDays: Int, millis1: Long, millis2: Long): Float =
        ((millis2 + minDays * 86400000L) - millis1) / 8.64E7f
}
