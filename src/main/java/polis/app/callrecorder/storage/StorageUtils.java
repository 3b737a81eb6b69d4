/*
 * Lists candidate root directories for storing recordings. On API 19 and above, it takes the app's
 * external files directories whose CallRecorder subfolder is writable, and on 5.x it also probes a
 * fixed list of mount points. Older versions derive paths from the EXTERNAL_STORAGE,
 * EMULATED_STORAGE_TARGET and SECONDARY_STORAGE environment variables. StoragePreferenceFragment
 * treats entry 0 as primary storage and entry 1 as removable storage.
 */
package polis.app.callrecorder.storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Pattern;

import polis.app.callrecorder.AppLog;

public class StorageUtils {

    public static ArrayList<String> getStorageDirectories(Context context) {
        ArrayList<String> PathArray = new ArrayList<>();

        // Strictly above JELLY_BEAN_MR2 means API 19 and up; this branch always returns, so only
        // older versions reach the environment-variable code.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            File[] extDirs = ContextCompat.getExternalFilesDirs(context, null);
            if (extDirs != null && extDirs.length > 0) {
                for (File extDir : extDirs) {
                    if (extDir != null) {
                        String path = extDir.getAbsolutePath();
                        File cor = new File(path + "/CallRecorder/");
                        // mkdir creates the subfolder when it is missing and its result is
                        // ignored; canWrite decides inclusion. The path added is the volume
                        // directory, not the subfolder.
                        cor.mkdir();
                        if (cor.canWrite()) {
                            AppLog.log("StorageUtils", path + "\n");
                            PathArray.add(path);
                        }
                    }
                }
            } else {
                // Fallback when getExternalFilesDirs yields null or an empty array.
                PathArray.add(Environment.getExternalStorageDirectory().getAbsolutePath());
            }
            // android 5.x
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // Applies only to API 21 and 22.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {

                    ArrayList<String> kitkatExtraMounts = new ArrayList<>();
                    kitkatExtraMounts.addAll(Arrays.asList(StorageUtils.knownRemovablePaths()));

                    for (String path : kitkatExtraMounts) {
                        try {
                            String cor = path + "/CallRecorder/";
                            File dir = new File(cor);
                            // Unlike the loop above, this probe does not create the folder, so
                            // "<path>/CallRecorder/" must already exist and be writable. The path
                            // is added only if no existing entry matches it exactly.
                            if (dir.canWrite()) {
                                boolean notfound = true;
                                for (String entry : PathArray) {
                                    if (entry.contentEquals(path)) {
                                        notfound = false;
                                    }
                                }
                                if (notfound) {
                                    PathArray.add(path);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
            return PathArray;
        }


        // Legacy discovery for versions before API 19, based on environment variables.
        Pattern DIR_SEPARATOR = Pattern.compile("/");
        final String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
        final String rawSecondaryStorages = System.getenv("SECONDARY_STORAGE");
        final String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
        if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
            if (TextUtils.isEmpty(rawExternalStorage)) {
                PathArray.add("/storage/sdcard0");
            } else {
                PathArray.add(rawExternalStorage);
            }
        } else {
            final String rawUserId;
            // Before JELLY_BEAN_MR1, no user-id suffix is appended.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                rawUserId = "";
            } else {
                // Example: for /storage/emulated/0 the last segment "0" parses as an integer, so
                // the entry becomes target + "/0"; a non-numeric last segment leaves the target
                // unchanged.
                final String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                final String[] folders = DIR_SEPARATOR.split(path);
                final String lastFolder = folders[folders.length - 1];
                boolean isDigit = false;
                try {
                    Integer.valueOf(lastFolder);
                    isDigit = true;
                } catch (NumberFormatException ignored) {
                }
                rawUserId = isDigit ? lastFolder : "";
            }
            if (TextUtils.isEmpty(rawUserId)) {
                PathArray.add(rawEmulatedStorageTarget);
            } else {
                PathArray.add(rawEmulatedStorageTarget + File.separator + rawUserId);
            }
        }
        if (!TextUtils.isEmpty(rawSecondaryStorages)) {
            // The value is split on File.pathSeparator, so "/a:/b" adds both "/a" and "/b".
            Collections.addAll(PathArray, rawSecondaryStorages.split(File.pathSeparator));
        }
        return PathArray;
    }

    /**
     * Mount points probed only on Android 5.x; a new array is built on each call.
     */
    private static String[] knownRemovablePaths() {
        String[] paths = {
                "/storage/sdcard0",
                "/storage/sdcard1",
                "/storage/extsdcard",
                "/storage/sdcard0/external_sdcard",
                "/mnt/extsdcard",
                "/mnt/sdcard/external_sd",
                "/mnt/external_sd",
                "/mnt/media_rw/sdcard1",
                "/removable/microsd",
                "/mnt/emmc",
                "/storage/external_SD",
                "/storage/ext_sd",
                "/storage/removable/sdcard1",
                "/data/sdext",
                "/data/sdext2",
                "/data/sdext3",
                "/data/sdext4",
                "/sdcard1",
                "/sdcard2",
                "/storage/microsd"
        };
        return paths;
    }


}
