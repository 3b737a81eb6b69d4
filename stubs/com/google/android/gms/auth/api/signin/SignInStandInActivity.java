/* Stand-in for Google Sign-In: signs in one local account, no Google service. */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.os.Bundle;

/**
 * Part of the stand-in for Google Sign-In here.
 * Sign-in screen of the stand-in: signs in the local account at once and finishes with
 * RESULT_OK.
 */
public class SignInStandInActivity extends Activity {

    static final String LOCAL_EMAIL = "local@this.device";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleSignIn.signIn(this, LOCAL_EMAIL);
        setResult(RESULT_OK);
        finish();
    }
}
