// Stand-in for Play services' GoogleSignInClient: signs a device account in (silently, from the
// grants GoogleAccountsStandIn holds, or through the sign-in intent the host's part answers) and
// revokes the app's access.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class GoogleSignInClient {

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.options = options;
    }

    /** Succeeds when the account is on the device and was granted every scope asked for. */
    public Task<GoogleSignInAccount> silentSignIn() {
        return GoogleAccountsStandIn.silentSignIn(context, options.getAccountName(), options.getScopes());
    }

    /** The intent of the sign-in and consent screen; the host's part answers it. */
    public Intent getSignInIntent() {
        final List<String> scopes = new ArrayList<>();
        for (Scope scope : options.getScopes()) {
            scopes.add(scope.getScopeUri());
        }
        return new Intent(GoogleAccountsStandIn.ACTION_SIGN_IN)
                .putExtra(GoogleAccountsStandIn.EXTRA_ACCOUNT_NAME, options.getAccountName())
                .putStringArrayListExtra(GoogleAccountsStandIn.EXTRA_SCOPES, new ArrayList<>(scopes));
    }

    /** Drops every scope the account granted the app. */
    public Task<Void> revokeAccess() {
        return GoogleAccountsStandIn.revoke(options.getAccountName());
    }
}
