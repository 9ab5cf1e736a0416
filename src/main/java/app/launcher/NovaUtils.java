/*
 * Helpers for one launcher package's integration: building its configure intent, reading its
 * enabled flag through a content query, and gating support on that package being the default home
 * app at a minimum version code. getVersionCode feeds both version checks and returns -1 when the
 * package cannot be read, which fails every threshold.
 */
package app.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.text.TextUtils;

import app.core.AppConstants;
import app.core.DebugLog;
import app.util.LauncherUtils;

public class NovaUtils {

    public static Intent createIntegrationIntent(boolean first) {
        // setPackage limits delivery to that single package, and the boolean argument travels as
        // the first_run extra.
        return new Intent("com.teslacoilsw.launcher.CONFIGURE_INTEGRATION")
                .putExtra("package", "ninja.sesame.app.edge")
                .putExtra("first_run", first)
                .setPackage("com.teslacoilsw.launcher");
    }

    public static boolean isIntegrationEnabled(final Context context) {
        Cursor c = null;
        boolean running = false;
        try {
            // Queries AppConstants.LauncherUris.apiIntegrationUri with no projection or selection,
            // and only the first row is read.
            c = context.getContentResolver()
                    .query(AppConstants.LauncherUris.apiIntegrationUri, null, null, null, null);

            if(c == null) {
                DebugLog.logError("NovaUtils", "Failed to open cursor for Nova integration");
                return false;
            }

            // A missing column gives -1, which makes getString throw, and the catch then leaves
            // running false. parseBoolean is true only for the text "true" in any case, so null or
            // any other value reads as disabled.
            final int enabled = c.getColumnIndex("enabled");
            if(c.moveToFirst()) {
                running = Boolean.parseBoolean(c.getString(enabled));
            }
        }
        catch(final Throwable t) {
            DebugLog.logError("NovaUtils", "ERROR: failed to query Nova for enabled status");
            DebugLog.logStackTrace("NovaUtils", t);
        }
        finally {
            // Closing in finally releases the cursor on the early return and after exceptions too.
            if(c != null && !c.isClosed())
                c.close();
        }
        return running;
    }

    public static int getVersionCode(Context context) {
        try {
            final PackageInfo info = context.getPackageManager().getPackageInfo("com.teslacoilsw.launcher", 0);
            // A missing package makes getPackageInfo throw, caught below, so -1 means not
            // installed or unreadable.
            return (info == null ? -1 : info.versionCode);
        }
        catch(final Throwable ignored) {}
        return -1;
    }

    public static boolean isIntegrationSupported(final Context context) {
        // The default-home check runs first, so the version is looked up only when that package
        // handles home.
        if(!isDefaultLauncher(context)) return false;
        return isAtLeastVersion53001(context);
    }

    public static boolean isAtLeastVersion53001(final Context context) {
        return getVersionCode(context) >= 53001;
    }

    public static boolean isAtLeastVersion53004(final Context context) {
        return getVersionCode(context) >= 53004;
    }

    public static boolean isDefaultLauncher(final Context context) {
        final ComponentName result = LauncherUtils.resolveHomeActivity(context);
        // A null result counts as not default.
        return (result != null && TextUtils.equals(result.getPackageName(), "com.teslacoilsw.launcher"));
    }
}
