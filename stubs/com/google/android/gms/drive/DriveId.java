/* Stand-in for Google Drive Android API: keeps files in a local folder. */
package com.google.android.gms.drive;

import java.io.File;

/**
 * Part of the stand-in for the Google Drive Android API here.
 * Identifies a stored file or folder by its absolute local path.
 */
public class DriveId {

    private static final String PREFIX = "DriveId:";

    private final File file;

    DriveId(File file) {
        this.file = file.getAbsoluteFile();
    }

    /** Decodes a string made by {@link #encodeToString()}. */
    public static DriveId decodeFromString(String encoded) {
        if (encoded == null || !encoded.startsWith(PREFIX) || encoded.length() == PREFIX.length()) {
            throw new IllegalArgumentException("Invalid DriveId: " + encoded);
        }
        return new DriveId(new File(encoded.substring(PREFIX.length())));
    }

    /** Encodes this id as a string that {@link #decodeFromString(String)} reads back. */
    public String encodeToString() {
        return PREFIX + file.getPath();
    }

    public DriveFolder asDriveFolder() {
        return new DriveFolder(this);
    }

    File getFile() {
        return file;
    }
}
