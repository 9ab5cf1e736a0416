/*
 * Checks the lock screen's daily image: DailyImageUpdateTask downloads images from the update
 * server into the daily_images folder and records the current and next files in the
 * daily_img_file_map preference, LockScreenActivity shows the current one as its background, and
 * advanceToNextImage moves next into current. setUp starts a local web server through WebStandIn
 * and points the http_host_map property at it so the app's requests reach it; tearDown stops it
 * and restores the property. SearchFixtures.picasso prepares the image loader before the task
 * runs.
 */
package ninja.sesame.app.edge.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.concurrent.Executors;

import app.background.DailyImageController;
import app.util.PrefsUtils;
import ninja.sesame.app.edge.activities.LockScreenActivity;
import standin.web.UpdatesApi;
import standin.web.WebStandIn;

/** The lock screen's daily image comes from the update server (the web stand-in) and advances. */
@RunWith(RobolectricTestRunner.class)
public class DailyImageTest {
    private WebStandIn web;
    private String hostMap;

    @Before
    public void setUp() {
        web = WebStandIn.start();
        hostMap = System.getProperty("http_host_map");
        // hostMapping gives the mapping value that routes the app's hosts to the local server.
        System.setProperty("http_host_map", web.hostMapping());
        SearchFixtures.picasso();
    }

    @After
    public void tearDown() {
        web.stop();
        // With no earlier value the property is cleared, because setProperty rejects null.
        if (hostMap == null) System.clearProperty("http_host_map");
        else System.setProperty("http_host_map", hostMap);
    }

    @Test
    public void imagesAreFetchedShownAndAdvanced() throws Exception {
        Application ctx = RuntimeEnvironment.getApplication();
        UpdatesApi updates = web.module(UpdatesApi.class);
        // Two images on the server, so the task can fill both the current and the next slot.
        updates.addImage("dawn", 30, 40, 0x336699);
        updates.addImage("dusk", 30, 40, 0x993366);
        // The feature is switched on and its last-run time reset before the task runs.
        PrefsUtils.putBooleanDefault("lock_screen_enabled", true);
        PrefsUtils.putLongDefault("daily_img_last_run", -1);
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is reported so the task sees a usable connection.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // Picasso refuses the main thread, so the task runs on one of its own
        assertTrue(new DailyImageController.DailyImageUpdateTask().executeOnExecutor(Executors.newSingleThreadExecutor()).get());
        File dir = new File(ctx.getFilesDir(), "daily_images");
        // Both downloaded images are saved as files.
        assertEquals(2, dir.list().length);
        JsonObject before = JsonParser.parseString(PrefsUtils.getStringDefault("daily_img_file_map", "")).getAsJsonObject();

        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        // A BitmapDrawable background shows the activity loaded a saved image.
        assertTrue(lock.getWindow().getDecorView().getBackground() instanceof BitmapDrawable);

        // the daily cron moves tomorrow's image to today
        DailyImageController.advanceToNextImage();
        JsonObject after = JsonParser.parseString(PrefsUtils.getStringDefault("daily_img_file_map", "")).getAsJsonObject();
        // After advancing, the file that was next is now current.
        assertEquals(before.get("next").getAsString(), after.get("current").getAsString());
        PrefsUtils.putBooleanDefault("lock_screen_enabled", false);
    }
}
