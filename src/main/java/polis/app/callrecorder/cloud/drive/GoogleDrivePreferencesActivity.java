/*
 * Provides the Google Drive preferences screen, where the user links or unlinks a Google account
 * and can push every stored recording to Drive by hand. Sign-in asks for the Drive file scope;
 * once it returns, the dependent preferences are switched on and a non-trashed "CallRecorder"
 * folder is found in the Drive root or created, its encoded id saved in AppSettings. Manual sync
 * runs on a worker thread behind a progress dialog, uploading each recording whose file name isn't
 * yet in that folder. Unlinking signs out, clears the stored account and cancels the scheduled
 * Drive task.
 */
package polis.app.callrecorder.cloud.drive;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import polis.app.callrecorder.R;
import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.cloud.GCMService;
import polis.app.callrecorder.data.AppSettings;
import polis.app.callrecorder.data.Recording;
import polis.app.callrecorder.data.RecordingDatabase;

public class GoogleDrivePreferencesActivity extends AppCompatActivity {

    private void goBack(View v){
        onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The dark theme has to be set before super.onCreate so it applies to the layout inflated
        // below.
        AppSettings settings = AppSettings.getInstance();
        settings.init(getApplicationContext());
        if(settings.isDarkTheme())
            setTheme(R.style.AppThemeDark);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general);

        Toolbar mainToolbar = (Toolbar) findViewById(R.id.toolbar_general);
        mainToolbar.setTitle(getString(R.string.settings));
        setSupportActionBar(mainToolbar);


        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mainToolbar.setNavigationOnClickListener(v -> goBack(v));

        // The support fragment manager is needed here because DriveSettingsFragment extends
        // PreferenceFragmentCompat.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_main_general, new DriveSettingsFragment()).commit();

    }

    public static class DriveSettingsFragment extends PreferenceFragmentCompat {

        AppSettings appSettings;

        /**
         * Reassigned from the stored folder id on every pass of the manual sync loop.
         */
        private DriveFolder driveFolder; //CallRecorder folder
        /**
         * Only startSignIn assigns it; onLinkClick signs out through it when unlinking.
         */
        private GoogleSignInClient signInClient;
        /**
         * Null until initDriveClient or a successful sign-in result supplies it; the folder
         * lookup, folder creation and sync queries call it directly, while uploadFile checks it
         * for null first.
         */
        private DriveResourceClient driveClient;
        private ProgressDialog progressDialog;

        private Preference linkPreference;
        private Preference syncPreference;
        private Preference wifiOnlyPreference;
        private Preference deleteUploadedPreference;

        /**
         * Left empty on purpose: the preferences are inflated in onCreate instead.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        }


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Has to come first, since every findPreference below needs the inflated entries.
            addPreferencesFromResource(R.xml.google_drive_preferances);

            appSettings = AppSettings.getInstance();
            appSettings.init(getContext());

            // When Drive is already enabled, interactive sign-in starts again while
            // initDriveClient builds a client from the last account straight away, so a client can
            // exist before the sign-in result arrives.
            if(appSettings.isGoogleDriveEnabled()){
                startSignIn();
                initDriveClient();
            }

            linkPreference = (Preference) findPreference("google_drive_link");
            linkPreference.setOnPreferenceClickListener(preference -> onLinkClick(preference));

            syncPreference = (Preference) findPreference("google_drive_sync");
            syncPreference.setOnPreferenceClickListener(preference -> onSyncClick(preference));

            wifiOnlyPreference = (Preference) findPreference("google_drive_wifi_only");

            deleteUploadedPreference = (Preference) findPreference("google_drive_delete_uploaded_records");
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data){
            switch (requestCode) {
                // 100 is the request code startSignIn passes, so only that result is handled and
                // every other code is ignored.
                case 100:

                    AppLog.log("GoogleDrive!!!","Sign in request code is OK");
                    // A cancelled or failed sign-in leaves the enabled setting and the preference
                    // states as they were.
                    if (resultCode == Activity.RESULT_OK) {
                        AppLog.log("GoogleDrive!!!","Signed in successfully.");
                        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(getContext());
                        if(signInAccount != null) {
                            driveClient = Drive.getDriveResourceClient(getActivity(), signInAccount);
                            AppLog.log("GoogleDrive!!!","signInAccount is not null");
                        }

                        // Reached whether or not an account was found just above; onSignedIn then
                        // works with whatever driveClient currently holds.
                        onSignedIn();
                    }
                    break;
            }
        }

        private void startSignIn() {

            AppLog.log("GoogleDrive!!!", "Start sign in" );

            signInClient = buildSignInClient();
            // The sign-in result comes back through onActivityResult under request code 100.
            startActivityForResult(signInClient.getSignInIntent(), 100);

        }

        private GoogleSignInClient buildSignInClient() {
            GoogleSignInOptions signInOptions =
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestScopes(Drive.SCOPE_FILE)
                            .build();

            return GoogleSignIn.getClient(getContext(), signInOptions);
        }

        private void onSignedIn(){

            AppLog.log("GoogleDrive!!!", "Set up google drive..." );
            // Stored before the folder lookup, so the setting stays on even if finding or creating
            // the folder later fails.
            appSettings.setGoogleDriveEnabled(true);

            linkPreference.setSummary(getString(R.string.logout));
            linkPreference.setTitle(getString(R.string.google_drive_unlink));

            syncPreference.setEnabled(true);
            wifiOnlyPreference.setEnabled(true);
            deleteUploadedPreference.setEnabled(true);

            // The listener is tied to the activity, so the callback is dropped if the activity
            // stops before the root folder arrives.
            driveClient.getRootFolder().addOnSuccessListener(getActivity(), folder -> onFolderFound(folder));
        }

        private void onFolderFound(DriveFolder folder) {

            findCallRecorderFolder(folder);

        }

        private void onFolderCreated(DriveFolder folder) {
            // This encoded id is what onSyncClick checks for and what both upload paths decode to
            // find the target folder.
            appSettings.setGoogleDriveFolderId(folder.getDriveId().encodeToString());
            AppLog.log("GoogleDrive!!!","Folder created!!!");
        }

        /**
         * Matches only direct children of the given folder whose title is exactly CallRecorder,
         * whose type is a Drive folder and that aren't trashed; when several match, the first is
         * used. An empty result and a failed query both lead to creating a new folder.
         */
        private void findCallRecorderFolder(DriveFolder folder){

            AppLog.log("GoogleDrive!!!","!!! Check if CallRecorder already exists in google drive");

            //Check if folder already exists

            Query q = new Query.Builder()
                    .addFilter(Filters
                            .and(
                                    Filters.eq(SearchableField.TITLE,"CallRecorder"),
                                    Filters.eq(SearchableField.MIME_TYPE, "application/vnd.google-apps.folder"),
                                    Filters.eq(SearchableField.TRASHED, false)))
                    .build();

            driveClient.queryChildren(folder, q).addOnSuccessListener(getActivity(), buffer -> {

                if(buffer.getCount() > 0){
                    appSettings.setGoogleDriveFolderId(buffer.get(0).getDriveId().encodeToString());
                    AppLog.log("GoogleDrive!!!","!!!!!!folder CallRecorder already exists with id: " + appSettings.getGoogleDriveFolderId());
                }
                else {
                    createCallRecorderFolder();
                    AppLog.log("GoogleDrive!!!","folder CallRecorder created with id: " + appSettings.getGoogleDriveFolderId());
                }

                // The metadata buffer has to be released after use, and this runs on both
                // branches.
                buffer.release();

            }).addOnFailureListener(getActivity(), new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    createCallRecorderFolder();

                    AppLog.log("GoogleDrive!!!","folder CallRecorder created with id: " + appSettings.getGoogleDriveFolderId());
                }
            });

        }

        /**
         * Returning false leaves the click unconsumed in both branches. Linking only starts
         * sign-in here; the actual switch-on happens in onActivityResult.
         */
        private boolean onLinkClick(Preference preference) {

            if(appSettings.isGoogleDriveEnabled()) {
                appSettings.setGoogleDriveEnabled(false);
                signInClient.signOut();
                appSettings.setGoogleDriveAccount(null);

                linkPreference.setSummary(getString(R.string.login));
                linkPreference.setTitle(getString(R.string.google_drive_link));

                syncPreference.setEnabled(false);
                wifiOnlyPreference.setEnabled(false);
                deleteUploadedPreference.setEnabled(false);

                // Removes any pending one-off Drive upload so it can't run after the account is
                // unlinked.
                GCMService.cancelGoogleDriveSync(getContext());
            }
            else
                startSignIn();

            return false;
        }

        private boolean onSyncClick(Preference preference) {
            // A tap does nothing until the CallRecorder folder's id is stored, which every query
            // decodes.
            if (appSettings.getGoogleDriveFolderId() != null)
                startSyncWithProgress();
            return false;
        }

        private void startSyncWithProgress(){
            // Not cancellable, so the screen stays blocked until runSync dismisses the dialog.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);

            progressDialog.show();

            // The database read and the whole query loop run on this worker thread, off the main
            // thread.
            new Thread(() -> runSync()).start();
        }

        private void runSync(){

            syncAllRecordings();

            // Dismissal has to happen on the UI thread. syncAllRecordings returns once every query
            // has been sent, not when uploads finish, so uploads can still be running after the
            // dialog closes.
            getActivity().runOnUiThread(() -> dismissProgress());
        }

        private void dismissProgress(){
            progressDialog.dismiss();
        }

        private void syncAllRecordings() {

            //Check if recording already exists in google drive

            List<Recording> list = new ArrayList<>();
            RecordingDatabase database = new RecordingDatabase(getContext());
            list.addAll(database.getAllRecordings());
            // Progress counts recordings whose query has been sent: with 3 recordings the maximum
            // is 3 and progress steps 1, 2, 3.
            progressDialog.setMax(list.size());
            int count = 0;
            for(Recording recording : list) {

                count++;

                progressDialog.setProgress(count);

                // Only the file name is matched in Drive, so a recording whose name already exists
                // there is skipped even if its contents differ.
                File file = new File(recording.getPath());
                String fileName = file.getName();

                Query q = new Query.Builder()
                        .addFilter(Filters.eq(SearchableField.TITLE, fileName))
                        .build();

                // Decoded afresh on every pass; onSyncClick only starts a sync when the stored id
                // is set.
                driveFolder = DriveId.decodeFromString(appSettings.getGoogleDriveFolderId()).asDriveFolder();

                driveClient.queryChildren(driveFolder, q)
                        .addOnSuccessListener(getActivity(), buffer -> {

                            handleFileQueryResult(fileName, file, recording, buffer);

                        }).addOnFailureListener(getActivity(), new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        AppLog.log("GoogleDrive!!!", "file for upload: " + fileName);
                    }
                });
            }

            // Closing here is fine because the rows were already copied into the list;
            // onUploadComplete opens its own database later.
            database.close();

        }

        private void handleFileQueryResult(String fileName, File file, Recording recording, MetadataBuffer buffer) {

            // The recording's upload state isn't consulted; only whether Drive already has a file
            // of that name decides.
            if(buffer.getCount() > 0){
                AppLog.log("GoogleDrive!!!", "!!!!!!file already exists with name: " + fileName);
            }
            else {
                uploadFile(file, recording);
                AppLog.log("GoogleDrive!!!", "file for upload: " + fileName);
            }

            // Released whichever branch ran, as the metadata buffer requires.
            buffer.release();
        }

        /**
         * Does nothing when no Drive client exists. Otherwise it creates new contents, copies the
         * local file into them in 1024-byte chunks, then creates the file in the stored folder. A
         * failed read fails the upload, and nothing is created.
         */
        public void uploadFile(File file, Recording recording) {

            if (driveClient != null) {

                Task contentsTask = driveClient.createContents();

                // As in DriveUploader, the continuation runs once contentsTask settles; a failed
                // contents request makes getResult throw, and the chain ends in logUploadError.
                Tasks.whenAll(contentsTask).continueWithTask(previousTask -> {

                    DriveFolder folder = DriveId.decodeFromString(appSettings.getGoogleDriveFolderId()).asDriveFolder();
                    DriveContents contents = (DriveContents) contentsTask.getResult();
                    OutputStream source = contents.getOutputStream();

                    try (FileInputStream fIn = new FileInputStream(file)) {

                        int read = 0;
                        byte[] bytes = new byte[1024];

                        while ((read = fIn.read(bytes)) != -1) {
                            source.write(bytes, 0, read);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        return Tasks.forException(e);
                    }

                    MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                            .setTitle(file.getName())
                            .setMimeType("audio/file")
                            .build();

                    return driveClient.createFile(folder, changeSet, contents);

                }).addOnSuccessListener(result -> onUploadComplete(file, recording, result)).addOnFailureListener(exception -> logUploadError(exception));
            }

        }

        /**
         * Only marks the recording as uploaded, and only while the fragment is still attached.
         * Unlike DriveUploader.finishUpload, it never deletes the local file, whatever the delete
         * setting.
         */
        private void onUploadComplete(File file, Recording recording, DriveFile result) {

            AppLog.log("GoogleDrive!!!", "file uploaded to Google Drive and market as uploaded: " + file.getName());

            if(getContext() != null) {
                RecordingDatabase database = new RecordingDatabase(getContext().getApplicationContext());
                // 2 marks the recording as uploaded to Google Drive
                recording.setUploadState(2);
                database.updateRecording(recording);
                database.close();
            }
        }

        private static void logUploadError(Exception exception) {
            AppLog.log("GoogleDrive!!!", "Unable to upload file to Google Drive");
            exception.printStackTrace();
        }

        private void createCallRecorderFolder() {
            // Looks the root folder up again and creates CallRecorder directly under it; if the
            // root lookup fails, getResult throws and logFolderCreationError runs instead of
            // onFolderCreated.
            driveClient.getRootFolder().continueWithTask(task -> {

                DriveFolder parentFolder = task.getResult();
                MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                        .setTitle("CallRecorder")
                        .setMimeType("application/vnd.google-apps.folder")
                        .build();
                return driveClient.createFolder(parentFolder, changeSet);
            }).addOnSuccessListener(getActivity(), folder -> onFolderCreated(folder)).addOnFailureListener(getActivity(), exception -> logFolderCreationError(exception));
        }

        private static void logFolderCreationError(Exception exception) {
            AppLog.log("GoogleDrive!!!", "Unable to create folder");
            exception.printStackTrace();
        }

        private void initDriveClient(){

            // Leaves driveClient null when no account has signed in, and the sync and folder steps
            // depend on it being set.
            if (GoogleSignIn.getLastSignedInAccount(getContext()) != null) {
                GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(getContext());
                driveClient = Drive.getDriveResourceClient(getActivity(), signInAccount);
            }
        }

    }

}
