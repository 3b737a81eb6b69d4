/* Stand-in for Google Drive Android API: keeps files in a local folder. */
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

/**
 * Part of the stand-in for the Google Drive Android API here.
 * A condition on a file's metadata; made by {@link Filters}.
 */
public interface Filter {

    /** Returns whether the metadata meets this condition. */
    boolean matches(Metadata metadata);
}
