package ninja.sesame.app.edge.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.a_2;
import com.google.android.gms.common.api.Scope;
import com.squareup.picasso.r_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import app.core.App;
import app.core.DebugLog;
import app.links.youtube.GoogleAuthController;
import app.links.youtube.GoogleScopeInfoPack;
import app.util.ViewUtils;

import images.BlurHelper;
import images.IconUris;

import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.models.Link;

/**
 * Settings screen for one Google account, named by the "authAccount" argument. It shows one row
 * per known scope whose app is present, marks which scopes are granted, and lets the user add a
 * scope or remove the account.
 */
public class GooglePermsFragment extends BaseSettingsFragment {
    /**
     * Request code sent with the add-scope intent. d0 does not check it; any RESULT_OK triggers a
     * new sign-in.
     */
    private static final int GOOGLE_SIGN_IN = 154;

    /**
     * Orders rows by app display label. A pack without an app compares equal to everything, but m0
     * drops such packs before sorting.
     */
    private static int compareByLabel(GoogleScopeInfoPack p1, GoogleScopeInfoPack p2) {
        if(p1.getApp() != null && p2.getApp() != null) {
            return n6.g_2.a(p1.getApp().getDisplayLabel(), p2.getApp().getDisplayLabel());
        }

        return 0;
    }

    private String accountName;

    private final BlurHelper circleTransform = new BlurHelper(0.5f);
    private GoogleSignInAccount account = null;
    private final List<GoogleScopeInfoPack> accountEntries = new ArrayList<>();

    public GooglePermsFragment() { }

    /**
     * Does nothing when Q() returns null, because sign-in and removal callbacks can arrive at any
     * time.
     */
    private void setProgressVisible(boolean isVisible) {
        final View root = Q();
        if(root == null) return;

        View progress = root.findViewById(R.id.progress);
        progress.setVisibility(isVisible? View.VISIBLE : View.GONE);
    }

    @Override public void D0() {
        super.D0();

        View root = Q();
        if(root == null) return;

        refreshAccountViews();
    }

    /**
     * Starts a sign-in for accountName each time. signInCallback hides the progress view and fills
     * in account.
     */
    @Override public void F0() {
        super.F0();

        View root = Q();
        if(root == null) return;

        Activity activity = l();
        if(activity == null) return;

        setProgressVisible(true);
        GoogleAuthController.signIn(activity, accountName, signInCallback);
    }

    @Override public void G0() {
        super.G0();

        View root = Q();
        if(root == null) return;
    }

    protected void refreshAccountViews() {
        final View view = Q();
        if(view == null) return;

        final View progress = view.findViewById(R.id.progress);
        final ImageView accountIcon = (ImageView) view.findViewById(R.id.imgAccountIcon);

        // Until an account has been returned, every row stays disabled, a placeholder face icon is
        // shown and progress stays visible.
        if(account == null) {
            progress.setVisibility(View.VISIBLE);

            r_2.g().i(IconUris.resourceUri("ninja.sesame.app.edge",
                R.drawable.ic_contact_face)).g(accountIcon);

            ViewUtils.ViewVisitor disableViewVisitor = v -> disableView(v);

            for(GoogleScopeInfoPack pack : accountEntries) {
                ViewGroup rowGroup = (ViewGroup) Q().findViewById(pack.getRowId());

                // disable all scope rows until we have our signed-in account
                ViewUtils.visitChildViews(rowGroup, disableViewVisitor);
            }
        } else {
            progress.setVisibility(View.GONE);

            r_2.g().i(account.k()).m(circleTransform).g(accountIcon);

            ViewUtils.ViewVisitor enableViewVisitor = v -> enableView(v);

            // Rows whose scope is in the granted set show the signed-in label. All other rows show
            // an Add button.
            Set<Scope> grantedScopes = account.h();

            for(GoogleScopeInfoPack pack : accountEntries) {
                ViewGroup rowGroup = (ViewGroup) Q().findViewById(pack.getRowId());

                // enable all scope rows now that we have our signed-in account
                ViewUtils.visitChildViews(rowGroup, enableViewVisitor);

                TextView signedIn = (TextView) rowGroup.findViewById(R.id.txtSignedIn);
                Button btnAdd = (Button) rowGroup.findViewById(R.id.btnAdd);

                if(grantedScopes.contains(pack.getScope())) {
                    // already signed in
                    signedIn.setVisibility(View.VISIBLE);
                    btnAdd.setVisibility(View.GONE);
                } else {
                    signedIn.setVisibility(View.GONE);
                    btnAdd.setVisibility(View.VISIBLE);

                    // The Scope travels in the button tag. addAccountListener reads it back and
                    // ignores a button without one.
                    btnAdd.setTag(pack.getScope());
                    btnAdd.setOnClickListener(addAccountListener);
                }
            }
        }
    }

    @Override public void d0(int requestCode, int resultCode, Intent data) {
        super.d0(requestCode, resultCode, data);

        Activity activity = l();
        if(activity == null) return;

        View root = Q();
        if(root == null) return;

        // Only RESULT_OK acts here, so a cancelled consent changes nothing. Signing in again
        // fetches the account with the newly granted scope.
        if(resultCode == Activity.RESULT_OK) {
            // re-sync Google services and update shortcuts, now that we've enabled the requested permission
            setProgressVisible(true);
            GoogleAuthController.signIn(activity, accountName, signInCallback);

            // notify them their Google permissions have updated
            Toast.makeText(App.context,
                R.string.settings_perms_googleSignIn_addingShortcutsToast, Toast.LENGTH_SHORT).show();

            GoogleAuthController.updateShortcuts(activity, null, null);
        }
    }

    @Override public View m0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = q();
        // With a null or empty name, the fragment logs, calls x().j() and returns null, so no view
        // is built.
        accountName = (args == null)? null : args.getString("authAccount");

        if(TextUtils.isEmpty(accountName)) {
            DebugLog.logError("Perms_GoogleSignIn", "Failed to retrieve pkg argument from fragment bundle");

            if(x() != null) {
                x().j();
            }

            return null;
        }

        // pull enabled Google scopes into sorted list for view representation
        accountEntries.clear();
        // Packs without an app are skipped. Every entry below therefore has a non-null getApp()
        // for the sort and the row setup.
        for(Scope scope : GoogleAuthController.scopeInfoPacks.keySet()) {
            GoogleScopeInfoPack info = GoogleAuthController.scopeInfoPacks.get(scope);
            if(info == null || info.getApp() == null) continue;
            accountEntries.add(info);
        }
        Collections.sort(accountEntries, (p1, p2)-> compareByLabel(p1, p2));

        View view = inflater.inflate(R.layout.settings_frag_perms_google, container, false);

        TextView txtAccountName = (TextView) view.findViewById(R.id.txtAccountName);
        txtAccountName.setText(accountName);

        view.findViewById(R.id.btnRevokeAll).setOnClickListener(new View.OnClickListener() {
            private final DialogInterface.OnClickListener removeListener
                = new DialogInterface.OnClickListener()
            {
                // The task passed in is not inspected. The local removal runs whatever the task's
                // result: stored account set, then deep links for every source, then shortcuts,
                // then two broadcasts to refresh and persist link data.
                private void removeAccount(Activity activity, DialogInterface dialog, n2.g_2<?> task) {
                    Set<String> accounts = GoogleAuthController.getAccounts(activity);
                    accounts.remove(accountName);
                    GoogleAuthController.setAccounts(activity, accounts);

                    for(String deepLinkId : GoogleAuthController.deepLinkSources.keySet()) {
                        List<Link.DeepLink> removeLinks = GoogleAuthController.getDeepLinks(
                            accountName, deepLinkId);

                        App.syncManager.removeAll(removeLinks);
                    }

                    GoogleAuthController.updateShortcuts(activity, null, null);

                    App.broadcastManager.sendBroadcast(
                        new Intent("ninja.sesame.app.action.LINK_DATA_UPDATED")
                            .putExtra("ninja.sesame.app.extra.DATA",
                                "removed Google account"));

                    App.broadcastManager.sendBroadcast(
                        new Intent("ninja.sesame.app.action.STORE_PERSISTENT_DATA")
                            .putExtra("ninja.sesame.app.extra.DATA", "Perms_GoogleSignIn"));

                    dialog.dismiss();

                    if(x() != null) {
                        x().j();
                    }
                }

                @Override public void onClick(DialogInterface dialog, int which) {
                    Activity activity = l();
                    if(activity == null) return;

                    if(TextUtils.isEmpty(accountName)) return;

                    setProgressVisible(true);

                    // Builds a client from this account's sign-in options and chains removeAccount
                    // onto the task t() returns. The progress view stays up until the screen is
                    // left.
                    a_2.a(activity, GoogleAuthController.buildSignInOptions(accountName))
                        .t().c((r)-> removeAccount(activity, dialog, r));
                }
            };

            @Override public void onClick(View v) {
                Activity activity = l();
                if(activity == null) return;

                new AlertDialog.Builder(activity)
                    .setTitle(R.string.settings_perms_googlePrefs_removeConfirmTitle)
                    .setMessage(R.string.settings_perms_googlePrefs_removeConfirmMsg)
                    .setNegativeButton(R.string.all_cancelButton, ViewUtils.dismissListener)
                    .setPositiveButton(R.string.settings_perms_googlePrefs_removeConfirmButton, removeListener)
                    .show();
            }
        });

        // Entries whose row id is not in the layout are removed, so only rows that exist are
        // re-added below. An exception while filling a row is only logged, and that entry stays in
        // the list.
        Iterator<GoogleScopeInfoPack> iter = accountEntries.iterator();
        while(iter.hasNext()) {
            GoogleScopeInfoPack info = iter.next();

            try {
                ViewGroup group = (ViewGroup) view.findViewById(info.getRowId());
                if(group == null) {
                    // not found in layout
                    iter.remove();
                    continue;
                }

                group.setVisibility(View.VISIBLE);
                info.setRowView(group);

                ImageView icon = (ImageView) group.findViewById(R.id.imgIcon);
                icon.setImageURI(info.getApp().getIconUri());

                TextView name = (TextView) group.findViewById(R.id.txtName);
                name.setText(info.getApp().getDisplayLabel());
            } catch (Throwable t) {
                // error processing this scope pack.
                // debug log error and skip this row of UI
                DebugLog.logStackTrace("Perms_GoogleSignIn", t);
            }
        }

        // Reached when every pack was filtered out. The fragment leaves rather than show an empty
        // screen.
        if(accountEntries.isEmpty()) {
            // no available Google apps seemingly installed
            // return null to exit fragment back to Settings root

            DebugLog.logError("Perms_GoogleSignIn", "no installed Google apps; exiting permissions screen");

            Toast.makeText(App.context,
                R.string.settings_perms_googlePrefs_noAppsToast, Toast.LENGTH_SHORT).show();

            if(x() != null) {
                x().j();
            }

            return null;
        }

        // Clears the container and re-adds the kept rows in label order. Rows whose pack was
        // dropped disappear from the screen.
        ViewGroup vgScopeSelection = (ViewGroup) view.findViewById(R.id.vgScopeSelection);
        vgScopeSelection.removeAllViews();

        for(GoogleScopeInfoPack app : accountEntries) {
            vgScopeSelection.addView(app.getRowView());
        }

        setTitle2(M(R.string.app_fragName_perms_google));
        setHomeUpEnabled(true);

        return view;
    }

    private static void disableView(View v) {
        v.setEnabled(false);
    }

    private static void enableView(View v) {
        v.setEnabled(true);
    }

    /**
     * On success, stores the account and enables the rows. On any failure, shows a toast and
     * leaves through x().j().
     */
    private final n2.c_2<GoogleSignInAccount> signInCallback = new n2.c_2<GoogleSignInAccount>() {
        @Override public void a(n2.g_2<GoogleSignInAccount> task) {
            setProgressVisible(false);

            try {
                // check callback data to update UI state
                account = task.h(w1.b_2.class);

                // hide progress indicator and load account details
                refreshAccountViews();
            } catch(Throwable error) {
                // abort with error message then kickback to settings root

                if(error instanceof w1.b_2) {
                    w1.b_2 apiError = (w1.b_2) error;

                    int statusCode = apiError.b();
                    // For the two codes named here, the account name is removed from the stored
                    // account set before leaving.
                    boolean isSignInRequired = statusCode == 4;
                    boolean isInvalidAccount = statusCode == 5;

                    DebugLog.logError("Perms_GoogleSignIn", "error %d: %s", statusCode,
                        w1.d_2.a(statusCode));

                    if(isSignInRequired || isInvalidAccount) {
                        // remove this Google account from stored prefs

                        if(!TextUtils.isEmpty(accountName)) {

                            Set<String> accounts = GoogleAuthController.getAccounts(App.context);
                            accounts.remove(accountName);
                            GoogleAuthController.setAccounts(App.context, accounts);

                        }
                    }
                } else {
                    // some other presumably-runtime error
                    DebugLog.logStackTrace("Perms_GoogleSignIn", error);
                }

                Toast.makeText(App.context, R.string.settings_perms_googlePrefs_accountUnavailToast,
                    Toast.LENGTH_SHORT).show();

                if(x() != null) {
                    x().j();
                }
            }
        }
    };

    private final View.OnClickListener addAccountListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            // refreshAccountViews sets this tag only on rows whose scope is not yet granted.
            final Scope scope = (Scope) v.getTag();
            if(scope == null) return;

            Activity activity = l();
            if(activity == null) return;

            GoogleSignInOptions signInOptions = GoogleAuthController.buildSignInOptions(accountName);

            // Starts from this account's own sign-in options, so the consent flow targets
            // accountName. The result arrives in d0.
            GoogleSignInOptions.a_2 newAccountOptions
                = new GoogleSignInOptions.a_2(signInOptions);

            newAccountOptions.e(scope);

            Intent addScopeIntent = a_2.b(activity, newAccountOptions.a()).s();

            startActivityForResult(addScopeIntent, GOOGLE_SIGN_IN);
        }
    };
}
