/* Stand-in for Google Sign-In: signs in one local account, no Google service. */
package com.google.android.gms.auth.api.signin;

/**
 * Part of the stand-in for Google Sign-In here.
 * A signed-in account, known only by its email.
 */
public class GoogleSignInAccount {

    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
