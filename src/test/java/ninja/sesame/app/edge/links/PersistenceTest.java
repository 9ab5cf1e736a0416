/*
 * Checks the round trip of the link store through linkData.json in the app's files directory. A
 * STORE_PERSISTENT_DATA broadcast on App.broadcastManager makes the store write the file, possibly
 * after a delay; emptying the store and calling loadFromFile then acts as a fresh process start.
 * The second test writes hand-made JSON to check that loading drops invalid links and that a
 * malformed file leaves the store as it was.
 */
package ninja.sesame.app.edge.links;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import app.background.AppLinkController;
import app.core.App;
import app.links.LinkActions;
import ninja.sesame.app.edge.models.Link;

/** A save request stores the links; a new start loads them back with their use. */
@RunWith(RobolectricTestRunner.class)
public class PersistenceTest {
    @Before
    public void setUp() throws Exception {
        TestApps.resetStore();
    }

    @Test
    public void saveRequestStoresLinksThatTheNextStartLoads() throws Exception {
        TestApps.install("com.example.mail", "Mail", "Inbox");
        AppLinkController.syncAppLinks(App.context, true, "test");
        Link inbox = App.syncManager.get("com.example.mail/.Inbox");
        // A search on the component, an open on the app and an icon uri give the saved file
        // counts, times and a field beyond the id to restore.
        LinkActions.recordSearch(inbox);
        LinkActions.recordOpen(App.syncManager.get("com.example.mail"));
        inbox.iconUri = Uri.parse("android.resource://com.example.mail/7");

        App.broadcastManager.sendBroadcast(new Intent("ninja.sesame.app.action.STORE_PERSISTENT_DATA"));
        // a save less than 5 s after the last one is put off until then
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(new File(App.context.getFilesDir(), "linkData.json").exists());

        // the next process start: an empty store loads the file
        for (Link l : App.syncManager.gatherAllLinks()) App.syncManager.removeSolo(l.getId());
        App.syncManager.loadFromFile();

        Link.AppComponent loaded = App.syncManager.get("com.example.mail/.Inbox");
        assertEquals(1, loaded.searchedCount);
        assertEquals(1, loaded.searchTimes.size);
        assertEquals("com.example.mail", loaded.parentId);
        assertEquals(Uri.parse("android.resource://com.example.mail/7"), loaded.getIconUri());
        Link.AppMeta mail = App.syncManager.get("com.example.mail");
        // The parent's childIds must again include the loaded component.
        assertTrue(mail.childIds.contains(loaded.getId()));
        assertEquals(1, mail.openTimes.size);
    }

    @Test
    public void loadDropsBadLinksAndSurvivesACorruptFile() throws Exception {
        // Three entries keyed by id: a valid app with no children, a static deep link with no
        // parentId, and a NONCE_LINK.
        write("{\"ok\":{\"type\":\"APP_META\",\"id\":\"ok\",\"childIds\":[]},"
                + "\"orphan\":{\"type\":\"DEEP_LINK_STATIC_INTENT\",\"id\":\"orphan\"},"
                + "\"nonce\":{\"type\":\"NONCE_LINK\",\"id\":\"nonce\"}}");
        App.syncManager.loadFromFile();
        assertEquals("ok", ((Link) App.syncManager.get("ok")).getId());
        // a deep link without a parent and the placeholder link are bad data
        assertNull(App.syncManager.get("orphan"));
        assertNull(App.syncManager.get("nonce"));

        write("{not json");
        // The malformed file is read while "ok" is still in the store from the first load.
        App.syncManager.loadFromFile();
        // the store keeps what it had and the app goes on
        assertEquals("ok", ((Link) App.syncManager.get("ok")).getId());
    }

    private static void write(String json) throws Exception {
        // MODE_PRIVATE truncates the file, so each write replaces its whole content.
        try (FileOutputStream out = App.context.openFileOutput("linkData.json", Context.MODE_PRIVATE)) {
            out.write(json.getBytes("UTF-8"));
        }
    }
}
