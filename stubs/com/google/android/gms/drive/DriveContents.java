/* Stand-in for Google Drive Android API: keeps files in a local folder. */
package com.google.android.gms.drive;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/**
 * Part of the stand-in for the Google Drive Android API here.
 * Bytes of a file being created, held in memory until createFile writes them.
 */
public class DriveContents {

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    DriveContents() {
    }

    /** Returns the stream to write the file's bytes to; it need not be closed. */
    public OutputStream getOutputStream() {
        return bytes;
    }

    byte[] getBytes() {
        return bytes.toByteArray();
    }
}
