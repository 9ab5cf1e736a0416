/*
 * Keeps one receiver for screen on and off broadcasts, registered only while the
 * lock_screen_enabled preference is set. On screen off it records the call state and, unless a
 * call is under way, shows the lock screen at once or arms an RTC alarm for the configured delay.
 * On screen on it cancels that alarm if it has not fired yet, and sends a local HIDE_LOCK_SCREEN
 * broadcast when a call began while the screen was off or is still active. Both handlers also set
 * RuntimeFlags fields.
 */
package app.background;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.core.App;
import app.core.DebugLog;
import app.core.RuntimeFlags;
import app.lockscreen.LockScreenLauncher;
import app.util.PrefsUtils;
import app.util.SystemUtils;
import ninja.sesame.app.edge.activities.LockScreenActivity;

/**
 * Shows the lock screen when the screen turns off, unless a call is
 * active, and hides it when the screen turns on after a call started.
 */
public class ScreenOnOffReceiver extends BroadcastReceiver {
    private static ScreenOnOffReceiver instance;

    public static ScreenOnOffReceiver getInstance() {
        if (instance == null) instance = new ScreenOnOffReceiver();
        return instance;
    }

    /**
     * Unregistering first keeps a repeated call from registering twice, and with the preference
     * off the receiver is left unregistered; the exception thrown when nothing is registered is
     * ignored.
     */
    public static void register(Context ctx) {
        try {
            ctx.unregisterReceiver(getInstance());
        } catch (IllegalArgumentException ignore) {

        }

        if (!PrefsUtils.getBooleanDefault("lock_screen_enabled", false)) {
            return;
        }

        IntentFilter f = SystemUtils.intentFilterForActions(
                "android.intent.action.SCREEN_ON",
                "android.intent.action.SCREEN_OFF");

        ctx.registerReceiver(getInstance(), f);
    }

    /**
     * Set only when the lock screen is shown or scheduled; onScreenOn compares against it to
     * decide whether a delayed alarm may still be pending.
     */
    private long lastScreenOffTime = -1;
    /**
     * Both call-state flags start as idle, so the first screen-on after startup counts as a new
     * call if the phone is not idle then.
     */
    private boolean idleOnScreenOff = true;
    private boolean idleOnScreenOn = true;

    private final Intent showIntent;

    public ScreenOnOffReceiver() {
        // sandboxed mirrors the screen state, true while on and false while off, as the two
        // handlers set it.
        RuntimeFlags.sandboxed = SystemUtils.isScreenOn();

        showIntent = new Intent(App.context, LockScreenActivity.class);
        showIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        showIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        showIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    }

    private void onScreenOff() {
        RuntimeFlags.sandboxed = false;
        RuntimeFlags.notificationsEnabled = true;

        Context ctx = App.context;

        if (!PrefsUtils.getBooleanDefault("lock_screen_enabled", false)) {
            return;
        }

        TelephonyManager tm
                = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

        idleOnScreenOff = (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE);

        // don't try to show the screen if the handset is used
        // during the screen turn-off event
        if (CallStateChecker.isCallActive() || !idleOnScreenOff) return;

        long lockScreenDelay = PrefsUtils.getLongDefault("lock_screen_show_delay", -1);

        lastScreenOffTime = System.currentTimeMillis();
        RuntimeFlags.buildTag = "lockscreen";

        // a delay of -1 shows the lock screen immediately
        if (lockScreenDelay == -1) {
            LockScreenLauncher.show(App.context);
        } else {
            // otherwise, set it to be shown after the requested delay
            PendingIntent dismissIntent =
                    PendingIntent.getActivity(ctx, 110, showIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            AlarmManager alarm = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

            alarm.set(AlarmManager.RTC, lastScreenOffTime + lockScreenDelay, dismissIntent);
        }
    }

    private void onScreenOn() {
        RuntimeFlags.sandboxed = true;

        Context ctx = App.context;

        if (!PrefsUtils.getBooleanDefault("lock_screen_enabled", false)) {
            return;
        }

        // If the handset turns ON within the set delay interval, the alarm is canceled
        final long timeNow = System.currentTimeMillis();
        final long delayIntent = PrefsUtils.getLongDefault("lock_screen_show_delay", -1);
        // Example: with a delay of 30000, turning the screen on 10000 ms after lastScreenOffTime
        // gives 10000 < 30000, so the pending alarm is cancelled; at 40000 ms the alarm has fired
        // and nothing is cancelled.
        boolean onWithinDelay = (delayIntent != -1 && (timeNow - lastScreenOffTime < delayIntent));
        if (onWithinDelay) {
            PendingIntent dismissIntent =
                    PendingIntent.getActivity(ctx, 110, showIntent,
                            PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarm = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (dismissIntent != null && alarm != null) alarm.cancel(dismissIntent);
        }

        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        idleOnScreenOn = (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE);

        // a call started while the screen was off
        boolean callStarted = (idleOnScreenOff && !idleOnScreenOn);
        boolean callActive = CallStateChecker.isCallActive();

        // Example: an idle phone at screen-off that is ringing or off-hook at screen-on gives
        // callStarted true, and the hide broadcast goes out.
        if (callStarted || callActive) {
            LocalBroadcastManager.getInstance(ctx)
                    .sendBroadcast(new Intent("ninja.sesame.app.action.HIDE_LOCK_SCREEN"));
        }
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        try {
            if (intent.getAction().equals("android.intent.action.SCREEN_ON")) {
                onScreenOn();
            } else if (intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
                onScreenOff();
            }
        } catch (Throwable err) {
            DebugLog.logException("ScreenOnOffRcvr", err);
        }
    }
}
