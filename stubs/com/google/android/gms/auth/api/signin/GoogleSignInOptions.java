// Stand-in for Play services' GoogleSignInOptions (play-services-auth): which account a sign-in
// is for and which scopes it asks for.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class GoogleSignInOptions {

    /**
     * Only openid here; Play services' default sign-in also asks for the profile scope.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN =
            new GoogleSignInOptions(Collections.singleton(new Scope("openid")), null, false);

    private final Set<Scope> scopes;
    private final String accountName;
    private final boolean email;

    private GoogleSignInOptions(Set<Scope> scopes, String accountName, boolean email) {
        this.scopes = Collections.unmodifiableSet(new LinkedHashSet<>(scopes));
        this.accountName = accountName;
        this.email = email;
    }

    public Set<Scope> getScopes() {
        return scopes;
    }

    public String getAccountName() {
        return accountName;
    }

    public static final class Builder {
        private final Set<Scope> scopes = new LinkedHashSet<>();
        private String accountName;
        private boolean email;

        public Builder(GoogleSignInOptions options) {
            scopes.addAll(options.scopes);
            accountName = options.accountName;
            email = options.email;
        }

        /**
         * Only sets a flag here; Play services adds the email scope.
         */
        public Builder requestEmail() {
            email = true;
            return this;
        }

        public Builder setAccountName(String accountName) {
            this.accountName = accountName;
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            this.scopes.add(scope);
            Collections.addAll(this.scopes, scopes);
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(scopes, accountName, email);
        }
    }
}
