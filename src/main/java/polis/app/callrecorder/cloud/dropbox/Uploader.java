package polis.app.callrecorder.cloud.dropbox;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.data.Recording;
import polis.app.callrecorder.data.RecordingDatabase;

/**
 * Uploads one recording to the app folder under its file name, then marks it uploaded.
 */
public class Uploader extends AsyncTask<Void, Void, Boolean> {

    private final Context context;
    private final DbxClientV2 client;
    private final Recording recording;

    public Uploader(Context context, DbxClientV2 client, Dropbox dropbox, Recording recording) {
        this.context = context;
        this.client = client;
        this.recording = recording;
    }

    /**
     * A failed upload is only logged; the recording's row stays as it was.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        if (client == null) {
            AppLog.log("Dropbox", "No Dropbox client, account not linked");
            return false;
        }

        File file = new File(recording.getPath());
        try (InputStream in = new FileInputStream(file)) {
            client.files().uploadBuilder("/" + file.getName())
                    .withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(in);
        } catch (Exception e) {
            AppLog.log("Dropbox", "Unable to upload " + file.getName() + ": " + e);
            return false;
        }

        RecordingDatabase database = new RecordingDatabase(context);
        // 1 marks the recording as uploaded to Dropbox
        recording.setUploadState(1);
        database.updateRecording(recording);
        database.close();

        AppLog.log("Dropbox", "file uploaded to Dropbox and marked as uploaded: " + file.getName());
        return true;
    }
}
