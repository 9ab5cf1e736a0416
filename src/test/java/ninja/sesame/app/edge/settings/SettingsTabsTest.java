/*
 * Opens SettingsActivity from a launcher start and works through its setup, preferences, shortcuts
 * and permissions tabs, checking that rows open the right fragments, write the right preferences
 * and ask for the right permissions. Each ActivityController is kept so that tearDown can pause,
 * stop and destroy it; this ends receivers the screens registered on the app-wide broadcast
 * manager before the next test. The shown fragment is read from the settings container after the
 * main looper idles. List rows are found by laying out a RecyclerView in a fixed 1080×20000 box
 * and searching its attached children. app() seeds the sync store before a screen opens.
 */
package ninja.sesame.app.edge.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import app.core.App;
import app.core.AppResources;
import app.util.PrefsUtils;
import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.StartSyncs;
import ninja.sesame.app.edge.activities.MainActivity;
import ninja.sesame.app.edge.models.Link;

/** The four settings tabs, opened from the launcher as the user does. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTabsTest {

    @Before
    public void setUp() {
        // the device's shared storage, which the storage checks look at
        ShadowEnvironment.addExternalDir("storage");
        // The start syncs finish before a test puts its own links into the store.
        StartSyncs.await();
    }

    /**
     * Filled by open() in launch order, MainActivity first and then the settings activity, for
     * every open() a test makes.
     */
    private final java.util.List<ActivityController<?>> started = new java.util.ArrayList<>();

    /** Stops the screens, so their receivers on the app-wide broadcast manager go too. */
    @After
    public void tearDown() {
        for (ActivityController<?> c : started) c.pause().stop().destroy();
    }

    private SettingsActivity open() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        started.add(main);
        // The settings activity is built from the intent MainActivity started at launch.
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, next).setup();
        started.add(settings);
        return settings.get();
    }

    private static Fragment shown(SettingsActivity a) {
        // Idling first lets pending fragment transactions commit; otherwise the container could
        // still hold the previous fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return a.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    private static Fragment tab(SettingsActivity a, int tabId) {
        a.findViewById(tabId).performClick();
        return shown(a);
    }

    /** The list row whose label is the given text (the list is laid out by the visible activity). */
    private static View row(RecyclerView list, String label) {
        // EXACTLY specs force a 1080×20000 size so that many rows get attached. A row outside that
        // height isn't a child and is not found, so the method returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView labelView = list.getChildAt(i).findViewById(R.id.compo_label);
            // contentEquals compares characters, so a styled label still matches plain text.
            if (labelView != null && label.contentEquals(labelView.getText())) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * Puts an app's metadata into the sync store. Each child id becomes a StaticIntentDeepLink
     * whose parentId is the app id and whose label is the child id, and it is added to the app's
     * childIds.
     */
    private static Link.AppMeta app(String id, String label, String... children) {
        Link.AppMeta meta = new Link.AppMeta(id);
        meta.displayLabel = label;
        App.syncManager.put(meta);
        for (String child : children) {
            Link.StaticIntentDeepLink link = new Link.StaticIntentDeepLink(child);
            link.parentId = id;
            link.displayLabel = child;
            App.syncManager.put(link);
            meta.childIds.add(child);
        }
        return meta;
    }

    @Test
    public void preferencesRowsOpenTheirScreensAndShareSendsItsIntent() {
        SettingsActivity a = open();
        Fragment prefs = tab(a, R.id.settings_tabPreferences);
        assertTrue(prefs instanceof SettingsMainFragment);

        prefs.getView().findViewById(R.id.settings_shareSesame).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        prefs.getView().findViewById(R.id.settings_appRefreshAll).performClick();
        assertEquals(a.getString(R.string.settings_shortcuts_menu_refreshToast), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        prefs.getView().findViewById(R.id.settings_appBackupRestore).performClick();
        assertTrue(shown(a) instanceof ninja.sesame.app.edge.settings.backup.BackupRestoreFragment);
    }

    @Test
    public void blacklistRowCountsHiddenApps() {
        app("com.example.hidden", "Hidden").active = false;
        SettingsActivity a = open();
        Fragment prefs = tab(a, R.id.settings_tabPreferences);
        SettingsItemView blacklist = prefs.getView().findViewById(R.id.settings_appBlacklist);
        // One inactive app gives the singular detail string with a count of 1.
        assertEquals(a.getString(R.string.settings_prefs_blacklistDetail_singular, 1), blacklist.getDetails().toString());
    }

    /**
     * Like row(), but returns the first view with the given id inside any attached child, or null
     * if none has it.
     */
    private static View child(RecyclerView list, int id) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View found = list.getChildAt(i).findViewById(id);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void shortcutsRowOpensTheAppsLinksWhereATypedLinkIsAddedAndAnEmptyOneRefused() {
        // The add button is expected to grow this meta's childIds.
        Link.AppMeta store = app("com.android.vending", "Play Store");
        SettingsActivity a = open();
        Fragment shortcuts = tab(a, R.id.settings_tabShortcuts);
        View row = row(shortcuts.getView().findViewById(R.id.settings_configsRecycler), "Play Store");
        // Clicking the row's container opens LinksConfigFragment with the app id passed under
        // "id".
        row.findViewById(R.id.compo_container).performClick();
        Fragment links = shown(a);
        assertTrue(links instanceof LinksConfigFragment);
        assertEquals("com.android.vending", links.getArguments().getString("id"));

        RecyclerView list = links.getView().findViewById(R.id.settings_config_recycler);
        TextView field = (TextView) child(list, R.id.settings_config_txtAdd);
        // An empty entry adds nothing, so childIds stays empty.
        field.setText("");
        child(list, R.id.settings_config_btnAdd).performClick();
        assertTrue(store.childIds.isEmpty());

        field.setText("cats");
        child(list, R.id.settings_config_btnAdd).performClick();
        assertEquals(1, store.childIds.size());
        // The one new link is read back through its id, and its label contains the typed text.
        Link added = App.syncManager.get(store.childIds.iterator().next());
        assertTrue(added.getDisplayLabel().contains("cats"));
    }

    @Test
    public void missingContactsPermissionShowsABadgeThatAsksForIt() {
        app(app.core.PackageNames.contactsPackage, "Contacts");
        SettingsActivity a = open();
        Fragment shortcuts = tab(a, R.id.settings_tabShortcuts);
        View badge = row(shortcuts.getView().findViewById(R.id.settings_configsRecycler), "Contacts").findViewById(R.id.compo_badge);
        // READ_CONTACTS has not been granted in this test, so the contacts row shows the badge.
        assertEquals(View.VISIBLE, badge.getVisibility());
        badge.performClick();
        // getLastRequestedPermission records the runtime permission request the badge click made.
        assertTrue(java.util.Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.READ_CONTACTS));

        // showing hidden contacts asks first; dismissing the question leaves the switch off
        PrefsUtils.putBooleanDefault("contacts_show_hidden", false);
        row(shortcuts.getView().findViewById(R.id.settings_configsRecycler), "Contacts").findViewById(R.id.compo_container).performClick();
        RecyclerView list = shown(a).getView().findViewById(R.id.settings_config_recycler);
        SettingsItemView hidden = (SettingsItemView) row(list, a.getString(R.string.settings_linksConfig_hiddenContactsTitle));
        hidden.getSwitch().performClick();
        // Cancelling the confirmation must leave both the switch and the preference off.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(hidden.isSwitchChecked());
        assertFalse(PrefsUtils.getBooleanDefault("contacts_show_hidden", true));
    }

    @Test
    public void spotifySignOutRemovesOnlyItsContentLinks() {
        // The two links differ only in their path: the one under /content/ must be removed on
        // sign-out, the one under /user/ kept.
        String content = "deeplink://com.spotify.music/content/track/1";
        String user = "deeplink://com.spotify.music/user/track/2";
        app("com.spotify.music", "Spotify", content, user);
        // A stored auth value makes the account switch start checked.
        PrefsUtils.putStringDefault("spotify_auth_granted", "token");
        SettingsActivity a = open();
        Fragment perms = tab(a, R.id.settings_tabPermissions);
        assertTrue(perms instanceof SettingsModel);
        SettingsItemView spotify = perms.getView().findViewById(R.id.itmSpotify);
        assertTrue(spotify.isSwitchChecked());

        spotify.getSwitch().performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(App.syncManager.get(content));
        assertNotNull(App.syncManager.get(user));
        assertNull(PrefsUtils.getStringDefault("spotify_auth_granted", null));
    }

    @Test
    public void contactsSwitchAsksForThePermission() {
        SettingsActivity a = open();
        Fragment perms = tab(a, R.id.settings_tabPermissions);
        SettingsItemView contacts = perms.getView().findViewById(R.id.itmContacts);
        assertFalse(contacts.isSwitchChecked());
        contacts.getSwitch().performClick();
        assertTrue(java.util.Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.READ_CONTACTS));
    }

    @Test
    public void setupTabTurnsLockScreenSearchOnAndOpensItsSettings() {
        SettingsActivity a = open();
        // No tab is clicked: the setup tab is the one shown first.
        Fragment setup = shown(a);
        assertTrue(setup instanceof SetupFragment);
        SettingsItemView lock = setup.getView().findViewById(R.id.itmLockScreen);
        assertFalse(lock.isSwitchChecked());
        lock.getSwitch().performClick();
        // The lock-screen switch writes lock_screen_enabled directly, with no dialog in between.
        assertTrue(PrefsUtils.getBooleanDefault("lock_screen_enabled", false));

        // The options text opens LockScreenFragment.
        setup.getView().findViewById(R.id.txtLockScreenOptions).performClick();
        assertTrue(shown(a) instanceof LockScreenFragment);
    }
}
