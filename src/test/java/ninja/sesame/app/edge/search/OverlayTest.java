/*
 * Exercises the edge overlay. OverlayService adds a handle view to the window manager, a tap on
 * the handle starts OverlayActivity, and the activity shows recents, pinned apps and a results
 * list driven by its own keyboard keys. setUp grants overlay permission and turns on edge launch
 * with the sesameKeyboard input method; the pins, recents count and sort order are default prefs
 * that each test sets and then sets back. Launching a result from the panel must raise the link's
 * searchedCount in the shared store.
 */
package ninja.sesame.app.edge.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import app.core.App;
import app.util.PrefsUtils;
import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.models.Link;
import ninja.sesame.app.edge.overlay.OverlayActivity;
import ninja.sesame.app.edge.overlay.OverlayService;

/** The edge handle opens the panel; typing on the app's keyboard ranks and launches. */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
    private Application ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        SearchFixtures.clearStore();
        SearchFixtures.picasso();
        // Grants permission to draw overlays, which a handle window needs on current Android.
        ShadowSettings.setCanDrawOverlays(true);
        PrefsUtils.putBooleanDefault("edge_launch_enabled", true);
        PrefsUtils.putStringDefault("search_input_method", "sesameKeyboard");
    }

    @After
    public void tearDown() {
        SearchFixtures.restoreStore();
        PrefsUtils.putBooleanDefault("edge_launch_enabled", false);
    }

    private java.util.List<View> handles() {
        // Returns the views currently added to the window manager; the service's edge handle is
        // taken as the first of them.
        org.robolectric.shadows.ShadowWindowManagerImpl wm = org.robolectric.shadow.api.Shadow.extract(ctx.getSystemService(android.view.WindowManager.class));
        return wm.getViews();
    }

    @Test
    public void handleOpensPanelAndTypedQueryLaunchesResult() {
        SearchFixtures.addApp("com.example.maps", "Google Maps", 3000);
        SearchFixtures.addApp("com.example.mail", "Gmail", 2000);
        SearchFixtures.addApp("com.example.notes", "Notes", 1000);

        OverlayService service = Robolectric.buildService(OverlayService.class, OverlayService.startIntent()).create().get();
        // create() only runs onCreate, so onStartCommand is called by hand to make the service add
        // its handle.
        service.onStartCommand(OverlayService.startIntent(), 0, 1);
        View handle = handles().get(0);
        long t = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point 50 ms apart form a tap rather than a drag.
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        Intent panel = shadowOf(ctx).getNextStartedActivity();
        assertEquals(OverlayActivity.class.getName(), panel.getComponent().getClassName());

        OverlayActivity overlay = Robolectric.buildActivity(OverlayActivity.class, panel).setup().get();
        // recents: most recent first, as many as edge_recents_count allows
        ImageView recent0 = overlay.findViewById(R.id.item_recent0);
        // The lastUsed values 3000, 2000 and 1000 order the recents, so the maps app takes slot 0,
        // and with three apps slot 3 stays hidden.
        assertEquals("Google Maps", ((Link) recent0.getTag()).getDisplayLabel());
        assertEquals(View.GONE, overlay.findViewById(R.id.item_recent3).getVisibility());

        // Typing G then M leaves two results, because Notes does not match.
        overlay.findViewById(R.id.key_G).performClick();
        overlay.findViewById(R.id.key_M).performClick();
        SearchFixtures.idle();
        RecyclerView results = overlay.findViewById(R.id.results_list);
        assertEquals(2, results.getAdapter().getItemCount());
        results.measure(1000, 2000);
        results.layout(0, 0, 1000, 2000);
        // Gmail's "Gm" run outscores Google Maps' two word starts
        RecyclerView.ViewHolder first = results.findViewHolderForAdapterPosition(0);
        // Clicking the first row's header launches its app and counts one search on the stored
        // link, which is looked up by its flattened id.
        first.itemView.findViewById(R.id.li_header).performClick();
        Intent launched = shadowOf(ctx).getNextStartedActivity();
        assertEquals("com.example.mail", launched.getComponent().getPackageName());
        Link gmail = App.syncManager.get("com.example.mail/.Main");
        assertEquals(1, gmail.searchedCount);
    }

    @Test
    public void pinnedAppsFillTheirGridSlotsAndRowsCollapse() {
        SearchFixtures.addApp("com.example.maps", "Google Maps", 3000);
        // The maps pin at row 1, column 2 lands in item_pinned7, which fits five slots per row (1
        // × 5 + 2 = 7); the pin at row 0, column 0 names a link that is not in the store.
        PrefsUtils.putStringDefault("edge_pinned_apps", "[{\"row\":1,\"col\":2,\"id\":\"com.example.maps/.Main\"},{\"row\":0,\"col\":0,\"id\":\"gone.app/.Main\"}]");
        // A recents count of 0 hides every recent icon.
        PrefsUtils.putIntDefault("edge_recents_count", 0);
        OverlayActivity overlay = Robolectric.buildActivity(OverlayActivity.class).setup().get();

        ImageView pinned = overlay.findViewById(R.id.item_pinned7);
        assertEquals(View.VISIBLE, pinned.getVisibility());
        assertEquals("com.example.maps/.Main", ((Link) pinned.getTag()).getId());
        // a pin whose link is gone stays blank; rows below the last pinned one collapse
        assertNull(overlay.findViewById(R.id.item_pinned0).getTag());
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.pinned_group0).getVisibility());
        assertEquals(View.GONE, overlay.findViewById(R.id.pinned_group2).getVisibility());
        // recents turned off: no recent icons
        assertEquals(View.GONE, overlay.findViewById(R.id.item_recent0).getVisibility());
        // Sets back empty pins and a count of 10 for later tests.
        PrefsUtils.putStringDefault("edge_pinned_apps", "[]");
        PrefsUtils.putIntDefault("edge_recents_count", 10);
    }

    @Test
    public void recentsFollowTheSortSettingAndKeyboardEditsTheQuery() {
        // Often gets five open times (1000 down to 996), Latest has the newest lastUsed at 5000,
        // and Old the oldest at 10.
        Link.AppComponent often = SearchFixtures.addApp("com.example.often", "Often", 1000);
        for (int i = 0; i < 5; i++) often.openTimes.add(1000 - i);
        SearchFixtures.addApp("com.example.latest", "Latest", 5000);
        SearchFixtures.addApp("com.example.old", "Old", 10);
        PrefsUtils.putIntDefault("edge_recents_count", 2);
        // With "frequent" and a count of 2, Often leads on its opens, Latest fills item_recent1
        // ahead of Old, and item_recent2 stays hidden.
        PrefsUtils.putStringDefault("edge_recents_sort_by", "frequent");
        OverlayActivity overlay = Robolectric.buildActivity(OverlayActivity.class).setup().get();
        assertEquals("Often", ((Link) overlay.findViewById(R.id.item_recent0).getTag()).getDisplayLabel());
        assertEquals("Latest", ((Link) overlay.findViewById(R.id.item_recent1).getTag()).getDisplayLabel());
        assertEquals(View.GONE, overlay.findViewById(R.id.item_recent2).getVisibility());

        PrefsUtils.putStringDefault("edge_recents_sort_by", "recent");
        // A fresh activity is built to show the panel under the new sort; with "recent", Latest
        // comes first at 5000.
        overlay = Robolectric.buildActivity(OverlayActivity.class).setup().get();
        assertEquals("Latest", ((Link) overlay.findViewById(R.id.item_recent0).getTag()).getDisplayLabel());
        PrefsUtils.putIntDefault("edge_recents_count", 10);
        // Sets back a count of 10 and the hybrid sort for later tests.
        PrefsUtils.putStringDefault("edge_recents_sort_by", "hybrid");

        // typed keys, backspace and clear: the query shown is what is searched
        overlay.findViewById(R.id.key_O).performClick();
        overlay.findViewById(R.id.key_L).performClick();
        overlay.findViewById(R.id.key_X).performClick();
        overlay.findViewById(R.id.key_Backspace).performClick();
        SearchFixtures.idle();
        assertEquals("ol", ((android.widget.TextView) overlay.findViewById(R.id.txtQuery)).getText().toString());
        RecyclerView results = overlay.findViewById(R.id.results_list);
        assertEquals(1, results.getAdapter().getItemCount());
        // Clear goes back to the panel and hides the results list.
        overlay.findViewById(R.id.btnClear).performClick();
        SearchFixtures.idle();
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.panel_layout).getVisibility());
        assertEquals(View.GONE, results.getVisibility());
    }

    @Test
    public void serviceStopsWhenTheSettingIsOff() {
        // With edge launch off, onStartCommand adds no handle and the service stops itself.
        PrefsUtils.putBooleanDefault("edge_launch_enabled", false);
        OverlayService service = Robolectric.buildService(OverlayService.class).create().get();
        service.onStartCommand(OverlayService.startIntent(), 0, 1);
        assertEquals(0, handles().size());
        // The ternary turns isStoppedBySelf into a null check, so this line asserts that the
        // service stopped itself.
        assertNotNull(shadowOf(service).isStoppedBySelf() ? service : null);
    }
}
