package polis.app.callrecorder.storage.cleanup;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import polis.app.callrecorder.DeviceBootReceiver;

/**
 * Schedules the daily cleanup: a repeating alarm whose broadcast reaches DeviceBootReceiver,
 * which runs StorageCleaner. While the receiver is disabled the broadcast is not delivered.
 */
public class CleanupScheduler {

    public static final String ACTION_CLEANUP = "polis.app.callrecorder.action.CLEANUP";

    public static void schedule(Context context) {
        Intent intent = new Intent(context, DeviceBootReceiver.class).setAction(ACTION_CLEANUP);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                AlarmManager.INTERVAL_DAY, pendingIntent);
    }
}
