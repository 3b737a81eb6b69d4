/*
 * Deletes recordings older than the configured number of auto-delete days, skipping favourites,
 * and removes both the audio file and its database row. clean() runs the sweep on a new background
 * thread and does nothing when the day count is zero. deleteOldRecordings can also be called
 * directly, in which case it runs on the caller's thread. The recordings list is cleared and
 * refilled from the database on each sweep.
 */
package polis.app.callrecorder.storage;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.data.AppSettings;
import polis.app.callrecorder.data.Recording;
import polis.app.callrecorder.data.RecordingDatabase;

public class StorageCleaner {

    private Context context;
    private AppSettings settings;
    private List<Recording> recordings = new ArrayList<>();

    public StorageCleaner(Context context){
        this.context = context;
        settings = AppSettings.getInstance();
        settings.init(context);
    }


    public void deleteOldRecordings() {
        Calendar keepTime = Calendar.getInstance();

        int numDaysToKeep = settings.getAutoDeleteDays();
        // The cutoff is now minus the day count: with 30 days and now at noon on the 31st, a
        // recording stamped before noon on the 1st is eligible.
        keepTime.add(Calendar.DATE, 0 - numDaysToKeep);

        RecordingDatabase recDB = new RecordingDatabase(context);
        recordings.clear();
        recordings.addAll(recDB.getAllRecordings());

        Calendar recTime = Calendar.getInstance();
        for (int i = 0; i < recordings.size(); i++) {
            recTime.setTimeInMillis(recordings.get(i).getDate());
            // Only recordings strictly before the cutoff whose favourite flag is 0 are removed.
            if (recTime.before(keepTime) &&
                    recordings.get(i).getFavorite() == 0){
                try {
                    File f = new File(recordings.get(i).getPath());
                    f.delete();
                    // The row is deleted whatever f.delete() returns; an exception from either
                    // step is logged and the loop moves on to the next recording.
                    recDB.deleteRecording(recordings.get(i));
                    AppLog.log("!!! Delete file: ", f.getName());

                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.log("CleanStorage", e.toString());
                }
            }
        }
        recDB.close();
    }

    public void clean(){
        if (settings.getAutoDeleteDays() != 0) {
            new Thread(new Runnable() {
                public void run() {
                    deleteOldRecordings();
                }
            }).start();

        }
    }
}
