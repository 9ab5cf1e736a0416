/*
 * Runs when a search screen pauses. It clears the shared EdgeState flags, finishes the activity
 * unless asked to keep it, and restarts the overlay service after an edge launch that was not left
 * with back.
 */
package ninja.sesame.app.edge.util;

import android.app.Activity;

import java.util.Objects;

import app.core.App;
import ninja.sesame.app.edge.EdgeState;
import ninja.sesame.app.edge.overlay.OverlayService;

/**
 * What a search screen does when it leaves the front.
 */
public class ActivityHelper {
    /**
     * A search screen that loses the front while still in use (another app came up, or the screen
     * went off) is closed unless keepOpen, so it does not wait behind the next app; when it came
     * from the screen edge and was not left with back, the edge handle is shown again.
     */
    public static void handlePause(Activity activity, boolean keepOpen, boolean backPressed) {
        // Cleared on every pause, whether the screen is kept open or not.
        EdgeState.resumed = false;
        if (!keepOpen) {
            EdgeState.active = false;
            activity.finish();
        }
        // Objects.equals accepts a null source, which then counts as not an edge launch.
        if (!backPressed && Objects.equals(EdgeState.source, "edgelaunch")) {
            App.context.startService(OverlayService.startIntent());
        }
    }
}
