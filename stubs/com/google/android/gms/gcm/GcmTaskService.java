/* Stand-in for GCM Network Manager: runs one-off tasks in memory, on the main looper's clock. */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Part of the stand-in for the GCM Network Manager here.
 * A service whose {@link #onRunTask(TaskParams)} runs a scheduled task. The stand-in creates
 * it directly, with the app context as its base context, and calls onRunTask on a new thread.
 */
public abstract class GcmTaskService extends Service {

    /** Runs the task; returns the task's result code. */
    public abstract int onRunTask(TaskParams params);

    /** Called when scheduled tasks are lost; does nothing here. */
    public void onInitializeTasks() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    void attachContext(Context base) {
        attachBaseContext(base);
    }
}
