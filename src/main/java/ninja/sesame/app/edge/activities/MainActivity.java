/*
 * Only routes: it picks the settings screen or the search screen from the intent's action, starts
 * it, and finishes, so it never stays in the back stack.
 */
package ninja.sesame.app.edge.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ninja.sesame.app.edge.omni.OmniActivity;
import ninja.sesame.app.edge.settings.SettingsActivity;

/**
 * The launcher activity. It opens the settings home, or the search screen for
 * {@link #ACTION_OPEN_SEARCH}, and finishes.
 */
public class MainActivity extends Activity {
    public static final String ACTION_OPEN_SETTINGS = "ninja.sesame.app.action.OPEN_SETTINGS";
    public static final String ACTION_OPEN_SEARCH = "ninja.sesame.app.action.OPEN_SEARCH";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any other action, including none, opens the settings.
        boolean openSearch = ACTION_OPEN_SEARCH.equals(getIntent().getAction());
        Intent intent = new Intent(this, openSearch ? OmniActivity.class : SettingsActivity.class);
        startActivity(intent);
        finish();
    }
}
