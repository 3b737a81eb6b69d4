/*
 * Shows three figures for the recording folder held in AppSettings: the number of entries in it,
 * the total bytes of files beneath it, and the free space on its volume. updateStorageInfo
 * computes all three on a worker thread, then posts them to the three TextViews through the host
 * activity's UI thread. It depends on rootView and settings, which onCreateView sets before its
 * first call. StorageActivity calls it again whenever the settings change.
 */
package polis.app.callrecorder.storage;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.R;
import polis.app.callrecorder.data.AppSettings;

public class StorageFragment extends Fragment {

    private AppSettings settings;
    private View rootView;

    /**
     * File.getFreeSpace reports the free bytes on the partition holding the path, and 0 when the
     * path names no partition.
     */
    private long getFreeBytes(){
        File path = new File(settings.getStoragePath());
        return path.getFreeSpace();
    }

    /**
     * Counts direct entries only, folders as well as files. When listFiles returns null because
     * the path is missing or is not a directory, the resulting NullPointerException is caught and
     * the count stays 0.
     */
    private int countFiles(){
        String mSelectedPath = settings.getStoragePath();
        AppLog.log("StorageFragment", "Current Storage = " + mSelectedPath);
        File f = new File(mSelectedPath);
        int fileCount = 0;
        try {
            fileCount = f.listFiles().length;
        } catch (NullPointerException e) {
            e.printStackTrace();
            AppLog.log("StorageFragment", e.toString());
        }

        return fileCount;
    }

    /**
     * Example with si: 1500000 bytes gives unit 1000 and exp 2, so the prefix is 'M' and the text
     * is "1.5 MB". 999 bytes gives "999 B". Without si, 2048 gives exp 1 and "2.0 KiB". The
     * decimal separator follows the default locale.
     */
    private static String humanReadableByteCount(long bytes, boolean si) {
        int unit;
        if(si) unit = 1000; else unit = 1024;
        if(bytes < unit) return bytes + " B";
        double bt = bytes;
        int exp = (int) (Math.log(bt) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format(Locale.getDefault(), "%.1f %sB", bt / Math.pow(unit, exp), pre);
    }

    /**
     * Sums file lengths recursively through subfolders. It returns 0 for a missing path, a
     * non-directory, or a directory that cannot be listed.
     */
    private static long getDirectorySize(String path){
        long length = 0;
        File dir = new File(path);
        if ((!dir.exists()) || (!dir.isDirectory())) {
            return length;
        }
        File[] list = null;
        try {
            list = dir.listFiles();
        } catch (Exception e){
            e.printStackTrace();
        }
        if (list == null){
            return 0;
        }
        for (File f : dir.listFiles()) {
            if (f.isFile()) {
                System.out.println(f.getName() + " " + f.length());
                length += f.length();
            } else {
                length += getDirectorySize(f.getPath());
            }
        }
        return length;
    };

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.storage_fragment, container, false);

        settings = AppSettings.getInstance();
        // init needs a Context; the application context is used so the settings do not hold onto
        // the activity.
        settings.init(getActivity().getApplicationContext());

        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (ab != null) {
            ab.setDisplayShowHomeEnabled(false);
            ab.setTitle(getString(R.string.storage));
        }

        updateStorageInfo();

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void updateStorageInfo() {
        new Thread(new Runnable() {
            // The activity is captured when the Runnable is constructed, on the calling thread,
            // before the worker thread starts.
            Activity activity = (Activity) rootView.getContext();

            String totalFiles = "0";
            String occupied = "0";
            String freeSpace = "0";

            public void run() {
                // When hide-from-media-player is on, its ".nomedia" entry is left out of the file
                // count.
                int numRecs = settings.isHideFromMediaPlayer() && new File(settings.getStoragePath(), ".nomedia").exists() ? 1:0;

                // Example: with hiding on, a folder holding four recordings and .nomedia shows
                // "4".
                totalFiles = String.valueOf(countFiles() - numRecs);
                occupied = humanReadableByteCount(getDirectorySize(settings.getStoragePath()), true);
                freeSpace = humanReadableByteCount(getFreeBytes(), true);

                // Views may only be touched on the UI thread, so the worker thread hands the three
                // strings over here.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) rootView.findViewById(R.id.text_sd_card_total_files_value)).setText(totalFiles);
                        ((TextView) rootView.findViewById(R.id.text_sd_card_memory_occupied_value)).setText(occupied);
                        ((TextView) rootView.findViewById(R.id.text_sd_card_free_memory_value)).setText(freeSpace);
                    }
                });
            }
        }).start();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

}
