/* Stand-in for Google Drive Android API: keeps files in a local folder. */
package com.google.android.gms.drive;

/**
 * Part of the stand-in for the Google Drive Android API here.
 * Metadata of one stored file or folder. Nothing is ever trashed in this store.
 */
public class Metadata {

    private final DriveId driveId;
    private final String title;
    private final String mimeType;

    Metadata(DriveId driveId, String title, String mimeType) {
        this.driveId = driveId;
        this.title = title;
        this.mimeType = mimeType;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public String getTitle() {
        return title;
    }

    /** Returns the MIME type; folders have "application/vnd.google-apps.folder". */
    public String getMimeType() {
        return mimeType;
    }

    /** Returns false: this store has no trash. */
    public boolean isTrashed() {
        return false;
    }
}
