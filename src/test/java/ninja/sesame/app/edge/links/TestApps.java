/*
 * Test helper shared by the link tests. install registers a package and its launcher activities
 * with Robolectric's shadow package manager and records the component names in installed, so
 * uninstall can remove the activities before the package. resetStore drains queued work on
 * AsyncTask's serial executor and the main looper before emptying App.syncManager, so a sync
 * started earlier cannot add links after the reset.
 */
package ninja.sesame.app.edge.links;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.core.App;
import ninja.sesame.app.edge.models.Link;

/** Installs launcher apps in Robolectric's package manager and resets the link store. */
final class TestApps {
    private TestApps() {}

    /** Installs pkg labelled label with one launcher activity per class name (the first is the launch one). */
    static void install(String pkg, String label, String... activities) {
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        // nonLocalizedLabel sets the label directly, with no resource lookup.
        ai.nonLocalizedLabel = label;
        ai.enabled = true;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ai;
        shadowOf(App.context.getPackageManager()).installPackage(pi);
        for (String name : activities) {
            // The class name is the package, a dot and the name, which is why tests look
            // components up as package/.name.
            ComponentName cn = new ComponentName(pkg, pkg + "." + name);
            installed.computeIfAbsent(pkg, k -> new java.util.ArrayList<>()).add(cn);
            // The returned ActivityInfo is filled in and then written back with
            // addOrUpdateActivity.
            ActivityInfo act = shadowOf(App.context.getPackageManager()).addActivityIfNotPresent(cn);
            act.nonLocalizedLabel = name;
            act.exported = true;
            act.enabled = true;
            act.applicationInfo = ai;
            shadowOf(App.context.getPackageManager()).addOrUpdateActivity(act);
            // The MAIN action with the LAUNCHER category makes the activity show up as a launcher
            // app.
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(App.context.getPackageManager()).addIntentFilterForActivity(cn, filter);
        }
    }

    static void uninstall(String pkg) {
        // pkg must have gone through install first; otherwise remove returns null and the loop
        // throws.
        for (ComponentName cn : installed.remove(pkg)) {
            shadowOf(App.context.getPackageManager()).removeActivity(cn);
        }
        shadowOf(App.context.getPackageManager()).removePackage(pkg);
    }

    /**
     * Package name to the components install added; entries leave only through uninstall.
     */
    private static final java.util.Map<String, java.util.List<ComponentName>> installed = new java.util.HashMap<>();

    /** Waits for the start's background syncs, then empties the (process-wide) link store. */
    static void resetStore() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The countdown is queued behind every task already on the serial executor, so the latch
        // opens once they finish; the wait gives up after 20 seconds.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        for (Link l : App.syncManager.gatherAllLinks()) {
            App.syncManager.removeSolo(l.getId());
        }
    }
}
