/*
 * Exercises bridge.BridgeUtils against the launcher that LauncherStandIn installs. It covers
 * connecting through the beacon and command provider, reading the launcher's shortcuts, pinning
 * and unpinning, pushing look-and-feel prefs, and the config intents. Each bridge call reaches
 * LauncherStandIn.call, which records the method and extras, and last reads back what the launcher
 * got. The other two tests cover the ProviderConfigActivity screen that confirms integration, once
 * for a launcher and once for a caller that is not one.
 */
package ninja.sesame.app.edge.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.LauncherApps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.shortcut.AppShortcut;
import app.util.PrefsUtils;
import bridge.BridgeUtils;
import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.bridge.ProviderConfigActivity;

/** The app finds the launcher by its beacon, reads and pins its shortcuts, pushes looks. */
@RunWith(RobolectricTestRunner.class)
public class LauncherBridgeTest {
    private Application ctx;
    private String enabledPref;

    @Before
    public void setUp() {
        ninja.sesame.app.edge.StartSyncs.await();
        ctx = RuntimeEnvironment.getApplication();
        // This also clears the recorded calls, so each test reads only its own.
        LauncherStandIn.installLauncher(ctx);
        enabledPref = app.launcher.BridgeUtils.getProvideToName(LauncherStandIn.PKG);
        // In every test, integration starts off for the launcher.
        PrefsUtils.putBooleanDefault(enabledPref, false);
    }

    @Test
    public void launcherFoundShortcutsReadPinnedAndLooksPushed() {
        // Connected because the command provider answers isConnected with true.
        assertTrue(BridgeUtils.isConnected(ctx));

        List<AppShortcut> shortcuts = BridgeUtils.getShortcutInfos(ctx);
        assertEquals(1, shortcuts.size());
        AppShortcut compose = shortcuts.get(0);
        assertEquals("compose", compose.shortcutId);
        // The display label comes from the long label; the short label is New note.
        assertEquals("Write a new note", compose.getDisplayLabel());
        assertEquals(2, compose.rank);
        assertEquals("com.example.notes", compose.component.getPackageName());
        // The description holds the intent URI that LauncherStandIn sends in its intents array,
        // which is why the ACTION_INSERT action shows in it.
        assertTrue(compose.description.contains("android.intent.action.INSERT"));

        LauncherApps.PinItemRequest pin = new LauncherApps.PinItemRequest(null,
                LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT);
        // The request is passed on to the launcher as the pinItemRequest extra of a pinShortcut
        // call.
        assertTrue(BridgeUtils.requestPinShortcut(ctx, pin));
        assertEquals(pin, last("pinShortcut").getParcelable("pinItemRequest"));
        assertTrue(BridgeUtils.unpinShortcut(ctx, "com.example.notes", "compose"));
        assertEquals("compose", last("unpinShortcut").getString("shortcutId"));

        // The prefs go as a Bundle in the prefs extra of a notifyLookFeelUpdated call.
        BridgeUtils.pushLookAndFeel(ctx);
        assertTrue(last("notifyLookFeelUpdated").getBundle("prefs").containsKey("searchBarStyle"));

        // the launchers' config screens: Nova's integration intent, the others' shared action
        assertEquals("com.teslacoilsw.launcher.CONFIGURE_INTEGRATION",
                BridgeUtils.createConfigIntent("com.teslacoilsw.launcher", true).getAction());
        // Any other launcher's config intent is aimed at that launcher's own package.
        assertEquals(LauncherStandIn.PKG,
                BridgeUtils.createConfigIntent(LauncherStandIn.PKG, false).getPackage());
    }

    @Test
    public void integrationConfirmedOnTheProviderConfigScreen() {
        // Not ready at the start, with enabledPref set false in setUp.
        assertFalse(BridgeUtils.isIntegrationReady(ctx, LauncherStandIn.PKG));

        // Enabling starts ProviderConfigActivity so the user can confirm.
        BridgeUtils.setIntegrationEnabled(ctx, LauncherStandIn.PKG, true);
        Intent confirm = shadowOf(ctx).getNextStartedActivity();
        assertEquals(ProviderConfigActivity.class.getName(), confirm.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(ProviderConfigActivity.class, confirm).setup().get();
        // Allowing finishes the screen, sends setIntegrationEnabled true to the launcher, and
        // makes the integration ready.
        screen.findViewById(R.id.providerConfig_allow).performClick();

        assertTrue(screen.isFinishing());
        assertTrue(last("setIntegrationEnabled").getBoolean("isIntegrationEnabled"));
        assertTrue(BridgeUtils.isIntegrationReady(ctx, LauncherStandIn.PKG));
    }

    @Test
    public void providerConfigRefusesAnUnknownCaller() {
        // an app that is no launcher opens the screen with its own packageAuth
        PendingIntent auth = PendingIntent.getActivity(ctx, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        // Makes the notes app the creator of the packageAuth PendingIntent, and the notes app is
        // no launcher.
        shadowOf(auth).setCreatorPackage("com.example.notes");
        Intent confirm = new Intent("ninja.sesame.lib.bridge.v1.action.CONFIRM_INTEGRATION")
                .setClass(ctx, ProviderConfigActivity.class).putExtra("packageAuth", auth);
        // screens left open by earlier tests answer pending broadcasts first (the setup tab asks the launcher)
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Cleared after idling, so any call recorded from here can only come from the screen built
        // next.
        LauncherStandIn.calls.clear();
        Activity screen = Robolectric.buildActivity(ProviderConfigActivity.class, confirm).setup().get();
        assertTrue(screen.isFinishing());
        // The screen finishes at once with RESULT_CANCELED and sends the launcher nothing.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(LauncherStandIn.calls.isEmpty());
    }

    private static android.os.Bundle last(String method) {
        // calls and callExtras grow together, so the last index of the method also finds its
        // extras; the test fails if the method never came.
        int i = LauncherStandIn.calls.lastIndexOf(method);
        assertTrue(method + " not called", i >= 0);
        return LauncherStandIn.callExtras.get(i);
    }
}
