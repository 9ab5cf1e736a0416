/*
 * Renders the search-bar widget through WidgetReceiver for each style pref, clicks its views, and
 * reads which activity and action each click starts. Each test binds its own widget id (7, 8 or 9)
 * and sets the style and menu prefs back afterwards.
 */
package ninja.sesame.app.edge.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import app.util.PrefsUtils;
import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.activities.MainActivity;
import ninja.sesame.app.edge.omni.WidgetMenuActivity;
import ninja.sesame.app.edge.omni.WidgetReceiver;

/** The search-bar widget drawn in its style, its taps opening search, settings and the menu. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Application ctx = RuntimeEnvironment.getApplication();

    /**
     * Stores the style pref, binds the id to WidgetReceiver, and sends the receiver an
     * APPWIDGET_UPDATE broadcast for that one id. Idling the looper lets the receiver run, and the
     * views the shadow manager then holds for that id are returned.
     */
    private View update(String style, int id) {
        PrefsUtils.putStringDefault("widget_search_bar_style", style);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));
        widgets.bindAppWidgetId(id, new ComponentName(ctx, WidgetReceiver.class));
        ctx.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(ctx, WidgetReceiver.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        SearchFixtures.idle();
        return widgets.getViewFor(id);
    }

    /**
     * Clicks the view, idles the looper, and returns the started activity's class name and action
     * joined by a space.
     */
    private String tap(View widget, int viewId) {
        widget.findViewById(viewId).performClick();
        SearchFixtures.idle();
        Intent started = shadowOf(ctx).getNextStartedActivity();
        return started.getComponent().getClassName() + " " + started.getAction();
    }

    @Test
    public void solidBarOpensSearchSettingsAndMenu() {
        // Shows the dot menu icon so that its tap can be checked.
        PrefsUtils.putBooleanDefault("widget_dot_menu_icon_visible", true);
        View widget = update("solid", 7);
        assertEquals(MainActivity.class.getName() + " " + MainActivity.ACTION_OPEN_SETTINGS, tap(widget, R.id.imgSettingsIcon));
        assertEquals(MainActivity.class.getName() + " " + MainActivity.ACTION_OPEN_SEARCH, tap(widget, R.id.omni_bar));
        assertEquals(WidgetMenuActivity.class.getName() + " ninja.sesame.app.action.SHOW_WIDGET_MENU", tap(widget, R.id.imgMenuIcon));
        // The solid style keeps the assistant icon visible.
        assertEquals(View.VISIBLE, widget.findViewById(R.id.imgAssistantIcon).getVisibility());
        PrefsUtils.putBooleanDefault("widget_dot_menu_icon_visible", false);
    }

    @Test
    public void tabBarHidesAssistantAndMenuAndItsIconSearches() {
        View widget = update("tab", 8);
        assertEquals(View.GONE, widget.findViewById(R.id.imgAssistantIcon).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.imgMenuIcon).getVisibility());
        // In the tab style, the view that opens settings in the solid bar opens search instead.
        assertEquals(MainActivity.class.getName() + " " + MainActivity.ACTION_OPEN_SEARCH, tap(widget, R.id.imgSettingsIcon));
        // Sets the solid style back.
        PrefsUtils.putStringDefault("widget_search_bar_style", "solid");
    }

    /** The clear style draws no bar background; its bar still opens search. */
    @Test
    public void clearBarOpensSearch() {
        View widget = update("clear", 9);
        assertEquals(MainActivity.class.getName() + " " + MainActivity.ACTION_OPEN_SEARCH, tap(widget, R.id.omni_bar));
        PrefsUtils.putStringDefault("widget_search_bar_style", "solid");
    }
}
