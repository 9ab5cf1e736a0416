/*
 * Debounces media-store change notifications on the main handler: every change, including the
 * app's own, cancels the pending refresh and reschedules it 5 seconds later, so a burst yields one
 * async query that feeds a new MediaLinkCreator.
 */
package app.background;

import android.database.ContentObserver;
import android.net.Uri;

import app.core.App;
import app.core.DebugLog;
import app.media.MediaLinkCreator;
import app.media.MediaStoreUtils;

public class MediaStoreObserver extends ContentObserver {
    public MediaStoreObserver() {
        super(App.mainHandler);
    }

    @Override
    public boolean deliverSelfNotifications() {
        return true;
    }

    @Override
    public void onChange(boolean selfChange) {
        // Forwards to the two-argument form so both callbacks share one debounce path.
        onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        try {
            // debounce: query the media store 5 seconds after the last change
            App.mainHandler.removeCallbacks(refreshTask);
            App.mainHandler.postDelayed(refreshTask, 5000);
        } catch (Throwable error) {
            DebugLog.logStackTrace(TAG, error);
        }
    }

    private static void runDeferredUpdate() {
        MediaStoreUtils.queryAsync(new MediaLinkCreator());
    }

    private Runnable refreshTask = () -> runDeferredUpdate();

    private static final String TAG = "MediaStoreObserver";
}
