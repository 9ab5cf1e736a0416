/*
 * Checks that ContactsSync turns rows from the contacts provider into contact links and WhatsApp
 * chat deep links. setUp waits for the start-up syncs and empties the sync manager and
 * FakeContactsProvider. It registers the provider under the contacts authority and grants
 * READ_CONTACTS. It then adds a visible contact with phone and email, a hidden contact, and a chat
 * raw contact with its name and profile rows. One test lets the content observer registered at
 * start run a sync after a change notification; the other calls syncContacts directly to cover
 * hidden contacts, a chat that disappears and a denied permission.
 */
package ninja.sesame.app.edge.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.ContactsContract;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import app.contactactions.ContactsSync;
import app.core.App;
import app.util.PrefsUtils;
import ninja.sesame.app.edge.StartSyncs;
import ninja.sesame.app.edge.models.Link;

/** Contacts and WhatsApp chats of the device's contacts provider become links. */
@RunWith(RobolectricTestRunner.class)
public class ContactsSyncTest {
    /**
     * MIME types of the data rows; WA_PROFILE marks the row that carries a chat's jid.
     */
    private static final String PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
    private static final String EMAIL = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
    private static final String NAME = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
    private static final String WA_PROFILE = "vnd.android.cursor.item/vnd.com.whatsapp.profile";

    private Application app;

    @Before
    public void setUp() {
        ninja.sesame.app.edge.StartSyncs.await();
        app = RuntimeEnvironment.getApplication();
        StartSyncs.await();
        // Removes every link so the counts below only see what this test's sync makes.
        App.syncManager.removeAll(App.syncManager.gatherAllLinks());
        PrefsUtils.putBooleanDefault("contacts_show_hidden", false); // prefs outlive a test
        FakeContactsProvider.data.clear();
        FakeContactsProvider.rawContacts.clear();
        // Registered after clearing, so the provider serves only the rows added below.
        Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);

        // The last argument is the visible-group flag; 0 on the second contact keeps it out unless
        // contacts_show_hidden is on.
        FakeContactsProvider.addData(1, "k1", "Ann Lee", PHONE, "+15550001", 1, 1);
        FakeContactsProvider.addData(1, "k1", "Ann Lee", EMAIL, "ann@example.org", 1, 1);
        FakeContactsProvider.addData(2, "k2", "Hal Hidden", PHONE, "+15550002", 2, 0);
        // a WhatsApp chat: its raw contact and data rows (not in a visible group)
        App.syncManager.put(new Link.AppMeta("com.whatsapp"));
        // Raw contact 50 belongs to the com.whatsapp account, and the chat's data rows below point
        // to it.
        FakeContactsProvider.addRawContact(50, "com.whatsapp");
        FakeContactsProvider.addData(3, "k3", "Ann WA", NAME, "Ann WA", 50, 0);
        FakeContactsProvider.addData(3, "k3", "Ann WA", WA_PROFILE, "15550001@s.whatsapp.net", 50, 0);
    }

    @Test
    public void contactsChangeSyncsContactAndChatLinks() throws Exception {
        // the observer registered at start syncs 5 s after the contacts change, then announces it
        final boolean[] updated = {false};
        App.broadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updated[0] = true;
            }
        }, new IntentFilter("ninja.sesame.app.action.LINK_DATA_UPDATED"));
        app.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        // Advances past the 5 s delay, then polls up to 500 times, about 5 s, for the broadcast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        for (int i = 0; i < 500 && !updated[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(updated[0]);

        List<Link.Contact> contacts = App.syncManager.gatherAllLinks(Link.Type.CONTACT);
        assertEquals(1, contacts.size()); // the hidden contact stays out
        Link.Contact ann = contacts.get(0);
        assertEquals("Ann Lee", ann.getDisplayLabel());
        assertTrue(ann.hasPhoneNumber && ann.hasEmailAddress);
        // The lookup URI is built from the lookup key and the contact id.
        assertTrue(ann.lookupUri.contains("/lookup/k1/1"));

        List<Link.DeepLink> chats = App.syncManager.gatherDeepLinks("com.whatsapp");
        assertEquals(1, chats.size());
        assertEquals("Ann WA", chats.get(0).getDisplayLabel());
        // The chat intent carries the profile row's value as its jid extra.
        assertEquals("15550001@s.whatsapp.net", Intent.parseUri(chats.get(0).intentUri, 0).getStringExtra("jid"));
    }

    @Test
    public void hiddenContactsGoneChatsAndMissingPermission() {
        PrefsUtils.putBooleanDefault("contacts_show_hidden", true);
        // With hidden contacts shown, both contacts become links.
        assertTrue(ContactsSync.syncContacts());
        assertEquals(2, App.syncManager.gatherAllLinks(Link.Type.CONTACT).size());
        assertEquals(1, App.syncManager.gatherDeepLinks("com.whatsapp").size());

        // a chat that left WhatsApp loses its link on the next sync
        FakeContactsProvider.rawContacts.clear();
        assertTrue(ContactsSync.syncContacts());
        assertTrue(App.syncManager.gatherDeepLinks("com.whatsapp").isEmpty());

        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        FakeContactsProvider.data.clear();
        // Without the permission, syncContacts returns false and keeps the existing links even
        // though the provider is now empty.
        assertFalse(ContactsSync.syncContacts());
        assertEquals(2, App.syncManager.gatherAllLinks(Link.Type.CONTACT).size());
    }
}
