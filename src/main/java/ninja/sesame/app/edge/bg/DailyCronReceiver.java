/*
 * Drives a set of one-shot alarms that together form a daily maintenance cycle. scheduleAll sets
 * the 02:00 cron alarm and possibly a trial reminder. When the cron broadcast arrives, onReceive
 * runs independent housekeeping jobs, then reschedules the reminder, queues a randomly timed
 * data-refresh alarm and re-arms the next cron. The jobs are a blank activity start, an
 * overlay-permission notification, pruning of link open times, an analytics status report and
 * wallpaper sync. The refresh broadcast starts the link fetch and sync tasks and reloads the
 * shared content cache and link index. Clock or time-zone changes re-arm the cron and reminder
 * alarms.
 */
package ninja.sesame.app.edge.bg;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import ninja.sesame.app.edge.App;
import ninja.sesame.app.edge.AppConstants;
import ninja.sesame.app.edge.Globals;
import ninja.sesame.app.edge.Logger;
import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.analytics.Analytics;
import ninja.sesame.app.edge.bridge.LauncherBridge;
import ninja.sesame.app.edge.data.ContentCache;
import ninja.sesame.app.edge.data.Prefs;
import ninja.sesame.app.edge.iab.PurchaseState;
import ninja.sesame.app.edge.iab.ReminderReceiver;
import ninja.sesame.app.edge.links.LinkFetchTask;
import ninja.sesame.app.edge.links.LinkLoader;
import ninja.sesame.app.edge.links.LinkSyncTask;
import ninja.sesame.app.edge.models.Link;
import ninja.sesame.app.edge.permissions.PermissionChecks;

public class DailyCronReceiver extends BroadcastReceiver {
  /**
   * Returns today's hour:minute with seconds zeroed, moved one day ahead if that moment is already
   * past; e.g. at 14:30, nextTriggerTime(2, 0) gives tomorrow 02:00 while nextTriggerTime(15, 0)
   * gives today 15:00.
   */
  private static long nextTriggerTime(int atHour, int atMinute) {
    long now = System.currentTimeMillis();
    Calendar cal = Calendar.getInstance();
    cal.set(Calendar.HOUR_OF_DAY, atHour);
    cal.set(Calendar.MINUTE, atMinute);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    if (cal.getTimeInMillis() < now) {
      cal.add(Calendar.DAY_OF_MONTH, 1);
    }
    return cal.getTimeInMillis();
  }

  public static void scheduleAll(Context ctx) {
    scheduleDailyAlarm(ctx);
    scheduleActivationReminder(ctx);
  }

  private static PendingIntent getDailyPendingIntent(Context ctx) {
    // A fixed request code with FLAG_UPDATE_CURRENT makes every call return a matching
    // PendingIntent, so the cancel on time changes and each new set act on the one pending cron
    // alarm instead of adding another.
    return PendingIntent.getBroadcast(ctx,
        110,
        new Intent(ctx, DailyCronReceiver.class)
            .setAction("ninja.sesame.app.action.DAILY_CRON"),
        PendingIntent.FLAG_UPDATE_CURRENT);
  }

  private static PendingIntent getUpdatePendingIntent(Context ctx) {
    // FLAG_CANCEL_CURRENT voids any earlier refresh PendingIntent on each call, so only the latest
    // scheduled refresh can fire, and FLAG_ONE_SHOT lets it fire once.
    return PendingIntent.getBroadcast(ctx,
        111,
        new Intent(ctx, DailyCronReceiver.class)
            .setAction("ninja.sesame.app.action.DAILY_CRON_UPDATE_DATA"),
        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
  }

  private static void scheduleDailyAlarm(Context ctx) {
    PendingIntent pi = getDailyPendingIntent(ctx);
    long triggerTime = nextTriggerTime(2, 0);
    AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    // RTC does not wake the device, and the alarm does not repeat; the cron handler re-arms it
    // after each run.
    am.set(AlarmManager.RTC, triggerTime, pi);
  }

  private static void scheduleActivationReminder(Context ctx) {
    try {
      int alertType;
      Logger.logTagged("Cron", "checking activation reminders");
      if (!PurchaseState.isPurchased()) {
        // Days remaining in the trial counted from the stored install time, rounded to an int; the
        // checks below compare it with exactly 2, exactly 0, and at or below -REMINDER_AFTER_DAYS.
        int dayOffset = Math.round(PurchaseState.daysRemaining(AppConstants.TRIAL_LENGTH,
            System.currentTimeMillis(),
            Prefs.getLong("sesame_first_installed", AppConstants.INSTALL_TIME)));

        // Sentinel meaning no reminder; each matching check below overwrites it, so a later match
        // wins, and a check whose pref flag is already true never matches.
        alertType = Integer.MIN_VALUE;
        boolean showAlert;

        showAlert = (dayOffset == 2)
            && !Prefs.getBoolean("iab_reminder_before", false);
        if (showAlert) {
          alertType = -1;
        }
        showAlert = (dayOffset == 0)
            && !Prefs.getBoolean("iab_reminder_day_of", false);
        if (showAlert) {
          alertType = 0;
        }
        showAlert = (dayOffset <= -AppConstants.REMINDER_AFTER_DAYS)
            && !Prefs.getBoolean("iab_reminder_after", false);
        if (showAlert) {
          alertType = 1;
        }

        if (alertType == -1 || alertType == 0 || alertType == 1) {
          Intent reminderIntent = new Intent(ctx, ReminderReceiver.class);
          reminderIntent.setAction("ninja.sesame.app.action.SHOW_IAB_REMINDER");
          reminderIntent.putExtra("ninja.sesame.app.extra.DATA", alertType);

          long triggerTime = nextTriggerTime(15, 0);
          // Request code 135 with FLAG_UPDATE_CURRENT keeps one pending reminder whose extra is
          // replaced by the latest alert type; it fires at the next 15:00.
          PendingIntent pi = PendingIntent.getBroadcast(ctx,
              135,
              reminderIntent,
              PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
          AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
          am.set(AlarmManager.RTC, triggerTime, pi);
        }
      }
    } catch (Throwable t) {
      // Any failure is reported and swallowed so the callers in onReceive carry on with their
      // remaining steps.
      Logger.Reporter.report("DailyCron.showActivationReminder", t);
      Logger.logError(t);
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    // Broadcasts without an action are ignored.
    if (action == null) {
      return;
    }

    switch (action) {
      case Intent.ACTION_TIMEZONE_CHANGED:
      case Intent.ACTION_TIME_CHANGED:
        // Trigger times are computed in wall-clock time, so after a clock or zone change the
        // pending cron alarm is cancelled and both alarms are recomputed.
        PendingIntent pi = getDailyPendingIntent(context);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);

        scheduleDailyAlarm(context);
        scheduleActivationReminder(context);
        break;

      // runs the daily jobs, then schedules the data refresh and the next day's alarm
      case "ninja.sesame.app.action.DAILY_CRON":
        Logger.log("Cron: starting daily cron jobs");

        // Each job below sits in its own try block, so one failing job does not stop the later
        // ones or the rescheduling at the end.
        try {
          Logger.logTagged("Cron", "starting blank activity to reset 'deep clear' state");
          Intent blankIntent = new Intent("com.teslacoilsw.BLANK_ACTIVITY");
          blankIntent.setPackage("ninja.sesame.app.edge");
          // NEW_TASK is required to start an activity from a receiver context; setPackage limits
          // the implicit intent to this app.
          blankIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(blankIntent);
        } catch (Throwable t) {
          Logger.logError(t);
        }

        try {
          boolean edgeEnabled = Prefs.getBoolean("edge_launch_enabled", false);
          boolean overlayPermitted = PermissionChecks.canDrawOverlays();
          // -1 is the never-shown default; once the notification is posted the current time is
          // stored, so it appears at most once while that pref stays set.
          boolean overlayWarningShown = Prefs.getLong("daily_cron_overlay_perm_last_shown", -1L) != -1L;
          boolean needUserIntervention = edgeEnabled && !overlayPermitted && !overlayWarningShown;
          Logger.logTagged("Cron", "edge setting & permission needs user intervention: %s", needUserIntervention);
          if (needUserIntervention) {
            Intent flowIntent = PermissionChecks.overlayPermissionIntent();

            // Tapping the notification opens the overlay permission flow; FLAG_ONE_SHOT lets the
            // PendingIntent be used only once.
            PendingIntent appIntent = PendingIntent.getActivity(App.context,
                103,
                flowIntent,
                PendingIntent.FLAG_ONE_SHOT);

            final NotificationManager nm = (NotificationManager) App.context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder nb = new Notification.Builder(App.context);
            nb.setContentIntent(appIntent);
            nb.setContentTitle(context.getString(R.string.overlay_permission_problem_header));
            nb.setContentText(context.getString(R.string.overlay_permission_problem_body));
            nb.setPriority(Notification.PRIORITY_DEFAULT);
            nb.setSmallIcon(R.drawable.ic_status_bar);
            nb.setColor(App.context.getResources().getColor(R.color.materialPink_a700));
            nb.setCategory(Notification.CATEGORY_STATUS);
            nm.notify(1002, nb.build());
            Prefs.putLong("daily_cron_overlay_perm_last_shown", System.currentTimeMillis());
          }
        } catch (Throwable t) {
          Logger.Reporter.report("DailyCron.overlayPermNoti", t);
          Logger.logError(t);
        }

        try {
          long t0 = System.nanoTime();
          // Open times older than 1814400000 ms (21 days) before now are dropped.
          long oldestAllowed = System.currentTimeMillis() - 1814400000L;
          for (Link link : App.dataStore.getLinks()) {
            long[] data = link.openTimes.items;

            int dead_i = link.openTimes.size - 1;
            // Scans from the end toward the start and stops at the first entry below the cutoff.
            // Everything after that entry is shifted to the front and size shrinks to that count.
            // E.g. with size 5 and data[1] old, indices 2..4 move to 0..2 and size becomes 3. If
            // no entry is old the list is unchanged, and the backing array keeps its length.
            for (int i = dead_i; i >= 0; i--) {
              if (data[i] < oldestAllowed) {
                System.arraycopy(data, i + 1, data, 0, dead_i - i);
                link.openTimes.size = dead_i - i;
                break;
              }
            }
          }

          long elapsed = System.nanoTime() - t0;
          Logger.logTagged("Cron", "pruning old open times: %.3fms", (float) elapsed / 1000000f);
        } catch (Throwable t) {
          Logger.Reporter.report("DailyCron.pruneOpenTimes", t);
          Logger.logError(t);
        }

        try {
          final boolean isCompatLauncher = LauncherBridge.isCompatLauncher(context);
          final boolean isNovaProviderEnabled = Prefs.getBoolean("provide_to_com.teslacoilsw.launcher", true);
          final boolean isEdgeEnabled = Prefs.getBoolean("edge_launch_enabled", false);
          final boolean isLockScreenEnabled = Prefs.getBoolean("lock_screen_enabled", false);
          final boolean usageAccess = PermissionChecks.hasUsageAccess(context);
          final boolean notiListener = PermissionChecks.hasNotificationAccess(context);
          final boolean hasPurchased = PurchaseState.isPurchased();

          // Each boolean is sent as an event value of 1 or 0.
          Analytics.sendEvent("report", "dailyCron", "nova_isCompatLauncher", isCompatLauncher ? 1 : 0);
          Analytics.sendEvent("report", "dailyCron", "nova_providerEnabled", isNovaProviderEnabled ? 1 : 0);
          Analytics.sendEvent("report", "dailyCron", "edgeEnabled", isEdgeEnabled ? 1 : 0);
          Analytics.sendEvent("report", "dailyCron", "lockScreenEnabled", isLockScreenEnabled ? 1 : 0);
          Analytics.sendEvent("report", "dailyCron", "usageAccessGranted", usageAccess ? 1 : 0);
          Analytics.sendEvent("report", "dailyCron", "notiListenerGranted", notiListener ? 1 : 0);
          Analytics.sendEvent("report", "dailyCron", "hasPurchased", hasPurchased ? 1 : 0);
          Logger.logTagged("Cron", "status report: isNovaProviderEnabled=%s, isEdgeEnabled=%s, isLockScreenEnabled=%s",
              isNovaProviderEnabled, isEdgeEnabled, isLockScreenEnabled);
        } catch (Throwable t) {
          Logger.Reporter.report("DailyCron.gaReport", t);
          Logger.logError(t);
        }

        try {
          Logger.logTagged("Cron", "syncing lock screen wallpaper");
          WallpaperSync.update();
          WallpaperSync.apply();
        } catch (Throwable t) {
          Logger.Reporter.report("DailyCron.syncLockScreenWallpaper", t);
          Logger.logError(t);
        }

        // Re-checked on every cron run so the reminder matching the current trial day gets
        // scheduled.
        scheduleActivationReminder(context);

        long now = System.currentTimeMillis();
        long deadline = nextTriggerTime(2, 57);
        long earliest = now + 180000L;
        // Picks a uniformly random time between three minutes from now and the next 02:57; e.g. a
        // run at 02:00 gives a refresh between 02:03 and 02:57.
        long triggerAt = earliest + Math.round((deadline - earliest) * Math.random());
        PendingIntent updatePi = getUpdatePendingIntent(context);
        AlarmManager updateAm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        updateAm.set(AlarmManager.RTC, triggerAt, updatePi);

        // Re-arms the non-repeating cron alarm for the next 02:00.
        scheduleDailyAlarm(context);
        break;
      // when this alarm fires, we should spawn a task to fetch the latest set of data
      case "ninja.sesame.app.action.DAILY_CRON_UPDATE_DATA":
        Logger.logTagged("Cron", "starting full data refresh");

        new LinkFetchTask().execute();
        new LinkSyncTask().execute();
        // Replaces the shared Globals cache and index fields with freshly loaded instances.
        Globals.contentCache = ContentCache.load(context);
        Globals.linkIndex = LinkLoader.load(context);
        break;
    }
  }
}
