/*
 * Drives the screen-edge settings screen and its pin-apps page through their views, then checks
 * what lands in the preferences and in the service intents the screen sends. Each test opens its
 * screen through ScreensTestBase.open, acts on views and idles the main looper so posted work has
 * run before it asserts. lastService drains Robolectric's queue of started services, so each check
 * sees only the newest intent. The reset method writes fixed edge preferences, so every test
 * starts with the edge off, side 1, no pins and a colour whose alpha is 0x80.
 */
package ninja.sesame.app.edge.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.WindowManager;
import android.view.Gravity;
import android.graphics.drawable.ColorDrawable;
import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.SeekBar;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import app.core.App;
import app.util.PrefsUtils;
import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.models.Link;
import ninja.sesame.app.edge.overlay.OverlayService;

@RunWith(RobolectricTestRunner.class)
public class ScreenEdgeTest extends ScreensTestBase {

    @Before
    public void reset() {
        PrefsUtils.putBooleanDefault("edge_launch_enabled", false);
        PrefsUtils.putIntDefault("edge_position_side", 1);
        PrefsUtils.putIntDefault("edge_color", 0x80FF0000);
        PrefsUtils.putStringDefault("edge_pinned_apps", "[]");
    }

    /**
     * Pops every queued started-service intent and keeps the last one. It returns null when no
     * service was started since the previous drain, and it leaves the queue empty, so a second
     * call right after also returns null.
     */
    private Intent lastService() {
        Application app = (Application) App.context;
        Intent last = null;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) last = i;
        return last;
    }

    /**
     * For checks where the action may have queued no new intent; the fallback is then the intent
     * the service is started with.
     */
    private Intent lastServiceOr(Intent fallback) {
        Intent last = lastService();
        return last == null ? fallback : last;
    }

    @Test
    public void edgeOnNeedsTheOverlayPermissionAndTheServiceFollows() {
        // With the permission denied, turning the edge on has to stop at the permission dialog.
        ShadowSettings.setCanDrawOverlays(false);
        ScreenEdgeFragment frag = open(SettingsActivity.FRAG_SCREEN_EDGE, null);
        SwitchCompat enable = settings.findViewById(R.id.settings_actionBarSwitch);
        assertNotNull(enable);

        // without the permission the switch stays off and asks for it
        enable.setChecked(true);
        idle();
        assertFalse(PrefsUtils.getBooleanDefault("edge_launch_enabled", false));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        ShadowSettings.setCanDrawOverlays(true);
        // The switch is set back to off first because a CompoundButton only calls its listener on
        // a real change; without this the next setChecked(true) would do nothing.
        enable.setChecked(false);
        // Drains the intents queued so far, so the ACTION_START check below reads only the one
        // sent by this enable.
        lastService();
        enable.setChecked(true);
        idle();
        assertTrue(PrefsUtils.getBooleanDefault("edge_launch_enabled", false));
        assertEquals(OverlayService.ACTION_START, lastService().getAction());
        assertTrue(OverlayService.isEnabled(App.context));

        // the side and the colour reach the running service as updates
        click(frag.getView().findViewById(R.id.settings_edgePosition_left));
        // The left button stores -1 and the already running service gets ACTION_UPDATE rather than
        // a new start.
        assertEquals(-1, PrefsUtils.getIntDefault("edge_position_side", 1));
        assertEquals(OverlayService.ACTION_UPDATE, lastService().getAction());

        click(frag.getView().findViewById(R.id.settings_edgeColorClickArea));
        ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        // The swatch is found by its tag; only its RGB is taken, and the 0x80 alpha from the
        // preference is kept, giving argb(0x80, 0x21, 0x96, 0xF3).
        click(picker.findViewById(android.R.id.content).findViewWithTag("#2196F3"));
        // the picked colour keeps the transparency set by the slider
        assertEquals(Color.argb(0x80, 0x21, 0x96, 0xF3), PrefsUtils.getIntDefault("edge_color", 0));
        assertEquals(OverlayService.ACTION_UPDATE, lastService().getAction());

        // the running service redraws its handle on the left in the new colour
        OverlayService service = Robolectric.buildService(OverlayService.class, lastServiceOr(OverlayService.updateIntent())).create().startCommand(0, 1).get();
        View handle = null;
        // Keeps the last view added to the window manager, which is taken to be the handle.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews()) handle = v;
        assertEquals(Color.argb(0x80, 0x21, 0x96, 0xF3), ((ColorDrawable) handle.getBackground()).getColor());
        // Only the LEFT bits of the gravity are compared, so vertical gravity flags on the handle
        // don't change the result.
        assertEquals(Gravity.LEFT, ((WindowManager.LayoutParams) handle.getLayoutParams()).gravity & Gravity.LEFT);

        SeekBar width = frag.getView().findViewById(R.id.settings_edgeWidth);
        // The bar's midpoint must store 0.05 under edge_size_width; the float is compared within
        // 0.0001.
        width.setProgress(width.getMax() / 2);
        assertEquals(0.05f, PrefsUtils.getFloatDefault("edge_size_width", 0f), 0.0001f);

        enable.setChecked(false);
        idle();
        // Turning the switch off sends ACTION_STOP to the service.
        assertEquals(OverlayService.ACTION_STOP, lastService().getAction());
    }

    @Test
    public void keyboardAndRecentsPickers() {
        ScreenEdgeFragment frag = open(SettingsActivity.FRAG_SCREEN_EDGE, null);
        click(frag.getView().findViewById(R.id.settings_searchInputMethod));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The second entry of the keyboard picker stores "systemKeyboard", and the row's details
        // then show its label.
        shadowOf(dialog).clickOnItem(1);
        idle();
        assertEquals("systemKeyboard", PrefsUtils.getStringDefault("search_input_method", null));
        assertEquals("System keyboard", ((SettingsItemView) frag.getView().findViewById(R.id.settings_searchInputMethod)).getDetails().toString());

        // a cancelled recents dialog writes back the count it started with
        PrefsUtils.putIntDefault("edge_recents_count", 5);
        // The count starts at 5, not the default, so a cancel that writes back its starting value
        // can be told apart from one that resets it.
        click(frag.getView().findViewById(R.id.settings_numberRecents));
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertEquals(5, PrefsUtils.getIntDefault("edge_recents_count", -1));
        click(frag.getView().findViewById(R.id.settings_numberRecents));
        // The first entry of the recents picker stores a count of 0.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        idle();
        assertEquals(0, PrefsUtils.getIntDefault("edge_recents_count", -1));
    }

    @Test
    public void pinnedGridLoadsStoredPinsAndASlowTouchStartsNoDrag() {
        Link.AppComponent app = new Link.AppComponent("org.example.pinned/.Main");
        app.displayLabel = "Pinned";
        // The app has to be in the sync store before the page opens, so the stored pin can resolve
        // to it.
        App.syncManager.put(app);
        // The JSON places the app at row 1, column 2, which is the grid cell tagged "1,2".
        PrefsUtils.putStringDefault("edge_pinned_apps", "[{\"row\":1,\"col\":2,\"id\":\"org.example.pinned/.Main\"}]");

        ScreenEdgePinFragment pin = open(SettingsActivity.PIN_APPS_PAGE, null);
        View cell = pin.getView().findViewById(R.id.pin_appGrid).findViewWithTag("1,2");
        // a pinned cell has its icon instead of the empty background
        assertFalse(cell.getBackground() == null);

        RecyclerView apps = pin.getView().findViewById(R.id.pin_availableAppsRecycler);
        // RecyclerView creates no children without a measure and layout pass, so without these two
        // calls getChildAt(0) would be null.
        apps.measure(0, 0);
        apps.layout(0, 0, 1080, 4000);
        View item = apps.getChildAt(0);
        // Every event below uses this one time for both its down time and its event time.
        long t = SystemClock.uptimeMillis();
        // a long move claims the touch, then on a new touch a short one within 100 ms must not
        item.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // A 390-pixel move from x=10 to x=400 is claimed as a drag, so dispatch returns true.
        assertTrue(item.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 400, 10, 0)));
        item.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 400, 10, 0));
        item.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // On a fresh touch, a 1-pixel move is not claimed and dispatch returns false.
        assertFalse(item.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 11, 10, 0)));
    }
}
