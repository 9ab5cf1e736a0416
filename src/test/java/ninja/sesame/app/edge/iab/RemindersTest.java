/*
 * Checks the trial and permission reminders. setUp resets purchases and the three reminder-shown
 * flags, because preferences outlive a test in this process. scheduledType moves the install time
 * a given number of days back, calls ReminderUtils.scheduleReminder, reads the reminder type from
 * the scheduled alarm's intent extra, then cancels the alarms so the next call starts with none.
 * The tests map install age to reminder type, fire an alarm to check its notification and purchase
 * intent, and let App.initialize post the missing notification-access reminder only once.
 */
package ninja.sesame.app.edge.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import app.core.App;
import app.core.AppConstants;
import app.edge.iab.Iab;
import app.edge.iab.ReminderUtils;
import app.util.PrefsUtils;
import ninja.sesame.app.edge.permissions.PermissionNotiRelayActivity;

/** Trial reminders and permission reminders. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    /**
     * Milliseconds in a day.
     */
    private static final long DAY = 86400000L;

    private Context ctx;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        ctx = App.context;
        alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        // the preferences outlive a test in this process: a fresh, unpaid install
        for (String sku : AppConstants.settingsKeys) {
            Iab.setSkuPurchased(sku, false);
        }
        for (String flag : new String[] {"iab_reminder_before", "iab_reminder_day_of", "iab_reminder_after"}) {
            PrefsUtils.putBooleanDefault(flag, false);
        }
    }

    /** The reminder type scheduleReminder sets an alarm for, installed daysAgo days ago; null for none. */
    private Integer scheduledType(double daysAgo) {
        // A fractional daysAgo is scaled before the cast, so 12.4 days sets the install time about
        // 12.4 days back.
        PrefsUtils.putLongDefault("sesame_first_installed", System.currentTimeMillis() - (long) (daysAgo * DAY));
        int before = alarms.getScheduledAlarms().size();
        ReminderUtils.scheduleReminder(ctx);
        // No new alarm and none pending means scheduleReminder chose no reminder.
        if (alarms.getScheduledAlarms().size() == before && alarms.peekNextScheduledAlarm() == null) return null;
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The reminder type travels in the DATA extra of the alarm's PendingIntent; MIN_VALUE
        // comes back only if that extra is missing.
        Integer type = alarm == null ? null : shadowOf(alarm.operation).getSavedIntent().getIntExtra("ninja.sesame.app.extra.DATA", Integer.MIN_VALUE);
        // Cancelling every alarm keeps one call's alarm from being read by the next call.
        alarms.getScheduledAlarms().forEach(a -> ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).cancel(a.operation));
        return type;
    }

    @Test
    public void trialReminderAlarmFiresItsReceiverWhichNotifiesAndSetsItsFlag() throws Exception {
        // Twelve days since install selects the type -1 reminder, whose shown flag is
        // iab_reminder_before.
        PrefsUtils.putLongDefault("sesame_first_installed", System.currentTimeMillis() - 12 * DAY);
        ReminderUtils.scheduleReminder(ctx);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.RTC, alarm.type);

        // Sending the PendingIntent directly runs ReminderReceiver without waiting for the alarm
        // time, and the idle lets it post the notification.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        Notification noti = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(ReminderReceiver.NOTI_ID_IAB_REMINDER);
        assertNotNull(noti);
        // At 12 days the title counts 2 days left, which lines up with the day-of reminder being
        // chosen at 14 days.
        assertEquals("Your trial ends in 2 days", shadowOf(noti).getContentTitle().toString());
        // tapping it opens the activation purchase
        Intent buy = shadowOf(noti.contentIntent).getSavedIntent();
        assertEquals(IabPurchaseActivity.class.getName(), buy.getComponent().getClassName());
        assertEquals("sesame_activation_1", buy.getStringExtra("ninja.sesame.app.extra.DATA"));
        assertTrue(PrefsUtils.getBooleanDefault("iab_reminder_before", false));
    }

    @Test
    public void trialDayCountsChooseTheReminderOnceEachAndNoneWhenPaid() {
        // Install ages map to types: 12 days gives -1, 14 gives 0, 16 gives 1 and 15 gives none.
        assertEquals(Integer.valueOf(-1), scheduledType(12));
        assertEquals(Integer.valueOf(0), scheduledType(14));
        assertNull(scheduledType(15));
        assertEquals(Integer.valueOf(1), scheduledType(16));
        // 1.6 days left counts as 2
        assertEquals(Integer.valueOf(-1), scheduledType(12.4));
        // a reminder already shown is not scheduled again
        PrefsUtils.putBooleanDefault("iab_reminder_day_of", true);
        // With the day-of flag already set, 14 days schedules nothing.
        assertNull(scheduledType(14));
        // nothing once activated
        Iab.setSkuPurchased("sesame_activation_1", true);
        // Once activation is purchased, even 12 days yields no reminder.
        assertNull(scheduledType(12));
    }

    @Test
    public void missingNotificationAccessGivesAReminderThatOpensItsSettingsPage() {
        // -1 marks this reminder as never posted, so the next start may post it.
        PrefsUtils.putLongDefault("noti_listener_perm_noti_time", -1L);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
        // the app's start checks the permissions
        App.initialize(ctx);

        // The reminder is posted under id 1005 on the missing-permission channel.
        Notification noti = shadowOf(nm).getNotification(1005);
        assertNotNull(noti);
        assertEquals("missing-perm-reminders", noti.getChannelId());
        Intent relay = shadowOf(noti.contentIntent).getSavedIntent();
        // A tap goes through the relay activity, which starts the notification-listener settings
        // page and finishes itself.
        PermissionNotiRelayActivity act = Robolectric.buildActivity(PermissionNotiRelayActivity.class, relay).setup().get();
        Intent page = shadowOf(act).getNextStartedActivity();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, page.getAction());
        assertTrue(act.isFinishing());

        // shown once: the next start posts no second reminder
        nm.cancelAll();
        App.initialize(ctx);
        assertNull(shadowOf(nm).getNotification(1005));
        // The first post stored its time in this preference, and that stored time is what keeps
        // the second start from posting again.
        assertFalse(PrefsUtils.getLongDefault("noti_listener_perm_noti_time", -1L) == -1L);
    }
}
