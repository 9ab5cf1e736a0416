/*
 * Answers a create-shortcut request with a shortcut that opens the settings screen, giving it the
 * app's settings name, an explicit intent and the settings icon. Any failure while building it
 * cancels the request instead. The activity finishes right away in both cases.
 */
package ninja.sesame.app.edge.settings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import app.core.DebugLog;
import app.links.BitmapUtils;
import app.util.SystemUtils;

import ninja.sesame.app.edge.R;

public class ShortcutCreationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent result = null;
        try {
            Intent intent = getIntent();

            Intent settingsIntent = new Intent("ninja.sesame.app.action.OPEN_SETTINGS");
            // The package restriction means only this app receives the shortcut's action.
            settingsIntent.setPackage("ninja.sesame.app.edge");

            Bitmap settingsIcon = BitmapUtils.loadBitmap(
                    this,
                    SystemUtils.resourceUri("ninja.sesame.app.edge", R.mipmap.ic_launcher_settings));

            result = new Intent();
            result.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name_settingsActivity));
            result.putExtra(Intent.EXTRA_SHORTCUT_INTENT, settingsIntent);
            result.putExtra(Intent.EXTRA_SHORTCUT_ICON, settingsIcon);
            setResult(RESULT_OK, result);
        }
        catch(Throwable err) {
            DebugLog.logStackTrace("SettingsShortcutCreator", err);
            // Icon loading or building the extras may throw; a cancelled result adds no shortcut.
            setResult(RESULT_CANCELED, null);
        }

        finish();
    }
}
