/*
 * One Robolectric test of a cold start from the launcher icon. It first checks what App.initialize
 * set up, then waits for the start's background sync and checks the app's own entry in the link
 * store. Last, it checks that MainActivity hands off to SettingsActivity and finishes.
 */
package ninja.sesame.app.edge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import app.core.App;
import app.core.AppResources;
import ninja.sesame.app.edge.activities.MainActivity;
import ninja.sesame.app.edge.settings.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensSettingsHome() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // the process start (the Application) has run App.initialize with the link store and the db
        assertTrue(App.context != null && App.broadcastManager != null && App.mainHandler != null);
        assertEquals(1, App.syncManager.getStatus());
        assertTrue(App.context.getDatabasePath("sesame.db").exists());
        assertTrue(AppResources.regularFont != null);
        // the channels that the setup notice, the Google account notice and the daily refresh post on
        for (String channel : new String[] {"setup-instructions", "general-info", "daily-cron"}) {
            assertTrue(NotificationManagerCompat.from(App.context).getNotificationChannel(channel) != null);
        }
        // the start's sync stores the launcher apps (here the app itself) in the link store
        java.util.concurrent.CountDownLatch synced = new java.util.concurrent.CountDownLatch(1);
        // A countdown queued on the serial AsyncTask executor runs only after the sync tasks
        // queued earlier. Unlike StartSyncs.await, this timeout is asserted.
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(synced::countDown);
        assertTrue(synced.await(20, java.util.concurrent.TimeUnit.SECONDS));
        ninja.sesame.app.edge.models.Link.AppMeta self = App.syncManager.get("ninja.sesame.app.edge");
        // The default component is stored in flattened short form: the package, a slash, then the
        // class relative to the package.
        assertEquals("ninja.sesame.app.edge/.activities.MainActivity", self.defaultComponent);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        Intent next = Shadows.shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        // MainActivity only forwards, finishing during the same launch.
        assertTrue(main.get().isFinishing());
        // The settings screen is built from the forwarded intent, the way the system would start
        // it.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        // Finding settings_container shows that setup inflated the settings layout.
        assertTrue(settings.findViewById(R.id.settings_container) != null);
    }
}
