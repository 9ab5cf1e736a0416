package app.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.database.ContactDatabase;
import app.database.SyncManager;

import i4.d1_2;
import i4.o0_2;
import i4.p0_2;

/**
 * Manages application-wide resources for use in the client.
 *
 * <p>
 *     <ul>
 *         <li><b>mainHandler</b>: a {@link Handler} instance pointing to the main looper thread.</li>
 *         <li><b>broadcastManager</b>: the broadcast manager instance.</li>
 *         <li><b>context</b>: the {@link Context} instance of the client.</li>
 *     </ul>
 * </p>
 */
@SuppressLint("StaticFieldLeak")
public class App {

    /**
     * Contains the global {@link Context} instance for the client.
     */
    public static Context context;

    /**
     * Used to automatically provide a {@link Handler} instance for the main looper thread.
     */
    public static Handler mainHandler;

    /**
     * Handles the broadcasting and receiving of cross-component events.
     */
    public static o0.a_2 broadcastManager;

    /**
     * Scope for background work.
     */
    public static o0_2 backgroundExecutor;

    /**
     * Scope for network calls.
     */
    public static o0_2 networkExecutor;

    /**
     * Scope for disk calls.
     */
    public static o0_2 diskExecutor;

    /**
     * Handles sync contacts.
     */
    public static SyncManager syncManager;

    /**
     * Initializes the core services and event handlers at application startup.
     *
     * @param c The context of the current application instance.
     */
    public static void initialize(final Context c) {
        // Any failure is logged and swallowed. Fields set after the failing step keep their
        // previous values, which are null on the first run.
        try {
            // Stores the application context, so the static field never holds the caller's
            // Activity or Service.
            context = c.getApplicationContext();
            mainHandler = new Handler(Looper.getMainLooper());
            broadcastManager = o0.a_2.b(context);

            backgroundExecutor = p0_2.a(d1_2.b());
            networkExecutor = p0_2.a(d1_2.a());
            diskExecutor = p0_2.a(d1_2.c());

            // Repeated initialize calls reuse the existing manager. Only the first call creates
            // one.
            if (syncManager == null) {
                syncManager = new SyncManager();
            }

            // init runs only while the status is 0, so a later initialize call won't re-init a
            // manager whose status has changed.
            if (syncManager.getStatus() == 0) {
                syncManager.init(c);
            }

            // Runs only after the sync manager is set up. It is skipped if any earlier step
            // throws.
            ContactDatabase.createOrUpgrade(c);
        } catch (final Throwable e) {
            DebugLog.logStackTrace("App", e);
        }
    }
}
