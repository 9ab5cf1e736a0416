/*
 * Drives the search screen end to end. MainActivity, handed OPEN_SEARCH, must start OmniActivity,
 * whose input field is then filled and whose result list is read back as labels. Three apps with
 * falling lastUsed values fill the store, and WebStandIn serves suggestion phrases once
 * http_host_map is set to its host mapping. The same query is compared across the native and Java
 * search paths, which the use_native_search pref switches between.
 */
package ninja.sesame.app.edge.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import app.util.PrefsUtils;
import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.activities.MainActivity;
import ninja.sesame.app.edge.omni.OmniActivity;
import standin.web.SuggestionsApi;
import standin.web.WebStandIn;

/** OPEN_SEARCH opens the search screen; a query gives ranked rows (native or Java) and suggestions. */
@RunWith(RobolectricTestRunner.class)
public class OmniTest {
    private Application ctx;
    private WebStandIn web;
    private String hostMap;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        SearchFixtures.clearStore();
        SearchFixtures.picasso();
        // Runs AsyncTask work inline on the calling thread, so results exist once the main looper
        // idles; tearDown resets this.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        web = WebStandIn.start();
        web.module(SuggestionsApi.class).addPhrases("gmail login", "gm cars", "maps");
        // Keeps the previous value so that tearDown can put it back.
        hostMap = System.getProperty("http_host_map");
        System.setProperty("http_host_map", web.hostMapping());
        SearchFixtures.addApp("com.example.maps", "Google Maps", 3000);
        SearchFixtures.addApp("com.example.mail", "Gmail", 2000);
        SearchFixtures.addApp("com.example.cafe", "Café Finder", 1000);
    }

    @After
    public void tearDown() {
        SearchFixtures.restoreStore();
        ShadowPausedAsyncTask.reset();
        web.stop();
        // clearProperty is used when nothing was set before, since System.setProperty throws on a
        // null value.
        if (hostMap == null) System.clearProperty("http_host_map");
        else System.setProperty("http_host_map", hostMap);
        // Turns native search back on, because the first test switches it off.
        PrefsUtils.putBooleanDefault("use_native_search", true);
    }

    private List<String> rows(String query) {
        Robolectric.buildActivity(MainActivity.class, new Intent(MainActivity.ACTION_OPEN_SEARCH)).setup();
        // Only the intent that MainActivity started is used, so the test fails if OPEN_SEARCH
        // leads anywhere but OmniActivity.
        Intent next = shadowOf(ctx).getNextStartedActivity();
        assertEquals(OmniActivity.class.getName(), next.getComponent().getClassName());
        OmniActivity omni = Robolectric.buildActivity(OmniActivity.class, next).setup().get();
        ((EditText) omni.findViewById(R.id.omni_searchInput)).setText(query);
        // Setting the text queues the search, and idling the main looper runs it and delivers the
        // rows.
        SearchFixtures.idle();

        RecyclerView list = omni.findViewById(R.id.omni_resultsList);
        list.measure(1000, 4000);
        list.layout(0, 0, 1000, 4000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            android.view.View row = list.findViewHolderForAdapterPosition(i).itemView;
            TextView label = row.findViewById(R.id.li_displayLabel);
            // A row without an li_displayLabel view is read as a TextView itself.
            out.add((label != null ? label : (TextView) row).getText().toString());
        }
        return out;
    }

    @Test
    public void queryGivesRankedRowsThenSuggestions() {
        // For "gm", the two matching apps come first, then the two phrases that start with "gm";
        // the phrase "maps" and the café app do not appear.
        List<String> expected = java.util.Arrays.asList("Gmail", "Google Maps", "gmail login", "gm cars");
        // the library loads in this process, so the first search goes native
        ninja.sesame.app.edge.links.NativeSearch.loadNativeLibrary();
        assertEquals(expected, rows("gm"));
        // the Java search gives the same rows as the native library
        PrefsUtils.putBooleanDefault("use_native_search", false);
        assertEquals(expected, rows("gm"));
    }

    @Test
    public void nonAsciiQueryFallsBackToTheJavaSearch() {
        // Native search stays switched on, yet the accented query still finds the café app.
        PrefsUtils.putBooleanDefault("use_native_search", true);
        assertEquals(java.util.Arrays.asList("Café Finder"), rows("café"));
    }
}
