/*
 * Queries LinkProvider through the content resolver as a launcher would. setUp installs two apps,
 * syncs their links, and sets the provider's calling package to LauncherStandIn.PKG, so queries
 * count as coming from the launcher. One test reads app links, then a search whose text travels as
 * the first selection argument. The other checks a blank query, a column the provider does not
 * offer, a non-numeric count, and a caller that is no launcher.
 */
package ninja.sesame.app.edge.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.background.AppLinkController;
import ninja.sesame.app.edge.StartSyncs;
import ninja.sesame.app.edge.bridge.LinkProvider;
import ninja.sesame.app.edge.bridge.LinkRelayActivity;

/** A launcher reads links and search results from the content provider. */
@RunWith(RobolectricTestRunner.class)
public class LinkProviderTest {
    private static final String BASE = "content://ninja.sesame.app.provider/";

    private ContentResolver resolver;
    private LinkProvider provider;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        StartSyncs.await();
        LauncherStandIn.installApp(app, "com.example.notes", "Notes", Intent.CATEGORY_LAUNCHER);
        LauncherStandIn.installApp(app, "com.example.maps", "Maps", Intent.CATEGORY_LAUNCHER);
        AppLinkController.syncAppLinks(app, false, "test");
        resolver = app.getContentResolver();
        // The local provider instance is needed so that its shadow can set the calling package.
        provider = (LinkProvider) resolver.acquireContentProviderClient("ninja.sesame.app.provider")
                .getLocalContentProvider();
        shadowOf(provider).setCallingPackage(LauncherStandIn.PKG); // the launcher asks
    }

    @Test
    public void launcherReadsAppLinksAndSearchResults() throws Exception {
        // types=app limits links to apps, and each row has a displayLabel column.
        try (Cursor apps = resolver.query(Uri.parse(BASE + "links?types=app"), null, null, null, null)) {
            assertTrue(labels(apps).contains("Notes"));
        }

        // count=3 caps the results, the search text goes as the first selection argument, and the
        // projection picks the four columns read below by index.
        try (Cursor search = resolver.query(Uri.parse(BASE + "search?count=3"),
                new String[]{"displayLabel", "type", "packageName", "intentUri"}, null, new String[]{"note"}, null)) {
            assertTrue(search.moveToFirst());
            assertEquals("Notes", search.getString(0));
            assertEquals("app", search.getString(1));
            assertEquals("com.example.notes", search.getString(2));
            // The intentUri is an intent-scheme URI that opens LinkRelayActivity, marked as a
            // search click, with a link id that begins with the package and a slash.
            Intent click = Intent.parseUri(search.getString(3), Intent.URI_INTENT_SCHEME);
            assertEquals(LinkRelayActivity.class.getName(), click.getComponent().getClassName());
            assertTrue(click.getBooleanExtra("isSearch", false));
            assertTrue(click.getStringExtra("linkId").startsWith("com.example.notes/"));
        }
    }

    @Test
    public void refusedCallersBadColumnsAndEmptyQueries() {
        // A query of only spaces gives an empty cursor, not null.
        try (Cursor empty = resolver.query(Uri.parse(BASE + "search"), null, null, new String[]{"  "}, null)) {
            assertEquals(0, empty.getCount());
        }
        // A projection naming a column the provider does not offer is rejected.
        assertThrows(IllegalArgumentException.class,
                () -> resolver.query(Uri.parse(BASE + "links"), new String[]{"password"}, null, null, null));
        // So is a count that is not a number.
        assertThrows(IllegalArgumentException.class,
                () -> resolver.query(Uri.parse(BASE + "links?count=many"), null, null, null, null));

        // The maps app was installed with only the launcher category, so it is no home app.
        shadowOf(provider).setCallingPackage("com.example.maps"); // an app that is no launcher
        // A refused caller gets a null cursor rather than an exception.
        assertNull(resolver.query(Uri.parse(BASE + "links?types=app"), null, null, null, null));
    }

    private static String labels(Cursor c) {
        StringBuilder out = new StringBuilder();
        int col = c.getColumnIndex("displayLabel");
        while (c.moveToNext()) out.append(c.getString(col)).append('\n');
        return out.toString();
    }
}
