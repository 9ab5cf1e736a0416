/*
 * Posts one-time notifications asking the user to grant notification-listener access and usage
 * access. remindMissingPermissions makes sure the high-importance reminder channel exists. Then,
 * for each permission still missing, it posts that permission's reminder only if no earlier post
 * time is stored in default prefs. Each show method builds a notification whose tap opens a relay
 * activity with an action naming the permission, posts it under its own ID, and records the
 * current time so later runs skip it.
 */
package app.permissions;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.permissions.PermissionNotiRelayActivity;

import app.core.DebugLog;
import app.links.BitmapUtils;
import app.util.PrefsUtils;
import app.util.SystemUtils;

/**************************************************
 * Show Permission Re-minder Notifications
 */
public class PermissionReminders {
    // ------------------------------------------------------------------------
    // Constants/Settings
    // ------------------------------------------------------------------------
    public final static int NOTI_ID_USAGE_STATS_REMINDER_NOTI = 1004;
    /**
     * Each reminder has its own ID, so both can be shown together, and reposting one replaces only
     * the earlier notification of the same kind.
     */
    public final static int NOTI_ID_NOTI_LISTENER_REMINDER_NOTI = 1005;

    // ------------------------------------------------------------------------
    // Show Re-minder Notifications
    // ------------------------------------------------------------------------

    public static void showNotiListenerPermissionReminder(final Context ctx) {

        final String warningTitle = ctx.getString(R.string.bgTask_notiListenerNotification_warningTitle);
        final String warningMsg = ctx.getString(R.string.bgTask_notiListenerNotification_warningMessage);

        final Intent settingsIntent = new Intent(ctx, PermissionNotiRelayActivity.class);
        settingsIntent.setAction("ninja.sesame.app.action.OPEN_NOTI_LISTENER_PERMISSION");

        // Request code 105 here and 104 in the usage-stats reminder keep the two pending intents
        // apart; FLAG_ONE_SHOT lets this one be sent only once, and FLAG_IMMUTABLE stops the
        // receiver from changing the intent.
        final PendingIntent settingsPendingIntent = PendingIntent.getActivity(
                ctx,
                105,
                settingsIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        final Bitmap largeIconBitmap = BitmapUtils.largeIconBitmap(ctx, SystemUtils.resourceUri("ninja.sesame.app.edge", R.mipmap.ic_launcher));

        // The channel is created in remindMissing. On Android 8.0 and later, a notification posted
        // to a channel that does not exist yet is not shown, so calling this method directly needs
        // that channel created first.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, "missing-perm-reminders")
                .setSmallIcon(R.drawable.ic_sesame_status_bar)
                .setLargeIcon(largeIconBitmap)
                .setContentTitle(warningTitle)
                .setContentText(warningMsg)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(warningMsg))
                .setColor(ctx.getResources().getColor(R.color.ic_launcher_background))
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(settingsPendingIntent)
                .setAutoCancel(true); // auto cancel

        NotificationManagerCompat.from(ctx).notify(NOTI_ID_NOTI_LISTENER_REMINDER_NOTI, builder.build());

        // Stores a real timestamp, never -1, which is what makes remindMissing treat this reminder
        // as already shown.
        PrefsUtils.putLongDefault("noti_listener_perm_noti_time", System.currentTimeMillis());
    }

    public static void showUsageStatsPermissionReminder(final Context ctx) {

        final String warningTitle = ctx.getString(R.string.bgTask_usageStatsNotification_warningTitle);
        final String warningMsg = ctx.getString(R.string.bgTask_usageStatsNotification_warningMessage);

        final Intent settingsIntent = new Intent(ctx, PermissionNotiRelayActivity.class);
        settingsIntent.setAction("ninja.sesame.app.action.OPEN_USAGE_STATS_PERMISSION");

        // Same setup as the listener reminder, but with the usage-stats action and request code
        // 104.
        final PendingIntent settingsPendingIntent = PendingIntent.getActivity(
                ctx,
                104,
                settingsIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        final Bitmap largeIconBitmap = BitmapUtils.largeIconBitmap(ctx, SystemUtils.resourceUri("ninja.sesame.app.edge", R.mipmap.ic_launcher));

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, "missing-perm-reminders")
                .setSmallIcon(R.drawable.ic_sesame_status_bar)
                .setLargeIcon(largeIconBitmap)
                .setContentTitle(warningTitle)
                .setContentText(warningMsg)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(warningMsg))
                .setColor(ctx.getResources().getColor(R.color.ic_launcher_background))
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(settingsPendingIntent)
                .setAutoCancel(true); // auto cancel

        NotificationManagerCompat.from(ctx).notify(NOTI_ID_USAGE_STATS_REMINDER_NOTI, builder.build());

        PrefsUtils.putLongDefault("usage_stats_perm_noti_time", System.currentTimeMillis());
    }

    /**
     * Posts the reminder of each missing permission that was not reminded of before: the
     * notification listener and usage access. Run by the daily cron.
     */
    public static void remindMissingPermissions(final Context ctx) {
        // Any throwable from channel creation, the checks or posting is logged and swallowed, so
        // the caller never sees a failure.
        try {
            remindMissing(ctx);
        } catch (Throwable t) {
            DebugLog.logStackTrace("PermReminders", t);
        }
    }

    private static void remindMissing(final Context ctx) {
        // Runs before any post so the channel exists; creating it again when it is already present
        // keeps the importance the user chose and can refresh the name.
        NotificationManagerCompat.from(ctx).createNotificationChannel(
                new NotificationChannelCompat.Builder("missing-perm-reminders", NotificationManagerCompat.IMPORTANCE_HIGH)
                        .setName(ctx.getString(R.string.noti_channel_missingPermReminders))
                        .build());

        // -1 means never shown; once shown, a reminder is not posted again
        if (!PermissionUtils.isNotificationListenerEnabled(ctx)
                && PrefsUtils.getLongDefault("noti_listener_perm_noti_time", -1L) == -1L) {
            // Example: with listener access off and no stored time, the default -1 matches, so the
            // reminder is posted and the time is saved. The next day the stored time fails the
            // check, and nothing is posted even if access is still off. When access is on, the
            // short-circuit skips the prefs read.
            showNotiListenerPermissionReminder(ctx);
        }
        // hasUsageStatsAccess reads App.context rather than ctx, so this check depends on
        // App.context being set.
        if (!PermissionUtils.hasUsageStatsAccess()
                && PrefsUtils.getLongDefault("usage_stats_perm_noti_time", -1L) == -1L) {
            showUsageStatsPermissionReminder(ctx);
        }
    }
}
