/* Stand-in for Google Drive Android API: keeps files in a local folder. */
package com.google.android.gms.drive;

/**
 * Part of the stand-in for the Google Drive Android API here.
 * A folder of the Drive stand-in, backed by a local directory.
 */
public class DriveFolder {

    private final DriveId driveId;

    DriveFolder(DriveId driveId) {
        this.driveId = driveId;
    }

    public DriveId getDriveId() {
        return driveId;
    }
}
