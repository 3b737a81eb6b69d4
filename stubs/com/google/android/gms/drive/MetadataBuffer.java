/* Stand-in for Google Drive Android API: keeps files in a local folder. */
package com.google.android.gms.drive;

import java.util.List;

/**
 * Part of the stand-in for the Google Drive Android API here.
 * The results of a query, in name order.
 */
public class MetadataBuffer {

    private final List<Metadata> items;

    MetadataBuffer(List<Metadata> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public Metadata get(int index) {
        return items.get(index);
    }

    /** Drops the results; the buffer is empty afterwards. */
    public void release() {
        items.clear();
    }
}
