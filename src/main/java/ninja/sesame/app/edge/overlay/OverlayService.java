/*
 * Keeps one handle view in a system overlay window while the edge feature is allowed, and sends
 * taps and inward swipes on it to the edge panel. Each start command comes down to an action.
 * Stop, or a failed isEnabled check, removes the view and stops the service, while start and
 * update both run showHandle, which adds the view on first use and afterwards only lays it out
 * again from fresh preferences. The window manager and gesture detector are made once in onCreate
 * and shared by every later command, and every touch on the view reaches the detector first, which
 * tells a tap from a fling.
 */
package ninja.sesame.app.edge.overlay;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import app.core.App;
import app.core.DebugLog;
import app.permissions.PermissionUtils;
import app.util.PrefsUtils;
import ninja.sesame.app.edge.settings.SettingsDefaults;

/**
 * Shows the screen-edge handle over other apps while the screen-edge setting (edge_launch_enabled)
 * is on and the overlay permission is held. The handle follows the edge settings (side, vertical
 * position, size and colour); a tap on it, or a swipe away from its edge, opens OverlayActivity.
 * Callers drive it with {@link #startIntent()}, {@link #updateIntent()} and {@link #stopIntent()}.
 */
public class OverlayService extends Service {
    private static final String TAG = "OverlayService";

    public static final String ACTION_START = "ninja.sesame.app.action.OVERLAY_START";
    public static final String ACTION_UPDATE = "ninja.sesame.app.action.OVERLAY_UPDATE";
    public static final String ACTION_STOP = "ninja.sesame.app.action.OVERLAY_STOP";

    /** Shows the handle (again) if the setting and permission allow; else the service stops. */
    public static Intent startIntent() {
        return serviceIntent(ACTION_START);
    }

    /** Re-reads the edge settings into the handle. */
    public static Intent updateIntent() {
        return serviceIntent(ACTION_UPDATE);
    }

    /** Removes the handle and stops the service. */
    public static Intent stopIntent() {
        return serviceIntent(ACTION_STOP);
    }

    private static Intent serviceIntent(String action) {
        // Built on App.context, so the static intent builders need no caller context; the action
        // set here is what onStartCommand switches on.
        return new Intent(App.context, OverlayService.class).setAction(action);
    }

    /** True while the screen-edge setting is on and the app may draw over other apps. */
    public static boolean isEnabled(Context ctx) {
        // Both must hold, and the preference defaults to off, so a fresh install shows no handle
        // even when the overlay permission is already granted.
        return PrefsUtils.getBooleanDefault("edge_launch_enabled", false) && PermissionUtils.canDrawOverlays(ctx);
    }

    private WindowManager windowManager;
    /**
     * Null whenever no view is attached to the window; removeHandle resets it so the next
     * showHandle adds a fresh view instead of updating a removed one.
     */
    View handle;
    private GestureDetector gestures;

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound, so there is no binder to hand out.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        gestures = new GestureDetector(this, new HandleGestures());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart by the system after the process died has no intent: it means start.
        String action = intent == null || intent.getAction() == null ? ACTION_START : intent.getAction();
        try {
            // Checked on every command, update included, so turning the setting off or losing the
            // permission makes the next command tear the handle down.
            if (ACTION_STOP.equals(action) || !isEnabled(this)) {
                removeHandle();
                stopSelf();
                // NOT_STICKY so the system does not bring the service back after this stop.
                return START_NOT_STICKY;
            }
            showHandle();
        } catch (Throwable t) {
            DebugLog.logError(TAG, "failed to handle %s", action);
            DebugLog.logStackTrace(TAG, t);
        }
        // STICKY: after the process is killed the system restarts the service with a null intent,
        // which the action line above turns into a start.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        removeHandle();
        super.onDestroy();
    }

    /** Adds the handle, or moves an existing one to the current settings. */
    @SuppressLint("ClickableViewAccessibility")
    private void showHandle() {
        WindowManager.LayoutParams params = handleParams();
        // The first call creates the view; later calls reuse it, so repeated starts never add a
        // second window.
        if (handle == null) {
            handle = new View(this);
            handle.setContentDescription("Sesame");
            handle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Every touch goes to the shared detector first; a true result consumes the
                    // event, so a touch tap is handled by onSingleTapUp rather than by the click
                    // listener below.
                    return gestures.onTouchEvent(event);
                }
            });
            handle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openOverlay();
                }
            });
            handle.setBackgroundColor(PrefsUtils.getIntDefault("edge_color", SettingsDefaults.defaultEdgeColor));
            // If the window cannot be added this throws, and onStartCommand catches and logs it
            // with the handle field already set.
            windowManager.addView(handle, params);
        } else {
            // The colour is applied again on update, because only the layout params would
            // otherwise change.
            handle.setBackgroundColor(PrefsUtils.getIntDefault("edge_color", SettingsDefaults.defaultEdgeColor));
            windowManager.updateViewLayout(handle, params);
        }
    }

    private void removeHandle() {
        // Does nothing when no view is attached, so stop, onDestroy and a disabled start can all
        // call it in any order.
        if (handle == null) return;
        try {
            // Removal can throw if the view is no longer attached; the field is cleared either way
            // so the next show adds a new view.
            windowManager.removeView(handle);
        } catch (Throwable t) {
            DebugLog.logStackTrace(TAG, t);
        }
        handle = null;
    }

    /**
     * The handle's window: stuck to the chosen side (edge_position_side below 0 is the left),
     * its top at edge_position_vertical of the screen height, edge_size_width of the short side
     * wide and edge_size_height of the long side tall. It never takes the focus, so the app
     * underneath keeps its keyboard.
     */
    WindowManager.LayoutParams handleParams() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Sizing against the short and long sides instead of width and height keeps the handle the
        // same size in portrait and landscape.
        int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
        int longSide = Math.max(dm.widthPixels, dm.heightPixels);
        // A floor of 8 dp in pixels, e.g. 24 px at density 3, so a tiny stored ratio still leaves
        // a touchable strip.
        int minSize = Math.round(8 * dm.density);

        // The default 1 puts the handle on the right; only values below 0 choose the left.
        int side = PrefsUtils.getIntDefault("edge_position_side", 1);
        float vertical = clamp01(PrefsUtils.getFloatDefault("edge_position_vertical", SettingsDefaults.tabTextOffset));
        int width = Math.max(minSize, Math.round(PrefsUtils.getFloatDefault("edge_size_width", SettingsDefaults.tabWidthRatio) * shortSide));
        // E.g. a height ratio of 0.2 on a long side of 2000 px gives a 400 px tall handle.
        int height = Math.max(minSize, Math.round(PrefsUtils.getFloatDefault("edge_size_height", SettingsDefaults.tabHeightRatio) * longSide));

        // From API 26 overlays must use TYPE_APPLICATION_OVERLAY; TYPE_PHONE is kept for older
        // releases.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | (side < 0 ? Gravity.LEFT : Gravity.RIGHT);
        params.x = 0;
        // The top comes from the stored fraction of screen height, capped so the bottom stays on
        // screen: with 2000 px height, a 400 px handle and 0.9, 1800 is cut to 1600; a handle
        // taller than the screen gets 0.
        params.y = Math.min(Math.round(vertical * dm.heightPixels), Math.max(0, dm.heightPixels - height));
        return params;
    }

    private static float clamp01(float v) {
        // Stored fractions outside 0 to 1 are pinned to the nearest end.
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    /** Opens the edge panel; the handle stays, OverlayActivity restarts this service on stop. */
    void openOverlay() {
        Intent panel = new Intent(this, OverlayActivity.class);
        // NEW_TASK is needed to start an activity from a service context.
        panel.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(panel);
    }

    private class HandleGestures extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Must return true, or the detector drops the rest of the gesture and reports neither
            // a tap nor a fling.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            openOverlay();
            return true;
        }

        /** A swipe counts when it runs mostly sideways, away from the handle's edge. */
        @Override
        public boolean onFling(MotionEvent down, MotionEvent up, float velocityX, float velocityY) {
            // The detector can report a fling without its down event; such a fling is ignored.
            if (down == null) return false;
            // Read at fling time, so a side change applies without making a new listener.
            int side = PrefsUtils.getIntDefault("edge_position_side", 1);
            // Raw screen coordinates, because the finger soon leaves the narrow handle view.
            float dx = up.getRawX() - down.getRawX();
            float dy = up.getRawY() - down.getRawY();
            // Inward is toward the screen centre: rightward for a left handle, leftward for a
            // right one. E.g. on the right, dx -120 and dy 40 opens the panel; dx -30 and dy 90
            // does not.
            boolean inward = side < 0 ? dx > 0 : dx < 0;
            if (inward && Math.abs(dx) > Math.abs(dy)) {
                openOverlay();
                return true;
            }
            return false;
        }
    }
}
