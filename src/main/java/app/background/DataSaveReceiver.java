package app.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.core.App;
import app.core.DebugLog;
import app.util.SystemUtils;

/**
 * Saves the link data when broadcasts with the action
 * `ninja.sesame.app.action.STORE_PERSISTENT_DATA` arrive. A save runs
 * at once if the last one was more than 5 seconds ago; otherwise it is
 * postponed until 5 seconds after the last run.
 */
public final class DataSaveReceiver {
    /**
     * Single instance; the constructor is private.
     */
    public static final DataSaveReceiver INSTANCE = new DataSaveReceiver();

    /**
     * Because lastRunTime starts at -1, the first broadcast always saves at once: diff is now + 1,
     * which is over 5000.
     */
    private static final class DataSaveScheduler extends BroadcastReceiver {
        private final long DELAY_MS = 5000;
        private final Runnable runner;

        private long lastRunTime = -1;

        public DataSaveScheduler() {
            runner = () -> saveData();
        }

        @Override
        public void onReceive(Context ctx, Intent intent) {
            final long now = System.currentTimeMillis();
            final long diff = (now - lastRunTime);

            if (DEBUG) {
                DebugLog.logTagged(TAG,
                        "Action=" + intent.getAction() + ", origin='" +
                                intent.getStringExtra("ninja.sesame.app.extra.DATA") +
                                "': now=" + now + ", lastRun=" + lastRunTime + ", diff=" + diff);
            }

            // For example, last run at 1000 and a broadcast at 3000 give a diff of 2000. The save
            // is then posted 3000 ms later, at 6000, and any earlier pending post is cancelled
            // first.
            if (diff > DELAY_MS) {
                lastRunTime = now;
                runner.run();
            } else {
                App.mainHandler.removeCallbacks(runner);
                App.mainHandler.postDelayed(runner, (DELAY_MS - diff));
            }
        }

        /**
         * Timing is measured only for the debug log.
         */
        private static void saveData() {
            if (DEBUG) DebugLog.logTagged(TAG, "Starting data save -->");

            long beginNanos = System.nanoTime();
            App.syncManager.saveToFile();
            long endNanos = System.nanoTime();

            if (DEBUG) {
                long diffNanos = (endNanos - beginNanos);
                DebugLog.logTagged(TAG, "--> Finished data save: " + (diffNanos / 1_000_000f) + "ms");
            }
        }
    }

    /**
     * Created lazily and shared, so the unregister call in register gets the same object that was
     * registered.
     */
    private static DataSaveScheduler receiver;

    private DataSaveReceiver() {

    }

    private DataSaveScheduler getReceiver() {
        if (receiver == null) {
            receiver = new DataSaveScheduler();
        }

        return receiver;
    }

    public static void register(Context ctx) {
        // clear out any pre-existing receivers with the same class
        try {
            // Same broadcaster as the registration below; nothing registered yet is fine.
            App.broadcastManager.unregisterReceiver(INSTANCE.getReceiver());
        } catch (Throwable ignore) {

        }

        // build the filter containing actions that will trigger calling this receiver
        IntentFilter f = SystemUtils.intentFilterForActions("ninja.sesame.app.action.STORE_PERSISTENT_DATA");
        if (DEBUG) {
            DebugLog.logTagged(TAG, "Registering listener for " + f.countActions() + " actions");
        }

        // register with the global broadcast manager
        App.broadcastManager.registerReceiver(INSTANCE.getReceiver(), f);
    }

    private static final String TAG = "SaveDataRcvr";
    private static final boolean DEBUG = false;
}
