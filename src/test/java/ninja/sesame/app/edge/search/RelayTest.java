/*
 * Covers four relay activities. LinkRelayActivity opens a stored link by id; RelayActivity lists a
 * contact's numbers and dials the chosen one; IntentRelayActivity starts an intent parsed from a
 * URI extra only when the target is reachable; ShortcutCreationActivity answers with a shortcut to
 * settings. The link store is emptied before each test and restored afterwards, so the recorded
 * uses start from a known state.
 */
package ninja.sesame.app.edge.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import ninja.sesame.app.edge.activities.IntentRelayActivity;
import ninja.sesame.app.edge.bridge.LinkRelayActivity;
import ninja.sesame.app.edge.models.Link;
import ninja.sesame.app.edge.settings.ShortcutCreationActivity;

/** The relays open what they are handed and record the use. */
@RunWith(RobolectricTestRunner.class)
public class RelayTest {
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

    @Test
    public void linkRelayOpensTheLinkByIdAndRecordsTheSearch() {
        // lastUsed starts at -1, so the later check lastUsed > 0 shows that the relay set it.
        Link.AppComponent maps = SearchFixtures.addApp("com.example.maps", "Maps", -1);
        // With isSearch true, the open counts as a search and searchedCount goes from 0 to 1.
        Intent relay = new Intent("ninja.sesame.app.action.LINK_RELAY").setClass(ctx, LinkRelayActivity.class)
                .putExtra("linkId", maps.getId()).putExtra("action", "open").putExtra("isSearch", true);
        Robolectric.buildActivity(LinkRelayActivity.class, relay).setup();

        Intent launched = shadowOf(ctx).getNextStartedActivity();
        assertEquals("com.example.maps", launched.getComponent().getPackageName());
        assertEquals(1, maps.searchedCount);
        assertTrue(maps.lastUsed > 0);
    }

    @Test
    public void contactChooserCallsTheChosenNumberAndRecordsTheUse() {
        Link.Contact contact = new Link.Contact();
        contact.id = "contact://42";
        contact.displayLabel = "Ada";
        app.core.App.syncManager.put(contact);
        // The DATA JSON holds a title, the contact id and two numbers with types; the chooser
        // lists each as "number (type)".
        String data = "{\"title\":\"Ada\",\"contactId\":\"contact://42\",\"numbers\":["
                + "{\"number\":\"555 0100\",\"type\":\"mobile\"},{\"number\":\"555 0199\",\"type\":\"work\"}]}";
        Intent relay = new Intent("ninja.sesame.app.action.RELAY_CALL_DIALOG").setClass(ctx, ninja.sesame.app.edge.activities.RelayActivity.class)
                .putExtra("ninja.sesame.app.extra.DATA", data);
        Robolectric.buildActivity(ninja.sesame.app.edge.activities.RelayActivity.class, relay).setup();

        android.app.AlertDialog chooser = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, chooser.getListView().getAdapter().getCount());
        assertEquals("555 0199 (work)", chooser.getListView().getAdapter().getItem(1));
        // Choosing item 1 dials 555 0199, and the tel URI encodes its space as %20.
        shadowOf(chooser).clickOnItem(1);
        Intent call = shadowOf(ctx).getNextStartedActivity();
        assertEquals("tel:555%200199", call.getDataString());
        assertEquals(1, contact.searchedCount);
    }

    @Test
    public void intentRelayRefusesNonExportedTargets() {
        Intent open = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://example.org/a"));
        // The target intent is passed as an intent: URI string in the intentUri extra.
        Intent relay = new Intent(ctx, IntentRelayActivity.class).putExtra("intentUri", open.toUri(Intent.URI_INTENT_SCHEME));
        ShadowActivity a = shadowOf(Robolectric.buildActivity(IntentRelayActivity.class, relay).setup().get());
        // The reachable view intent is started for result with the same data.
        assertEquals("https://example.org/a", a.getNextStartedActivityForResult().intent.getDataString());

        // the app's own non-exported settings screen is not reachable through the relay
        Intent own = new Intent().setClassName(ctx, "ninja.sesame.app.edge.settings.SettingsActivity");
        relay = new Intent(ctx, IntentRelayActivity.class).putExtra("intentUri", own.toUri(Intent.URI_INTENT_SCHEME));
        a = shadowOf(Robolectric.buildActivity(IntentRelayActivity.class, relay).setup().get());
        assertNull(a.getNextStartedActivityForResult());
    }

    @Test
    public void shortcutCreationAnswersWithASettingsShortcut() {
        // A launcher sends ACTION_CREATE_SHORTCUT to ask for a shortcut; the activity answers at
        // once with RESULT_OK and finishes.
        Activity a = Robolectric.buildActivity(ShortcutCreationActivity.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        ShadowActivity sa = shadowOf(a);
        assertEquals(Activity.RESULT_OK, sa.getResultCode());
        // The shortcut's own intent is held in EXTRA_SHORTCUT_INTENT of the result.
        Intent shortcut = sa.getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("ninja.sesame.app.action.OPEN_SETTINGS", shortcut.getAction());
        assertTrue(a.isFinishing());
    }
}
