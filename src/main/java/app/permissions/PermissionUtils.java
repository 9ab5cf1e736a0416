/*
 * Static helpers for the permissions this app relies on: intents that open the matching system
 * settings screens, grant checks that switch on API level, storage-access requests, a one-shot
 * watcher for app-op changes, and a reset of two stored flags. On Android 11 and later, storage
 * access means all-files access, requested through its settings screen with an optional watcher
 * callback. Before that, the read and write runtime permissions are requested from an Activity or
 * Fragment. The public request methods route through the single INSTANCE to one private method.
 */
package app.permissions;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import kotlin.text.StringsKt;

import app.core.App;
import app.core.DebugLog;

import app.util.PrefsUtils;

/**
 * Helpers for dealing with Android permissions.
 */
public final class PermissionUtils {

    /**
     * This is the only instance, as the constructor is private; it lets the static request
     * overloads reach the private instance method.
     */
    public static final PermissionUtils INSTANCE = new PermissionUtils();

    private PermissionUtils() {}

    // ========================================================================
    // region Intents
    // ========================================================================

    public static final Intent notificationListenerSettingsIntent() {
        final Intent notificationListenerIntent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        // NEW_TASK allows starting from a non-Activity context, CLEAR_TASK gives the settings
        // screen a fresh task, and NO_HISTORY drops it from the back stack once the user leaves.
        notificationListenerIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return notificationListenerIntent;
    }

    public static final Intent overlayPermissionIntent() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        // The package URI opens the screen on this app's own entry; the hard-coded name has to
        // match the installed package.
        intent.setData(Uri.parse("package:ninja.sesame.app.edge"));
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }

    public static final Intent usageAccessSettingsIntent() {
        final Intent usageAccessIntent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        usageAccessIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return usageAccessIntent;
    }

    // endregion Intents

    // ========================================================================
    // region Permission Checks
    // ========================================================================

    public static final boolean hasReadStorageAccess(final Context ctx) {
        // From Android 11 (R) the check is all-files access alone and READ_EXTERNAL_STORAGE is
        // ignored; earlier versions use the runtime permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        } else {
            return isPermissionGranted(ctx, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    @SuppressWarnings("unused")
    public static final boolean hasReadOrManageStorageAccess(final Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return (Environment.isExternalStorageManager() ||
                    isPermissionGranted(ctx, Manifest.permission.READ_EXTERNAL_STORAGE));
        } else {
            return isPermissionGranted(ctx, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    public static final boolean hasWriteStorageAccess(final Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Same all-files check as for reading, so the read and write answers are equal on
            // Android 11 and later.
            return Environment.isExternalStorageManager();
        } else {
            return isPermissionGranted(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Check if this app has permission to access usage stats, via the app-op or, when the app-op is
     * in its default mode, via the PACKAGE_USAGE_STATS permission.
     */
    public static final boolean hasUsageStatsAccess() {
        try {
            // Uses App.context instead of a parameter, so App.context must be set before this
            // runs.
            final AppOpsManager appOps = ContextCompat.getSystemService(App.context, AppOpsManager.class);
            if (appOps == null) {
                DebugLog.logError("PermUtils", "Unable to get system service %s", Context.APP_OPS_SERVICE);
                return false;
            }

            // checkOpNoThrow reports the mode for this process's uid and package instead of
            // throwing a SecurityException.
            final int mode = appOps.checkOpNoThrow(
                    AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(),
                    "ninja.sesame.app.edge"
            );

            // MODE_ALLOWED grants access whatever the permission state; MODE_IGNORED, MODE_ERRORED
            // and any other mode fall through to false.
            if (mode == AppOpsManager.MODE_ALLOWED) {
                return true;
            }

            // the default mode defers to the runtime permission
            if (mode == AppOpsManager.MODE_DEFAULT) {
                return isPermissionGranted(App.context, Manifest.permission.PACKAGE_USAGE_STATS);
            }

        } catch (final Throwable t) {
            DebugLog.logStackTrace("PermUtils", t);

        }
        return false;
    }

    /**
     * Check if this app is listed among the enabled notification listeners.
     */
    public static final boolean isNotificationListenerEnabled(final Context ctx) {
        // The setting lists enabled listener components as flattened names joined by colons, or is
        // null when none were ever set, which gives false; a substring match on the package name
        // finds this app's entry.
        final String flat = Settings.Secure.getString(ctx.getContentResolver(), "enabled_notification_listeners");
        return flat != null && flat.contains("ninja.sesame.app.edge");
    }

    /**
     * System 'overlay' permission needed to draw over top of other apps/content; always granted
     * before API 23.
     */
    public static final boolean canDrawOverlays(final Context ctx) {
        // The short-circuit keeps Settings.canDrawOverlays, which exists only from API 23, from
        // being called on older devices.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(ctx));
    }

    public static final boolean isPermissionGranted(final Context ctx, final String permissionName) {
        return (ContextCompat.checkSelfPermission(ctx, permissionName) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Pairs each permission with its grant result: perms {A, B} and grants {0, -1} give "A:
     * PERMISSION_GRANTED[0]; B: PERMISSION_DENIED[-1];" once trimmed. grants must be at least as
     * long as perms, or indexing throws ArrayIndexOutOfBoundsException; an empty perms array gives
     * an empty string.
     */
    public static final String describePermissionGrants(final String perms[], final int grants[]) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0, len = perms.length; i < len; i++) {
            sb.append(perms[i]);
            sb.append(": ");
            sb.append(grants[i] == PackageManager.PERMISSION_DENIED ? "PERMISSION_DENIED[" + grants[i] + "]" : (
                    grants[i] == PackageManager.PERMISSION_GRANTED ? "PERMISSION_GRANTED[" + grants[i] + "]" : "UNKNOWN_PERMISSION_GRANT[" + grants[i] + "]"
            ));
            sb.append("; ");
        }

        // Trimming drops only the final space, so the last semicolon stays.
        return StringsKt.trim(sb.toString()).toString();
    }

    // endregion Permission Checks

    // ========================================================================
    // region Permission Requests
    // ========================================================================

    public static final void requestStorageAccess(
            final Activity act,
            final boolean writeAccess,
            final int requestCode,
            final Runnable watcherCallback) {

        INSTANCE
                .requestStorageAccessInternal(act, null, writeAccess, requestCode, watcherCallback);
    }

    public static final void requestStorageAccess(
            final Fragment frag,
            final boolean writeAccess,
            final int requestCode,
            final Runnable watcherCallback) {

        INSTANCE
                .requestStorageAccessInternal(null, frag, writeAccess, requestCode, watcherCallback);
    }

    private final void requestStorageAccessInternal(
            final Activity act,
            final Fragment frag,
            final boolean writeAccess,
            final int requestCode,
            final Runnable watcherCallback) {

        // Any throwable while building or launching the request is logged, not thrown, so callers
        // get no sign of failure.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On Android 11 and later writeAccess is ignored, because the same all-files
                // settings screen covers both reading and writing.
                final Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                        .setData(Uri.parse("package:ninja.sesame.app.edge"))
                        .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                // Registered before the screen launches, so a change the user makes there is
                // caught; each call adds a new listener.
                if (watcherCallback != null) {
                    watchAppOpMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, watcherCallback);
                }

                // An Activity wins if both are given; with neither, only a debug line is logged.
                if (act != null) {
                    act.startActivityForResult(intent, requestCode);
                } else if (frag != null) {
                    frag.startActivityForResult(intent, requestCode);
                } else {
                    DebugLog.logDebugFormatted("PermUtils", "ERROR: unable to request MANGE files permission without Activity or Fragment");
                }

            } else {
                // A write request also asks for read, so both are granted in the same request; the
                // result arrives in onRequestPermissionsResult of the Activity or Fragment with
                // requestCode.
                final String permissions[] = (writeAccess
                        ? new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }
                        : new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }
                );

                if (act != null) {
                    ActivityCompat.requestPermissions(act, permissions, requestCode);
                } else if (frag != null) {
                    frag.requestPermissions(permissions, requestCode);
                } else {
                    DebugLog.logDebugFormatted("PermUtils", "ERROR: unable to request files permission without Activity or Fragment");
                }
            }
        } catch (final Throwable t) {
            DebugLog.logStackTrace("PermUtils", t);
        }
    }

    // endregion Permission Requests

    // ========================================================================
    // region Watch AppOp Mode
    // ========================================================================

    public static final void watchAppOpMode(final String appOp, final Runnable runnable) {
        // Without the service the method returns and the runnable never runs.
        final AppOpsManager appOps = ContextCompat.getSystemService(App.context, AppOpsManager.class);
        if (appOps == null) return;

        appOps.startWatchingMode(appOp, "ninja.sesame.app.edge", new AppOpsManager.OnOpChangedListener() {
            // Per-listener flag so the runnable is posted at most once, even if more callbacks
            // arrive before unregistering takes effect.
            private boolean changed;

            @Override
            public void onOpChanged(String op, String packageName) {
                if (!changed) {
                    changed = true;
                    // Posting to the main looper runs the runnable on the main thread, whatever
                    // thread delivers the callback.
                    new Handler(Looper.getMainLooper())
                            .post(runnable);
                }

                // Unregisters on the first change, so each watch covers a single change.
                appOps.stopWatchingMode(this);
            }
        });
    }

    // endregion Watch AppOp Mode

    // ========================================================================
    // region Reset-Return Flags
    // ========================================================================

    public static final void resetReturnFlags() {
        // Both flags are set to false in default prefs; nothing else is touched.
        PrefsUtils.putBooleanDefault("return_ftux", false);
        PrefsUtils.putBooleanDefault("return_settings", false);
    }

    // endregion Reset-Return Flags
}
