/* Stand-in for Google Drive Android API: keeps files in a local folder. */
package com.google.android.gms.drive;

/**
 * Part of the stand-in for the Google Drive Android API here.
 * A file of the Drive stand-in, backed by a local file.
 */
public class DriveFile {

    private final DriveId driveId;

    DriveFile(DriveId driveId) {
        this.driveId = driveId;
    }

    public DriveId getDriveId() {
        return driveId;
    }
}
