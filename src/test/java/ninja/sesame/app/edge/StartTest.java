package ninja.sesame.app.edge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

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
    public void launcherOpensSettingsHome() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // the process start (the Application) has run App.initialize with the link store and the db
        assertTrue(App.context != null && App.broadcastManager != null && App.mainHandler != null);
        assertEquals(1, App.syncManager.getStatus());
        assertTrue(App.context.getDatabasePath("sesame.db").exists());
        assertTrue(AppResources.regularFont != null);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        Intent next = Shadows.shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.get().isFinishing());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        assertTrue(settings.findViewById(R.id.settings_container) != null);
    }
}
