/*
 * Checks the same seven permissions in two ways. The static hasAllPermissions gives a yes/no
 * answer for any Context. An instance bound to one Context lists which permissions are missing, in
 * a fixed order. handlePermissionResult turns the platform's grant results into an outcome: if all
 * requested permissions were granted it sets RESULT_OK and finishes, otherwise it opens a web page
 * and finishes. Both paths act only when the bound context is a PermissionsActivity; for any other
 * context the result has no effect.
 */
package polis.app.callrecorder.permissions;

import android.Manifest.permission;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

/**
 * Checks the app's permissions and handles the request result.
 */

public class PermissionsChecker {

    /**
     * Set once in the constructor. The instanceof checks below decide whether a result can finish
     * an activity.
     */
    private Context context = null;

    public PermissionsChecker(Context con)
    {
        context = con;
    }

    public static boolean hasAllPermissions(Context con)
    {

        // The && chain stops at the first permission that is not granted. This list must match
        // getMissingPermissions: a permission added to only one of them would leave
        // hasAllPermissions false while the request asks for nothing.
        return
                ContextCompat.checkSelfPermission(con, android.Manifest.permission.RECORD_AUDIO) ==
                        PackageManager.PERMISSION_GRANTED
                        &&
                        ContextCompat.checkSelfPermission(con, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                                PackageManager.PERMISSION_GRANTED
                        &&
                        ContextCompat.checkSelfPermission(con, android.Manifest.permission.READ_PHONE_STATE) ==
                                PackageManager.PERMISSION_GRANTED
                        &&
                        ContextCompat.checkSelfPermission(con, android.Manifest.permission.READ_CONTACTS) ==
                                PackageManager.PERMISSION_GRANTED
                        &&
                        ContextCompat.checkSelfPermission(con, permission.INTERNET) ==
                                PackageManager.PERMISSION_GRANTED
                        &&
                        ContextCompat.checkSelfPermission(con, permission.ACCESS_NETWORK_STATE) ==
                                PackageManager.PERMISSION_GRANTED
                        &&
                        ContextCompat.checkSelfPermission(con, permission.MODIFY_AUDIO_SETTINGS) ==
                                PackageManager.PERMISSION_GRANTED
                ;
    }

    private void finishWithGranted()
    {
        // Only a PermissionsActivity can be given a result and finished. For any other context the
        // call does nothing.
        if (context instanceof PermissionsActivity) {
            ((PermissionsActivity) context).setResult(PermissionsActivity.RESULT_OK);
            ((PermissionsActivity) context).finish();
        }
    }

    public ArrayList<String> getMissingPermissions() {

        // Builds a new list on each call, empty when everything is granted, in the order of the
        // checks below. For example, if only contacts and audio settings are missing it returns
        // [READ_CONTACTS, MODIFY_AUDIO_SETTINGS].
        ArrayList<String> permissions = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.RECORD_AUDIO);
        }
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) !=
                PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.READ_PHONE_STATE);
        }
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS) !=
                PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.READ_CONTACTS);
        }
        if (ContextCompat.checkSelfPermission(context, permission.INTERNET) !=
                PackageManager.PERMISSION_GRANTED) {
            permissions.add(permission.INTERNET);
        }
        if (ContextCompat.checkSelfPermission(context, permission.ACCESS_NETWORK_STATE) !=
                PackageManager.PERMISSION_GRANTED) {
            permissions.add(permission.ACCESS_NETWORK_STATE);
        }
        if (ContextCompat.checkSelfPermission(context, permission.MODIFY_AUDIO_SETTINGS) !=
                PackageManager.PERMISSION_GRANTED) {
            permissions.add(permission.MODIFY_AUDIO_SETTINGS);
        }

        return permissions;
    }

    /**
     * requestCode is ignored. An empty permissions array, a cancelled request, counts as not
     * granted.
     */
    public void handlePermissionResult(int requestCode,
                                       String[] permissions,
                                       int[] grantResults)
    {
        // Starts true only for a non-empty array, then is ANDed with each result. Results
        // [GRANTED, DENIED] go true, true, false. grantResults must be at least as long as
        // permissions, or the indexing fails.
        boolean allPermissionsGranted = permissions.length > 0;

        if (permissions.length > 0) {
            for (int i = 0; i < permissions.length; i++) {
                allPermissionsGranted &= grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }
        if (allPermissionsGranted) {
            finishWithGranted();
        }
        else{
            // On any denial or cancellation a web page is opened and the activity finishes without
            // setting a result, so its caller gets the default RESULT_CANCELED.
            if (context instanceof PermissionsActivity) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://vendor.example/call-recorder-permissions/"));
                // Started from the activity's own context, which the instanceof check guarantees,
                // so no new-task flag is needed.
                context.startActivity(intent);
                ((PermissionsActivity) context).finish();
            }
        }
    }

}
