/* Stand-in for GCM Network Manager: runs one-off tasks in memory, on the main looper's clock. */
package com.google.android.gms.gcm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Part of the stand-in for the GCM Network Manager here.
 * Keeps scheduled tasks pending in memory and runs each one's service once its window opens
 * and its network is there; a task without its network is tried again 60 s later.
 */
public class GcmNetworkManager {

    private static GcmNetworkManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OneoffTask> pending = new ArrayList<>();

    private GcmNetworkManager(Context context) {
        this.context = context;
    }

    public static synchronized GcmNetworkManager getInstance(Context context) {
        // One manager per application (a new one when the application is replaced).
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new GcmNetworkManager(context.getApplicationContext());
        }
        return instance;
    }

    /** Keeps the task pending and dispatches it when its execution window starts. */
    public void schedule(OneoffTask task) {
        synchronized (pending) {
            pending.add(task);
        }
        handler.postDelayed(() -> dispatch(task), task.windowStartSeconds * 1000L);
    }

    /** Drops every pending task with this tag and service. */
    public void cancelTask(String tag, Class<? extends GcmTaskService> service) {
        synchronized (pending) {
            for (Iterator<OneoffTask> it = pending.iterator(); it.hasNext(); ) {
                OneoffTask task = it.next();
                if (task.tag.equals(tag) && task.service.equals(service)) {
                    it.remove();
                }
            }
        }
    }

    private void dispatch(OneoffTask task) {
        synchronized (pending) {
            if (!pending.contains(task)) {
                return;
            }
            if (!hasNetwork(task.requiredNetwork)) {
                handler.postDelayed(() -> dispatch(task), 60000L);
                return;
            }
            pending.remove(task);
        }
        GcmTaskService service;
        try {
            service = task.service.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create " + task.service.getName(), e);
        }
        service.attachContext(context);
        TaskParams params = new TaskParams(task.tag, task.extras);
        new Thread(() -> service.onRunTask(params), "GcmTask-" + task.tag).start();
    }

    private boolean hasNetwork(int requiredNetwork) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return false;
        }
        // 1 (unmetered): Wi-Fi, or another unmetered network that is not mobile data.
        int type = info.getType();
        return requiredNetwork != 1 || type == ConnectivityManager.TYPE_WIFI
                || (type != ConnectivityManager.TYPE_MOBILE && !manager.isActiveNetworkMetered());
    }
}
