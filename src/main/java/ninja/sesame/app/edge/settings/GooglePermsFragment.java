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
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.squareup.picasso.Picasso;

import org.apache.commons.lang3.ObjectUtils;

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

import imaging.BlurHelper;
import app.util.SystemUtils;

import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.models.Link;

/**
 * Settings screen for one Google account, named by the "authAccount" argument. It shows one row
 * per known scope whose app is present, marks which scopes are granted, and lets the user add a
 * scope or remove the account.
 */
public class GooglePermsFragment extends BaseSettingsFragment {
    /**
     * Request code sent with the add-scope intent. onActivityResult does not check it; any RESULT_OK triggers a
     * new sign-in.
     */
    private static final int GOOGLE_SIGN_IN = 154;

    /**
     * Orders rows by app display label. A pack without an app compares equal to everything, but onCreateView
     * drops such packs before sorting.
     */
    private static int compareByLabel(GoogleScopeInfoPack p1, GoogleScopeInfoPack p2) {
        if(p1.appMeta() != null && p2.appMeta() != null) {
            return ObjectUtils.compare(p1.appMeta().getDisplayLabel(), p2.appMeta().getDisplayLabel());
        }

        return 0;
    }

    private String accountName;

    private final BlurHelper circleTransform = new BlurHelper(0.5f);
    private GoogleSignInAccount account = null;
    private final List<GoogleScopeInfoPack> accountEntries = new ArrayList<>();

    public GooglePermsFragment() { }

    /**
     * Does nothing when getView() returns null, because sign-in and removal callbacks can arrive at any
     * time.
     */
    private void setProgressVisible(boolean isVisible) {
        final View root = getView();
        if(root == null) return;

        View progress = root.findViewById(R.id.progress);
        progress.setVisibility(isVisible? View.VISIBLE : View.GONE);
    }

    @Override public void onResume() {
        super.onResume();

        View root = getView();
        if(root == null) return;

        refreshAccountViews();
    }

    /**
     * Starts a sign-in for accountName each time. signInCallback hides the progress view and fills
     * in account.
     */
    @Override public void onStart() {
        super.onStart();

        View root = getView();
        if(root == null) return;

        Activity activity = getActivity();
        if(activity == null) return;

        setProgressVisible(true);
        GoogleAuthController.signInSilently(activity, accountName, signInCallback);
    }

    @Override public void onStop() {
        super.onStop();

        View root = getView();
        if(root == null) return;
    }

    protected void refreshAccountViews() {
        final View view = getView();
        if(view == null) return;

        final View progress = view.findViewById(R.id.progress);
        final ImageView accountIcon = (ImageView) view.findViewById(R.id.imgAccountIcon);

        // Until an account has been returned, every row stays disabled, a placeholder face icon is
        // shown and progress stays visible.
        if(account == null) {
            progress.setVisibility(View.VISIBLE);

            Picasso.get().load(SystemUtils.resourceUri("ninja.sesame.app.edge",
                R.drawable.ic_contact_face)).into(accountIcon);

            ViewUtils.ViewVisitor disableViewVisitor = v -> disableView(v);

            for(GoogleScopeInfoPack pack : accountEntries) {
                ViewGroup rowGroup = (ViewGroup) getView().findViewById(pack.groupId());

                // disable all scope rows until we have our signed-in account
                ViewUtils.visitViews(rowGroup, disableViewVisitor);
            }
        } else {
            progress.setVisibility(View.GONE);

            Picasso.get().load(account.getPhotoUrl()).transform(circleTransform).into(accountIcon);

            ViewUtils.ViewVisitor enableViewVisitor = v -> enableView(v);

            // Rows whose scope is in the granted set show the signed-in label. All other rows show
            // an Add button.
            Set<Scope> grantedScopes = account.getGrantedScopes();

            for(GoogleScopeInfoPack pack : accountEntries) {
                ViewGroup rowGroup = (ViewGroup) getView().findViewById(pack.groupId());

                // enable all scope rows now that we have our signed-in account
                ViewUtils.visitViews(rowGroup, enableViewVisitor);

                TextView signedIn = (TextView) rowGroup.findViewById(R.id.txtSignedIn);
                Button btnAdd = (Button) rowGroup.findViewById(R.id.btnAdd);

                if(grantedScopes.contains(pack.scope())) {
                    // already signed in
                    signedIn.setVisibility(View.VISIBLE);
                    btnAdd.setVisibility(View.GONE);
                } else {
                    signedIn.setVisibility(View.GONE);
                    btnAdd.setVisibility(View.VISIBLE);

                    // The Scope travels in the button tag. addAccountListener reads it back and
                    // ignores a button without one.
                    btnAdd.setTag(pack.scope());
                    btnAdd.setOnClickListener(addAccountListener);
                }
            }
        }
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Activity activity = getActivity();
        if(activity == null) return;

        View root = getView();
        if(root == null) return;

        // Only RESULT_OK acts here, so a cancelled consent changes nothing. Signing in again
        // fetches the account with the newly granted scope.
        if(resultCode == Activity.RESULT_OK) {
            // re-sync Google services and update shortcuts, now that we've enabled the requested permission
            setProgressVisible(true);
            GoogleAuthController.signInSilently(activity, accountName, signInCallback);

            // notify them their Google permissions have updated
            Toast.makeText(App.context,
                R.string.settings_perms_googleSignIn_addingShortcutsToast, Toast.LENGTH_SHORT).show();

            GoogleAuthController.refreshAccountLinks(activity, null, null);
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // With a null or empty name, the fragment logs, pops the back stack and returns null, so no view
        // is built.
        accountName = (args == null)? null : args.getString("authAccount");

        if(TextUtils.isEmpty(accountName)) {
            DebugLog.logError("Perms_GoogleSignIn", "Failed to retrieve pkg argument from fragment bundle");

            if(getFragmentManager() != null) {
                getFragmentManager().popBackStack();
            }

            return null;
        }

        // pull enabled Google scopes into sorted list for view representation
        accountEntries.clear();
        // Packs without an app are skipped. Every entry below therefore has a non-null appMeta()
        // for the sort and the row setup.
        for(Scope scope : GoogleAuthController.SCOPE_INFO.keySet()) {
            GoogleScopeInfoPack info = GoogleAuthController.SCOPE_INFO.get(scope);
            // the pack holds the app's link found when the controller was first used; an app
            // linked since then is taken from the store
            if(info != null && info.appMeta() == null && App.syncManager.get(info.pkg()) instanceof Link.AppMeta) {
                info = new GoogleScopeInfoPack(info.pkg(), App.syncManager.get(info.pkg()), info.scope(), info.groupId(), info.iconId(), info.checkId(), null);
            }
            if(info == null || info.appMeta() == null) continue;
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
                private void removeAccount(Activity activity, DialogInterface dialog, Task<?> task) {
                    Set<String> accounts = GoogleAuthController.getAccounts(activity);
                    accounts.remove(accountName);
                    GoogleAuthController.saveAccounts(activity, accounts);

                    for(String deepLinkId : GoogleAuthController.PACKAGE_SCOPES.keySet()) {
                        List<Link.DeepLink> removeLinks = GoogleAuthController.getAccountLinks(
                            accountName, deepLinkId);

                        App.syncManager.removeAll(removeLinks);
                    }

                    GoogleAuthController.refreshAccountLinks(activity, null, null);

                    App.broadcastManager.sendBroadcast(
                        new Intent("ninja.sesame.app.action.LINK_DATA_UPDATED")
                            .putExtra("ninja.sesame.app.extra.DATA",
                                "removed Google account"));

                    App.broadcastManager.sendBroadcast(
                        new Intent("ninja.sesame.app.action.STORE_PERSISTENT_DATA")
                            .putExtra("ninja.sesame.app.extra.DATA", "Perms_GoogleSignIn"));

                    dialog.dismiss();

                    if(getFragmentManager() != null) {
                        getFragmentManager().popBackStack();
                    }
                }

                @Override public void onClick(DialogInterface dialog, int which) {
                    Activity activity = getActivity();
                    if(activity == null) return;

                    if(TextUtils.isEmpty(accountName)) return;

                    setProgressVisible(true);

                    // Builds a client from this account's sign-in options and chains removeAccount
                    // onto the task revokeAccess() returns. The progress view stays up until the screen is
                    // left.
                    GoogleSignIn.getClient(activity, GoogleAuthController.signInOptions(accountName))
                        .revokeAccess().addOnCompleteListener((r)-> removeAccount(activity, dialog, r));
                }
            };

            @Override public void onClick(View v) {
                Activity activity = getActivity();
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
                ViewGroup group = (ViewGroup) view.findViewById(info.groupId());
                if(group == null) {
                    // not found in layout
                    iter.remove();
                    continue;
                }

                group.setVisibility(View.VISIBLE);
                info.setTmpViewGroup(group);

                ImageView icon = (ImageView) group.findViewById(R.id.imgIcon);
                icon.setImageURI(info.appMeta().getIconUri());

                TextView name = (TextView) group.findViewById(R.id.txtName);
                name.setText(info.appMeta().getDisplayLabel());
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

            if(getFragmentManager() != null) {
                getFragmentManager().popBackStack();
            }

            return null;
        }

        // Clears the container and re-adds the kept rows in label order. Rows whose pack was
        // dropped disappear from the screen.
        ViewGroup vgScopeSelection = (ViewGroup) view.findViewById(R.id.vgScopeSelection);
        vgScopeSelection.removeAllViews();

        for(GoogleScopeInfoPack app : accountEntries) {
            vgScopeSelection.addView(app.tmpViewGroup());
        }

        setTitle2(getString(R.string.app_fragName_perms_google));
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
     * leaves by popping the back stack.
     */
    private final OnCompleteListener<GoogleSignInAccount> signInCallback = new OnCompleteListener<GoogleSignInAccount>() {
        @Override public void onComplete(Task<GoogleSignInAccount> task) {
            setProgressVisible(false);

            try {
                // check callback data to update UI state
                account = task.getResult(ApiException.class);

                // hide progress indicator and load account details
                refreshAccountViews();
            } catch(Throwable error) {
                // abort with error message then kickback to settings root

                if(error instanceof ApiException) {
                    ApiException apiError = (ApiException) error;

                    int statusCode = apiError.getStatusCode();
                    // For the two codes named here, the account name is removed from the stored
                    // account set before leaving.
                    boolean isSignInRequired = statusCode == 4;
                    boolean isInvalidAccount = statusCode == 5;

                    DebugLog.logError("Perms_GoogleSignIn", "error %d: %s", statusCode,
                        CommonStatusCodes.getStatusCodeString(statusCode));

                    if(isSignInRequired || isInvalidAccount) {
                        // remove this Google account from stored prefs

                        if(!TextUtils.isEmpty(accountName)) {

                            Set<String> accounts = GoogleAuthController.getAccounts(App.context);
                            accounts.remove(accountName);
                            GoogleAuthController.saveAccounts(App.context, accounts);

                        }
                    }
                } else {
                    // some other presumably-runtime error
                    DebugLog.logStackTrace("Perms_GoogleSignIn", error);
                }

                Toast.makeText(App.context, R.string.settings_perms_googlePrefs_accountUnavailToast,
                    Toast.LENGTH_SHORT).show();

                if(getFragmentManager() != null) {
                    getFragmentManager().popBackStack();
                }
            }
        }
    };

    private final View.OnClickListener addAccountListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            // refreshAccountViews sets this tag only on rows whose scope is not yet granted.
            final Scope scope = (Scope) v.getTag();
            if(scope == null) return;

            Activity activity = getActivity();
            if(activity == null) return;

            GoogleSignInOptions signInOptions = GoogleAuthController.signInOptions(accountName);

            // Starts from this account's own sign-in options, so the consent flow targets
            // accountName. The result arrives in onActivityResult.
            GoogleSignInOptions.Builder newAccountOptions
                = new GoogleSignInOptions.Builder(signInOptions);

            newAccountOptions.requestScopes(scope);

            Intent addScopeIntent = GoogleSignIn.getClient(activity, newAccountOptions.build()).getSignInIntent();

            startActivityForResult(addScopeIntent, GOOGLE_SIGN_IN);
        }
    };
}
