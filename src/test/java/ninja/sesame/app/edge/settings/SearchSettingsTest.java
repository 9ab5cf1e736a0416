/*
 * Checks the search settings screen: the custom search-engine dialog, and the list of quick-search
 * apps that can be toggled and reordered. installBrowsers registers two packages as handlers of an
 * https VIEW intent and puts their metadata in the sync store so the screen lists them, then
 * resets the engine and the stored app map. Rows are reached by fixed adapter positions in the
 * screen's single RecyclerView: 4 is the engine row, 8 is a header and the app rows start at 9.
 */
package ninja.sesame.app.edge.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.core.App;
import app.core.AppResources;
import app.util.PrefsUtils;
import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.models.Link;

@RunWith(RobolectricTestRunner.class)
public class SearchSettingsTest extends ScreensTestBase {
    /**
     * Each label ends with the package's last letter, giving "Browser a" and "Browser b", so
     * sorting by label keeps this array's order.
     */
    private static final String[] BROWSERS = {"org.example.browser.a", "org.example.browser.b"};

    @Before
    public void installBrowsers() {
        for (String pkg : BROWSERS) {
            ResolveInfo ri = new ResolveInfo();
            ri.activityInfo = new ActivityInfo();
            ri.activityInfo.packageName = pkg;
            ri.activityInfo.name = pkg + ".Main";
            shadowOf(App.context.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("https://launcher.example")), ri);
            Link.AppMeta meta = new Link.AppMeta(pkg);
            meta.displayLabel = "Browser " + pkg.substring(pkg.length() - 1);
            App.syncManager.put(meta);
        }
        PrefsUtils.putStringDefault("quick_search_search_engine", "https://www.google.com/search?q=%s");
        PrefsUtils.putStringDefault("quick_search_apps", "{}");
    }

    /**
     * Lays the list out in a 10000-pixel-tall box so the holder exists;
     * findViewHolderForAdapterPosition returns null for a position that isn't laid out.
     */
    private RecyclerView.ViewHolder row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 10000);
        return list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void customEngineNeedsThePlaceholder() {
        SearchSettingsFragment frag = open(SettingsActivity.SCREEN_SEARCH, null);
        RecyclerView list = frag.getView().findViewById(R.id.settings_appsRecycler);
        click(row(list, 4).itemView);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.chkCustom)).setChecked(true);
        EditText custom = dialog.findViewById(R.id.edCustomEngine);
        // A URL without %s is refused: the stored engine stays at its default, an error toast
        // shows and the dialog stays open.
        custom.setText("https://search.example/find");
        click(dialog.findViewById(R.id.btnSave));
        assertEquals("https://www.google.com/search?q=%s", PrefsUtils.getStringDefault("quick_search_search_engine", null));
        assertEquals(App.context.getString(R.string.settings_searchSettings_searchEngineErrorToast), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // With the %s placeholder, the save stores the URL both as the current engine and as the
        // custom value, and the dialog closes.
        custom.setText("https://search.example/find?q=%s");
        click(dialog.findViewById(R.id.btnSave));
        assertEquals("https://search.example/find?q=%s", PrefsUtils.getStringDefault("quick_search_search_engine", null));
        assertEquals("https://search.example/find?q=%s", PrefsUtils.getStringDefault("quick_search_search_engine_custom", null));
        assertFalse(dialog.isShowing());
        // quick search's web template now opens the custom engine
        assertTrue(AppResources.quickSearchTemplates.get("com.android.chrome").launchIntentUri.contains("search.example/find"));
        // The row is looked up again after the save to read the details it shows now.
        SettingsItemView engineRow = (SettingsItemView) row(list, 4).itemView;
        assertEquals(App.context.getString(R.string.settings_searchSettings_searchEngine_custom), engineRow.getDetails().toString());
    }

    @Test
    public void quickSearchAppsToggleAndReorder() throws Exception {
        SearchSettingsFragment frag = open(SettingsActivity.SCREEN_SEARCH, null);
        RecyclerView list = frag.getView().findViewById(R.id.settings_appsRecycler);

        // nothing stored yet: every app is listed off, by label, and that order is stored
        List<String> order = storedIds();
        int a = order.indexOf(BROWSERS[0]);
        int b = order.indexOf(BROWSERS[1]);
        assertTrue(a >= 0 && b == a + 1);

        // The list's app rows start at adapter position 9, so the app at index a in the stored map
        // is at row 9 + a.
        CompoundButton toggle = row(list, 9 + a).itemView.findViewById(R.id.chkSelected);
        toggle.setChecked(true);
        // Each toggle writes the whole map, so the second browser is present with false rather
        // than missing.
        JsonObject stored = JsonParser.parseString(PrefsUtils.getStringDefault("quick_search_apps", "{}")).getAsJsonObject();
        assertTrue(stored.get(BROWSERS[0]).getAsBoolean());
        assertFalse(stored.get(BROWSERS[1]).getAsBoolean());

        // dragging the second app above the first swaps them; an app can't go over a header
        ItemTouchHelper.Callback callback = touchCallback(list);
        // Position 8 is the header above the apps, and canDropOver refuses it.
        assertFalse(callback.canDropOver(list, row(list, 9 + b), row(list, 8)));
        // The move is stored at once; the first browser keeps its true flag at its new place.
        callback.onMove(list, row(list, 9 + b), row(list, 9 + a));
        order = storedIds();
        assertEquals(a, order.indexOf(BROWSERS[1]));
        assertEquals(b, order.indexOf(BROWSERS[0]));
        assertTrue(JsonParser.parseString(PrefsUtils.getStringDefault("quick_search_apps", "{}")).getAsJsonObject().get(BROWSERS[0]).getAsBoolean());
    }

    private static List<String> storedIds() {
        return ids(PrefsUtils.getStringDefault("quick_search_apps", "{}"));
    }

    private static List<String> ids(String json) {
        // Gson's JsonObject keeps members in insertion order, so the returned list mirrors the
        // stored order.
        return new ArrayList<>(JsonParser.parseString(json).getAsJsonObject().keySet());
    }

    private static ItemTouchHelper.Callback touchCallback(RecyclerView list) throws Exception {
        // The ItemTouchHelper has to be the list's first item decoration; its callback is read
        // from the private mCallback field because the helper has no getter for it.
        ItemTouchHelper helper = (ItemTouchHelper) list.getItemDecorationAt(0);
        Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
        f.setAccessible(true);
        return (ItemTouchHelper.Callback) f.get(helper);
    }
}
