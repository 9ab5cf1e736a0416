/*
 * onCreate works out which launcher is asking through findLauncherPackage and leaves with
 * RESULT_CANCELED unless that launcher also has a provide_to preference name. Each button calls
 * answer. answer stores the choice first, then tells the launcher, and the activity's result
 * mirrors the choice. A failure in telling the launcher is only logged, so the stored preference
 * and the result still stand.
 */
package ninja.sesame.app.edge.bridge;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.core.DebugLog;
import app.launcher.NovaUtils;
import app.util.PrefsUtils;
import bridge.BridgeUtils;
import ninja.sesame.app.edge.R;

/**
 * Asks the user whether a launcher may use the app's links, search and images (its provider
 * settings). Opened by {@link BridgeUtils#setIntegrationEnabled} for a launcher package, or by a
 * launcher itself with action CONFIRM_INTEGRATION and a PendingIntent of its own under
 * "packageAuth", which names the launcher. The answer is stored in the launcher's provide_to_*
 * preference and told to the launcher.
 */
public class ProviderConfigActivity extends AppCompatActivity {

    private static final String TAG = "ProviderConfig";
    private static final String TESLA_PACKAGE = "com.teslacoilsw.launcher";

    /**
     * Set in onCreate before the buttons exist, so answer always sees the checked package.
     */
    private String launcherPackage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        launcherPackage = findLauncherPackage(this, getIntent());
        // A package is accepted only if it has a provide_to preference name; any other package
        // cancels here.
        if (launcherPackage == null || app.launcher.BridgeUtils.getProvideToName(launcherPackage) == null) {
            DebugLog.logError(TAG, "no known launcher to configure: " + (getIntent() == null ? null : getIntent().getExtras()));
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        setContentView(R.layout.activity_provider_config);
        TextView message = findViewById(R.id.providerConfig_message);
        message.setText(getString(R.string.providerConfig_message, getAppLabel(this, launcherPackage)));
        findViewById(R.id.providerConfig_allow).setOnClickListener(v -> answer(true));
        findViewById(R.id.providerConfig_deny).setOnClickListener(v -> answer(false));
    }

    /**
     * The launcher to configure. A "packageAuth" made by this app vouches for the "package" extra;
     * one made by another app names that app, and a "package" extra naming anything else is
     * refused. Without a "packageAuth" the caller is unknown and null is returned.
     */
    static String findLauncherPackage(Context context, Intent intent) {
        // Traced: creator is this app with package "x", giving "x". Creator "a" with no package
        // gives "a". Creator "a" with package "b" gives null. The creator comes from the
        // PendingIntent itself, not from an extra.
        if (intent == null) return null;
        PendingIntent packageAuth = intent.getParcelableExtra("packageAuth");
        String creator = packageAuth == null ? null : packageAuth.getCreatorPackage();
        String requested = intent.getStringExtra("package");
        if (creator == null) return null;
        if (TextUtils.equals(creator, context.getPackageName())) {
            return TextUtils.isEmpty(requested) ? null : requested;
        }
        if (!TextUtils.isEmpty(requested) && !TextUtils.equals(requested, creator)) return null;
        return creator;
    }

    private void answer(boolean allowed) {
        String enabledPref = app.launcher.BridgeUtils.getProvideToName(launcherPackage);
        // The choice is stored before the launcher is told, so it is kept even if telling it
        // fails.
        PrefsUtils.putBooleanDefault(enabledPref, allowed);
        try {
            // The launcher named by TESLA_PACKAGE is told by starting its integration intent, and
            // only when access is allowed; a denial just stores the preference.
            if (TextUtils.equals(launcherPackage, TESLA_PACKAGE)) {
                if (allowed) startActivity(NovaUtils.createIntegrationIntent(true));
            } else {
                Uri uri = BridgeUtils.buildCommandUri(this, launcherPackage);
                // A null command Uri skips the call, leaving only the stored preference.
                if (uri != null) {
                    Bundle extras = new Bundle();
                    extras.putBoolean("isIntegrationEnabled", allowed);
                    getContentResolver().call(uri, "setIntegrationEnabled", null, extras);
                }
            }
        } catch (Throwable e) {
            DebugLog.logStackTrace(TAG, e);
        }
        // The result follows the user's choice, not whether the launcher was reached.
        setResult(allowed ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    private static CharSequence getAppLabel(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            return pm.getApplicationLabel(info);
        } catch (Throwable e) {
            // Any lookup failure, such as an uninstalled package, shows the raw package name
            // instead.
            return packageName;
        }
    }
}
