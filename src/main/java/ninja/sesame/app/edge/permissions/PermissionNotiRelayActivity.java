/*
 * Maps the launching intent's action to a settings intent from PermissionUtils, starts it, and
 * finishes in every case, so nothing of this activity stays on screen.
 */
package ninja.sesame.app.edge.permissions;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.core.DebugLog;
import app.permissions.PermissionUtils;

/**
 * Opened from a permission reminder notification (see app.permissions.PermissionReminders): opens
 * the system settings page of the missing permission its action names, then finishes.
 */
public class PermissionNotiRelayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A missing intent or action falls through to the unknown-action log and no page is
            // opened.
            final String action = getIntent() == null ? null : getIntent().getAction();
            Intent settingsIntent = null;
            if ("ninja.sesame.app.action.OPEN_NOTI_LISTENER_PERMISSION".equals(action)) {
                settingsIntent = PermissionUtils.notificationListenerSettingsIntent();
            } else if ("ninja.sesame.app.action.OPEN_USAGE_STATS_PERMISSION".equals(action)) {
                settingsIntent = PermissionUtils.usageAccessSettingsIntent();
            } else {
                DebugLog.logError("PermNotiRelay", "unknown action %s", action);
            }
            if (settingsIntent != null) {
                startActivity(settingsIntent);
            }
        } catch (Throwable t) {
            DebugLog.logStackTrace("PermNotiRelay", t);
        }
        finish();
    }
}
