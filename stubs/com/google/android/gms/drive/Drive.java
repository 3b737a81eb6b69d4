/* Stand-in for Google Drive Android API: keeps files in a local folder. */
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import java.io.File;

/**
 * Part of the stand-in for the Google Drive Android API here.
 * Entry point of the Drive stand-in. Each account gets its own folder under
 * {@code files/google-drive/} in the app's private storage.
 */
public final class Drive {

    /** Scope the app asks for at sign-in; kept for the sign-in options. */
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");

    private Drive() {
    }

    /** Returns a client whose root folder is the local folder of the given account. */
    public static DriveResourceClient getDriveResourceClient(Context context,
                                                             GoogleSignInAccount account) {
        File store = new File(context.getFilesDir(), "google-drive");
        return new DriveResourceClient(new File(store, account.getEmail().replace('/', '_')));
    }
}
