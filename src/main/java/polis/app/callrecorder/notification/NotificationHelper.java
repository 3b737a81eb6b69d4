package polis.app.callrecorder.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import polis.app.callrecorder.R;
import polis.app.callrecorder.data.AppSettings;
import polis.app.callrecorder.data.Recording;
import polis.app.callrecorder.data.RecordingDatabase;
import polis.app.callrecorder.storage.StorageCleaner;

/**
 * Runs the storage chores off the UI thread and shows their progress and result as a notification.
 */
public class NotificationHelper {

    private static final String CHANNEL_ID = "storage";
    private static final int IMPORT_ID = 1;
    private static final int DELETE_ID = 2;

    private static final NotificationHelper instance = new NotificationHelper();
    private static volatile boolean importInProgress = false;
    private static volatile boolean deletingInProgress = false;

    private NotificationManager notificationManager;

    public static NotificationHelper getInstance() {
        return instance;
    }

    public static boolean isImportInProgress() {
        return importInProgress;
    }

    public static boolean isDeletingInProgress() {
        return deletingInProgress;
    }

    public void init(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.storage), NotificationManager.IMPORTANCE_LOW));
        }
    }

    private void show(Context context, int id, String text, boolean ongoing) {
        notificationManager.notify(id, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sdcard)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(ongoing)
                .setProgress(0, 0, ongoing)
                .build());
    }

    /**
     * Adds to the database every audio file of the storage folder that it does not hold yet.
     */
    public void importRecordings(Context context) {
        importInProgress = true;
        show(context, IMPORT_ID, context.getString(R.string.import_in_progress), true);
        new Thread(() -> {
            AppSettings settings = AppSettings.getInstance();
            settings.init(context);
            RecordingDatabase db = new RecordingDatabase(context);
            Set<String> known = new HashSet<>();
            for (Recording recording : db.getAllRecordings()) {
                known.add(recording.getPath());
            }
            int imported = 0;
            File[] files = new File(settings.getStoragePath()).listFiles();
            for (File file : files == null ? new File[0] : files) {
                String name = file.getName();
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        name.substring(name.lastIndexOf('.') + 1).toLowerCase());
                if (file.isFile() && mime != null && mime.startsWith("audio/")
                        && !known.contains(file.getPath())) {
                    String title = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
                    db.addRecording(new Recording(title, file.getPath(), file.lastModified()));
                    imported++;
                }
            }
            db.close();
            show(context, IMPORT_ID, context.getString(R.string.recordings_imported, imported), false);
            importInProgress = false;
        }).start();
    }

    /**
     * Removes the recordings that StorageCleaner's rule finds too old; nothing while auto-delete is
     * off.
     */
    public void deleteOldRecordings(Context context) {
        deletingInProgress = true;
        show(context, DELETE_ID, context.getString(R.string.deleting_in_progress), true);
        new Thread(() -> {
            StorageCleaner cleaner = new StorageCleaner(context);
            if (AppSettings.getInstance().getAutoDeleteDays() != 0) {
                cleaner.deleteOldRecordings();
            }
            show(context, DELETE_ID, context.getString(R.string.old_recordings_deleted), false);
            deletingInProgress = false;
        }).start();
    }
}
