/*
 * Starts the lock-screen activity from any context, bringing an existing instance to the front
 * without animation and keeping it out of the recents list.
 */
package app.lockscreen;

import android.content.Context;
import android.content.Intent;

import app.core.DebugLog;
import ninja.sesame.app.edge.activities.LockScreenActivity;

/**
 * Starts the lock-screen search.
 */
public class LockScreenLauncher {
    public static void show(Context ctx) {
        try {
            Intent intent = new Intent(ctx, LockScreenActivity.class);
            // NEW_TASK lets a context that is not an activity, such as a service, start the
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            ctx.startActivity(intent);
        } catch (Throwable t) {
            DebugLog.logStackTrace("LockScreenLauncher", t);
        }
    }
}
