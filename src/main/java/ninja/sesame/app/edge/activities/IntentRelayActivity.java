/*
 * Reads an intent URI from the "intentUri" extra, rebuilds an Intent from it and starts it, then
 * finishes at once. Any failure is logged and shown as a short toast, and the activity still
 * closes.
 */
package ninja.sesame.app.edge.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import app.core.DebugLog;

/**
 * A basic utility container activity whose goal is to launch an {@link Intent}.
 */
public class IntentRelayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Declared outside the try so the catch block can put the URI text in its log; it stays
        // null when there is no intent or no extra.
        String uri = null;

        try {
            final Intent requestIntent = getIntent();
            if(requestIntent == null) {
                DebugLog.logError("IntentRelay", "Failed to get request intent. Intent is null.");
            } else {
                uri = requestIntent.getStringExtra("intentUri");
                if (TextUtils.isEmpty(uri)) {
                    DebugLog.logError("IntentRelay", "Failed to launch intent. Intent URI not specified.");
                } else {
                    Intent newIntent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
                    // Clearing the selector and masking off the URI-grant flags means the relayed
                    // intent carries no grant of URI access from this app.
                    newIntent.setSelector(null);
                    newIntent.setFlags(newIntent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                    // If nothing resolves, the target is null and the intent is still passed on;
                    // only a resolved activity that is not exported is refused, and the catch
                    // turns that into the toast.
                    final ActivityInfo target = newIntent.resolveActivityInfo(getPackageManager(), 0);
                    if (target != null && !target.exported) {
                        throw new SecurityException("Target activity is not exported: " + target.name);
                    }
                    startActivityForResult(newIntent, 399);
                }
            }

        } catch(Throwable t) {
            DebugLog.logError("IntentRelay", "Failed to launch intent %s", uri);
            DebugLog.logException("IntentRelay", t);
            Toast.makeText(this, "Unable to open the link.", Toast.LENGTH_SHORT).show();
        }
        // Runs on every path, so this activity never stays on screen.
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void finish() {
        super.finish();
    }
}
