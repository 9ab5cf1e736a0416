/*
 * Keeps one app-wide receiver for wallpaper-change broadcasts and starts a WallpaperUpdateTask for
 * each one it receives.
 */
package app.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;

import ninja.sesame.app.edge.omni.WallpaperUpdateController;

public class WallpaperReceiver extends BroadcastReceiver {
    private static WallpaperReceiver instance;
    private static WallpaperReceiver instance() {
        if (instance == null) {
            instance = new WallpaperReceiver();
        }
        return instance;
    }

    public static void register(Context context) {
        // Registers on the application context, so the registration does not depend on whichever
        // component passed context.
        Context app = context.getApplicationContext();
        try {
            // Unregistering first means repeated register calls leave a single registration; the
            // exception thrown when the receiver is not yet registered is swallowed.
            app.unregisterReceiver(instance());
        }
        catch (Throwable ignore) {
        }
        IntentFilter f = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        app.registerReceiver(instance(), f);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The serial executor runs the update tasks one after another, never two at once.
        new WallpaperUpdateController.WallpaperUpdateTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }
}
