/*
 * Shows a one-line search prompt for a single app, whose package name arrives in the
 * "ninja.sesame.app.extra.DATA" extra and is looked up in App.syncManager. Pressing the keyboard's
 * search action or the button turns a non-empty query into a deep link through LinkGen. The link
 * is stored under the app, announced by two broadcasts and launched. The lifecycle methods write
 * EdgeState flags, and onPause passes them, together with whether back was pressed, to
 * ActivityHelper.handlePause.
 */
package ninja.sesame.app.edge.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

import app.core.App;
import app.core.DebugLog;
import app.links.LinkGen;
import ninja.sesame.app.edge.EdgeState;
import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.analytics.Analytics;
import ninja.sesame.app.edge.util.ActivityHelper;
import ninja.sesame.app.edge.models.Link;
import ninja.sesame.app.edge.overlay.OverlayService;

/**
 * Provides a one-line search prompt for the target app.
 */
public class QuickSearchActivity extends AppCompatActivity {

    /**
     * Set in onCreate before either listener is attached, so launchSearch always sees a looked-up
     * app.
     */
    private Link.AppMeta appMeta;

    private EditText queryInput;

    /**
     * Cleared on each resume and set in onBackPressed, then passed to ActivityHelper.handlePause.
     */
    private boolean backPressed = false;

    private TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the search action with a non-empty query is consumed; returning false otherwise
            // leaves the key to the default editor handling.
            if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                // User hit 'Enter'/'Search' on keyboard
                final String queryValue = queryInput.getText().toString();
                if(!queryValue.isEmpty()) {
                    launchSearch(queryValue);
                    finish();
                    return true;
                }
            }
            return false;
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String queryValue = queryInput.getText().toString();
            // An empty query does nothing, so the prompt stays open.
            if(!queryValue.isEmpty()) {
                launchSearch(queryValue);
                finish();
            }
        }
    };

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        final String pkgName = intent.getStringExtra("ninja.sesame.app.extra.DATA");
        if(TextUtils.isEmpty(pkgName)) {
            DebugLog.logError("QuickSearch", "Target package not specified: %s", pkgName);
            finish();
            return;
        }

        // A missing entry gives null, which is handled below; an entry that is not an AppMeta
        // makes the cast throw.
        appMeta = (Link.AppMeta) App.syncManager.get(pkgName);
        if(appMeta == null) {
            DebugLog.dumpDebugData("QuickSearch", "QuickSearch.onCreate", null, "pkgName=" + pkgName);
            DebugLog.logError("QuickSearch", "Failed to find target app data for package '%s'", pkgName);
            finish();
            return;
        }

        final Window window = getWindow();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(0xFF000000);
        }
        // These flags and the keyguard dialog window type let the prompt show over the lock
        // screen.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        setContentView(R.layout.activity_quick_search);

        ((ImageView)findViewById(R.id.imgIcon)).setImageURI(appMeta.getIconUri());
        ((TextView)findViewById(R.id.txtLabel)).setText("Search " + appMeta.getDisplayLabel());

        queryInput = (EditText)findViewById(R.id.txtQuery);
        queryInput.setOnEditorActionListener(editorListener);

        final Button btnSearch = (Button)findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(clickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause only calls the pause handler while active is true.
        EdgeState.resumed = true;
        EdgeState.active = true;
        backPressed = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onBackPressed clears active before the pause that follows, so after a back press this
        // call is normally skipped.
        if(EdgeState.active) {
            ActivityHelper.handlePause(this, false, backPressed);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        EdgeState.active = false;
        backPressed = true;
        // Objects.equals allows a null source; the overlay service is restarted only for
        // "edgelaunch".
        if(Objects.equals(EdgeState.source, "edgelaunch")) {
            // Bring the overlay tab back
            startService(OverlayService.startIntent());
        }
    }

    /**
     * Creates a {@link Link.DeepLink} for the user's query, stores it under the target app
     * and launches it.
     */
    private void launchSearch(String query) {
        try {
            // A null link skips storing and launching without any log entry.
            final Link.DeepLink link = LinkGen.createUserLink(appMeta, query);
            if(link != null) {
                App.syncManager.put(link);

                appMeta.childIds.add(link.getId());

                App.broadcastManager.sendBroadcast(new Intent("ninja.sesame.app.action.LINK_DATA_UPDATED"));
                App.broadcastManager.sendBroadcast(new Intent("ninja.sesame.app.action.STORE_PERSISTENT_DATA"));
                Analytics.logEvent("links", "addNew", appMeta.getId());

                // Set just before launching, so the pause this launch causes still reaches
                // ActivityHelper.handlePause, with resumed already false.
                EdgeState.active = true;
                EdgeState.resumed = false;
                link.launchLink();

                // Hide keyboard
                final InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(queryInput.getWindowToken(), 0);
            }
        } catch(Throwable t) {
            DebugLog.logError("QuickSearch", "Failed to create & launch user-created link for pkg=%s with query='%s'", appMeta.getId(), query);
            DebugLog.logStackTrace("QuickSearch", t);
        }
    }
}
