/*
 * Opens a settings screen for a test the way a launcher start reaches it, and gives tests helpers
 * that let posted UI work finish. open() starts MainActivity with a launcher intent, builds a
 * SettingsActivity from the intent MainActivity started, shows the screen for the key and returns
 * its fragment, found by the same key as tag. idle() runs the main looper until it is empty;
 * click() performs a click and then idles.
 */
package ninja.sesame.app.edge.settings;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import org.junit.Before;
import org.junit.Before;
import org.robolectric.Robolectric;

import app.core.App;
import ninja.sesame.app.edge.StartSyncs;
import ninja.sesame.app.edge.activities.MainActivity;

/** Opens a settings screen the way the user does: the launcher starts MainActivity, which opens SettingsActivity. */
abstract class ScreensTestBase {
    /**
     * Set by open(); it holds the activity of the most recently opened screen.
     */
    SettingsActivity settings;

    /** The start's background syncs finish before a test sets up its link data. */
    @Before
    public void awaitStartSyncs() {
        StartSyncs.await();
    }

    /** Lets the start's background syncs finish before the test changes the link store. */
    @Before
    public void waitForStartSyncs() {
        ninja.sesame.app.edge.StartSyncs.await();
    }

    /** Starts the app from the launcher and shows the screen of key over the settings home. */
    @SuppressWarnings("unchecked")
    <T extends Fragment> T open(String key, Bundle args) {
        try {
            // Picasso allows one singleton per process and throws IllegalStateException on a
            // second set, which is caught below, so only the first test in a process installs it.
            Picasso.setSingletonInstance(new Picasso.Builder(App.context).build());
        } catch (IllegalStateException alreadySet) {
            // one Picasso per test process
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // The settings activity is built from whatever intent MainActivity started, so open()
        // relies on MainActivity starting one at launch.
        Intent next = shadowOf(main).getNextStartedActivity();
        settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        settings.showScreen(key, args, false);
        idle();
        // The cast is unchecked: T must match the fragment class shown for the key, or the caller
        // gets a ClassCastException.
        return (T) settings.getSupportFragmentManager().findFragmentByTag(key);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(View v) {
        v.performClick();
        idle();
    }
}
