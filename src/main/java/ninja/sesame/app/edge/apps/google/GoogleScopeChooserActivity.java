/*
 * Builds a checkbox row for each known Google scope whose app is installed, all checked by
 * default, and keeps the shown packs in order. OK collects the checked scopes and starts a Google
 * sign-in for the given account, with the default options plus those scopes. onActivityResult adds
 * the account to the saved account set, refreshes its links and finishes. A cancelled consent
 * leaves the chooser open, and any error shows a toast and finishes.
 */
package ninja.sesame.app.edge.apps.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.core.App;
import app.core.DebugLog;
import app.links.youtube.GoogleAuthController;
import app.links.youtube.GoogleScopeInfoPack;

import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.models.Link;

/**
 * Lets the user pick which of an account's Google apps (the scopes of
 * GoogleAuthController.SCOPE_INFO) give shortcuts, then signs the account in with those scopes.
 * The account, named by the "authAccount" extra, is stored once the sign-in succeeds.
 */
public class GoogleScopeChooserActivity extends Activity {
    private static final String TAG = "GoogleScopeChooser";
    /**
     * Request code that ties the sign-in result in onActivityResult to this call.
     */
    private static final int GOOGLE_SIGN_IN = 154;

    private String accountName;
    private final List<GoogleScopeInfoPack> shownPacks = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The account name is required; without it nothing is shown and the activity finishes.
        accountName = getIntent().getStringExtra("authAccount");
        if (TextUtils.isEmpty(accountName)) {
            DebugLog.logError(TAG, "No account given to choose scopes for");
            finish();
            return;
        }

        setContentView(R.layout.activity_google_scope_chooser);
        ((TextView) findViewById(R.id.txtAccountName)).setText(accountName);

        // One row per scope; a row whose app is not installed stays hidden.
        for (GoogleScopeInfoPack pack : GoogleAuthController.SCOPE_INFO.values()) {
            final CheckBox check = findViewById(pack.checkId());
            final ImageView icon = findViewById(pack.iconId());
            // A scope with no checkbox in this layout is skipped and never added to shownPacks.
            if (check == null) continue;

            // The app's link as the store holds it now (the pack keeps the one found when first
            // used).
            final Link app = App.syncManager.get(pack.pkg());
            // The row is taken to be the checkbox's direct parent, so hiding it also hides the
            // icon beside the checkbox.
            final View row = (View) check.getParent();
            // A null link, or one that is not an app, counts as not installed.
            if (!(app instanceof Link.AppMeta)) {
                row.setVisibility(View.GONE);
                continue;
            }

            row.setVisibility(View.VISIBLE);
            check.setText(app.getDisplayLabel());
            check.setChecked(true);
            if (icon != null) icon.setImageURI(app.getIconUri());
            // shownPacks holds only the visible rows, so signIn never reads a hidden checkbox.
            shownPacks.add(pack);
        }

        findViewById(R.id.btnCancel).setOnClickListener(v -> finish());
        findViewById(R.id.btnOk).setOnClickListener(v -> signIn());
    }

    /** Starts the sign-in with the checked scopes; with none checked it only says so. */
    private void signIn() {
        final List<Scope> scopes = new ArrayList<>();
        for (GoogleScopeInfoPack pack : shownPacks) {
            final CheckBox check = findViewById(pack.checkId());
            if (check != null && check.isChecked()) scopes.add(pack.scope());
        }

        // Nothing is started with zero scopes; the chooser stays open so the user can check one.
        if (scopes.isEmpty()) {
            Toast.makeText(this, R.string.settings_perms_googlePrefs_noAppsToast, Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // requestScopes takes one Scope plus varargs, so the list is split: with three scopes,
            // the first goes alone and the other two go as the array.
            final GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleAuthController.signInOptions(accountName))
                    .requestScopes(scopes.get(0), scopes.subList(1, scopes.size()).toArray(new Scope[0]))
                    .build();
            startActivityForResult(GoogleSignIn.getClient(this, options).getSignInIntent(), GOOGLE_SIGN_IN);
        } catch (Throwable t) {
            DebugLog.logStackTrace(TAG, t);
            Toast.makeText(this, R.string.settings_perms_googlePrefs_accountUnavailToast, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != GOOGLE_SIGN_IN) return;

        // A cancelled consent keeps the chooser open for another try.
        if (resultCode != RESULT_OK) return;

        try {
            final GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
            // getResult throws ApiException for a failed sign-in; a null account is sent to the
            // same catch.
            if (account == null) throw new IllegalStateException("no account in sign-in result");

            final Set<String> accounts = GoogleAuthController.getAccounts(this);
            // The set is saved back whole; adding an account that is already there leaves it
            // unchanged.
            accounts.add(accountName);
            GoogleAuthController.saveAccounts(this, accounts);
            GoogleAuthController.refreshAccountLinks(this, accountName, null);

            Toast.makeText(this, R.string.settings_perms_googleSignIn_addingShortcutsToast, Toast.LENGTH_SHORT).show();
            // RESULT_OK is set only on success; on error the caller gets the default cancelled
            // result.
            setResult(RESULT_OK);
        } catch (Throwable t) {
            DebugLog.logStackTrace(TAG, t);
            Toast.makeText(this, R.string.settings_perms_googlePrefs_accountUnavailToast, Toast.LENGTH_SHORT).show();
        }
        // Both success and error end the chooser here; only a cancelled consent returns earlier
        // without finishing.
        finish();
    }
}
