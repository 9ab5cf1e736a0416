package app.core;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.ViewConfiguration;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.apps.telegram.api.DataCenter;

import app.util.StringUtils;
import app.util.SystemUtils;

/**
 * Static data that doesn't change across the application runtime.
 */
@SuppressLint("HardwareIds")
public class AppConstants {

    /**
     * The shorter side of the display in pixels.
     */
    public static int shortSide = 0;

    /**
     * The longer side of the display in pixels.
     */
    public static int longSide = 0;

    public static int defaultPadding = 14;

    public static int defaultRows = 2;

    /**
     * The system-dependent touch slop.
     */
    public static final int touchSlop;

    /**
     * Half the height in pixels of the search bar, rounded up.
     */
    public static final int searchBarHeight;

    /**
     * Standard set of app sort modes.
     */
    public static final String[] sortModes = {"recent", "frequent", "hybrid"};

    /**
     * UTF-8 Charset encoding.
     */
    public static final Charset utf8 = StandardCharsets.UTF_8;

    /**
     * Keys of the application settings.
     */
    public static final String settingsKeys[] = {
            "sesame_super_settings_1",
            "sesame_activation_1",
            "sesame_contact_actions",
    };

    /**
     * The device's Android ID, or an empty string.
     */
    public static final String deviceId = StringUtils.nullToEmpty(Settings.Secure.getString(App.context.getContentResolver(), Settings.Secure.ANDROID_ID));

    static {
        // Like deviceId above, this needs App.context, so App.initialize must run before this
        // class is first used. Example: a 25 px dimension gives 12.5, rounded up to 13.
        searchBarHeight = (int) Math.ceil(App.context.getResources().getDimension(R.dimen.omni_searchBarHeight) / 2.0f);
        touchSlop = ViewConfiguration.get(App.context).getScaledTouchSlop();

        // Load the install time; it stays -1 if the lookup fails.
        try {
            // Set to -1 first, so a failed lookup leaves -1 instead of 0. The declaration below
            // has no initializer, so this value is kept. Static initializers run in textual order,
            // so an initializer added there would overwrite it.
            installTime = -1;
            installTime = App.context.getPackageManager().getPackageInfo("ninja.sesame.app.edge", 0).firstInstallTime;
        } catch (final Throwable e) {
            DebugLog.logStackTrace("K", e);
        }

        // Read once at class initialization, so later rotations or display changes are not
        // reflected.
        final DisplayMetrics displayMetrics = SystemUtils.displayMetrics();
        final int w = displayMetrics.widthPixels;
        final int h = displayMetrics.heightPixels;

        // Sides are ordered by length, not orientation: 1080×2340 and 2340×1080 both give 1080 and
        // 2340. Equal sides give both fields the same value.
        if (w < h) {
            shortSide = w;
            longSide = h;
        } else {
            shortSide = h;
            longSide = w;
        }
    }

    /**
     * The time when the application was first installed, or -1 if unknown.
     */
    public static long installTime;

    /**
     * Contains a random session ID for this instance of the app process.
     */
    public static class SessionIds {
        /**
         * Created when this holder class is first used, so it stays the same for the rest of the
         * process.
         */
        public static final String sessionId = UUID.randomUUID().toString();
    }

    /**
     * Contains a random Instance ID for this instance of the app process.
     */
    public static class InstanceIds {
        public static final String instanceId = UUID.randomUUID().toString();
    }

    /**
     * Contains the {@link Uri Uris} for Tasker-related actions.
     */
    public static class TaskerUris {
        public static final Uri prefsUri = Uri.parse("content://net.dinglisch.android.tasker/prefs");
        public static final Uri tasksUri = Uri.parse("content://net.dinglisch.android.tasker/tasks");
    }

    /**
     * Contains the {@link Uri Uris} for Launcher-related actions.
     */
    public static class LauncherUris {
        public static final Uri deepShortcutUri = Uri.parse("content://com.teslacoilsw.launcher.deepshortcut/");
        public static final Uri apiIntegrationUri = Uri.parse("content://com.teslacoilsw.launcher.api/integration/ninja.sesame.app.edge");
    }

    /**
     * A globally-usable set of constants corresponding to the device's Build info.
     */
    public static class DeviceInfo {
        /**
         * Captured when the class is initialized, so a later locale change is not reflected here.
         */
        public static final String language = Locale.getDefault().getLanguage();
        public static final String deviceModel = Build.MANUFACTURER + "/" + Build.MODEL;
        /**
         * Example: SDK_INT 33 gives "API33".
         */
        public static final String apiLevel = "API" + Build.VERSION.SDK_INT;
        public static final DataCenter[] telegramDataCenters = {
                new DataCenter(1, "149.154.175.50", 443),
                new DataCenter(2, "149.154.167.51", 443),
                new DataCenter(3, "149.154.175.100", 443),
                new DataCenter(4, "149.154.167.91", 443),
                new DataCenter(5, "91.108.56.165", 443),
        };
    }
}
