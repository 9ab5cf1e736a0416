/*
 * Turns content change notifications, the app's own included, into one debounced contacts refresh:
 * each change pushes the single pending ContactsUpdateTask launch 5 seconds later on the main
 * handler.
 */
package app.background;

import android.database.ContentObserver;
import android.net.Uri;

import app.contactactions.ContactsSync;
import app.core.App;

public class ChangeObserver extends ContentObserver {
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            new ContactsSync.ContactsUpdateTask().execute();
        }
    };

    public ChangeObserver() {
        super(App.mainHandler);
    }

    @Override
    public void onChange(final boolean selfChange) {
        onChange(selfChange, null);
    }

    @Override
    public void onChange(final boolean selfChange, final Uri uri) {
        // we're rate limiting here
        App.mainHandler.removeCallbacks(refreshTask);
        // Example: changes at 0 s, 2 s and 4 s leave a single launch at 9 s.
        App.mainHandler.postDelayed(refreshTask, 5000);
    }

    @Override
    public boolean deliverSelfNotifications() {
        return true;
    }
}
