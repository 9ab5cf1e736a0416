/*
 * Sets up the package manager for the launcher tests and plays the launcher's command provider.
 * installApp registers an app with one exported main activity and its intent filter.
 * installLauncher adds a home app at PKG with a beacon activity, and creates this provider at its
 * command authority. Every call to the provider is appended to the static calls and callExtras
 * lists before it is answered, so tests can read what the app sent; installLauncher clears both
 * first.
 */
package ninja.sesame.app.edge.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ShortcutInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of the launcher-API tests: apps installed in the package manager, and a
 * launcher with the bridge's beacon activity and "sesame-lib.command" provider, which records the
 * calls it gets.
 */
public class LauncherStandIn extends ReadOnlyProvider {
    public static final String PKG = "ch.deletescape.lawnchair";
    /** The calls the launcher got: method name and extras. */
    public static final List<String> calls = new ArrayList<>();
    /**
     * Kept in step with calls: entry i holds the extras of calls entry i, which is null when the
     * caller passed none.
     */
    public static final List<Bundle> callExtras = new ArrayList<>();

    /** Installs pkg labelled label with one launcher activity (pkg + ".Main"). */
    public static ComponentName installApp(Context ctx, String pkg, String label, String... categories) {
        PackageManager pm = ctx.getPackageManager();
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        ai.enabled = true;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ai;
        shadowOf(pm).installPackage(pi);
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        // The label and flags are set on the returned info and then written back by
        // addOrUpdateActivity.
        ActivityInfo act = shadowOf(pm).addActivityIfNotPresent(cn);
        act.nonLocalizedLabel = label;
        act.exported = true;
        act.enabled = true;
        act.applicationInfo = ai;
        shadowOf(pm).addOrUpdateActivity(act);
        // One ACTION_MAIN filter carries every category passed: CATEGORY_LAUNCHER makes the app
        // launchable, and CATEGORY_HOME with CATEGORY_DEFAULT makes it a home app.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        for (String category : categories) filter.addCategory(category);
        shadowOf(pm).addIntentFilterForActivity(cn, filter);
        return cn;
    }

    /** Installs the launcher as the home app, with its beacon and its command provider. */
    public static void installLauncher(Context ctx) {
        // Cleared so the recorded calls start empty for each test that installs the launcher.
        calls.clear();
        callExtras.clear();
        installApp(ctx, PKG, "Lawnchair", Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT);
        ComponentName beacon = new ComponentName(PKG, PKG + ".SesameBeacon");
        shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(beacon);
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(beacon,
                new IntentFilter("ninja.sesame.lib.bridge.v1.action.BEACON"));
        // The authority is PKG plus .sesame-lib.command; creating the provider with this info
        // registers it there, so the app's calls land in call below.
        ProviderInfo info = new ProviderInfo();
        info.authority = PKG + ".sesame-lib.command";
        Robolectric.buildContentProvider(LauncherStandIn.class).create(info);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Recorded before the switch, so methods with no case of their own are logged too.
        calls.add(method);
        callExtras.add(extras);
        Bundle out = new Bundle();
        switch (method) {
            case "isConnected":
                out.putBoolean("isConnected", true);
                break;
            // Always answers enabled, whatever the app last set.
            case "getIntegrationEnabled":
                out.putBoolean("isIntegrationEnabled", true);
                break;
            case "getShortcutInfos": {
                // A single shortcut for the notes app, with distinct short and long labels and
                // rank 2, so tests can tell which fields were read.
                ShortcutInfo compose = new ShortcutInfo.Builder(getContext(), "compose")
                        .setActivity(new ComponentName("com.example.notes", "com.example.notes.Main"))
                        .setShortLabel("New note").setLongLabel("Write a new note").setRank(2)
                        .setIntent(new Intent(Intent.ACTION_INSERT).setPackage("com.example.notes"))
                        .build();
                out.putBoolean("success", true);
                out.putParcelableArray("shortcuts", new ShortcutInfo[]{compose});
                // icons and intents run parallel to shortcuts: one null icon and one intent-scheme
                // URI for the single shortcut.
                out.putStringArray("icons", new String[]{null});
                out.putStringArray("intents", new String[]{compose.getIntent().toUri(Intent.URI_INTENT_SCHEME)});
                break;
            }
            default:
                // Any other method, such as the pin and look-and-feel calls, just reports success.
                out.putBoolean("success", true);
        }
        return out;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // This provider serves calls only, so every query returns null.
        return null;
    }
}
