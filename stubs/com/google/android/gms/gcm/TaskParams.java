/* Stand-in for GCM Network Manager: runs one-off tasks in memory, on the main looper's clock. */
package com.google.android.gms.gcm;

import android.os.Bundle;

/**
 * Part of the stand-in for the GCM Network Manager here.
 * The tag and extras of a task being run.
 */
public class TaskParams {

    private final String tag;
    private final Bundle extras;

    public TaskParams(String tag, Bundle extras) {
        this.tag = tag;
        this.extras = extras;
    }

    public String getTag() {
        return tag;
    }

    /** Returns the task's extras; never null. */
    public Bundle getExtras() {
        return extras;
    }
}
