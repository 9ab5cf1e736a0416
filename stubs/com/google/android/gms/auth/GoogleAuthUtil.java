// Stand-in for Play services' GoogleAuthUtil (play-services-auth-base): the OAuth token service.
// Tokens come from GoogleAccountsStandIn, for scopes the account granted the app; the web API
// stand-in accepts them.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleAccountsStandIn;

import java.io.IOException;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {}

    /** @param scope "oauth2:" and the scope URIs, space separated */
    public static String getToken(Context context, Account account, String scope) throws IOException, GoogleAuthException {
        return GoogleAccountsStandIn.issueToken(context, account, scope);
    }
}
