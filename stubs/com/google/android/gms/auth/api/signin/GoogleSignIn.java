/* Stand-in for Google Sign-In: signs in one local account, no Google service. */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Part of the stand-in for Google Sign-In here.
 * Keeps the signed-in account's email in a SharedPreferences file of its own.
 */
public final class GoogleSignIn {

    private static final String PREFS = "google-sign-in-stand-in";
    private static final String KEY_EMAIL = "email";

    private GoogleSignIn() {
    }

    /** Returns the account signed in by {@link SignInStandInActivity}, or null. */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String email = prefs(context).getString(KEY_EMAIL, null);
        return email == null ? null : new GoogleSignInAccount(email);
    }

    /** Returns a client that signs in through {@link SignInStandInActivity}; options are unused. */
    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context.getApplicationContext());
    }

    static void signIn(Context context, String email) {
        prefs(context).edit().putString(KEY_EMAIL, email).apply();
    }

    static void signOut(Context context) {
        prefs(context).edit().remove(KEY_EMAIL).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
