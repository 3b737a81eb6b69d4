package polis.app.callrecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import polis.app.callrecorder.storage.StorageCleaner;
import polis.app.callrecorder.storage.cleanup.CleanupScheduler;

/**
 * Enabled only while auto-delete is on. After boot it schedules the cleanup again; the scheduled
 * cleanup's broadcast runs StorageCleaner.
 */
public class DeviceBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            CleanupScheduler.schedule(context);
        } else if (CleanupScheduler.ACTION_CLEANUP.equals(intent.getAction())) {
            new StorageCleaner(context).clean();
        }
    }
}
