/*
 * Uploads one recording to Google Drive outside the settings screen and records the outcome in the
 * recording database. The constructor builds a Drive client from the last signed-in Google
 * account, only when the Drive setting is enabled and such an account exists; without that client
 * upload does nothing. upload skips recordings already in upload state 2, asks Drive for new
 * contents, has buildUploadTask fill them from the local file and create the file in the folder
 * whose id AppSettings stores, and on success finishUpload either deletes the local copy and its
 * row or marks the row as uploaded.
 */
package polis.app.callrecorder.cloud.drive;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.data.AppSettings;
import polis.app.callrecorder.data.Recording;
import polis.app.callrecorder.data.RecordingDatabase;

public class DriveUploader {

    private AppSettings settings;
    private Context context;

    /**
     * Stays null unless initDriveClient found a signed-in account; upload checks it before any
     * Drive call.
     */
    private DriveResourceClient driveClient;

    public DriveUploader(Context context){
        this.context = context;
        settings = AppSettings.getInstance();
        settings.init(context);
        if(settings.isGoogleDriveEnabled()){
            initDriveClient();
        }
    }

    /**
     * Runs from the success listener after Drive has created the file; result itself isn't read.
     * With the delete setting on, both the local file and its database row go, and any exception
     * there is printed rather than rethrown; otherwise the new state makes later upload calls skip
     * this recording.
     */
    private void finishUpload(Recording recording, DriveFile result){

        RecordingDatabase database = new RecordingDatabase(context);
        if(settings.isGoogleDriveDeleteUploaded()) {
            AppLog.log("GoogleDrive", "Delete uploaded " + recording.getPath());
            try {
                new File(recording.getPath()).delete();
                database.deleteRecording(recording);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            AppLog.log("GoogleDrive", "Mark recording as uploaded" + recording.getPath());
            // 2 marks the recording as uploaded to Google Drive
            recording.setUploadState(2);
            database.updateRecording(recording);
        }
        database.close();

    }

    /**
     * Called from the continuation in upload, so contentsTask has already completed. The file is
     * copied into the new contents in 1024-byte chunks; a failed read fails the task.
     */
    private Task buildUploadTask(Task contentsTask, File file, Task previousTask){

        DriveFolder folder = DriveId.decodeFromString(settings.getGoogleDriveFolderId()).asDriveFolder();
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

    }

    /**
     * Public so a caller can build the client after signing in; with no signed-in account the
     * current driveClient is left as it was.
     */
    public void initDriveClient(){

        if (GoogleSignIn.getLastSignedInAccount(context) != null) {
            GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(context);
            driveClient = Drive.getDriveResourceClient(context, signInAccount);
        }
    }

    public void upload(Recording recording) {

        if(driveClient != null) {
            // 2 means the recording is already uploaded to Google Drive
            if(recording.getUploadState() != 2) {

                File file = new File(recording.getPath());

                // The continuation runs once contentsTask settles, success or not; if contents
                // creation failed, getResult inside buildUploadTask throws and the chain fails, so
                // finishUpload is never reached. upload itself returns at once without waiting for
                // any of it.
                Task<DriveContents> contentsTask = driveClient.createContents();

                    Tasks.whenAll(contentsTask).continueWithTask(previousTask -> {

                        return buildUploadTask(contentsTask,file,previousTask);

                    }).addOnSuccessListener((OnSuccessListener<DriveFile>) result -> finishUpload(recording,result));
            }

        }
    }
}
