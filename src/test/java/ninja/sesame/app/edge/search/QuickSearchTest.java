/*
 * Opens QuickSearchActivity for a package given in the DATA extra and checks what a query does. A
 * non-empty query starts the app's search intent, closes the screen and stores the query under the
 * app; an empty query or an unknown package launches nothing. The link store is emptied before
 * each test and restored afterwards.
 */
package ninja.sesame.app.edge.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.App;
import app.util.PrefsUtils;
import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.activities.QuickSearchActivity;
import ninja.sesame.app.edge.models.Link;

/** A query typed for an app's quick-search template opens the template's intent. */
@RunWith(RobolectricTestRunner.class)
public class QuickSearchTest {
    private Application ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        SearchFixtures.clearStore();
    }

    @After
    public void tearDown() {
        SearchFixtures.restoreStore();
    }

    private QuickSearchActivity open(String pkg) {
        // The package goes in the ninja.sesame.app.extra.DATA extra, and setup takes the activity
        // through create, start and resume.
        Intent intent = new Intent(ctx, QuickSearchActivity.class).putExtra("ninja.sesame.app.extra.DATA", pkg);
        return Robolectric.buildActivity(QuickSearchActivity.class, intent).setup().get();
    }

    @Test
    public void typedQueryOpensTheTemplateIntentAndIsKept() {
        SearchFixtures.addApp("com.android.vending", "Play Store", 1000);
        QuickSearchActivity qs = open("com.android.vending");
        ((EditText) qs.findViewById(R.id.txtQuery)).setText("chess clock");
        qs.findViewById(R.id.btnSearch).performClick();

        Intent launched = shadowOf(ctx).getNextStartedActivity();
        // The search may go out as an activity start or as a broadcast, so the latest broadcast is
        // checked when no activity was started.
        if (launched == null) launched = shadowOf(ctx).getBroadcastIntents().get(shadowOf(ctx).getBroadcastIntents().size() - 1);
        // The space in "chess clock" is encoded as %20 in the market search URI.
        assertEquals("market://search?q=chess%20clock&c=apps", launched.getDataString());
        assertEquals("com.android.vending", launched.getPackage());
        assertTrue(qs.isFinishing());
        // the query is kept as a link of the app
        Link.AppMeta meta = App.syncManager.get("com.android.vending");
        // Two children: the launcher component that addApp added, plus the link kept for the
        // query.
        assertEquals(2, meta.childIds.size());
    }

    @Test
    public void emptyQueryKeepsThePromptAndUnknownAppCloses() {
        SearchFixtures.addApp("com.android.vending", "Play Store", 1000);
        QuickSearchActivity qs = open("com.android.vending");
        // Searching with nothing typed neither starts anything nor closes the screen.
        qs.findViewById(R.id.btnSearch).performClick();
        assertFalse(qs.isFinishing());
        assertNull(shadowOf(ctx).getNextStartedActivity());

        // A package that is not in the store, or an empty package string, closes the screen at
        // once.
        assertTrue(open("com.example.unknown").isFinishing());
        assertTrue(open("").isFinishing());
    }
}
