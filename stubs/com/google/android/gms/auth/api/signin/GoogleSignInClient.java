/* Stand-in for Google Sign-In: signs in one local account, no Google service. */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Part of the stand-in for Google Sign-In here.
 * Starts the stand-in sign-in screen and signs out.
 */
public class GoogleSignInClient {

    private final Context context;
    GoogleSignInClient(Context context) {
        this.context = context;
    }

    /** Returns an intent for {@link SignInStandInActivity}; start it for a result. */
    public Intent getSignInIntent() {
        return new Intent(context, SignInStandInActivity.class);
    }

    /** Forgets the signed-in account; the returned task is already complete. */
    public Task<Void> signOut() {
        GoogleSignIn.signOut(context);
        return Tasks.forResult(null);
    }
}
