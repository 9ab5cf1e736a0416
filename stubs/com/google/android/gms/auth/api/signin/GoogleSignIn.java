// Stand-in for Play services' GoogleSignIn: the entry to the Google sign-in stand-in.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {

    private GoogleSignIn() {}

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    /** Reads the account out of the sign-in screen's result. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        return GoogleAccountsStandIn.fromResult(data);
    }
}
