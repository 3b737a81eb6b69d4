/* Stand-in for Google Sign-In: signs in one local account, no Google service. */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

/**
 * Part of the stand-in for Google Sign-In here.
 * Sign-in options. The stand-in asks for no scopes, so the options hold nothing.
 */
public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    private GoogleSignInOptions() {
    }

    /**
     * Builds {@link GoogleSignInOptions}; requested scopes are ignored.
     */
    public static class Builder {

        public Builder(GoogleSignInOptions options) {
        }

        /** Ignored: the local account needs no scopes. */
        public Builder requestScopes(Scope scope, Scope... more) {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
