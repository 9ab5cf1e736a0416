/*
 * Hosts every settings screen in one container, looking each key up in SCREENS and building the
 * fragment through the fragment factory. Tabs are root screens: showTab clears the back stack and
 * replaces the container, while deeper screens come from showScreen with isRoot false and are
 * popped by back. The key travels both as the fragment tag and as the screenKey argument, so one
 * fragment class can serve several keys. It also holds static helpers other screens share, the
 * usage-access click listener and the purchase row filler.
 */
package ninja.sesame.app.edge.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.HashMap;
import java.util.Map;

import app.core.DebugLog;
import app.edge.iab.Iab;
import app.permissions.PermissionUtils;
import app.edge.lookfeel.LookFeelBackgroundFragment;
import app.edge.lookfeel.LookFeelColorsFragment;
import app.edge.lookfeel.LookFeelMainFragment;
import app.edge.lookfeel.LookFeelOptionsFragment;
import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.settings.backup.BackupRestoreFragment;
import ninja.sesame.app.edge.views.CompositeButton;

/**
 * The settings home: four tabs (setup, shortcuts, permissions and accounts, preferences) and
 * every settings screen, each shown by its key through {@link #showScreen}.
 */
public class SettingsActivity extends AppCompatActivity {
    public static final String TAB_SETUP = "TAB_SETUP";
    public static final String TAB_SHORTCUTS = "TAB_SHORTCUTS";
    public static final String TAB_PERMISSIONS = "TAB_PERMISSIONS";
    public static final String TAB_PREFERENCES = "TAB_PREFERENCES";

    public static final String SCREEN_LOOK_AND_FEEL = "SCREEN_LOOK_AND_FEEL";
    public static final String SCREEN_SEARCH = "SCREEN_SEARCH";
    public static final String SCREEN_ABOUT = "SCREEN_ABOUT";
    public static final String SCREEN_DEBUG_DATA = "SCREEN_DEBUG_DATA";
    public static final String SCREEN_CONTACT_ACTIONS = "SCREEN_CONTACT_ACTIONS";
    public static final String SCREEN_APP_BLACKLIST = "SCREEN_APP_BLACKLIST";
    public static final String SCREEN_BACKUP_RESTORE = "SCREEN_BACKUP_RESTORE";
    public static final String SCREEN_PURCHASES = "SCREEN_PURCHASES";
    public static final String SCREEN_HELP = "SCREEN_HELP";
    public static final String FRAG_PREFERENCES = "FRAG_PREFERENCES";
    public static final String FRAG_SCREEN_EDGE = "FRAG_SCREEN_EDGE";
    public static final String FRAG_LOCK_SCREEN = "FRAG_LOCK_SCREEN";
    public static final String FRAG_THEMES = "FRAG_THEMES";
    public static final String FRAG_COLOR_PICKER = "FRAG_COLOR_PICKER";
    public static final String FRAG_BACKGROUND = "FRAG_BACKGROUND";
    public static final String FRAG_APP_SHORTCUTS = "FRAG_APP_SHORTCUTS";
    public static final String FRAG_FILE_SHORTCUTS = "FRAG_FILE_SHORTCUTS";
    public static final String FRAG_GOOGLE_SHORTCUTS = "FRAG_GOOGLE_SHORTCUTS";
    public static final String FRAG_REDDIT_SHORTCUTS = "FRAG_REDDIT_SHORTCUTS";
    public static final String FRAG_SLACK_SHORTCUTS = "FRAG_SLACK_SHORTCUTS";
    public static final String FRAG_SPOTIFY_SHORTCUTS = "FRAG_SPOTIFY_SHORTCUTS";
    public static final String FRAG_TELEGRAM_SHORTCUTS = "FRAG_TELEGRAM_SHORTCUTS";
    public static final String FRAG_TWITCH_SHORTCUTS = "FRAG_TWITCH_SHORTCUTS";
    public static final String GOOGLE_ACCOUNT_FRAGMENT = "GOOGLE_ACCOUNT_FRAGMENT";
    public static final String PIN_APPS_PAGE = "PIN_APPS_PAGE";
    /** The look and feel options of the search bar or the widget. */
    public static final String FRAG_LOOK_FEEL_OPTIONS = "FRAG_LOOK_FEEL_OPTIONS";

    /** The screens by key; each joins when its fragment is in the build. */
    private static final Map<String, Class<? extends Fragment>> SCREENS = new HashMap<>();
    static {
        // Several keys share a class, such as TAB_PERMISSIONS with FRAG_PREFERENCES and the app
        // with the Google shortcuts key; the screenKey argument set in showScreen is the only
        // difference between them.
        SCREENS.put(TAB_SETUP, SetupFragment.class);
        SCREENS.put(TAB_SHORTCUTS, ShortcutsSettingsFragment.class);
        SCREENS.put(TAB_PERMISSIONS, SettingsModel.class);
        SCREENS.put(TAB_PREFERENCES, SettingsMainFragment.class);
        SCREENS.put(FRAG_PREFERENCES, SettingsModel.class);
        SCREENS.put(GOOGLE_ACCOUNT_FRAGMENT, GooglePermsFragment.class);
        SCREENS.put(FRAG_APP_SHORTCUTS, LinksConfigFragment.class);
        SCREENS.put(FRAG_GOOGLE_SHORTCUTS, LinksConfigFragment.class);
        SCREENS.put(FRAG_REDDIT_SHORTCUTS, RedditSignInFragment.class);
        SCREENS.put(FRAG_SPOTIFY_SHORTCUTS, LinksSpotifySearchFragment.class);
        SCREENS.put(FRAG_TWITCH_SHORTCUTS, TwitchLinksConfigFragment.class);
        SCREENS.put(FRAG_SLACK_SHORTCUTS, LinksConfigSlackFragment.class);
        SCREENS.put(SCREEN_BACKUP_RESTORE, BackupRestoreFragment.class);
        SCREENS.put(SCREEN_PURCHASES, PurchasesFragment.class);
        SCREENS.put(SCREEN_SEARCH, SearchSettingsFragment.class);
        SCREENS.put(SCREEN_APP_BLACKLIST, BlacklistFragment.class);
        SCREENS.put(SCREEN_HELP, HelpFragment.class);
        SCREENS.put(SCREEN_ABOUT, AboutSettingsFragment.class);
        SCREENS.put(SCREEN_LOOK_AND_FEEL, LookFeelMainFragment.class);
        SCREENS.put(FRAG_LOOK_FEEL_OPTIONS, LookFeelOptionsFragment.class);
        SCREENS.put(FRAG_COLOR_PICKER, LookFeelColorsFragment.class);
        SCREENS.put(FRAG_BACKGROUND, LookFeelBackgroundFragment.class);
        SCREENS.put(SCREEN_DEBUG_DATA, DebugOptionsFragment.class);
        SCREENS.put(FRAG_SCREEN_EDGE, ScreenEdgeFragment.class);
        SCREENS.put(PIN_APPS_PAGE, ScreenEdgePinFragment.class);
        SCREENS.put(FRAG_LOCK_SCREEN, LockScreenFragment.class);
        SCREENS.put(SCREEN_CONTACT_ACTIONS, app.edge.contactactions.ContactActionsFragment.class);
        SCREENS.put(FRAG_FILE_SHORTCUTS, DeviceFilesLinksConfigFragment.class);
        SCREENS.put(FRAG_TELEGRAM_SHORTCUTS, TelegramLinksConfigFragment.class);
    }

    /** Opens the system's usage access page (the warnings of the screens that need it). */
    public static final View.OnClickListener usageStatsClickListener = v -> {
        // A failure to open the page is logged instead of crashing the click.
        try {
            v.getContext().startActivity(PermissionUtils.usageAccessSettingsIntent());
        } catch (Throwable t) {
            DebugLog.logStackTrace("Settings", t);
        }
    };

    /** The same listener, under the name some screens use. */
    public static final View.OnClickListener openUsageStatsSettings = usageStatsClickListener;

    /**
     * TABS and TAB_VIEWS are parallel: index i pairs a tab key with its view id, so both must
     * change together.
     */
    private static final String[] TABS = {TAB_SETUP, TAB_SHORTCUTS, TAB_PERMISSIONS, TAB_PREFERENCES};
    private static final int[] TAB_VIEWS = {R.id.settings_tabSetup, R.id.settings_tabShortcuts,
            R.id.settings_tabPermissions, R.id.settings_tabPreferences};

    /**
     * Set only by showTab and not saved, so after the activity is recreated it is null until a tab
     * is tapped.
     */
    private String currentTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.settings_toolbar);
        setSupportActionBar(toolbar);
        for (int i = 0; i < TABS.length; i++) {
            final String tab = TABS[i];
            TextView tabView = findViewById(TAB_VIEWS[i]);
            // A tab whose key has no screen is hidden instead of being left to do nothing.
            tabView.setVisibility(SCREENS.containsKey(tab) ? View.VISIBLE : View.GONE);
            tabView.setOnClickListener(v -> showTab(tab));
        }
        // Only on first creation; after recreation the fragment manager restores the shown screens
        // itself.
        if (savedInstanceState == null) {
            // The first tab in TABS order that has a screen becomes the start tab; with none, the
            // container stays empty.
            for (String tab : TABS) {
                if (SCREENS.containsKey(tab)) {
                    showTab(tab);
                    break;
                }
            }
        }
    }

    /** Shows one of the four tabs, dropping any screen opened over the current one. */
    public void showTab(String tab) {
        // Pops every back stack entry before replacing, so back from a tab leaves the activity
        // instead of walking into another tab's screens.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        currentTab = tab;
        for (int i = 0; i < TABS.length; i++) {
            // Only the view of the given tab is marked selected; the others are cleared.
            findViewById(TAB_VIEWS[i]).setSelected(TABS[i].equals(tab));
        }
        showScreen(tab, null, true);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /**
     * Shows the screen of the given key with its arguments. A root screen replaces what is
     * shown; any other goes on the back stack, so back returns to the screen under it.
     */
    public void showScreen(String key, Bundle args, boolean isRoot) {
        Class<? extends Fragment> screen = SCREENS.get(key);
        // Unknown keys are ignored silently, so callers get no error for a screen that is not in
        // the map.
        if (screen == null) {
            return;
        }
        // Built from the class name through the fragment factory, which with the default factory
        // needs a public no-argument constructor.
        Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                .instantiate(getClassLoader(), screen.getName());
        // The caller's bundle is copied, so adding screenKey does not change it.
        Bundle fragArgs = args == null ? new Bundle() : new Bundle(args);
        fragArgs.putString("screenKey", key);
        fragment.setArguments(fragArgs);
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings_container, fragment, key);
        if (!isRoot) {
            // The back stack entry is named after the key as well.
            tx.addToBackStack(key);
        }
        // Allowing state loss means a call after onSaveInstanceState does not throw; the change
        // can then be lost if the activity is recreated.
        tx.commitAllowingStateLoss();
    }

    /**
     * showFragment, showPage and openFragment all forward to showScreen unchanged.
     */
    public void showFragment(String key, Bundle args, boolean isRoot) {
        showScreen(key, args, isRoot);
    }

    public void showPage(String key, Bundle args, boolean isRoot) {
        showScreen(key, args, isRoot);
    }

    public void openFragment(String key, Bundle args, boolean isRoot) {
        showScreen(key, args, isRoot);
    }

    /**
     * Fills a purchase row (its description and button): while nothing is bought it offers the
     * purchase, the button opening the purchases screen; once bought it says so and the button
     * hides.
     */
    public static void updatePurchaseViews(Activity activity, TextView description, CompositeButton button) {
        if (activity == null || description == null || button == null) {
            return;
        }
        // Either of the two purchases counts as bought.
        final boolean purchased = Iab.isSuperOrActivationPurchased();
        description.setText(purchased ? R.string.settings_purchase_descPurchased : R.string.settings_purchase_desc);
        button.setVisibility(purchased ? View.GONE : View.VISIBLE);
        button.setText(R.string.settings_purchase_button);
        button.setOnClickListener(v -> {
            // Only a SettingsActivity host can open the purchases screen; in any other activity
            // the button does nothing.
            if (activity instanceof SettingsActivity) {
                ((SettingsActivity) activity).showScreen(SCREEN_PURCHASES, null, false);
            }
        });
    }

    /**
     * Spotify (150) and Twitch (152) sign-ins are started on the activity; their results go to
     * the permissions and accounts screen, the one shown or a new one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 150 || requestCode == 152) {
            final Fragment shown = getSupportFragmentManager().findFragmentById(R.id.settings_container);
            // The result goes to the shown SettingsModel when it is in the container; otherwise it
            // goes to a new instance that is never added to the activity.
            final SettingsModel model = (shown instanceof SettingsModel) ? (SettingsModel) shown : new SettingsModel();
            model.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** Marks the permissions tab while a permission that the app needs is missing. */
    public void setPermissionWarningVisible(boolean visible) {
        findViewById(R.id.settings_permissionWarning).setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
