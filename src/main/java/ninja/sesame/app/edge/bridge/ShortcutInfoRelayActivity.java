/*
 * Relays a launch request that arrives as a URI string in the "intentUri" extra: the URI is parsed
 * into an Intent and any URI-permission grant flags are cleared. A target that resolves to an
 * unexported activity of this same package is refused, and otherwise the parsed intent is started.
 * Any failure is logged with the URI and reported with a toast, and the activity always closes
 * without showing content.
 */
package ninja.sesame.app.edge.bridge;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import app.core.DebugLog;
import app.util.StringUtils;
import ninja.sesame.app.edge.R;

/**
 * Launches the intent given as a URI in the "intentUri" extra, then finishes.
 */
public class ShortcutInfoRelayActivity
        extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String intentUri = null;
        try {
            Intent intent = getIntent();
            if (intent == null) {
                DebugLog.logError("ShortcutInfoRelay", "Failed to get request intent. Intent is null.");
            } else {
                intentUri = intent.getStringExtra("intentUri");
                if (TextUtils.isEmpty(intentUri)) {
                    DebugLog.logError("ShortcutInfoRelay", "Failed to launch intent. Intent URI not specified.");
                } else {
                    Intent relay = StringUtils.parseIntent(intentUri);
                    // Clearing the grant flags stops the relayed intent from handing this app's
                    // URI access on to whatever activity it targets.
                    relay.setFlags(relay.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                    // A null result means no activity matched; startActivityForResult then throws,
                    // and the catch below reports it.
                    ActivityInfo target = relay.resolveActivityInfo(getPackageManager(), 0);
                    if (target != null && getPackageName().equals(target.packageName) && !target.exported) {
                        throw new SecurityException("ShortcutInfoRelay: target activity is not exported: " + target.name);
                    }
                    startActivityForResult(relay, 399);
                }
            }
        } catch (Throwable t) {
            // intentUri is still null here if the failure happened before the extra was read.
            DebugLog.dumpDebugData("ShortcutInfoRelay", "failed to relay an intent", t, intentUri);
            DebugLog.logStackTrace("ShortcutInfoRelay", t);
            Toast.makeText(this, R.string.message_app_launch_failed, Toast.LENGTH_SHORT).show();
        } finally {
            // Runs on every path, including a null intent or an empty URI, so this activity never
            // stays on screen.
            finish();
        }
    }
}
