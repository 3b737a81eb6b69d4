package polis.app.callrecorder;

import android.util.Log;

/**
 * The app's log: every message goes to the Android log under its tag.
 */
public class AppLog {

    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
