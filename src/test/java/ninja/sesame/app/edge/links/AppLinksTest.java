/*
 * Checks that AppLinkController.syncAppLinks turns launcher activities installed through TestApps
 * into AppMeta and AppComponent links in App.syncManager, and how later syncs prune them. Each
 * test starts from an empty store, installs packages, runs a sync, then reads links back by id:
 * the package name for the app, and the package plus "/." plus the activity name for a component.
 * The second argument picks the gentle sync (true), which trusts the scan, or the strict one
 * (false), which refuses a scan that looks truncated and then returns false.
 */
package ninja.sesame.app.edge.links;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.background.AppLinkController;
import app.core.App;
import ninja.sesame.app.edge.StartSyncs;
import ninja.sesame.app.edge.models.Link;

/** The installed launcher apps become app links. */
@RunWith(RobolectricTestRunner.class)
public class AppLinksTest {
    /**
     * Runs before every test because the store is process-wide, and earlier tests or the start's
     * background syncs may have filled it.
     */
    @Before
    public void setUp() throws Exception {
        TestApps.resetStore();
    }

    @Test
    public void syncStoresLauncherAppsButNotBlacklistedOnes() {
        TestApps.install("com.example.mail", "Mail", "Inbox", "Compose");
        // This package is expected to be blacklisted, so its launcher activity must produce
        // neither an app link nor a component link.
        TestApps.install("com.android.systemui", "System UI", "Main");

        assertTrue(AppLinkController.syncAppLinks(App.context, false, "test"));

        Link.AppMeta mail = App.syncManager.get("com.example.mail");
        assertEquals("Mail", mail.getDisplayLabel());
        // Two children because Mail was installed with two launcher activities, Inbox and Compose.
        assertEquals(2, mail.childIds.size());
        Link.AppComponent inbox = App.syncManager.get("com.example.mail/.Inbox");
        assertEquals("com.example.mail", inbox.parentId);
        assertEquals("Inbox", inbox.getDisplayLabel());
        // The app's default component must be one of its own stored children.
        assertTrue(mail.childIds.contains(mail.defaultComponent));
        assertNull(App.syncManager.get("com.android.systemui"));
        assertNull(App.syncManager.get("com.android.systemui/.Main"));
    }

    @Test
    public void resyncDropsUninstalledAppsAndKeepsUsageAndHiddenApps() {
        TestApps.install("com.example.mail", "Mail", "Inbox");
        TestApps.install("com.example.maps", "Maps", "Main");
        AppLinkController.syncAppLinks(App.context, false, "test");
        Link.AppMeta mail = App.syncManager.get("com.example.mail");
        // Hiding the app and adding an open time before the resync lets the test show that
        // per-link state survives the resync instead of being rebuilt.
        mail.active = false;
        Link inbox = App.syncManager.get("com.example.mail/.Inbox");
        inbox.openTimes.add(1234L);

        TestApps.uninstall("com.example.maps");
        // The gentle sync trusts the scan, so both the Maps app link and its component link are
        // dropped.
        assertTrue(AppLinkController.syncAppLinks(App.context, true, "test"));

        assertNull(App.syncManager.get("com.example.maps"));
        assertNull(App.syncManager.get("com.example.maps/.Main"));
        assertFalse(((Link) App.syncManager.get("com.example.mail")).active);
        assertEquals(1, ((Link) App.syncManager.get("com.example.mail/.Inbox")).openTimes.size);
    }

    @Test
    public void appInstalledWhileRunningBecomesALink() throws Exception {
        TestApps.install("com.example.notes", "Notes", "Main");
        // The receiver reacts on the main looper, so the looper is idled; the sync it starts runs
        // in the background, hence StartSyncs.await before the lookup.
        App.context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes")));
        shadowOf(Looper.getMainLooper()).idle();
        StartSyncs.await();
        assertNotNull(App.syncManager.get("com.example.notes/.Main"));
    }

    @Test
    public void strictSyncRefusesAScanMissingMostApps() {
        TestApps.install("com.example.a", "A", "Main");
        TestApps.install("com.example.b", "B", "Main");
        TestApps.install("com.example.c", "C", "Main");
        // Three components are stored; once all three are uninstalled the next scan finds none,
        // which is under half.
        AppLinkController.syncAppLinks(App.context, false, "test");
        TestApps.uninstall("com.example.a");
        TestApps.uninstall("com.example.b");
        TestApps.uninstall("com.example.c");

        // a scan with under half the stored components looks truncated: nothing is dropped
        assertFalse(AppLinkController.syncAppLinks(App.context, false, "test"));
        assertNotNull(App.syncManager.get("com.example.a"));
        // the gentle sync (the start's) trusts the scan
        assertTrue(AppLinkController.syncAppLinks(App.context, true, "test"));
        assertNull(App.syncManager.get("com.example.a"));
    }
}
