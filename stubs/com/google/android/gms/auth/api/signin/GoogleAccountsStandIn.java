// Stand-in for the Google account side of Play services (sign-in, consent and the token service),
// which can't be had here. Not a member of the real library. The device's Google accounts are the
// AccountManager's accounts of type "com.google" (the host's part adds them); this class keeps the
// scopes each account granted the app and the tokens issued for them, which the web API stand-in
// looks up with tokenInfo.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class GoogleAccountsStandIn {

    public static final String ACCOUNT_TYPE = "com.google";
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_ACCOUNT_NAME = "authAccount";
    public static final String EXTRA_SCOPES = "scopes";

    /** A granted token: the account and the scopes it may read. */
    public static final class TokenInfo {
        public final String email;
        public final Set<String> scopes;

        TokenInfo(String email, Set<String> scopes) {
            this.email = email;
            this.scopes = scopes;
        }
    }

    private static final Map<String, Set<Scope>> grants = new HashMap<>();
    private static final Map<String, TokenInfo> tokens = new HashMap<>();

    private GoogleAccountsStandIn() {}

    /**
     * The host's part of the sign-in screen: the user picks the account the intent names (or the
     * first device account) and consents to the scopes it asks for.
     *
     * @return the result code and data the screen returns: RESULT_CANCELED with null data when the
     *         device has no such account
     */
    public static Intent consent(Context context, Intent signInIntent) {
        String email = signInIntent.getStringExtra(EXTRA_ACCOUNT_NAME);
        if (email == null) {
            Account[] accounts = deviceAccounts(context);
            email = accounts.length == 0 ? null : accounts[0].name;
        }
        if (email == null || !isOnDevice(context, email)) {
            return null;
        }
        final List<String> asked = signInIntent.getStringArrayListExtra(EXTRA_SCOPES);
        synchronized (GoogleAccountsStandIn.class) {
            Set<Scope> granted = grants.get(email);
            if (granted == null) {
                granted = new LinkedHashSet<>();
                grants.put(email, granted);
            }
            if (asked != null) {
                for (String uri : asked) {
                    granted.add(new Scope(uri));
                }
            }
        }
        return new Intent().putExtra(EXTRA_ACCOUNT_NAME, email);
    }

    /** The result code that goes with {@link #consent}'s data. */
    public static int resultCode(Intent consentData) {
        return consentData == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
    }

    /** The web API stand-in's check of a bearer token: null when it was never issued. */
    public static synchronized TokenInfo tokenInfo(String token) {
        return token == null ? null : tokens.get(token);
    }

    /** Forgets every grant and token. */
    public static synchronized void reset() {
        grants.clear();
        tokens.clear();
    }

    static Task<GoogleSignInAccount> silentSignIn(Context context, String email, Collection<Scope> asked) {
        if (email == null) {
            return Tasks.forException(new ApiException(CommonStatusCodes.SIGN_IN_REQUIRED, "no account named"));
        }
        if (!isOnDevice(context, email)) {
            return Tasks.forException(new ApiException(CommonStatusCodes.INVALID_ACCOUNT, "no such account on the device"));
        }
        synchronized (GoogleAccountsStandIn.class) {
            final Set<Scope> granted = grants.get(email);
            if (granted == null || !granted.containsAll(withoutBasic(asked))) {
                return Tasks.forException(new ApiException(CommonStatusCodes.SIGN_IN_REQUIRED, "consent required"));
            }
            return Tasks.forResult(new GoogleSignInAccount(email, granted));
        }
    }

    static Task<GoogleSignInAccount> fromResult(Intent data) {
        final String email = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT_NAME);
        if (email == null) {
            return Tasks.forException(new ApiException(12501, "sign-in cancelled"));
        }
        synchronized (GoogleAccountsStandIn.class) {
            final Set<Scope> granted = grants.get(email);
            return Tasks.forResult(new GoogleSignInAccount(email, granted == null ? new LinkedHashSet<>() : granted));
        }
    }

    static synchronized Task<Void> revoke(String email) {
        if (email != null) {
            grants.remove(email);
            tokens.values().removeIf(info -> info.email.equals(email));
        }
        return Tasks.forResult(null);
    }

    public static String issueToken(Context context, Account account, String scope) throws GoogleAuthException {
        if (account == null || !isOnDevice(context, account.name)) {
            throw new GoogleAuthException("BadUsername");
        }
        if (scope == null || !scope.startsWith("oauth2:")) {
            throw new GoogleAuthException("Unknown scope format: " + scope);
        }
        final Set<String> asked = new LinkedHashSet<>(Arrays.asList(scope.substring("oauth2:".length()).trim().split("\\s+")));
        asked.remove("");
        synchronized (GoogleAccountsStandIn.class) {
            final Set<Scope> granted = grants.get(account.name);
            for (String uri : asked) {
                if (granted == null || !granted.contains(new Scope(uri))) {
                    throw new GoogleAuthException("NeedPermission: " + uri);
                }
            }
            final String token = "ya29.standin." + UUID.randomUUID();
            tokens.put(token, new TokenInfo(account.name, asked));
            return token;
        }
    }

    private static List<Scope> withoutBasic(Collection<Scope> scopes) {
        final List<Scope> list = new ArrayList<>(scopes);
        list.remove(new Scope("openid"));
        return list;
    }

    private static Account[] deviceAccounts(Context context) {
        return AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
    }

    private static boolean isOnDevice(Context context, String email) {
        for (Account account : deviceAccounts(context)) {
            if (account.name.equals(email)) {
                return true;
            }
        }
        return false;
    }
}
