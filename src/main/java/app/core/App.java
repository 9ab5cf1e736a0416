package app.core;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;

import app.background.ScreenOnOffReceiver;
import app.background.AppLinkController;
import app.background.DailyCron;
import app.background.ChangeObserver;
import app.background.MediaStoreObserver;
import app.edge.iab.Iab;
import app.permissions.PermissionReminders;
import app.background.DataSaveReceiver;
import app.background.WallpaperReceiver;
import app.background.DeepLinkController;
import app.database.ContactDatabase;
import app.background.HttpUtils;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;

import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.models.LinkLocalStore;
import ninja.sesame.app.edge.overlay.OverlayService;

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
public class App extends Application implements Configuration.Provider {

    @Override
    public void onCreate() {
        super.onCreate();
        initialize(this);
    }

    /** WorkManager starts on first use with this (no library manifest brings its initializer). */
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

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
    public static LocalBroadcastManager broadcastManager;

    /**
     * Scope for work on the main thread (views, toasts).
     */
    public static CoroutineScope coroMain;

    /**
     * Scope for background work.
     */
    public static CoroutineScope backgroundExecutor;

    /**
     * Scope for network calls.
     */
    public static CoroutineScope networkExecutor;

    /**
     * Scope for disk calls.
     */
    public static CoroutineScope diskExecutor;

    /**
     * The link store.
     */
    public static LinkLocalStore syncManager;

    private static ChangeObserver contactsObserver;
    private static MediaStoreObserver mediaObserver;
    private static ContentResolver observedResolver;

    /** Brings the app links up to date when an app is installed, removed or changed. */
    private static final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            new AppLinkController.PartialAppUpdateTask(intent.getAction()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    };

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
            broadcastManager = LocalBroadcastManager.getInstance(context);

            backgroundExecutor = CoroutineScopeKt.CoroutineScope(Dispatchers.getDefault());
            networkExecutor = CoroutineScopeKt.CoroutineScope(Dispatchers.getIO());
            diskExecutor = CoroutineScopeKt.CoroutineScope(Dispatchers.getIO());
            coroMain = CoroutineScopeKt.CoroutineScope(Dispatchers.getMain());

            // Picasso.get() for the views' icons; its web images follow the host map.
            initPicasso(context);

            // Repeated initialize calls reuse the existing manager. Only the first call creates
            // one.
            if (syncManager == null) {
                syncManager = new LinkLocalStore();
            }

            // init runs only while the status is 0, so a later initialize call won't re-init a
            // manager whose status has changed.
            if (syncManager.getStatus() == 0) {
                syncManager.init(c);
            }

            // Runs only after the sync manager is set up. It is skipped if any earlier step
            // throws.
            ContactDatabase.createOrUpgrade(c);

            // Fonts, the installed apps' handler lists and the quick-search templates.
            AppResources.init(context);

            // Saves the link data whenever the code asks for it (STORE_PERSISTENT_DATA).
            DataSaveReceiver.register(context);

            // The search background follows the wallpaper (its blurred copy and palette).
            WallpaperReceiver.register(context);

            // Contacts and device files are synced again when they change (one observer each,
            // also when initialize runs again).
            final ContentResolver cr = context.getContentResolver();
            if (observedResolver == cr) {
                cr.unregisterContentObserver(contactsObserver);
                cr.unregisterContentObserver(mediaObserver);
            }
            observedResolver = cr;
            contactsObserver = new ChangeObserver();
            mediaObserver = new MediaStoreObserver();
            cr.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactsObserver);
            cr.registerContentObserver(MediaStore.AUTHORITY_URI, true, mediaObserver);

            // The channels of the setup notice, the Google account notice and the daily refresh.
            createNotificationChannels(context);

            // In-app billing connects now, so purchases made elsewhere are recovered.
            Iab.reconnect();

            // A permission the app needs and lacks gets its reminder notification (once).
            PermissionReminders.remindMissingPermissions(context);

            // The screen-edge handle while its setting is on, and the lock-screen search's
            // screen on/off receiver while that setting is on.
            if (OverlayService.isEnabled(context)) {
                try {
                    context.startService(OverlayService.startIntent());
                } catch (IllegalStateException backgroundStart) {
                    DebugLog.logStackTrace("App", backgroundStart);
                }
            }
            ScreenOnOffReceiver.register(context);

            // Apps installed, removed or changed while the app runs (one registration, also when
            // initialize runs again).
            try {
                context.unregisterReceiver(packageReceiver);
            } catch (IllegalArgumentException notRegistered) {
            }
            final IntentFilter packages = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            packages.addAction(Intent.ACTION_PACKAGE_REMOVED);
            packages.addAction(Intent.ACTION_PACKAGE_CHANGED);
            packages.addDataScheme("package");
            context.registerReceiver(packageReceiver, packages);

            // Brings the app links and the static deep links up to date with the installed apps,
            // one after the other, off the main thread.
            new AppLinkController.UpdateAsyncTask("App.initialize").executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            new DeepLinkController.StaticLinkUpdateAsync(null).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

            // The daily refresh (WorkManager), scheduled once and kept while its work is pending.
            DailyCron.scheduleDailyCron(false);
        } catch (final Throwable e) {
            DebugLog.logStackTrace("App", e);
        }
    }

    private static void createNotificationChannels(final Context c) {
        final NotificationManagerCompat manager = NotificationManagerCompat.from(c);
        manager.createNotificationChannel(
                new NotificationChannelCompat.Builder("setup-instructions", NotificationManagerCompat.IMPORTANCE_LOW)
                        .setName(c.getString(R.string.noti_channel_setupInstructions))
                        .build());
        manager.createNotificationChannel(
                new NotificationChannelCompat.Builder("general-info", NotificationManagerCompat.IMPORTANCE_DEFAULT)
                        .setName(c.getString(R.string.noti_channel_generalInfo))
                        .build());
        manager.createNotificationChannel(
                new NotificationChannelCompat.Builder("daily-cron", NotificationManagerCompat.IMPORTANCE_HIGH)
                        .setName(c.getString(R.string.noti_channel_dailyCron))
                        .build());
    }

    /**
     * Sets the Picasso that Picasso.get() returns: its web images go where HttpUtils' host map
     * sends them. Kept when one is already set (a second initialize in the same process).
     */
    private static void initPicasso(final Context c) {
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(c)
                    .requestTransformer(new Picasso.RequestTransformer() {
                        @Override
                        public Request transformRequest(Request request) {
                            final Uri uri = request.uri;
                            if (uri == null || !("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
                                return request;
                            }
                            final String mapped = HttpUtils.mapAddress(uri.toString());
                            return mapped.equals(uri.toString())
                                    ? request
                                    : request.buildUpon().setUri(Uri.parse(mapped)).build();
                        }
                    })
                    .build());
        } catch (IllegalStateException alreadySet) {
            DebugLog.logTagged("App", "Picasso already set");
        }
    }
}
