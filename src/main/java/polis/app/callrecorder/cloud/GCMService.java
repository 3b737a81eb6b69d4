/*
 * Schedules and runs one-off background uploads of a single recording to Dropbox or Google Drive
 * through GcmNetworkManager. Each schedule call stores the recording id in the task extras under
 * its service's tag, and the matching cancel call removes pending work by that same tag. When a
 * task runs, onRunTask reloads the recording by id, stops if it is gone, and hands it to the
 * Dropbox Uploader or to DriveUploader depending on the tag, provided that service is still
 * enabled in AppSettings.
 */
package polis.app.callrecorder.cloud;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.TaskParams;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.cloud.drive.DriveUploader;
import polis.app.callrecorder.cloud.dropbox.Dropbox;
import polis.app.callrecorder.cloud.dropbox.DropboxClientFactory;
import polis.app.callrecorder.cloud.dropbox.Uploader;
import polis.app.callrecorder.data.AppSettings;
import polis.app.callrecorder.data.Recording;
import polis.app.callrecorder.data.RecordingDatabase;

public class GCMService extends GcmTaskService {

    /**
     * Cancels by tag and service class, so only pending Dropbox one-offs are removed; a scheduled
     * Drive task stays.
     */
    public static void cancelDropboxSync(Context context){
        //Cancels the scheduled one-off task.
        GcmNetworkManager.getInstance(context)
                .cancelTask("oneoff_sync_dropbox", GCMService.class);
    }

    /**
     * Settings are read at scheduling time, so the Wi-Fi-only choice in force now fixes this
     * task's network requirement even if it changes later.
     */
    public static void scheduleDropboxSync(Context context, long id){

        AppSettings appSettings = AppSettings.getInstance();
        appSettings.init(context);

        Bundle extras = new Bundle();
        extras.putLong("id", id);

        try {
            OneoffTask task;
            // The two builders differ only in the required network value: 1 when Dropbox is set to
            // Wi-Fi only, 2 otherwise. Both allow the task to run anywhere from 0 to 3600 seconds
            // after scheduling, and setPersisted(false) means it is not kept across a reboot.
            if(appSettings.isDropboxWifiOnly())
                task = new OneoffTask.Builder()
                        .setService(GCMService.class)
                        .setTag("oneoff_sync_dropbox")
                        .setExecutionWindow(0, 3600L)
                        .setRequiredNetwork(1)
                        .setPersisted(false)
                        .setExtras(extras)
                        .setRequiresCharging(false)
                        .build();
            else
                task = new OneoffTask.Builder()
                        .setService(GCMService.class)
                        .setTag("oneoff_sync_dropbox")
                        .setExecutionWindow(0, 3600L)
                        .setRequiredNetwork(2)
                        .setPersisted(false)
                        .setExtras(extras)
                        .setRequiresCharging(false)
                        .build();

            GcmNetworkManager.getInstance(context).schedule(task);
            AppLog.log("GCMService", "!!!oneoff Dropbox task scheduled");
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Mirrors the Dropbox cancel but matches only the Drive tag.
     */
    public static void cancelGoogleDriveSync(Context context){
        //Cancels the scheduled one-off task.
        GcmNetworkManager.getInstance(context)
                .cancelTask("oneoff_sync_google_drive", GCMService.class);
    }

    public static void scheduleGoogleDriveSync(Context context, long id){

        AppSettings appSettings = AppSettings.getInstance();
        appSettings.init(context);

        Bundle extras = new Bundle();
        extras.putLong("id", id);

        try {
            OneoffTask task;
            // Same choice as for Dropbox, driven by the Drive Wi-Fi-only setting: 1 when set, 2
            // otherwise.
            if(appSettings.isGoogleDriveWifiOnly())
                task = new OneoffTask.Builder()
                        .setService(GCMService.class)
                        .setTag("oneoff_sync_google_drive")
                        .setExecutionWindow(0, 3600L)
                        .setRequiredNetwork(1)
                        .setPersisted(false)
                        .setExtras(extras)
                        .setRequiresCharging(false)
                        .build();
            else
                task = new OneoffTask.Builder()
                        .setService(GCMService.class)
                        .setTag("oneoff_sync_google_drive")
                        .setExecutionWindow(0, 3600L)
                        .setRequiredNetwork(2)
                        .setPersisted(false)
                        .setExtras(extras)
                        .setRequiresCharging(false)
                        .build();

            GcmNetworkManager.getInstance(context).schedule(task);
            AppLog.log("GCMService", "!!!oneoff Google Drive task scheduled");
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onInitializeTasks() {
        super.onInitializeTasks();
    }

    @Override
    public int onRunTask(TaskParams params) {

        AppLog.log("GCMService","Dropbox, Google Drive onRunTask!!!");

        // Both schedule methods always put "id" in the extras; a task without it would read 0
        // here.
        long id = params.getExtras().getLong("id");
        AppLog.log("id ",String.valueOf(id));

        RecordingDatabase database = new RecordingDatabase(getApplicationContext());
        Recording recording = database.getRecording(id);
        // The database is closed right after the lookup; the loaded Recording object is all the
        // uploaders receive.
        database.close();

        // A missing row or path means the recording was removed after the task was scheduled, so
        // the task returns 2 without uploading anything.
        if(recording == null || recording.getPath() == null) {
            AppLog.log("GCMService","Record was deleted" );
            return 2;
        }
        else
            AppLog.log("GCMService",recording.getName() );

        AppSettings appSettings = AppSettings.getInstance();
        appSettings.init(getApplicationContext());

        // The enabled check happens at run time, so a service switched off after scheduling is
        // skipped while the task still returns 0.
        if(params.getTag().equals("oneoff_sync_dropbox")) {
            if(appSettings.isDropboxEnabled()) {
                AppLog.log("Execute Dropbox upload ", recording.getName() );
                Dropbox djClient = new Dropbox(getApplicationContext());
                // The Dropbox client comes from DropboxClientFactory; onRunTask returns as soon as
                // execute has been called.
                Uploader djTask = new Uploader(
                        getApplicationContext(),
                        DropboxClientFactory.getClient(),
                        djClient,
                        recording);
                djTask.execute();
            }
        }
        else if(params.getTag().equals("oneoff_sync_google_drive")) {

            if(appSettings.isGoogleDriveEnabled()) {
                AppLog.log("Execute Google Drive upload ", recording.getName() );
                DriveUploader duTask = new DriveUploader(getApplicationContext());
                // upload only queues Drive tasks and returns, so the Drive outcome arrives after
                // onRunTask has already returned 0.
                duTask.upload(recording);
            }
        }

        // Every path past the deleted-recording check ends here with 0, including a tag that
        // matches neither service.
        return 0;
    }
}
