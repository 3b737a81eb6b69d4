/*
 * Helpers shared by the Robolectric tests. addRecording writes a small file into the configured
 * storage folder and stores a matching database row. await polls a condition while draining the
 * main looper.
 */
package polis.app.callrecorder;

import android.content.Context;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import polis.app.callrecorder.data.AppSettings;
import polis.app.callrecorder.data.Recording;
import polis.app.callrecorder.data.RecordingDatabase;

/** Seeds recordings: a file in the storage folder and its database row. */
public class TestData {

    public static Recording addRecording(Context context, String fileName, long date) throws IOException {
        AppSettings settings = AppSettings.getInstance();
        settings.init(context);
        // init runs first so that getStoragePath reflects the settings for this context; mkdirs
        // creates the folder in a fresh test sandbox.
        File file = new File(settings.getStoragePath(), fileName);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The file's bytes are its own name, so tests can compare uploaded copies against the
            // name.
            out.write(fileName.getBytes());
        }
        // The title is the file name without its last extension, so "a.amr" gives "a". A name with
        // no dot makes lastIndexOf return -1, and substring then throws.
        Recording recording = new Recording(fileName.substring(0, fileName.lastIndexOf('.')), file.getPath(), date);
        RecordingDatabase db = new RecordingDatabase(context);
        db.addRecording(recording);
        db.close();
        return recording;
    }

    /** Runs the main looper until the condition holds (background threads post to it). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 250 rounds of 20 ms, about five seconds. The loop does not fail on timeout, so
        // callers assert afterwards.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // One last drain runs any callbacks posted just as the condition turned true.
        ShadowLooper.idleMainLooper();
    }
}
