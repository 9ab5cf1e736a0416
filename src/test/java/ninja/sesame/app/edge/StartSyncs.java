/*
 * Blocks until the serial AsyncTask queue has drained, then runs any work still pending on the
 * main looper.
 */
package ninja.sesame.app.edge;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** App.initialize starts background syncs; tests that set up link data wait for them first. */
public final class StartSyncs {
    private StartSyncs() {}

    public static void await() {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in order, so this countDown runs only after
        // every task queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        try {
            // The result of await is ignored, so after 20 seconds the caller carries on even if
            // the queue has not drained.
            done.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        // Idling the main looper runs the results that the background tasks posted back to it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
