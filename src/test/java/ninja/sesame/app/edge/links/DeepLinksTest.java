package ninja.sesame.app.edge.links;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.background.AppLinkController;
import app.background.DeepLinkController;
import app.core.App;
import ninja.sesame.app.edge.models.Link;

/** The bundled common links of installed apps join the store under their apps. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinksTest {
    @Before
    public void setUp() throws Exception {
        TestApps.resetStore();
        TestApps.install("com.android.settings", "Settings", "Settings");
        AppLinkController.syncAppLinks(App.context, true, "test");
    }

    @Test
    public void commonLinksOfInstalledAppsAreAddedAndStaleOnesPurged() {
        // A deep link whose name is not in the bundle, parented to Settings, must be purged by the
        // load.
        Link.StaticIntentDeepLink stale = new Link.StaticIntentDeepLink("deeplink://com.android.settings/common#Gone");
        stale.parentId = "com.android.settings";
        App.syncManager.put(stale);

        assertTrue(DeepLinkController.loadDeepLinks(null));

        Link.AppMeta settings = App.syncManager.get("com.android.settings");
        Link.StaticIntentDeepLink wifi = App.syncManager.get("deeplink://com.android.settings/common#Wifi");
        assertEquals("Wi-Fi", wifi.getDisplayLabel());
        assertEquals("com.android.settings", wifi.parentId);
        assertTrue(settings.childIds.contains(wifi.getId()));
        // generateSearchedLinks gives the search terms of the link; the first one's alias is the
        // longer phrase, not the label.
        assertEquals("Wi-Fi settings", wifi.generateSearchedLinks()[0].alias);
        // Gmail is not installed, so its common link is left out
        assertNull(App.syncManager.get("deeplink://com.google.android.gm/common#Compose"));
        assertNull(App.syncManager.get(stale.getId()));
        assertFalse(App.syncManager.gatherDeepLinks("com.android.settings").isEmpty());
    }
}
