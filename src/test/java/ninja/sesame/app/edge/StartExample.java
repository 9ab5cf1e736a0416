/*
 * Two Robolectric runs that print their findings instead of asserting anything. start points the
 * app's web hosts at a local WebStandIn server, launches MainActivity the way the launcher does,
 * follows the activity it starts, and prints every visible text on that screen. launcherSearches
 * queries the link provider as a launcher package and prints each result's label and type.
 */
package ninja.sesame.app.edge;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import ninja.sesame.app.edge.activities.MainActivity;
import standin.web.WebStandIn;

/** Starts the app as the launcher does and prints the texts of the screen it shows. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        // the app's web hosts go to the web stand-in on this machine
        WebStandIn web = WebStandIn.start();
        // The previous host map is saved so the finally block can restore it, or clear it if none
        // was set, and later tests see the setting unchanged.
        String savedMap = System.getProperty(app.background.HttpUtils.HOST_MAP_SETTING);
        System.setProperty(app.background.HttpUtils.HOST_MAP_SETTING, web.hostMapping());
        System.out.println("Web stand-in: " + web.baseUrl());
        try {
            show();
        } finally {
            if (savedMap == null) System.clearProperty(app.background.HttpUtils.HOST_MAP_SETTING);
            else System.setProperty(app.background.HttpUtils.HOST_MAP_SETTING, savedMap);
            // The server is stopped even when show throws.
            web.stop();
        }
    }

    private void show() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup drives the activity through create, start and resume, so any activity it starts at
        // launch is recorded.
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Expects MainActivity to have started another activity. If it started none, next is null
        // and loadActivity fails on getComponent.
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        // The next screen is built from the exact intent MainActivity sent, so it sees the same
        // action and extras.
        Activity shown = Robolectric.buildActivity(loadActivity(next), next).setup().get();
        System.out.println("Screen: " + shown.getClass().getSimpleName());
        print(shown.getWindow().getDecorView());
    }

    /** A launcher (the host's part) reads the app's search results from its link provider. */
    @Test
    public void launcherSearches() {
        // Waits for the start's syncs so the provider has links to return.
        StartSyncs.await();
        android.content.ContentResolver resolver = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver();
        android.content.ContentProviderClient client = resolver.acquireContentProviderClient("ninja.sesame.app.provider");
        // Sets the provider's calling package, so the query runs as a launcher would make it.
        Shadows.shadowOf(client.getLocalContentProvider()).setCallingPackage("com.teslacoilsw.launcher");
        client.close();
        // The query text goes in the selection args and the count in the URI. try-with-resources
        // closes the cursor, and a null cursor is allowed both there and by the loop test.
        try (android.database.Cursor c = resolver.query(android.net.Uri.parse("content://ninja.sesame.app.provider/search?count=5"),
                new String[]{"displayLabel", "type"}, null, new String[]{"se"}, null)) {
            System.out.println("Launcher search 'se':");
            while (c != null && c.moveToNext()) System.out.println("  " + c.getString(0) + " (" + c.getString(1) + ")");
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> loadActivity(Intent intent) {
        try {
            // The started intent names its target by class name. The cast is unchecked, so a class
            // that is not an Activity would only fail when it is built.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(View view) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Texts are printed depth-first in child order, and empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
