/* Stand-in for GCM Network Manager: runs one-off tasks in memory, on the main looper's clock. */
package com.google.android.gms.gcm;

import android.os.Bundle;

/**
 * Part of the stand-in for the GCM Network Manager here.
 * A task to run once, when its execution window starts and its network is there.
 */
public class OneoffTask {

    final Class<? extends GcmTaskService> service;
    final String tag;
    final long windowStartSeconds;
    final int requiredNetwork;
    final Bundle extras;

    private OneoffTask(Builder builder) {
        service = builder.service;
        tag = builder.tag;
        windowStartSeconds = builder.windowStartSeconds;
        requiredNetwork = builder.requiredNetwork;
        extras = builder.extras == null ? new Bundle() : new Bundle(builder.extras);
    }

    /**
     * Builds a {@link OneoffTask}. Service and tag are required.
     */
    public static class Builder {

        private Class<? extends GcmTaskService> service;
        private String tag;
        private long windowStartSeconds;
        private int requiredNetwork;
        private Bundle extras;

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /** Sets the window in seconds from now; the task runs when it starts, the end is unused. */
        public Builder setExecutionWindow(long startSeconds, long endSeconds) {
            this.windowStartSeconds = Math.max(0, startSeconds);
            return this;
        }

        /** Sets the network needed: 0 connected, 1 unmetered (Wi-Fi), 2 any. */
        public Builder setRequiredNetwork(int requiredNetwork) {
            this.requiredNetwork = requiredNetwork;
            return this;
        }

        /** Has no effect: tasks live in memory only. */
        public Builder setPersisted(boolean persisted) {
            return this;
        }

        /** Sets the extras passed to onRunTask; they are copied at build time. */
        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        /** Has no effect: charging is not a condition here. */
        public Builder setRequiresCharging(boolean requiresCharging) {
            return this;
        }

        public OneoffTask build() {
            if (service == null || tag == null) {
                throw new IllegalArgumentException("Service and tag are required");
            }
            return new OneoffTask(this);
        }
    }
}
